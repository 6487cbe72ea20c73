/*
 * Provides the interpreted language's built-in "Boolean" class, which wraps a Java boolean in an
 * ObjectInstance. getClassDef lazily builds one ClassDef, cached in a static field, that declares
 * a no-argument constructor, a constructor taking a Boolean, and or, and and not. The or and and
 * bodies read argument "b" from runContext and reject it if it is missing, null or not a Boolean.
 * Each method body takes the Boolean part of the receiver via getSuperObjectInstance. It stores a
 * new BooleanWrapper under "__RETURN_VALUE__", so receivers are never changed.
 */
package evnovel.hooplu.libs.std;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrBase;

import java.util.Hashtable;
import java.util.Vector;

public class BooleanWrapper extends ObjectInstance{
	public final static	String	TRUE	= "TRUE";
	public final static	String	FALSE	= "FALSE";
	
	public final static String TYPE = "Boolean";
	
	static ClassDef cd = null;
	
	boolean value;
	
	public BooleanWrapper(ClassManager cm, LiteralPool lp, Counter cnt, boolean value) throws ExecutionException{
		super(getClassDef(cm), cm, lp);
		this.value = value;
	}
	
	/**
	 * With zero parameters the value is false; otherwise it copies the value from the Boolean part
	 * of the argument, which may be a subclass instance.
	 */
	public BooleanWrapper(ClassDef cd, ClassManager cm, LiteralPool lp, String sig, ObjectInstance[] args, Counter cnt) throws ExecutionException{
		super(cd, cm, lp, sig, args, cnt);
		MethodDef.Signature s = getClassDef(cm).getConstructors().getSignature(sig);
		if(s.getParams().length == 0)
			this.value = false;
		else{
			if(args[0] == ObjectInstance.NULL)
				throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.NULL_POINTER);
			if(!cm.getClassDef(args[0].getType()).isInherited(getClassDef(cm)))
				throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.WRONG_TYPE);
			ObjectInstance oi = args[0].getSuperObjectInstance(BooleanWrapper.TYPE);
			this.value = ((BooleanWrapper)oi).getValue();
		}
		System.out.println("Construcctor b="+value);
	}
	
	/**
	 * Returns a plain boolean; the script-level method wraps it in a new BooleanWrapper.
	 */
	public boolean or(boolean oth){
		return this.value || oth ? true : false;
	}
	
	public boolean and(boolean oth){
		return this.value && oth ? true : false;
	}
	
	public boolean not(){
		return !this.value;
	}
	
	public boolean getValue(){
		return value;
	}
	
	@Override
	public ObjectInstance getCopy(Counter cnt) throws ExecutionException{
		// The copy is a new instance with the same value.
		return new BooleanWrapper(classDefs, literalPool, cnt, value);
	}
	
	public static ClassDef getClassDef(ClassManager cm){
		return getClassDef(cm, false);
	}
	
	public static ClassDef getClassDef(ClassManager cm, boolean reset){
		if(cd == null || reset){
			cd = cm.createClassDef(TYPE);
			// This constructor gets no instruction; the Java constructor handles the
			// zero-parameter case by setting false.
			cd.addConstructor(VarDecl.EMPTY_VARDECL_LIST);
			MethodDef.Signature s = cd.addConstructor(new VarDecl[]{new VarDecl("b", TYPE)});
			System.out.println("M Constructor: "+s.getId());
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){
				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					// construction is done by the Java constructor
				}});
			s = cd.addMethod("or", new VarDecl[]{new VarDecl("b", TYPE)}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){
				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					ObjectInstance oi = runContext.get("b");
					if(oi == null)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi == ObjectInstance.NULL)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.NULL_POINTER);
					if(!cm.getClassDef(oi.getType()).isInherited(BooleanWrapper.getClassDef(cm)))
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.WRONG_TYPE);
					oi = oi.getSuperObjectInstance(BooleanWrapper.TYPE);
					// Combines the receiver's Boolean part with the argument's; for example,
					// true.or(false) yields a new Boolean holding true.
					runContext.put("__RETURN_VALUE__", new BooleanWrapper(cm, lp, counter, ((BooleanWrapper)execObj.getSuperObjectInstance(BooleanWrapper.TYPE)).or(((BooleanWrapper)oi).getValue())));
				}});
			s = cd.addMethod("and", new VarDecl[]{new VarDecl("b", TYPE)}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){
				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					ObjectInstance oi = runContext.get("b");
					if(oi == null)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi == ObjectInstance.NULL)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.NULL_POINTER);
					if(!cm.getClassDef(oi.getType()).isInherited(BooleanWrapper.getClassDef(cm)))
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.WRONG_TYPE);
					oi = oi.getSuperObjectInstance(BooleanWrapper.TYPE);
					// Same checks as or; true.and(false) yields a new Boolean holding false.
					runContext.put("__RETURN_VALUE__", new BooleanWrapper(cm, lp, counter, ((BooleanWrapper)execObj.getSuperObjectInstance(BooleanWrapper.TYPE)).and(((BooleanWrapper)oi).getValue())));
				}});
			s = cd.addMethod("not", VarDecl.EMPTY_VARDECL_LIST, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){
				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					// Needs no argument checks because not takes no parameters.
					runContext.put("__RETURN_VALUE__", new BooleanWrapper(cm, lp, counter, ((BooleanWrapper)execObj.getSuperObjectInstance(BooleanWrapper.TYPE)).not()));
				}});
		}
		return cd;
	}
}
