/*
 * Gathers, during loading, the objects that name a signature or class by ID before that target is
 * linked, and wires them together in one pass. addRef files each referrer under an ID, while
 * addClassDef and addSignature collect the targets, all dropping duplicates. resolveRefs must run
 * after everything is registered: it matches signature IDs, then class names, and calls the setter
 * fitting each referrer's type, and finally writes the recorded superclass links into each
 * subclass. The constructor preloads the built-in wrapper classes from ObjectInstance.lib.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.interpreter.instructions.Condition;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;
import evnovel.hooplu.interpreter.instructions.InstrCreateArray;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 未解決の参照を保持。
 */
public class References {
	/** IDごとに未解決の参照を格納する。 */
	Hashtable<String, Vector<Object>> refToInstr
	= new Hashtable<String, Vector<Object>>();
	/** ClassDef. */
	Vector<ClassDef> classDefs
	= new Vector<ClassDef>();
	/** Signature. */
	Vector<MethodDef.Signature> signatures
	= new Vector<MethodDef.Signature>();
	/** スーパークラス名ごとにサブクラスのClassDefを登録する。 */
	Hashtable<String, Vector<ClassDef>> refToSubclasses
	= new Hashtable<String, Vector<ClassDef>>();
	/** ClassDef manager. */
	ClassManager cm;

	/**
	 * constructor.
	 * @param cm ClassDef manager.
	 */
	public References(ClassManager cm) {
		this.cm = cm;
		Enumeration<Class> wrappers
		= ObjectInstance.lib.elements();

		while (wrappers.hasMoreElements()) {
			Class wrapper = wrappers.nextElement();
			try {
				// Each wrapper must offer a public static getClassDef(ClassManager); it is invoked
				// with a null receiver.
				Method m = wrapper.getMethod("getClassDef", ClassManager.class);
				ClassDef cd = (ClassDef)m.invoke(null, cm);
				regBaseClass(cd);
			} catch (SecurityException e) {
				// Any reflection failure is printed and that wrapper is skipped, so it cannot be
				// resolved later.
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * ライブラリのクラスとそのシグニチャを登録する.
	 * @param cd ClassDef.
	 */
	void regBaseClass(ClassDef cd) {
		// Registers the class and all its constructor and method signatures so built-ins resolve
		// like user classes.
		addClassDef(cd);
		ConstructorDef cds = cd.getConstructors();
		Enumeration<MethodDef.Signature> sls = cds.getSignatures();
		while (sls.hasMoreElements()) {
			addSignature(sls.nextElement());
		}
		Enumeration<MethodDef> mds = cd.getMethods();
		while (mds.hasMoreElements()) {
			sls = mds.nextElement().getSignatures();
			while (sls.hasMoreElements()) {
				addSignature(sls.nextElement());
			}
		}
	}
	/**
	 * Register a subclass of a super class.
	 * @param cd subclass.
	 * @param sc super class name.
	 */
	public void addSCRef(ClassDef cd, String sc) {
		Vector<ClassDef> v = refToSubclasses.get(sc);
		if (v == null) {
			v = new Vector<ClassDef>();
			refToSubclasses.put(sc, v);
		}
		if (!v.contains(cd)) {
			v.add(cd);
		}
	}
	/**
	 * Register reference to registering table.
	 * @param ref reference.
	 * @param id ID.
	 */
	public void addRef(Object ref, String id) {
		// One ID can have many referrers; the same referrer is kept once.
		Vector<Object> v = refToInstr.get(id);
		if (v == null) {
			v = new Vector<Object>();
			refToInstr.put(id, v);
		}
		if (!v.contains(ref)) {
			v.add(ref);
		}
	}
	/**
	 * Register ClassDef.
	 * @param classDef ClassDef.
	 */
	public void addClassDef(ClassDef classDef) {
		if (!classDefs.contains(classDef)) {
			classDefs.add(classDef);
		}
	}
	/**
	 * Register signature.
	 * @param signature Signature.
	 */
	public void addSignature(MethodDef.Signature signature) {
		if (!signatures.contains(signature)) {
			signatures.add(signature);
		}
	}
	/**
	 * Resolve references.
	 */
	public void resolveRefs() {
		int i;
		int j;
		// First pass: each referrer under a signature's ID receives that signature.
		for (i = 0; i < signatures.size(); i++) {
			MethodDef.Signature s = signatures.elementAt(i);
			Vector<Object> v = refToInstr.get(s.getId());
			if (v != null) {
				for (j = 0; j < v.size(); j++) {
					Object ref = v.elementAt(j);
					if (ref instanceof InstrCreateObject) {
						((InstrCreateObject)ref).setConstructorSignature(s);
					}
					else if (ref instanceof InstrCallMethod) {
						((InstrCallMethod)ref).setMethodSignature(s);
					}
					else if (ref instanceof InstrCallConstructor) {
						((InstrCallConstructor)ref).setConstructorSignature(s);
					}
					else if (ref instanceof Condition) {
						((Condition)ref).setMethodSignature(s);
					}
					else if (ref instanceof InstrLoopFor) {
						// A loop's signature returning "Boolean" becomes its condition method; any
						// other return type becomes its counter method.
						if (s.getReturnType().equals("Boolean")) {
							((InstrLoopFor)ref).setCondMethod(s.getMethodName(), s, false);
						}
						else {
							((InstrLoopFor)ref).setCounterMethod(s.getMethodName(), s, false);
						}
					}
				}
			}
		}
		// Second pass: referrers under a class name receive that class definition.
		for (i = 0; i < classDefs.size(); i++) {
			ClassDef cl = classDefs.elementAt(i);
			Vector<Object> v = refToInstr.get(cl.getClassName());
			if (v != null) {
				for (j = 0; j < v.size(); j++) {
					Object ref = v.elementAt(j);
					if (ref instanceof InstrCreateObject) {
						((InstrCreateObject)ref).setClassDef(cl);
					}
					else if (ref instanceof InstrCreateArray) {
						((InstrCreateArray)ref).setClassDef(cl);
					}
					else if (ref instanceof InstrCallConstructor) {
						((InstrCallConstructor)ref).setClassDef(cl);
					}
					else if (ref instanceof ClassDef) {
						((ClassDef)ref).setSuperClass(cl);
						// A class definition filed under a class name treats it as its superclass
						// and also receives that class's attribute declarations.
						Enumeration<VarDecl> vds = cl.getAttributes();
						while (vds.hasMoreElements()) {
							((ClassDef)ref).context.addAttribute(vds.nextElement());
						}
					}
				}
			}
		}
		//Register classes which extends its class.
		Enumeration<String> ks = refToSubclasses.keys();
		while (ks.hasMoreElements()) {
			String scname = ks.nextElement();
			// Each recorded subclass stores its superclass definition under the superclass name in
			// its subclasses table.
			ClassDef sc = cm.getClassDef(scname);
			Vector<ClassDef> vs = refToSubclasses.get(scname);
			for (i = 0; i < vs.size(); i++) {
				vs.elementAt(i).subclasses.put(scname, sc);
			}
		}
	}
}
