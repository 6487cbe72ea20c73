/*
 * Implements the script language's Float class as a Java object that holds one double, together
 * with a class definition that is built once and then cached for script use. getClassDef registers
 * the constructors and methods with a ClassManager, and each method body is an anonymous InstrBase
 * instruction. When a script calls a method, its instruction reads the argument from the call
 * context by its declared parameter name and checks it. It then unwraps the receiver and the
 * argument to their Float or Integer parts, computes with the plain Java helpers below, and stores
 * a new wrapper under "__RETURN_VALUE__". The registered constructors do nothing when run, so the
 * Java constructors alone decide the stored value.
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
 * 浮動少数点数型をラップしたクラスです。
 *
 */
public class FloatWrapper extends ObjectInstance
{
	/**
	 * Cached class definition held in a static field, so it is shared by every instance. It stays
	 * null until the first getClassDef call and is replaced each time getClassDef is called with
	 * effectStandardLib true. The null check ignores which ClassManager is passed, so later
	 * managers receive the definition first created through an earlier one unless a rebuild is
	 * forced.
	 */
	static ClassDef cd = null;
	
	/**
	 * Script-level class name. It is used both to register the class and to find the Float part of
	 * an object through getSuperObjectInstance, so renaming it changes both lookups at once.
	 */
	public static final String TYPE = "Float";
	
	/**
	 * The wrapped value, set only by the constructors. The arithmetic helpers return new doubles
	 * without changing it, and the instructions wrap those results in new instances, so a Float
	 * object never changes value after construction.
	 */
	double v;

	/**
	 * このObjectInstanceが持つ値をセットします。
	 * セットされるObjectInstanceは、このインスタンスを作成するときに渡されたClassManagerにより作成されます。
	 * このメソッドは、VMに内部的に使われている（フック用）ものです。
	 * @param cm クラス定義の管理を行うクラスマネージャーオブジェクト
	 * @param lp リテラルプールオブジェクト
	 * @param line 行カウンタオブジェクト
	 * @param value 設定する値
	 * @throws ExecutionException 実行時エラーが発生したとき
	 * @see ExecutionException
	 */
	public FloatWrapper(ClassManager cm, LiteralPool lp, Counter line, double value) throws ExecutionException
	{
		// Calling getClassDef(cm) first makes sure the definition exists before the superclass
		// stores it. No script constructor runs on this path. The instructions and getCopy use
		// this constructor to wrap values they have already computed.
		super(getClassDef(cm), cm, lp);
		v = value;
	}

	/**
	 * 指定のClassDefを持ちます。
	 * @param cd クラス定義
	 * @param cm クラス定義を集めたもの
	 * @param lp 使用しているリテラルプール
	 * @param constructorSignature コンストラクターのシグネチャー
	 * @param params コンストラクターに渡されたパラメーター
	 * @throws ExecutionException 実行時エラーが例外した時。
	 * @see ExecutionException
	 */
	public FloatWrapper(ClassDef cd, ClassManager cm, LiteralPool lp, String constructorSignature, ObjectInstance[] params, Counter line) throws ExecutionException
	{
		// The superclass handles the script constructor chosen by constructorSignature, and the
		// Float constructors registered there have empty instructions. The value is set below from
		// the argument instead.
		super(cd, cm, lp, constructorSignature, params, line);

		// 中身のセット
		MethodDef.Signature methodSig = FloatWrapper.getClassDef(cm).getConstructors().getSignature(constructorSignature);
		// A constructor with no parameters is the default constructor, and it gives 0.0.
		if(methodSig.getParams().length==0){
			v = 0f;
		}else{
			// NULL is the interpreter's null object, compared here by identity. A script null
			// argument raises NULL_POINTER instead of falling back to a default value.
			if(params[0]==NULL){
				throw new ExecutionException(null, this, "constructor", methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			}else if(cm.getClassDef(params[0].getType()).isInherited(FloatWrapper.getClassDef(cm))){
				ObjectInstance oi = params[0].getSuperObjectInstance(TYPE);
				v = ((FloatWrapper)oi).getValue();
			}else if(cm.getClassDef(params[0].getType()).isInherited(StringWrapper.getClassDef(cm))){
				// Text is parsed with Double.parseDouble. For example, "1.5" gives 1.5 and "1e3"
				// gives 1000.0. Text that cannot be parsed, such as "abc", gives 0.0 rather than
				// an error.
				ObjectInstance oi = params[0].getSuperObjectInstance("String");
				try{
					v = Double.parseDouble(((StringWrapper)oi).getValue());
				}catch(NumberFormatException e){
					v = 0f;
				}
			}else if(cm.getClassDef(params[0].getType()).isInherited(IntegerWrapper.getClassDef(cm))){
				// The Integer value is widened to double, so 3 becomes 3.0.
				ObjectInstance oi = params[0].getSuperObjectInstance("Integer");
				try{
					v = ((IntegerWrapper)oi).getValue();
				}catch(NumberFormatException e){
					v = 0f;
				}
			}else{
				// An argument that is not a Float, a String or an Integer, or a subclass of one of
				// them, is rejected as WRONG_TYPE.
				throw new ExecutionException(null, this, "constructor", methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
			}
		}
		System.out.println("Construcctor v="+v);
	}

	/**
	 * 自身と他者を加算します。
	 * @param i 加算する他者の値
	 * @return 演算結果
	 */
	public double add(int i)
	{
		// add and sub also print their result to standard output each time they are called.
		System.out.println("add: v="+(v+i));
		// The int is widened to double before adding. Every int fits exactly in a double, so
		// widening loses nothing; 1.5 plus 2 gives 3.5.
		return v+i;
	}
	
	/**
	 * 自身と他者を加算します。
	 * @param i 加算する他者の値
	 * @return 演算結果
	 */
	public double add(double i)
	{
		System.out.println("add: v="+(v+i));
		return v+i;
	}

	/**
	 * 自身と他者を減算します。
	 * @param i 減算する他者の値
	 * @return 演算結果
	 */
	public double sub(int i)
	{
		System.out.println("sub: v="+(v-i));
		// The receiver is the left operand: v minus i. For example, 5.0 minus 2 gives 3.0.
		return v-i;
	}
	
	/**
	 * 自身と他者を減算します。
	 * @param i 減算する他者の値
	 * @return 演算結果
	 */
	public double sub(double i)
	{
		System.out.println("sub: v="+(v-i));
		return v-i;
	}

	/**
	 * 自身と他者を乗算します。
	 * @param i 乗算する他者の値
	 * @return 演算結果
	 */
	public double mul(int i)
	{
		// Uses plain double multiplication, so a result too large for a double becomes Infinity
		// rather than raising an error.
		return v*i;
	}
	
	/**
	 * 自身と他者を乗算します。
	 * @param i 乗算する他者の値
	 * @return 演算結果
	 */
	public double mul(double i)
	{
		return v*i;
	}

	/**
	 * 自身と他者を除算します。
	 * @param i 除算する他者の値
	 * @return 演算結果
	 */
	public double div(int i)
	{
		// Double division by an int zero does not throw in Java: 1.0 divided by 0 gives Infinity,
		// and 0.0 divided by 0 gives NaN. The div instructions therefore reject a zero divisor
		// before calling this method.
		return v/i;
	}
	
	/**
	 * 自身と他者を除算します。
	 * @param i 除算する他者の値
	 * @return 演算結果
	 */
	public double div(double i)
	{
		return v/i;
	}

	/**
	 * 平方根を求めます。
	 * @return 平方根
	 */
	public double sqrt()
	{
		// Math.sqrt returns NaN for a negative value, so the sqrt instruction rejects negative
		// receivers before calling it.
		return Math.sqrt(v);
	}

	/**
	 * 文字列に変換します。
	 * @return 文字列
	 */
	public String toStr()
	{
		// String concatenation formats the value with Double.toString. For example, 3.0 gives
		// "3.0", 1e7 gives "1.0E7" and NaN gives "NaN".
		return ""+v;
	}

	/**
	 * 他者の値の等価を調べます。
	 * @param i 他者の値
	 * @return 等価の場合 true
	 */
	public boolean eq(int i)
	{
		// Uses exact == after widening i to double. 3.0 equals 3, but 0.1+0.2 does not equal 0.3,
		// and NaN is never equal to anything.
		if(v==i){return true;}
		return false;
	}
	
	/**
	 * 他者の値の等価を調べます。
	 * @param i 他者の値
	 * @return 等価の場合 true
	 */
	public boolean eq(double i)
	{
		// Exact floating-point equality. -0.0 and 0.0 compare as equal, and NaN compared with
		// itself gives false.
		if(v==i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が小さい場合 true
	 */
	public boolean lt(int i)
	{
		// Strictly less than. Every ordered comparison that involves NaN is false, so a NaN value
		// makes lt, ltOrEq, gt and gtOrEq all return false.
		if(v<i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が小さい場合 true
	 */
	public boolean lt(double i)
	{
		if(v<i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が大きいか等しい場合 true
	 */
	public boolean gtOrEq(int i)
	{
		// Greater than or equal. For example, 2.0 compared with 2 gives true.
		if(v>=i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が大きいか等しい場合 true
	 */
	public boolean gtOrEq(double i)
	{
		if(v>=i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が小さいか等しい場合 true
	 */
	public boolean ltOrEq(int i)
	{
		// Less than or equal. For example, 2.5 compared with 2 gives false.
		if(v<=i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が小さいか等しい場合 true
	 */
	public boolean ltOrEq(double i)
	{
		if(v<=i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が大きい場合 true
	 */
	public boolean gt(int i)
	{
		// Strictly greater than. For example, 2.5 compared with 2 gives true.
		if(v>i){return true;}
		return false;
	}

	/**
	 * 他者の値との大小を調べます。
	 * @param i 他者の値
	 * @return 自身が大きい場合 true
	 */
	public boolean gt(double i)
	{
		if(v>i){return true;}
		return false;
	}

	/**
	 * 四捨五入します。
	 * @return 四捨五入されたValue
	 */
	public int round()
	{
		// Math.round rounds halves toward positive infinity and returns a long, so 2.5 gives 3 and
		// -2.5 gives -2. NaN gives 0. The cast to int keeps only the low 32 bits, so 1e10 rounds
		// to 10000000000 and becomes 1410065408.
		return (int)Math.round(v);
	}

	/**
	 * このインスタンスが保有しているいわゆる原始データのValueを返す専用メソッドです。
	 * このデータを使用して、同等のObjectInstanceを作成できます。
	 * @return このインスタンスが保有しているValue
	 */
	public double getValue()
	{
		// Other instructions read their operands through this method after unwrapping to the Float
		// part.
		return v;
	}
	
	/**
	 * Makes a new Float with the same value, using the ClassManager and literal pool inherited
	 * from the superclass. The copy always has the base Float definition, even when this object is
	 * the Float part of a script subclass instance.
	 */
	public ObjectInstance getCopy(Counter line) throws ExecutionException
	{
		return new FloatWrapper(classDefs, literalPool, line, v);
	}

	/**
	 * Convenience overload that returns the cached definition and never forces a rebuild.
	 */
	public static ClassDef getClassDef(ClassManager cm){return getClassDef(cm,false);}
	/**
	 * Builds the definition on the first call, or on any call with effectStandardLib true. Each
	 * rebuild creates a fresh definition through the given manager and overwrites the cache.
	 */
	public static ClassDef getClassDef(ClassManager cm, boolean effectStandardLib)
	{
		if(cd==null||effectStandardLib){
			/**
			 * FloatWrapperを作る
			 */
			cd = cm.createClassDef("Float");
			
			/* メソッドの追加 */
			// コンストラクタ：デフォルト
			cd.addConstructor(VarDecl.EMPTY_VARDECL_LIST);
			
			// コンストラクタ：Floatで初期化
			MethodDef.Signature sig = cd.addConstructor(new VarDecl[]{new VarDecl("f", TYPE)});
			// The constructor instruction is empty because the Java constructor reads the argument
			// from its params array. The declared parameter names for constructors are therefore
			// never looked up in a context.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{}public void deleteInstruction(){}});

			// コンストラクタ：Stringで初期化
			sig = cd.addConstructor(new VarDecl[]{new VarDecl("str", "String")});
			// Declares a constructor whose single parameter has script type String. The Java
			// constructor parses that string, and text it cannot read becomes 0.0.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{}public void deleteInstruction(){}});

			// コンストラクタ：Integerで初期化
			sig = cd.addConstructor(new VarDecl[]{new VarDecl("i", "Integer")});
			// Declares a constructor whose single parameter has script type Integer. The Java
			// constructor widens its value to double.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{}public void deleteInstruction(){}});
			
			// add >> Float - Float
			sig = cd.addMethod("add", new VarDecl[]{new VarDecl("f", TYPE)}, TYPE);
			// Method bodies read their argument with context.get under the name declared in the
			// VarDecl. The "f" here must match the name given to addMethod, or every call fails
			// with MISSING_PARAMETER. A NULL object raises NULL_POINTER, and an argument that does
			// not inherit from Float raises WRONG_TYPE.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					// The argument is replaced by its Float part, so that the cast to FloatWrapper
					// below works even when a script subclass instance is passed.
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				// The receiver is unwrapped the same way. A null result means the receiver has no
				// Float ancestor, and this is reported as WRONG_TYPE.
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// The method's result is left in the context under "__RETURN_VALUE__" as a new
				// Float; for example, 1.5 add 2.25 gives 3.75. The receiver keeps its value.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).add(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// add >> Float - Integer
			sig = cd.addMethod("add", new VarDecl[]{new VarDecl("i", "Integer")}, TYPE);
			// Separate signature for an Integer argument. It reads parameter "i" and checks the
			// argument against the Integer definition, not the Float one.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// Mixing Float and Integer always yields a Float. For example, 1.5 add 2 gives
				// 3.5.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).add(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// sub >> Float - Float
			sig = cd.addMethod("sub", new VarDecl[]{new VarDecl("f", TYPE)}, TYPE);
			// Subtraction against a Float argument. The argument goes through the same null, NULL
			// and type checks as in add before it is unwrapped.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// The receiver is the minuend: 5.0 sub 1.5 gives 3.5.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).sub(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// sub >> Float - Integer
			sig = cd.addMethod("sub", new VarDecl[]{new VarDecl("i", "Integer")}, TYPE);
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// 5.5 sub 2 gives 3.5, still a Float.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).sub(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// mul >> Float - Float
			sig = cd.addMethod("mul", new VarDecl[]{new VarDecl("f", TYPE)}, TYPE);
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// 2.5 mul 4.0 gives 10.0.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).mul(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// mul >> Float - Integer
			sig = cd.addMethod("mul", new VarDecl[]{new VarDecl("i", "Integer")}, TYPE);
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// 2.5 mul 3 gives 7.5.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).mul(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// div >> Float - Float
			sig = cd.addMethod("div", new VarDecl[]{new VarDecl("f", TYPE)}, TYPE);
			// Division by a Float argument. After the usual checks, it adds an explicit divisor
			// test because double division by zero would not throw.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// V=0でエラー
				if(((FloatWrapper)arg).getValue()==0f){
					// The test above compares as doubles, so -0.0 is also rejected as a zero
					// divisor. A NaN divisor is not equal to 0 and passes, which gives a NaN
					// result.
					throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
				}

				try{
					//浮動小数点ならゼロ除算例外は起きないため、仮に起きてもOKとする
					context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).div(((FloatWrapper)arg).getValue())));
				}catch(ArithmeticException ex){
					ex.printStackTrace();
					throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
				}
			}public void deleteInstruction(){}});
			
			// div >> Float - Integer
			sig = cd.addMethod("div", new VarDecl[]{new VarDecl("i", "Integer")}, TYPE);
			// Division by an Integer argument. It also checks for a zero divisor before dividing.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// V=0でエラー
				if(((IntegerWrapper)arg).getValue()==0){
					// An Integer divisor of exactly 0 is rejected. Otherwise, for example, 7.0 div
					// 2 gives 3.5.
					throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
				}

				try{
					//浮動小数点ならゼロ除算例外は起きないため、仮に起きてもOKとする
					context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).div(((IntegerWrapper)arg).getValue())));
				}catch(ArithmeticException ex){
					ex.printStackTrace();
					throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.ARITH_DIVISION_BY_ZERO);
				}
			}public void deleteInstruction(){}});
			
			// sqrt Float to Float
			sig = cd.addMethod("sqrt", VarDecl.EMPTY_VARDECL_LIST, TYPE);
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				// Uses the literal "Float", which equals TYPE, to find the receiver's Float part.
				thisv = thisv.getSuperObjectInstance("Float");
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
		
				// Vが負数でエラー
				if(((FloatWrapper)thisv).getValue()<0f){
					// A negative receiver is rejected. -0.0 is not less than 0, so it passes and
					// gives -0.0. NaN also passes and gives NaN.
					throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.ARITH_RADIKAND_IS_NEGATIV);
				}
				
				// 2.25 sqrt gives 1.5, wrapped as a Float.
				context.put("__RETURN_VALUE__", new FloatWrapper(_cm, lp, line, ((FloatWrapper)thisv).sqrt()));
			}public void deleteInstruction(){}});
			
			// round >> Integer
			sig = cd.addMethod("round", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
			
				// 2.5 round gives 3 and -2.5 round gives -2, as Math.round does in the round
				// helper.
				context.put("__RETURN_VALUE__", new IntegerWrapper(_cm, lp, line, ((FloatWrapper)thisv).round()));
			}public void deleteInstruction(){}});
			
			// toString >> String
			sig = cd.addMethod("toString", VarDecl.EMPTY_VARDECL_LIST, "String");
			// The script-level toString takes no arguments and returns a String object.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				thisv = thisv.getSuperObjectInstance("Float");
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
			
				// Wraps the formatted text in a StringWrapper. For example, 2.0 gives "2.0".
				context.put("__RETURN_VALUE__", new StringWrapper(_cm, lp, line, ((FloatWrapper)thisv).toStr()));
			}public void deleteInstruction(){}});
			
			// equal >> bool
			sig = cd.addMethod("equal", new VarDecl[]{new VarDecl("f", TYPE)}, "Boolean");
			// equal returns a Boolean object built from exact double equality with a Float
			// argument.
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				// Exact comparison, so a computed 0.1+0.2 equal 0.3 gives false.
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).eq(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// Overload of equal for an Integer argument. The Integer is widened before comparing,
			// so 3.0 equal 3 gives true.
			sig = cd.addMethod("equal", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).eq(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// greater:than >> bool
			sig = cd.addMethod("greaterThan", new VarDecl[]{new VarDecl("f", TYPE)}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).gt(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// Integer form of greaterThan. 2.5 greaterThan 2 gives true.
			sig = cd.addMethod("greaterThan", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).gt(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// greater:than:equal >> bool
			sig = cd.addMethod("greaterThanOrEqual", new VarDecl[]{new VarDecl("f", TYPE)}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).gtOrEq(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// Integer form of greaterThanOrEqual. 1.9 greaterThanOrEqual 2 gives false.
			sig = cd.addMethod("greaterThanOrEqual", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).gtOrEq(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// lower:than >> bool
			sig = cd.addMethod("lowerThan", new VarDecl[]{new VarDecl("f", TYPE)}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).lt(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// Integer form of lowerThan. 1.5 lowerThan 2 gives true.
			sig = cd.addMethod("lowerThan", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).lt(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// lower:than:equal >> bool
			sig = cd.addMethod("lowerThanOrEqual", new VarDecl[]{new VarDecl("f", TYPE)}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("f");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(getClassDef(_cm))){
					arg = arg.getSuperObjectInstance(TYPE);
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).ltOrEq(((FloatWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
			
			// Integer form of lowerThanOrEqual. 2.0 lowerThanOrEqual 2 gives true.
			sig = cd.addMethod("lowerThanOrEqual", new VarDecl[]{new VarDecl("i", "Integer")}, "Boolean");
			sig.addInstruction(new InstrBase(null, null,null){public void implementation(ClassManager _cm, LiteralPool lp, Hashtable<String,ObjectInstance> context, ObjectInstance thisv, Vector<String> labelTable, String method, MethodDef.Signature sig, Counter line)throws ExecutionException{
				ObjectInstance arg = context.get("i");
				if(arg==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.MISSING_PARAMETER);}
				else if(arg==NULL){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.NULL_POINTER);}
				else if(_cm.getClassDef(arg.getType()).isInherited(IntegerWrapper.getClassDef(_cm))){
					arg = arg.getSuperObjectInstance("Integer");
				}else{throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				thisv = thisv.getSuperObjectInstance(TYPE);
				if(thisv==null){throw new ExecutionException(null, thisv, method, sig, line.getValue(), ExecutionException.WRONG_TYPE);}
				
				context.put("__RETURN_VALUE__", new BooleanWrapper(_cm, lp, line, ((FloatWrapper)thisv).ltOrEq(((IntegerWrapper)arg).getValue())));
			}public void deleteInstruction(){}});
		}
		// The constructors and instructions call getClassDef often, so after the first build they
		// all receive this cached definition without registering the methods again.
		return cd;
	}
}
