/*
 * Wraps an existing ClassManager so that classes created while delay is set are kept in this
 * instance's own map, order list and lock counters, away from the wrapped manager. Lookups and
 * listings merge the two sources: the wrapped manager's classes first, then the local ones. Class
 * and method lock changes on local entries are counted here. Listeners are never stored here:
 * events go to the listeners registered in the wrapped manager's tables. Listener registration and
 * signature notifications are delegated to the wrapped manager unchanged.
 */
package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LockDelayClassManager extends ClassManager {
	/**
	 * The wrapped manager; it owns all listener tables and receives every call that this class
	 * does not handle locally.
	 */
	ClassManager cm;
	/**
	 * Chooses local handling when true and delegation when false; the constructor sets it to true
	 * and nothing shown here changes it.
	 */
	boolean delay;
	public LockDelayClassManager(ClassManager cm) {
		this.cm = cm;
		delay = true;
		// Fresh tables, so local class definitions and their counters stay separate from those of
		// the wrapped manager.
		map = new Hashtable<String, ClassDef>();
		inUseCounter = new Hashtable<String, Counter>();
		cdOrder = new Vector<String>();
	}
	public boolean inCreationMode() {
		return cm.inCreationMode();
	}
	/**
	 * Registering with the wrapped manager matters because lockClass and lockMethod below read
	 * cm's listener tables when they fire events.
	 */
	public synchronized void addClassLockListener(String cl, ClassLockListener l) {
		cm.addClassLockListener(cl, l);
	}
	public synchronized void addClassLockListener(String cl, ClassLockListener l, boolean sendStatus) {
		cm.addClassLockListener(cl, l, sendStatus);
	}
	public synchronized void removeClassLockListener(String cl, ClassLockListener l) {
		cm.removeClassLockListener(cl, l);
	}
    public synchronized void addMethodLockListener(String sigId, MethodLockListener l) {
    	cm.addMethodLockListener(sigId, l);
    }
    public synchronized void addMethodLockListener(String sigId, MethodLockListener l, boolean sendStatus) {
    	cm.addMethodLockListener(sigId, l, sendStatus);
    }
    public synchronized void removeMethodLockListener(String sigId, MethodLockListener l) {
		cm.removeMethodLockListener(sigId, l);
    }
    public void addSignatureChangeListener(String clName, SignatureChangeListener l) {
    	cm.addSignatureChangeListener(clName, l);
    }
    public void removeSignatureChangeListener(String clName, SignatureChangeListener l) {
    	cm.removeSignatureChangeListener(clName, l);
    }
    public void addInheritedClassChangeListener(InheritedClassChanged l) {
    	cm.addInheritedClassChangeListener(l);
    }
    public void removeInheritedClassChangeListener(InheritedClassChanged l) {
    	cm.removeInheritedClassChangeListener(l);
    }
    public LiteralPool getLiteralPool() {
    	return cm.getLiteralPool();
    }
    public void notifyDeleteSignature(String clName, String mName, MethodDef.Signature sig) {
		cm.notifyDeleteSignature(clName, mName, sig);
	}
	public void notifyChangeSignature(String clName, String oldMName, MethodDef.Signature oldSig, String newMName, MethodDef.Signature newSig) {
		cm.notifyChangeSignature(clName, oldMName, oldSig, newMName, newSig);
	}
	public void notifyNewSignature(String clName, String mName, MethodDef.Signature sig) {
		cm.notifyNewSignature(clName, mName, sig);
	}
    public synchronized void notifyInheritedClassChanged(InheritedClassEvent evt) {
    	cm.notifyInheritedClassChanged(evt);
    }
	/**
	 * Unlike the name-based overloads, this one always delegates, so classes built from a DOM node
	 * go straight into the wrapped manager even while delaying.
	 */
	public ClassDef createClassDef(Node node) {
		return cm.createClassDef(node);
	}
	public ClassDef createClassDef(String name, ClassDef extendsClass) {
		if (delay) {
			// The new definition is given this manager, not the wrapped one.
			ClassDef cd = new ClassDef(this, name, extendsClass);
			addClassDef(cd);
			return cd;
		}
		else {
			return cm.createClassDef(name, extendsClass);
		}
	}
	public ClassDef createClassDef(String name) {
		if (delay) {
			ClassDef cd = new ClassDef(this, name);
			addClassDef(cd);
			return cd;
		}
		else {
			return cm.createClassDef(name);
		}
	}
	public void addClassDef(ClassDef cd) {
		if (delay) {
			// A name already present locally or in the wrapped manager is silently ignored, so the
			// first definition with a name wins.
			if (!map.containsKey(cd.getClassName()) && !cm.map.containsKey(cd.getClassName())) {
				map.put(cd.getClassName(), cd);
				cdOrder.add(cd.getClassName());
				// An existing counter for the name is reused, so lock counts recorded before the
				// class was added are kept.
				Counter c = inUseCounter.get(cd.getClassName());
				if (c == null)
					c = new Counter();
				inUseCounter.put(cd.getClassName(), c);
			}
		}
		else {
			cm.addClassDef(cd);
		}
	}	
	public boolean removeClassDef(String name) {
		if (delay) {
			boolean r = false;
			Counter c = inUseCounter.get(name);
			// A local class is torn down only when its counter is below 1. A locked class, or a
			// name with no local counter, is passed to the inherited implementation instead.
			if (c != null && c.intValue() < 1) {
				ClassDef cd = map.get(name);
				// Each signature is removed before its constructor or method is deleted, so
				// signature removal runs for every signature first.
				ConstructorDef constr = cd.getConstructors();
				Enumeration<MethodDef.Signature> sigs = constr.getSignatures();
				while (sigs.hasMoreElements()) {
					MethodDef.Signature sig = sigs.nextElement();
					constr.removeSignature(sig.getId());
				}
				constr.delete();
				Enumeration<MethodDef> mds = cd.getMethods();
				while (mds.hasMoreElements()) {
					MethodDef m = mds.nextElement();
					sigs = m.getSignatures();
					while (sigs.hasMoreElements()) {
						MethodDef.Signature sig = sigs.nextElement();
						m.removeSignature(sig.getId());
					}
					m.delete();
				}
				ClassDef scd = cd.getSuperClass();
				// The superclass is unlocked once via lockClass, which changes its counter only if
				// that superclass is also local.
				if (scd != null) {
					lockClass(scd.getClassName(), UNLOCK);
				}
				map.remove(name);
				cdOrder.remove(name);
				inUseCounter.remove(name);
				r = true;
			}
			else
				r = super.removeClassDef(name);
			return r;
		}
		else 
			return super.removeClassDef(name);
	}
	public void notifyClassNameChanged(ClassDef cd) {
		super.notifyClassNameChanged(cd);
	}
	public ClassDef getClassDef(String name) {
		if (delay) {
			// Local definitions are checked first, and the wrapped manager is asked only on a
			// miss.
			ClassDef cd = map.get(name);
			if (cd == null)
				cd = cm.getClassDef(name);
			return cd;
		}
		else {
			return super.getClassDef(name);
		}
	}
	public ClassDef getFirstClassDef() {
		return super.getFirstClassDef();
	}
	public Enumeration<ClassDef> getClassDefs() {
		if (delay) {
			// The result is a snapshot of the wrapped manager's classes followed by the local ones
			// in hashtable order, not in cdOrder order.
			Vector<ClassDef> cds = new Vector<ClassDef>();
			Enumeration<ClassDef> cdl = cm.getClassDefs();
			while (cdl.hasMoreElements()) {
				cds.add(cdl.nextElement());
			}
			cdl = map.elements();
			while (cdl.hasMoreElements()) {
				cds.add(cdl.nextElement());
			}
			return cds.elements();
		}
		else {
			return super.getClassDefs();
		}
	}
	public Vector<String> getClassOrder() {
		return super.getClassOrder();
	}
	public Enumeration<String> getClassNames() {
		if (delay) {
			Vector<String> cns = new Vector<String>();
			Enumeration<String> cnl = cm.getClassNames();
			while (cnl.hasMoreElements()) {
				cns.add(cnl.nextElement());
			}
			cnl = map.keys();
			while (cnl.hasMoreElements()) {
				cns.add(cnl.nextElement());
			}
			return cns.elements();	
		}
		else {
			return super.getClassNames();
		}
	}
	public void lockClass(String name, int mode) {
		if (delay) {
			// An array type name is reduced with VarDecl.arrayType, so locks on an array type
			// count against that resulting name.
			if (VarDecl.isArrayType(name))
				name = VarDecl.arrayType(name);
			Counter c = inUseCounter.get(name);
			if (c != null) {
				int v1 = c.getValue();
				c.increment(mode);
				int v2 = c.getValue();
				// An event fires only when the count crosses zero. For example, 0 to 1 sends
				// LOCKED and 1 to 0 sends UNLOCKED, while 1 to 2 sends nothing.
				if ((v1 <= 0 && v2 > 0) || (v1 > 0 && v2 <= 0)) {
					// Listeners come from the wrapped manager. The loop runs under the vector's
					// monitor so that registrations made in the meantime do not interleave.
					Vector<ClassLockListener> ls = cm.classLockListeners.get(name); 
					if (ls != null && ls.size() > 0) {
						synchronized (ls) {
							// 1 = locked, 0 = unlocked
							ClassLockEvent evt = new ClassLockEvent(this, v2 > 0 ? ClassLockEvent.LOCKED : ClassLockEvent.UNLOCKED, name);
							for (int i=0;i<ls.size();i++) {
								ls.elementAt(i).classLockState(evt);
							}
						}
					}
				}
			}
			else {
				super.lockClass(name, mode);
			}
		}
		else {
			super.lockClass(name, mode);
		}
	}
	public boolean isClassLocked(String name) {
		if (delay) {
			Counter c = inUseCounter.get(name);
			if (c != null) {
				if (c.intValue() > 0)
					return true;
				else
					return false;
			}
			else
				return cm.isClassLocked(name);
		}
		else
			return super.isClassLocked(name);
	}
	public void lockMethod(String lockeByClass, String sigId, int mode) {
		if (delay) {
			if (lockeByClass == null)
				System.out.println("lockedByClass is NULL");
			System.out.println("LOCK: "+sigId+" mode="+mode+" locked by="+lockeByClass);
			// methodUsedByClass maps a signature id to the names of the classes using it. A vector
			// is created only on LOCK, so an UNLOCK for an unknown id leaves the map untouched.
			Vector<String> classes = methodUsedByClass.get(sigId);
			if (classes == null && mode == LOCK) {
				classes = new Vector<String>();
				methodUsedByClass.put(sigId, classes);
			}
			// b1 and b2 record whether the class is a user before and after the change. LOCK adds
			// the name only when it is absent, so each class appears at most once.
			boolean b1 = classes != null ? classes.contains(lockeByClass) : false;
			if (mode == LOCK && !b1)
				classes.add(lockeByClass);
			else if (mode == UNLOCK && classes != null)
				classes.remove(lockeByClass);
			boolean b2 = classes != null ? classes.contains(lockeByClass) : false;
			Vector<MethodLockListener> ls = cm.methodLockListeners.get(sigId);
			
			// classUsedMethod fires only when membership actually changed. For example, a second
			// LOCK from the same class leaves b1 and b2 both true, so nothing is sent.
			if (b2 != b1 && ls != null) {
				ClassDef cd = getClassDef(lockeByClass);
				for (int i=0;i<ls.size();i++) {
					MethodLockListener l = ls.elementAt(i);
					// Only listeners owned by the locking class, or whose owner class passes
					// cd.isInherited, are told.
					if (l.getOwnerClass().equals(lockeByClass) || cd.isInherited(getClassDef(l.getOwnerClass()))) {					
						l.classUsedMethod(sigId, b2);
					}
				}
			}
			// The usage counter works like the class counter: it is created on the first LOCK and
			// fires methodLockState only when the count crosses zero.
			Counter c = methodInUseCounter.get(sigId);
			if (c == null && mode == LOCK) {
				c = new Counter();
				methodInUseCounter.put(sigId, c);
			}
			if (c != null) {
				int v1 = c.getValue();
				c.increment(mode);
				int v2 = c.getValue();
				if ((v1 <= 0 && v2 > 0) || (v1 > 0 && v2 <= 0)) {
					if (ls != null && ls.size() > 0) {
						synchronized (ls) {
							MethodLockEvent evt = new MethodLockEvent(this, v2 > 0 ? MethodLockEvent.LOCKED : MethodLockEvent.UNLOCKED, sigId);
							for (int i=0;i<ls.size();i++) {
								ls.elementAt(i).methodLockState(evt);
							}
						}
					}
				}
			}
		}
		else { 
			super.lockMethod(lockeByClass, sigId, mode);
		}
	}
	public boolean isMethodLocked(String sigId) {
		return super.isMethodLocked(sigId);
	}
	public boolean isMethodLockedByClass(String sigId, String className) {
		return super.isMethodLockedByClass(sigId, className);
	}
	public void addMethodLockCounter(String sigId) {
		super.addMethodLockCounter(sigId);
	}
	public boolean removeMthodLockCounter(String sigId) {
		return super.removeMthodLockCounter(sigId);
	}
	public MethodDef.Signature getSignature(String sigId) {
		return super.getSignature(sigId);
	}
	public Element toXML(Document doc) {
		return super.toXML(doc);
	}
	public String toJava(ResourceBundle rb, String className) {
		return super.toJava(rb, className);
	}
	public String toJava(ResourceBundle rb) {
		return super.toJava(rb);
	}
}
