/*
 * Represents a running object of the interpreted language as a chain of instances, one per class
 * in its inheritance line, each linked up to its superclass part and back down to its subclass
 * part. Each part keeps its attribute values in a name-keyed table that also holds "this" and
 * "super". Constructors and method calls build a context from the attributes, add locals and
 * parameters, run the signature's instructions on that context, and method calls then copy
 * attribute values back. A call with no matching signature climbs to the superclass part, and
 * static create picks a built-in wrapper class by class name through reflection.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.libs.sgame.StageObjectWrapper;
import evnovel.hooplu.libs.sgame.StageWrapper;
import evnovel.hooplu.libs.std.ArrayWrapper;
import evnovel.hooplu.libs.std.BooleanWrapper;
import evnovel.hooplu.libs.std.ComputerWrapper;
import evnovel.hooplu.libs.std.FloatWrapper;
import evnovel.hooplu.libs.std.IntegerWrapper;
import evnovel.hooplu.libs.std.StringWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * オブジェクトを表すクラス。
 */
public class ObjectInstance {
	/** 空のパラメータリストを表す。 */
	public static final ObjectInstance[] EMPTY_PARAMETER_LIST
	= new ObjectInstance[0];

	/** NULLを表すオブジェクト。 */
	public static final ObjectInstance NULL = new ObjectInstance();

	/** 返却値を扱うのに使われるパラメータのID。 */
	public static final String RETURN_VALUE = "__RETURN_VALUE__";

	/** ジェネリック型とみなす文字列表現。 */
	public static final String GENERIC_TYPE = "<T>";

	/** 型名に利用される"null"を表す文字列。 */
	public static final String TYPE_NULL = "null";

	/** スーパークラスを参照する名前。 */
	public static final String SUPER = "super";

	/** 自身を参照する名前。 */
	public static final String THIS = "this";

	/** このオブジェクト自体がNULLかを表すフラグ。 */
	boolean isNull = false;

	/** オブジェクトの定義。 */
	protected ClassDef classDef;

	/** 実行時に利用されるクラス定義集。 */
	protected ClassManager classDefs;

	/** 属性についての情報。 */
	protected Hashtable<String, ObjectInstance> attributeVals;

	/** ClassManager. */
	protected ClassManager cm;

	/** 実行時に利用されるリテラルプール。 */
	protected LiteralPool literalPool;

	/** スーパークラス。 */
	protected ObjectInstance superClass;

	/** サブクラス。 */
	protected ObjectInstance subClass;

	/**
	 * NULL用オブジェクトの生成。
	 */
	protected ObjectInstance() {
		// The NULL sentinel has no class or attribute table, so any member that reads them must
		// first test for identity with NULL, as getType and isInherited do.
		superClass = null;
		classDef = null;
		classDefs = null;
		attributeVals = null;
		literalPool = null;
	}
	/**
	 * オブジェクトインスタンスの生成。
	 * @param classDef クラス定義
	 * @param classDefs クラス定義集
	 * @param literalPool リテラルプール
	 * @throws ExecutionException コンストラクタ実行に失敗場合
	 */
	protected ObjectInstance(
			ClassDef classDef, ClassManager classDefs,
			LiteralPool literalPool) throws ExecutionException {
		this.classDef = classDef;
		this.classDefs = classDefs;
		this.literalPool = literalPool;
		attributeVals = new Hashtable<String, ObjectInstance>();
		// The superclass part is built with the three-argument constructor, so only the most
		// derived part runs a constructor body; for C extends B extends A, building C builds B,
		// which builds A.
		if (classDef.getSuperClass() != null) {
			superClass = new ObjectInstance(
					classDef.getSuperClass(), classDefs, literalPool);
			// The back link lets getMostSubObjectInstance walk down from any part of the chain.
			superClass.subClass = this;
		}
		else {
			superClass = null;
		}

		Enumeration<VarDecl> attrDecls = classDef.getAttributes();
		VarDecl decl;
		while (attrDecls.hasMoreElements()) {
			decl = attrDecls.nextElement();
			// Every declared attribute starts as NULL; an attribute named "this" or "super" is
			// overwritten just below.
			attributeVals.put(decl.getVarName(), ObjectInstance.NULL);
		}
		// "this" and "super" are stored as attributes so instructions look them up by name like
		// any variable; at the root of the chain "super" is NULL.
		this.attributeVals.put("this", this);
		if (this.superClass != null) {
			this.attributeVals.put("super", this.superClass);
		}
		else {
			this.attributeVals.put("super", NULL);
		}
	}
	/**
	 * オブジェクトインスタンスの生成。
	 * @param classDef クラス定義.
	 * @param classDefs クラス定義集.
	 * @param literalPool リテラルプール.
	 * @param constructorId コンストラクタのID.
	 * @param params コンストラクタの引数.
	 * @param line 実行しているinstructionの行.
	 * @throws ExecutionException コンストラクタ実行に失敗場合.
	 */
	protected ObjectInstance(
			ClassDef classDef, ClassManager classDefs,
			LiteralPool literalPool, String constructorId,
			ObjectInstance[] params, Counter line) throws ExecutionException {
		this.classDef = classDef;
		this.classDefs = classDefs;
		this.literalPool = literalPool;
		attributeVals = new Hashtable<String, ObjectInstance>();
		if (classDef.getSuperClass() != null) {
			superClass = new ObjectInstance(
					classDef.getSuperClass(), classDefs, literalPool);
			superClass.subClass = this;
		}
		else {
			superClass = null;
		}

		Enumeration<VarDecl> attrDecls = classDef.getAttributes();
		VarDecl decl;
		while (attrDecls.hasMoreElements()) {
			decl = attrDecls.nextElement();
			attributeVals.put(decl.getVarName(), ObjectInstance.NULL);
		}
		this.attributeVals.put("this", this);
		if (this.superClass != null) {
			this.attributeVals.put("super", this.superClass);
		}
		else {
			this.attributeVals.put("super", NULL);
		}

		System.out.println(constructorId);
		// The text before the first '.' names the class whose constructor is meant, e.g. "Shape.x"
		// gives "Shape"; an id with no '.' makes indexOf return -1 and substring throw.
		String cName = constructorId.substring(0, constructorId.indexOf('.'));
		MethodDef.Signature constructor = null;
		if (classDef.getClassName().equals(cName)) {
			constructor = classDef.getConstructors().getSignature(constructorId);
		}
		else {
			// A class name other than this part's own is looked up among its ancestors, so a
			// subclass can run an inherited constructor.
			constructor = classDef.getSuperClass(cName)
				.getConstructors().getSignature(constructorId);
		}

		Hashtable<String, ObjectInstance> context
		= new Hashtable<String, ObjectInstance>();

		//コンテキストへ属性を登録
		fillContextWithAttr(this, context);
		// Collects locals and parameters that shadow attributes, so updateAttr can skip those
		// names.
		Vector<String> noAttr = new Vector<String>();

		Enumeration<VarDecl> varDecls = constructor.getVariableDelarations();
		String varName;
		while (varDecls.hasMoreElements()) {
			varName = varDecls.nextElement().getVarName();
			if (attributeVals.containsKey(varName)) {
				noAttr.add(varName);
			}
			// Locals start as NULL and replace any same-named attribute value in the context.
			context.put(varName, NULL);
		}
		//コンテキストへ引数を登録
		VarDecl[] paramDefs = constructor.getParams();
		for (int i = 0; i < paramDefs.length; i++) {
			varName = paramDefs[i].getVarName();
			if (attributeVals.containsKey(varName)) {
				noAttr.add(varName);
			}
			// Missing positions and null entries become NULL; arguments beyond the parameter count
			// are ignored.
			if (i < params.length && params[i] != null) {
				context.put(varName, params[i]);
			}
			else {
				context.put(varName, NULL);
			}
		}

		//命令の実行
		Enumeration<Instruction> instructions = constructor.getInstructions();
		Counter instrLine = new Counter(1);
		while (instructions.hasMoreElements()) {
			instructions.nextElement().execute(
					classDefs, literalPool, context, this, noAttr,
					classDef.getClassName(), constructor, instrLine);
			// The two-argument updateContext has an empty body in this class, so this step has an
			// effect only where a subclass overrides it.
			if (this.superClass != null) {
				this.updateContext(this.superClass, context);
			}
			// The caller's counter advances once per executed instruction.
			line.increment();
		}

		System.out.println("Constructor end.");
	}
	/**
	 * 何も行わない。
	 * @param oi オブジェクト
	 * @param context コンテキスト
	 */
	public void updateContext(ObjectInstance oi,
			Hashtable<String, ObjectInstance> context) {
	}
	/**
	 * オブジェクトの属性をコンテキストに書き込む。
	 * "this"と"super"、およびシグニチャの変数と引数は除く。
	 * @param oi オブジェクト
	 * @param context コンテキスト
	 * @param sig シグニチャ。nullの場合は変数と引数も除かない
	 */
	public void updateContext(ObjectInstance oi,
			Hashtable<String, ObjectInstance> context,
			MethodDef.Signature sig) {
		// With a signature, names it declares as locals or parameters are left alone so their
		// current values in the context are kept.
		if (sig != null) {
			Enumeration<String> keys = oi.attributeVals.keys();
			String attrName;
			while (keys.hasMoreElements()) {
				attrName = keys.nextElement();
				if (!attrName.equals("this") && !attrName.equals("super")) {
					if (!sig.isVariable(attrName) && !sig.isParameter(attrName)) {
						context.put(attrName, oi.attributeVals.get(attrName));
					}
				}
			}
		}
		else {
			Enumeration<String> keys = oi.attributeVals.keys();
			String attrName;
			while (keys.hasMoreElements()) {
				attrName = keys.nextElement();
				if (!attrName.equals("this") && !attrName.equals("super")) {
					context.put(attrName, oi.attributeVals.get(attrName));
				}
			}
		}
	}
	/**
	 * コンテキストに属性を書き込む。重複時は上書きする。
	 * @param oi オブジェクト
	 * @param context コンテキスト
	 */
	protected void fillContextWithAttr(ObjectInstance oi,
			Hashtable<String, ObjectInstance> context) {
		// Recursion fills the root ancestor first and each subclass part after it, so a name
		// defined in several parts ends with the most derived value; if A sets x=1 and B extends A
		// sets x=2, the context gets x=2.
		if (oi.superClass != null) {
			fillContextWithAttr(oi.superClass, context);
		}
		Enumeration<String> keys = oi.attributeVals.keys();
		String attrName;
		while (keys.hasMoreElements()) {
			attrName = keys.nextElement();
			context.put(attrName, oi.attributeVals.get(attrName));
		}
	}
	/**
	 * コンテキストから属性を取り出す。
	 * @param oi オブジェクトインスタンス
	 * @param context コンテキスト
	 * @param noAttr 属性以外の変数名一覧
	 */
	public void updateAttr(ObjectInstance oi,
			Hashtable<String, ObjectInstance> context, Vector<String> noAttr) {
		System.out.println("Update attribute of: " + oi.getType());
		// Only this part's own attributes are written back, not those of its superclass parts.
		Enumeration<String> keys = oi.attributeVals.keys();
		String attrName;
		while (keys.hasMoreElements()) {
			attrName = keys.nextElement();
			// Every attribute outside noAttr must be present in the context, since Hashtable.put
			// throws on a null value.
			if (!noAttr.contains(attrName)) {
				System.out.println("Update attribute: " + attrName
						+ "(=" + context.get(attrName) + ")");
				oi.attributeVals.put(attrName, context.get(attrName));
			}
		}
		// "this" and "super" are restored afterwards because the context's "this" may be the
		// calling subclass part.
		if (oi.superClass != null) {
			oi.attributeVals.put("super", oi.superClass);
		}
		oi.attributeVals.put("this", oi);
	}
	/**
	 * メソッドの実行。
	 * @param thisObj メソッドを実行するオブジェクト
	 * @param name メソッド名
	 * @param params 引数
	 * @return 実行結果
	 * @throws ExecutionException メソッドが存在しない場合
	 */
	public ObjectInstance executeMethod(ObjectInstance thisObj,
			String name, ObjectInstance[] params)
	throws ExecutionException {
		// getSignature chooses among overloads by the arguments; a null result makes the
		// four-argument overload continue in the superclass part with the same thisObj.
		MethodDef method = classDef.getMethod(name);
		MethodDef.Signature sig = null;
		if(method!=null){
			sig = method.getSignature(params);
		}
		if (sig != null) {
			System.out.println("EXECUTE: " + sig.getId());
		}
		// メソッドが実際に動く場所へ
		return executeMethod(thisObj, sig, name, params);
	}
	/**
	 * メソッドの実行。
	 * @param name メソッド名。
	 * @param params 引数。
	 * @return 返却値。
	 * @throws ExecutionException 実行時例外。
	 */
	public ObjectInstance executeMethod(String name,
			ObjectInstance[] params) throws ExecutionException {
		// NULL has no class: a call on it, such as an element of an array that was never created,
		// is a null pointer error, which the calling instruction reports with its line.
		if (this == NULL) {
			throw new ExecutionException(null, this, name, null, 0, ExecutionException.NULL_POINTER);
		}
		// Same lookup as above, but the receiver itself serves as "this".
		MethodDef method = classDef.getMethod(name);
		MethodDef.Signature sig = null;
		if (method != null) {
			sig = method.getSignature(params);
		}
		if (sig != null) {
			System.out.println("EXECUTE: " + sig.getId());
		}
// メソッドが実際に動く場所へ
		return executeMethod(this, sig, name, params);
	}
	/**
	 * メソッドの実行。
	 * シグネチャがnullの場合はスーパークラスで実行する。
	 * @param thisObj このオブジェクト
	 * @param sig メソッドのシグネチャ。
	 * @param name メソッドの名前。
	 * @param params 引数。
	 * @return 返却値。
	 * @throws ExecutionException 実行時例外。
	 */
	public ObjectInstance executeMethod(
			ObjectInstance thisObj,MethodDef.Signature sig,
			String name, ObjectInstance[] params)
		throws ExecutionException {
		MethodDef.Signature signature = sig;
		if (signature != null) {
			Hashtable<String, ObjectInstance> context
			= (Hashtable<String, ObjectInstance>)attributeVals.clone();
			// "this" is the part on which the call started, so a method found in a superclass part
			// still sees the calling subclass object.
			context.put("this", thisObj);
			if (superClass != null) {
				context.put("super", superClass);
			}

			//コンテキストへ属性を登録
			fillContextWithAttr(this, context);
			// fillContextWithAttr overwrote "this" with this part, so the calling object is set
			// again.
			context.put("this", thisObj);
			Vector<String> noAttr = new Vector<String>();
			//属性以外の変数を登録
			Enumeration<VarDecl> varDecls
				= signature.getVariableDelarations();
			String varName;
			while (varDecls.hasMoreElements()) {
				varName = varDecls.nextElement().getVarName();
				// Locals shadowing an attribute are recorded so updateAttr keeps the attribute's
				// own value.
				if (attributeVals.containsKey(varName)) {
					noAttr.add(varName);
				}
				context.put(varName, ObjectInstance.NULL);
			}
			//引数をコンテキストに登録
			VarDecl[] paramDefs = signature.getParams();
			for (int i = 0; i < paramDefs.length; i++) {
				varName = paramDefs[i].getVarName();
				if (attributeVals.containsKey(varName)) {
					noAttr.add(varName);
				}
				// As in the constructor, missing positions and null entries in params become
				// NULL.
				if (i < params.length && params[i] != null) {
					context.put(varName, params[i]);
				}
				else {
					context.put(varName, ObjectInstance.NULL);
				}
			}
			//返却値保管用枠の作成
			context.put(RETURN_VALUE, ObjectInstance.NULL);
			//命令の実行
			Enumeration<Instruction> instructions
				= signature.getInstructions();
			// Line numbering restarts at 1 for every call and is passed to each instruction for
			// error reports.
			Counter line = new Counter(1);
			while (instructions.hasMoreElements()) {
				instructions.nextElement()
					.execute(classDefs, literalPool, context, thisObj,
							noAttr, name, signature, line);
				line.increment();
			}
			//コンテキストから属性を取り出す
			updateAttr(this, context, noAttr);
			//返却値の取り出しと返却
			return context.get(RETURN_VALUE);
		}
		else {
			// E.g. C extends B and m exists only in B: the C part finds no signature, the B part
			// runs m with "this" still the C part; past the root, NO_SUCH_METHOD is thrown.
			if (this.superClass != null) {
				return this.superClass.executeMethod(thisObj, name, params);
			}
			throw new ExecutionException(null, this,
					name, null, 0, ExecutionException.NO_SUCH_METHOD);
		}
	}

	/**
	 * スーパークラスのオブジェクトインスタンスを設定する。
	 * @param superOI スーパーオブジェクトインスタンス。
	 */
	public void setSuper(ObjectInstance superOI) {
		// A null argument detaches the chain and stores NULL as "super".
		superClass = superOI;
		if (superClass != null) {
			attributeVals.put("super", superClass);
			// Keeps the downward link consistent for getMostSubObjectInstance.
			superClass.subClass = this;
		}
		else {
			attributeVals.put("super", NULL);
		}
	}

	/**
	 * クラス定義を取得する。
	 * @return クラス定義。
	 */
	public ClassDef getClassDef() {
		return classDef;
	}

	/**
	 * クラスの継承関係を確認する。
	 * @param clName 継承を確認するクラス名。NULLの場合は"null"
	 * @return 継承したクラスの場合はtrue, それ以外の場合はfalse。
	 */
	public boolean isInherited(String clName) {
		// NULL matches only the type name "null"; other objects defer to their class definition.
		boolean result = false;
		if (this == NULL) {
			result = TYPE_NULL.equals(clName);
		}
		else {
			result = classDef.isSubClass(clName);
		}
		return result;
	}
	/**
	 * 指定されたクラスを継承しているかを判断する。
	 * @param type 型名
	 * @return 継承している場合はtrue、そうでない場合はfalse
	 */
	public boolean extend(String type) {
		// Climbs part by part comparing type names; for C extends B extends A, extend("A")
		// succeeds after two climbs.
		boolean result = getType().equals(type);
		if (!result && getSuperObjectInstance() != null) {
			result = getSuperObjectInstance().extend(type);
		}
		return result;
	}
	/**
	 * オブジェクトの型名を取得する。
	 * @return 型名。NULLの場合は"null"
	 */
	public String getType() {
		if (this == NULL) {
			return TYPE_NULL;
		}
		return classDef.getClassName();
	}
	/**
	 * 自身の複製を作り出す。
	 * @param line 参照行。
	 * @return 複製したオブジェクト。
	 * @throws ExecutionException 複製グラフ生成途中で発生した例外。
	 */
	public ObjectInstance getCopy(Counter line) throws ExecutionException {
		// The copy is shallow: attribute values are shared, while the superclass part is copied
		// and linked to the copy.
		ObjectInstance oi = new ObjectInstance();
		// Calling this on NULL throws, because its attribute table is null.
		oi.isNull = this.isNull;
		oi.classDef = this.classDef;
		oi.classDefs = this.classDefs;
		oi.attributeVals = (Hashtable<String, ObjectInstance>)
						this.attributeVals.clone();
		oi.literalPool = this.literalPool;
		// The cloned table would still point "this" at the original, so it is redirected to the
		// copy.
		oi.attributeVals.put("this", oi);
		if (this.superClass != null) {
			// Each ancestor part is copied recursively and linked through setSuper, which also
			// sets the back link.
			oi.setSuper(this.superClass.getCopy(line));
		}
		return oi;
	}

	/** 組み込みクラスライブラリ。 */
	public static Hashtable<String, Class> lib
	= new Hashtable<String, Class>();
	static {
		// Maps language type names to wrapper classes; create uses it to pick a constructor, and
		// References calls each wrapper's static getClassDef.
		lib.put("Integer", IntegerWrapper.class);
		lib.put("Float", FloatWrapper.class);
		lib.put("Boolean", BooleanWrapper.class);
		lib.put("String", StringWrapper.class);
		lib.put("Array", ArrayWrapper.class);
		lib.put("Computer", ComputerWrapper.class);
		lib.put("StageObject", StageObjectWrapper.class);
		lib.put("Stage", StageWrapper.class);
	}
	/**
	 * 外部クラスが登録可能かを確認する。
	 * @param type 型名。
	 * @param wrapperClass 確認するクラス。
	 * @return 登録可能な場合はtrue、そうでない場合はfalse。
	 */
	public static boolean registrateClass(String type, Class wrapperClass) {
		// Only checks a class; nothing is added to lib here.
		boolean result = false;
		// A wrapper must be an ObjectInstance subtype and must expose the public six-argument
		// constructor used by create; both checks are needed for true.
		if (ObjectInstance.class.isAssignableFrom(wrapperClass)) {
			try {
				Constructor<ObjectInstance> ctor
					= wrapperClass.getConstructor(ClassDef.class,
							ClassManager.class, LiteralPool.class,
							String.class, ObjectInstance[].class, Counter.class);
				// getConstructor throws instead of returning null, so reaching here means the
				// constructor exists.
				if (ctor != null) {
					result = true;
				}
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		return result;
	}
	/**
	 * スーパーオブジェクトインスタンスを取得する。
	 * @return スーパーオブジェクトインスタンス。
	 */
	public ObjectInstance getSuperObjectInstance() {
		return superClass;
	}
	/**
	 * 指定された型に相当するスーパーオブジェクトインスタンスを取得する。
	 * 配列の場合は、"Array"も引数として利用可能。
	 * @param type 型。
	 * @return スーパーオブジェクトインスタンス。
	 */
	public ObjectInstance getSuperObjectInstance(String type) {
		// Since && binds tighter than ||, a part matches when its type equals the argument, or
		// when "Array" is asked and its type is an array type.
		ObjectInstance oi = null;
		if ("Array".equals(type) && VarDecl.isArrayType(getType())
		|| getType().equals(type)) {
			oi = this;
		}
		if (oi == null && superClass != null) {
			// Returns the nearest matching part up the chain, or null if none matches.
			oi = superClass.getSuperObjectInstance(type);
		}
		return oi;
	}
	/**
	 * 最も下位の子クラスを再帰的に取得する。
	 * @return 最下位オブジェクトインスタンス。
	 */
	public ObjectInstance getMostSubObjectInstance() {
		// Follows subClass links down to the most derived part of the chain.
		ObjectInstance soi = this;
		if (subClass != null) {
			soi = subClass.getMostSubObjectInstance();
		}
		return soi;
	}

	/**
	 * オブジェクトインスタンス生成。
	 * @param classDef クラス定義。
	 * @param classDefs クラス定義群。
	 * @param literalPool リテラルプール。
	 * @param constructorId コンストラクタのID。
	 * @param params コンストラクタの引数。
	 * @param line 参照行。
	 * @return 結果オブジェクトインスタンス。
	 * @throws ExecutionException コンストラクタでスローされた例外、
	 * 						もしくはクラスが存在しない場合。
	 */
	public static ObjectInstance create(
			ClassDef classDef, ClassManager classDefs,
			LiteralPool literalPool, String constructorId,
			ObjectInstance[] params, Counter line) throws ExecutionException {
		// Type names without a wrapper entry get a plain interpreted instance.
		Class wrapperClass = lib.get(classDef.getClassName());
		ObjectInstance oi = null;
		if (wrapperClass == null) {
			oi = new ObjectInstance(classDef, classDefs, literalPool,
					constructorId, params, line);
		}
		else {
			try {
				Constructor<ObjectInstance> ctor
					= wrapperClass.getConstructor(ClassDef.class,
						ClassManager.class, LiteralPool.class,
						String.class, ObjectInstance[].class, Counter.class);
				// A wrapper must expose the public six-argument constructor that registrateClass
				// checks for.
				oi = ctor.newInstance(classDef, classDefs, literalPool,
						constructorId, params, line);
			}
			catch (SecurityException e) {
				throw new ExecutionException(null, null, classDef.getClassName(),
						null, line.getValue(), ExecutionException.N_SECURITY_EXCEPTION);
			} catch (NoSuchMethodException e) {
				throw new ExecutionException(null, null, classDef.getClassName(),
						null, line.getValue(), ExecutionException.N_MISSING_CONSTRUCTOR);
			} catch (IllegalArgumentException e) {
				throw new ExecutionException(null, null, classDef.getClassName(),
						null, line.getValue(), ExecutionException.N_ILLEGAL_ARGUMENT_EXCEPTION);
			} catch (InstantiationException e) {
				throw new ExecutionException(null, null, classDef.getClassName(),
						null, line.getValue(), ExecutionException.N_INSTANTIATION_EXCEPTION);
			} catch (IllegalAccessException e) {
				throw new ExecutionException(null, null, classDef.getClassName(),
						null, line.getValue(), ExecutionException.N_ILLEGAL_ACCESS_EXCEPTION);
			} catch (InvocationTargetException e) {
				// An ExecutionException thrown inside the constructor passes through unchanged;
				// other reflection failures become error codes carrying the caller's line value.
				if (e.getTargetException() instanceof ExecutionException) {
					throw (ExecutionException)e.getTargetException();
				}
				e.printStackTrace();
				throw new ExecutionException(null, null, classDef.getClassName(),
						null, line.getValue(), ExecutionException.N_INVOCATION_TARGET_EXCEPTION);
			}
		}
		return oi;
	}
}
