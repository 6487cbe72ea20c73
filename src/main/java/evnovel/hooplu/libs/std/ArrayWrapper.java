/*
 * Provides the interpreted language's built-in "Array" class, a fixed-length array of
 * ObjectInstance slots with a declared element type. getClassDef builds one ClassDef, cached in a
 * static field, that declares a (len, type) constructor and set, get and length methods. Each
 * method body reads its arguments from runContext by parameter name, checks for missing, null or
 * wrongly typed values, and finds the Array part of the receiver with getSuperObjectInstance. It
 * then calls the matching Java method and stores any result under "__RETURN_VALUE__". Java-level
 * errors are raised as ArrayException codes and turned into ExecutionException codes.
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

public class ArrayWrapper extends ObjectInstance{
	/**
	 * Carries a negative error id that the script-level set method maps onto an ExecutionException
	 * code.
	 */
	public class ArrayException extends Exception{
		final static int WRONG_TYPE		= -1;
		final static int INDEX_OUT_OF_RANGE	= -2;
		
		int errId;
		
		public ArrayException(int errId){
			this.errId = errId;
		}
		
		public int getErrorId(){
			return errId;
		}
	}
	
	/**
	 * Shared by every ArrayWrapper and every ClassManager until getClassDef is called with reset
	 * set to true.
	 */
	static ClassDef cd = null;
	
	public final static String TYPE = "Array";
	
	/**
	 * Slots are filled with ObjectInstance.NULL rather than Java null, so get on a slot that was
	 * never set returns the language's null.
	 */
	ObjectInstance[] eles;
	String type;
	
	/**
	 * Builds an array of len NULL slots without checking its arguments; getCopy uses it to clone
	 * an existing length and type.
	 */
	public ArrayWrapper(ClassManager cm, LiteralPool lp, Counter cnt, int len, String type) throws ExecutionException{
		super(getClassDef(cm), cm, lp);
		this.eles = new ObjectInstance[len];
		for(int i=0; i<eles.length; i++)
			eles[i] = ObjectInstance.NULL;
		this.type = type;
	}
	
	/**
	 * Script constructor: sig picks the registered signature, and the arguments must be exactly an
	 * Integer length and a String element type name.
	 */
	public ArrayWrapper(ClassDef cd, ClassManager cm, LiteralPool lp, String sig, ObjectInstance[] args, Counter cnt) throws ExecutionException{
		super(cd, cm, lp, sig, args, cnt);
		MethodDef.Signature s = getClassDef(cm).getConstructors().getSignature(sig);
		if(s.getParams().length != 2)
			throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.PARAMETER_ERROR);
		if(args[0] == ObjectInstance.NULL)
			throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.NULL_POINTER);
		if(args[1] == ObjectInstance.NULL)
			throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.NULL_POINTER);
		// isInherited also admits subclasses of Integer and String, so the values below are read
		// from each argument's Integer or String part.
		if(!cm.getClassDef(args[0].getType()).isInherited(IntegerWrapper.getClassDef(cm)) || !cm.getClassDef(args[1].getType()).isInherited(StringWrapper.getClassDef(cm)))
			throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.WRONG_TYPE);
		ObjectInstance oi = args[0].getSuperObjectInstance("Integer");
		int len = ((IntegerWrapper)oi).getValue();
		// A zero length is allowed and gives an empty array, on which every index is out of range.
		if(len < 0)
			throw new ExecutionException(null, this, "constructor", s, cnt.getValue(), ExecutionException.ILLEGAL_ARGUMENT);
		this.eles = new ObjectInstance[len];
		for(int i=0; i<eles.length; i++)
			eles[i] = ObjectInstance.NULL;
		oi = args[1].getSuperObjectInstance("String");
		this.type = ((StringWrapper)oi).getValue();
	}
	
	/**
	 * The type is checked before the index, so a call that has both a bad type and a bad index
	 * reports WRONG_TYPE; NULL may be stored in any slot.
	 */
	public void set(int idx, ObjectInstance oi) throws ArrayException{
		if(oi != ObjectInstance.NULL && !classDefs.getClassDef(oi.getType()).isInherited(classDefs.getClassDef(type)))
			throw new ArrayException(ArrayException.WRONG_TYPE);
		if(idx < 0 || eles.length <= idx)
			throw new ArrayException(ArrayException.INDEX_OUT_OF_RANGE);
		eles[idx] = oi;
	}
	
	public ObjectInstance get(int idx) throws ArrayException{
		if(idx < 0 || eles.length <= idx)
			throw new ArrayException(ArrayException.INDEX_OUT_OF_RANGE);
		return eles[idx];
	}
	
	public int length(){
		return eles.length;
	}
	
	@Override
	public String getType(){
		// Reports the array form of the element type rather than "Array"; the set instruction
		// recovers the element type with VarDecl.arrayType.
		return VarDecl.toArrayType(type);
	}
	
	@Override
	public ObjectInstance getCopy(Counter cnt) throws ExecutionException{
		// The copy is shallow: it gets a new slot array, but the slots refer to the same element
		// objects.
		ArrayWrapper cp = new ArrayWrapper(classDefs, literalPool, cnt, eles.length, type);
		for(int i=0; i<eles.length; i++)
			cp.eles[i] = eles[i];
		return cp;
	}
	
	public static ClassDef getClassDef(ClassManager cm){
		return getClassDef(cm, false);
	}
	
	/**
	 * Passing reset as true rebuilds the definition even when one is cached.
	 */
	public static ClassDef getClassDef(ClassManager cm, boolean reset){
		if(cd == null || reset){
			cd = cm.createClassDef(TYPE);
			MethodDef.Signature s = cd.addConstructor(new VarDecl[]{new VarDecl("len", "Integer"), new VarDecl("type", "String")});
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){

				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					// construction is done by the Java constructor
				}});
			// "<T>" stands for the element type; the instruction checks the real type against the
			// array's type at run time.
			s = cd.addMethod("set", new VarDecl[]{new VarDecl("idx", "Integer"), new VarDecl("obj", "<T>")});
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){

				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					ObjectInstance index = runContext.get("idx");
					if(index == null)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.MISSING_PARAMETER);
					if(index == ObjectInstance.NULL)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.NULL_POINTER);
					if(!cm.getClassDef(index.getType()).isInherited(IntegerWrapper.getClassDef(cm)))
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.WRONG_TYPE);
					ObjectInstance array = execObj.getSuperObjectInstance(ArrayWrapper.TYPE);
					String t = VarDecl.arrayType(((ArrayWrapper)array).getType());
					ObjectInstance obj = runContext.get("obj");
					if(obj == null)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.MISSING_PARAMETER);
					// This repeats the type check in set, so mismatches are reported here before
					// the index is examined.
					if(obj != ObjectInstance.NULL && !cm.getClassDef(obj.getType()).isInherited(cm.getClassDef(t)))
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.WRONG_TYPE);
					ObjectInstance oi = index.getSuperObjectInstance("Integer");
					try{
						((ArrayWrapper)array).set(((IntegerWrapper)oi).getValue(), obj);
					}catch(ArrayException e){
						// Maps ArrayException codes one to one; any other code becomes
						// UNKNOWN_ERROR.
						switch(e.getErrorId()){
						case ArrayException.WRONG_TYPE:
							throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.WRONG_TYPE);
						case ArrayException.INDEX_OUT_OF_RANGE:
							throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.INDEX_OUT_OF_RANGE);
						default:
							throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.UNKNOWN_ERROR);
						}
					}
				}});
			s = cd.addMethod("get", new VarDecl[]{new VarDecl("idx", "Integer")}, "<T>");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){

				}

				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					ObjectInstance index = runContext.get("idx");
					if(index == null)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.MISSING_PARAMETER);
					if(index == ObjectInstance.NULL)
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.NULL_POINTER);
					if(!cm.getClassDef(index.getType()).isInherited(IntegerWrapper.getClassDef(cm)))
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.WRONG_TYPE);
					try{
						ObjectInstance oi = index.getSuperObjectInstance("Integer");
						ObjectInstance array = execObj.getSuperObjectInstance(ArrayWrapper.TYPE);
						runContext.put("__RETURN_VALUE__", ((ArrayWrapper)array).get(((IntegerWrapper)oi).getValue()));
					}catch(ArrayException e){
						// get only throws INDEX_OUT_OF_RANGE, so no switch is needed here.
						throw new ExecutionException(null, execObj, method, methodSig, counter.getValue(), ExecutionException.INDEX_OUT_OF_RANGE);
					}
				}});
			s = cd.addMethod("length", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void deleteInstruction(){
					
				}
				
				@Override
				public void implementation(ClassManager cm, LiteralPool lp, Hashtable<String, ObjectInstance> runContext, ObjectInstance execObj, Vector<String> runStack, String method, MethodDef.Signature methodSig, Counter counter) throws ExecutionException{
					// Like set and get, first looks up the Array part with getSuperObjectInstance.
					ObjectInstance array = execObj.getSuperObjectInstance(ArrayWrapper.TYPE);
					// A new IntegerWrapper is created on each call; for a ten-slot array it holds
					// 10.
					runContext.put("__RETURN_VALUE__", new IntegerWrapper(cm, lp, counter, ((ArrayWrapper)array).length()));
				}});
		}
		return cd;
	}
}
