/*
 * Implements the interpreter's built-in Integer class: a Java object holding an int, plus a class
 * definition that is built lazily and whose script methods are anonymous instructions. getClassDef
 * registers three constructors and a set of arithmetic and comparison methods, each taking an
 * Integer or a Float operand except mod, which takes only an Integer. When a script method runs,
 * its instruction reads the argument from the context map by its parameter name ("i" or "f"),
 * rejects a missing, NULL or wrongly typed argument, and unwraps both the receiver and the
 * argument with getSuperObjectInstance. It then calls the matching plain Java helper and stores a
 * new wrapper under "__RETURN_VALUE__". Every constructor first calls getClassDef, so the cached
 * definition exists before any instance does, and all instances share it.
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

/**
 * Script-visible Integer object whose state is the single int v; results of script arithmetic are
 * always new instances, so a receiver's value is set only by its constructors.
 */
public class IntegerWrapper extends ObjectInstance {
	/**
	 * Cached class definition shared by every instance; it is built on the first getClassDef call
	 * and reused for whatever ClassManager is passed later, unless a rebuild is forced.
	 */
	static ClassDef cd = null;
	/**
	 * Type name used both to create the class definition and to find the Integer part of a
	 * possibly derived object through getSuperObjectInstance.
	 */
	public final static String TYPE = "Integer";
	/**
	 * Wrapped value that all the Java helpers below read; there is no setter.
	 */
	int v;
	/**
	 * Direct constructor that skips script constructor selection. The script methods use it for
	 * results, and getCopy uses it for copies.
	 */
	public IntegerWrapper(ClassManager classDefs, LiteralPool literalPool, Counter line, int v) throws ExecutionException{
		super(getClassDef(classDefs), classDefs, literalPool);
		this.v = v;
	}
	/**
	 * Constructor used when a script creates an Integer; constructorId selects one of the
	 * signatures registered in getClassDef, and params holds the arguments in that signature's
	 * order.
	 */
	public IntegerWrapper(ClassDef classDef, ClassManager classDefs, LiteralPool literalPool, String constructorId, ObjectInstance[] params, Counter line) throws ExecutionException{
		super(classDef, classDefs, literalPool, constructorId, params, line);
		// The parameter count of the chosen signature decides the conversion, because the
		// script-level constructor instructions are empty and all work happens here.
		MethodDef.Signature s = getClassDef(classDefs).getConstructors().getSignature(constructorId);
		// The no-argument constructor yields 0.
		if(s.getParams().length==0){
			v = 0;
		}else{
			// NULL is the interpreter's null object and is compared by identity. A script null is
			// reported as a null-pointer error instead of being converted.
			if(params[0]==NULL)
				throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.NULL_POINTER);
			else if(classDefs.getClassDef(params[0].getType()).isInherited(getClassDef(classDefs))){
				ObjectInstance oi = params[0].getSuperObjectInstance(IntegerWrapper.TYPE);
				v = ((IntegerWrapper)oi).getValue();
			}else if(classDefs.getClassDef(params[0].getType()).isInherited(StringWrapper.getClassDef(classDefs))){
				ObjectInstance oi = params[0].getSuperObjectInstance("String");
				try{
					// Strict integer parse first, e.g. "42" gives 42 and "-7" gives -7.
					v = Integer.parseInt(((StringWrapper)oi).getValue());
				}catch (NumberFormatException e){
					// not an integer literal: truncate a decimal value, otherwise 0
					try{
						// A decimal string is parsed as a double and cast, which truncates toward
						// zero: "3.9" gives 3 and "-3.9" gives -3. The Java cast also clamps
						// out-of-range values to the int limits and turns "NaN" into 0.
						double d = Double.parseDouble(((StringWrapper)oi).getValue());
						v = (int)d;
					}catch (NumberFormatException e2){
						// Text that parses as neither number, e.g. "abc", gives 0 rather than an
						// error.
						v = 0;
					}
				}
			}else
				throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.WRONG_TYPE);
		}
		// Writes the resulting value to standard output on every script construction.
		System.out.println("Construcctor v="+v);
	}
	
	/**
	 * Sum of the wrapped value and v, with Java int overflow wrapping: Integer.MAX_VALUE add 1
	 * gives Integer.MIN_VALUE. It also prints the sum.
	 */
	public int add(int v){
		System.out.println("add: v="+(this.v+v));
		return this.v + v;
	}
	/**
	 * The fraction is dropped before adding: 5 add 2.7 returns 7, and 5 add -2.7 returns 3. The
	 * printed text uses the unrounded double sum.
	 */
	public int add(double v){
		System.out.println("add: v="+(this.v+v));
		return this.v + (int)v;
	}
	/**
	 * Difference with int wrap-around, printed before it is returned.
	 */
	public int sub(int v)     { 
		System.out.println("sub: v="+(this.v-v));
		return this.v - v;
	}
	/**
	 * The operand is truncated toward zero first: 5 sub 2.7 returns 5 - 2 = 3.
	 */
	public int sub(double v)  {
		System.out.println("sub: v="+(this.v-v));
		return this.v - (int)v;
	}
	/**
	 * Product with int wrap-around on overflow.
	 */
	public int mul(int v)     { return this.v * v;}
	/**
	 * The operand is truncated before multiplying: 3 mul 2.9 returns 3 * 2 = 6.
	 */
	public int mul(double v)    { return this.v * (int)v;} 
	/**
	 * Integer division truncates toward zero: 7 div 2 is 3 and -7 div 2 is -3. A zero divisor
	 * throws ArithmeticException, which the script method converts into a division-by-zero error.
	 */
	public int div(int v)     { return this.v / v;}
	/**
	 * The divisor is truncated first, so any divisor of magnitude below 1, e.g. 0.5, becomes 0 and
	 * throws ArithmeticException, which the script method reports as division by zero.
	 */
	public int div(double v)    { return this.v / (int)v;} 
	/**
	 * Java remainder, whose sign follows the dividend: -7 mod 3 is -1. A zero divisor throws
	 * ArithmeticException.
	 */
	public int mod(int v)     { return this.v % v;}
	/**
	 * Decimal text of the value, e.g. -12 gives "-12"; the script toString method wraps it in a
	 * StringWrapper.
	 */
	public String toStr()        { return ""+v;}
	/**
	 * Exact int equality.
	 */
	public boolean eq(int v)      {if(this.v==v) return true; return false;}
	/**
	 * The int is widened to double rather than truncating the operand, so 3 equals 3.0 is true but
	 * 3 equals 3.5 is false, unlike the arithmetic helpers.
	 */
	public boolean eq(double v)   {if(this.v==v) return true; return false;}
	public boolean lt(int v)      {if(this.v< v) return true; return false;}
	/**
	 * Compared in double: 3 lowerThan 3.5 is true, whereas truncating would have compared 3 with
	 * 3.
	 */
	public boolean lt(double v)   {if(this.v< v) return true; return false;}
	public boolean gtOrEq(int v)  {if(this.v>=v) return true; return false;}
	/**
	 * The double comparison keeps the fraction: 3 greaterThanOrEqual 3.5 is false.
	 */
	public boolean gtOrEq(double v) {if(this.v>=v) return true; return false;}
	public boolean ltOrEq(int v)  {if(this.v<=v) return true; return false;}
	/**
	 * 3 lowerThanOrEqual 2.9 is false, since 2.9 is not truncated to 2.
	 */
	public boolean ltOrEq(double v) {if(this.v<=v) return true; return false;}
	public boolean gt(int v)      {if(this.v> v) return true; return false;}
	/**
	 * 3 greaterThan 2.9 is true, computed in double.
	 */
	public boolean gt(double v)   {if(this.v> v) return true; return false;}
	/**
	 * Used by the script methods to read an unwrapped Integer argument.
	 */
	public int getValue(){ return v;}
	@Override
	public ObjectInstance getCopy(Counter line) throws ExecutionException {
		return new IntegerWrapper(classDefs, literalPool, line, v);
	}
	/**
	 * Normal entry point; it builds the definition only when nothing is cached.
	 */
	public static ClassDef getClassDef(ClassManager cm){
		return getClassDef(cm, false);
	}
	/**
	 * With force set, a fresh definition replaces the cache even if one exists; instances created
	 * earlier keep whatever definition they were built with.
	 */
	public static ClassDef getClassDef(ClassManager cm, boolean force){
		if(cd==null || force){
			// Obtains a new definition named TYPE from the given manager; every constructor and
			// method below is added to it in order.
			cd = cm.createClassDef(TYPE);
			// Parameterless constructor with no instructions; the Java constructor sets v to 0.
			cd.addConstructor(VarDecl.EMPTY_VARDECL_LIST);
			MethodDef.Signature s;
			// Copy-style constructor; its parameter is declared as "Integer", and the Java
			// constructor checks inheritance from this class.
			s = cd.addConstructor(new VarDecl[]{new VarDecl("i", "Integer")});
			// Placeholder instruction. The value is set by the Java constructor, which reads
			// params directly, so the body needs to do nothing.
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					// the conversion is done in the IntegerWrapper constructor
				}
				@Override
				public void deleteInstruction() { }
			});
			// String-parsing constructor; the Java constructor picks it by its parameter count and
			// then by the argument's runtime type.
			s = cd.addConstructor(new VarDecl[]{new VarDecl("str", "String")});
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					// the conversion is done in the IntegerWrapper constructor
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method add(Integer) returning Integer. Each method below follows the same
			// steps: fetch the argument, validate it, unwrap the receiver, then compute.
			s = cd.addMethod("add", new VarDecl[]{new VarDecl("i", "Integer")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					// The argument is read from the call context by the name declared in the
					// VarDecl above, so renaming the parameter requires changing both strings.
					ObjectInstance oi = context.get("i");
					// Java null means the argument was never bound in the context, which differs
					// from the script-level NULL checked next.
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					// The receiver may be an instance of a class derived from Integer, so its
					// Integer part is located. A null result means the object has no Integer part
					// and is reported as a wrong type.
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The result is a new IntegerWrapper stored under the "__RETURN_VALUE__" key;
					// the receiver's value is left unchanged.
					context.put("__RETURN_VALUE__", 
							new IntegerWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).add(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of add; it reads parameter "f" and checks inheritance against
			// FloatWrapper's class definition instead of this one.
			s = cd.addMethod("add", new VarDecl[]{new VarDecl("f", "Float")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					// The parameter name "f" must match the VarDecl of this overload.
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							// The argument is narrowed to its Float part so that the cast to
							// FloatWrapper below holds.
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The float value selects the double helper, so the operand's fraction is
					// truncated: 5 add 2.7 yields an Integer 7.
					context.put("__RETURN_VALUE__", 
							new IntegerWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).add(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method sub(Integer); it uses the same validation as add, and the result wraps
			// on int overflow.
			s = cd.addMethod("sub", new VarDecl[]{new VarDecl("i", "Integer")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					// Reads the Integer argument bound under "i".
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Receiver minus argument, stored as a new Integer result.
					context.put("__RETURN_VALUE__", 
							new IntegerWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).sub(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of sub; e.g. 5 sub 2.7 yields 3 because 2.7 is truncated to 2.
			s = cd.addMethod("sub", new VarDecl[]{new VarDecl("f", "Float")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The double helper truncates the Float before subtracting.
					context.put("__RETURN_VALUE__", 
							new IntegerWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).sub(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method mul(Integer), returning a new Integer.
			s = cd.addMethod("mul", new VarDecl[]{new VarDecl("i", "Integer")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Product of the two unwrapped values; int overflow wraps silently.
					context.put("__RETURN_VALUE__", 
							new IntegerWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).mul(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of mul; 3 mul 2.9 yields 6.
			s = cd.addMethod("mul", new VarDecl[]{new VarDecl("f", "Float")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The Float is truncated before multiplying, so any factor between -1 and 1
					// gives 0.
					context.put("__RETURN_VALUE__", 
							new IntegerWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).mul(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method div(Integer); the only failure beyond argument checks is a zero
			// divisor.
			s = cd.addMethod("div", new VarDecl[]{new VarDecl("i", "Integer")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The try covers the division, so the ArithmeticException from a zero divisor
					// becomes a script-level division-by-zero error instead of escaping as a Java
					// exception.
					try{
						context.put("__RETURN_VALUE__", 
								new IntegerWrapper(classManager, literalPool, line, 
										((IntegerWrapper)object).div(((IntegerWrapper)oi).getValue()))
						);
					}catch (ArithmeticException e){
						// Reported with the script line taken from the counter at the time of the
						// call.
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
					}
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of div; the divisor is truncated first, so 7 div 2.5 yields 7 / 2 =
			// 3.
			s = cd.addMethod("div", new VarDecl[]{new VarDecl("f", "Float")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Catches the zero divisor that results from any Float operand whose magnitude
					// is below 1.
					try{
						context.put("__RETURN_VALUE__", 
								new IntegerWrapper(classManager, literalPool, line, 
										((IntegerWrapper)object).div(((FloatWrapper)oi).getValue()))
						);
					}catch (ArithmeticException e){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
					}
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method mod(Integer); no Float overload is registered, so a Float argument
			// matches no signature here.
			s = cd.addMethod("mod", new VarDecl[]{new VarDecl("i", "Integer")}, "Integer");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// A zero divisor makes the remainder throw ArithmeticException, which is
					// reported as division by zero just as in div.
					try{
						context.put("__RETURN_VALUE__", 
								new IntegerWrapper(classManager, literalPool, line, 
										((IntegerWrapper)object).mod(((IntegerWrapper)oi).getValue()))
						);
					}catch (ArithmeticException e){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
					}
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method toString with no parameters, returning a String; it needs no argument
			// checks, only the receiver unwrap.
			s = cd.addMethod("toString", VarDecl.EMPTY_VARDECL_LIST, "String");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Wraps the decimal text of the receiver in a new StringWrapper result.
					context.put("__RETURN_VALUE__", 
							new StringWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).toStr())
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method equal(Integer) returning a Boolean built from exact int comparison.
			s = cd.addMethod("equal", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The result is a new BooleanWrapper, not an Integer, matching the declared
					// "Boolean" return type.
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).eq(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of equal; the comparison runs in double, so 2 equal 2.0 is true and 2
			// equal 2.5 is false.
			s = cd.addMethod("equal", new VarDecl[]{new VarDecl("f", "Float")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).eq(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method greaterThan(Integer), returning a Boolean.
			s = cd.addMethod("greaterThan", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).gt(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of greaterThan, compared without truncating the Float.
			s = cd.addMethod("greaterThan", new VarDecl[]{new VarDecl("f", "Float")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).gt(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method greaterThanOrEqual(Integer).
			s = cd.addMethod("greaterThanOrEqual", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).gtOrEq(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload; 4 greaterThanOrEqual 4.1 is false because the fraction is kept.
			s = cd.addMethod("greaterThanOrEqual", new VarDecl[]{new VarDecl("f", "Float")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).gtOrEq(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method lowerThan(Integer).
			s = cd.addMethod("lowerThan", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).lt(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of lowerThan, compared in double.
			s = cd.addMethod("lowerThan", new VarDecl[]{new VarDecl("f", "Float")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).lt(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Script method lowerThanOrEqual(Integer).
			s = cd.addMethod("lowerThanOrEqual", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(getClassDef(classManager))){
							oi = oi.getSuperObjectInstance(TYPE);
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).ltOrEq(((IntegerWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
			// Float overload of lowerThanOrEqual; it is the last method registered in the
			// definition.
			s = cd.addMethod("lowerThanOrEqual", new VarDecl[]{new VarDecl("f", "Float")}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null){
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}else{
						if(oi==NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
						else if(classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))){
							oi = oi.getSuperObjectInstance("Float");
						}else{
							throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
						}
					}
					object = object.getSuperObjectInstance(TYPE);
					if(object==null){
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", 
							new BooleanWrapper(classManager, literalPool, line, 
									((IntegerWrapper)object).ltOrEq(((FloatWrapper)oi).getValue()))
					);
				}
				@Override
				public void deleteInstruction() { }
			});
		}
		// Returns the cached definition, either freshly built or reused from an earlier call.
		return cd;
	}
}
