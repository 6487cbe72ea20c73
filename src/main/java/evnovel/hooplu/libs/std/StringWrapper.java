/*
 * Wraps a Java string as an interpreter object and builds the script-level "String" class whose
 * native methods operate on it. getClassDef lazily creates one class definition and caches it in a
 * static field shared by every instance. It registers two constructors and the methods append,
 * equal, indexOf, toLowerCase, toUpperCase, charAt, substring and length. Each method body is an
 * anonymous InstrBase that reads arguments from the call context by their declared names and
 * checks them. It then locates the String part of the receiver, calls the matching Java helper
 * below, and stores any result under "__RETURN_VALUE__".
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

public class StringWrapper extends ObjectInstance {
	/**
	 * Static cache shared across every ClassManager: the first manager passed to getClassDef
	 * creates the definition, and later calls return that same object unless a rebuild is forced.
	 */
	static ClassDef cd = null;
	
	/**
	 * The instructions below look up the String part of an object with the literal "String", which
	 * must stay equal to this name.
	 */
	public static final String TYPE = "String";
	/**
	 * The wrapped value, which append replaces in place, so an instance is mutable.
	 */
	String s;
	
	/**
	 * Used by native code to wrap an existing Java string, such as a method result; getClassDef
	 * builds the class definition first if no call has built it yet.
	 */
	public StringWrapper(ClassManager classDefs, LiteralPool literalPool, Counter line,	String s) throws ExecutionException {
		super(getClassDef(classDefs), classDefs, literalPool);
		this.s = s;
		
	}
	
	/**
	 * Script-level construction: the signature chosen by constructorId decides whether the value
	 * starts empty or is copied from a String argument.
	 */
	public StringWrapper(ClassDef classDef, ClassManager classDefs, LiteralPool literalPool, String constructorId, ObjectInstance[] params, Counter line) throws ExecutionException {
		super(classDef, classDefs, literalPool, constructorId, params, line);
		// This local s is the constructor signature and shadows the field; the field is always
		// reached through this.s below.
		MethodDef.Signature s = getClassDef(classDefs).getConstructors().getSignature(constructorId);
		if(s.getParams().length==0) {
			this.s = "";
		} else {
			// A script null argument is the shared ObjectInstance.NULL sentinel, so it is compared
			// by identity.
			if(params[0] == ObjectInstance.NULL) {
				throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.NULL_POINTER);
			}
			if(!classDefs.getClassDef(params[0].getType()).isInherited(getClassDef(classDefs))) {
				throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.WRONG_TYPE);
			}
			// The argument may be an instance of a subclass of String, so its String part is
			// fetched before the cast; the cast relies on the isInherited check above.
			ObjectInstance oi = params[0].getSuperObjectInstance("String");
			this.s = ((StringWrapper)oi).getValue();
		}
	}
	
	/**
	 * Concatenation builds a new Java string and stores it in the field, so a copy made earlier by
	 * getCopy keeps the old text.
	 */
	public void append(String s) {
		this.s = this.s + s;
	}
	public void append(int i) {
		this.s = this.s + i;
	}
	/**
	 * Uses Java's double formatting, so appending 2 to "x" gives "x2.0" and appending 1.5 gives
	 * "x1.5".
	 */
	public void append(double f) {
		this.s = this.s + f;
	}
	/**
	 * Case-sensitive comparison; a null argument gives false rather than an error.
	 */
	public boolean eq(String s) {
		return this.s.equals(s);
	}
	public String toUpperCase() {
		return this.s.toUpperCase();
	}
	public String toLowerCase() {
		return this.s.toLowerCase();
	}
	/**
	 * Returns a one-character string, or an empty string for an index outside the value instead of
	 * throwing; for "abc", index 1 gives "b" and index 3 gives "".
	 */
	public String charAt(int i) {
		String r = "";
		if(i>=0 && i<this.s.length()) {
			r = this.s.charAt(i)+"";
		}
		return r;
	}
	public int length() {
		return this.s.length();
	}
	/**
	 * Returns -1 when str is absent and 0 when str is empty.
	 */
	public int indexOf(String str) {
		return this.s.indexOf(str);
	}
	/**
	 * Any invalid or empty range yields "" instead of an exception; for "hello", (1, 3) gives
	 * "el", while (3, 3) and (4, 2) both give "".
	 */
	public String substring(int beginIndex, int endIndex) {
		String r = "";
		// endIndex is exclusive, so it may equal the length
		if(beginIndex>=0 && beginIndex<this.s.length() && endIndex>=0 && endIndex<=this.s.length() && beginIndex<endIndex) {
			r = this.s.substring(beginIndex, endIndex);
		}
		return r;
	}
	public String getValue() {
		return s;
	}
	
	/**
	 * The copy shares the current Java string; later appends on either object replace only that
	 * object's field.
	 */
	@Override
	public ObjectInstance getCopy(Counter line) throws ExecutionException {
		return new StringWrapper(classDefs, literalPool, line, this.s);
	}
	
	/**
	 * Returns the cached definition without forcing a rebuild.
	 */
	public static ClassDef getClassDef(ClassManager cm) {
		return getClassDef(cm, false);
	}
	
	// Builds the class definition once and caches it, unless a rebuild is forced
	public static ClassDef getClassDef(ClassManager cm, boolean force) {
		// With force the cache is replaced by a newly created definition, and any instances built
		// against the previous one keep that old object.
		if(cd==null || force) {
			cd = cm.createClassDef(TYPE);
			
			// No-argument constructor with no instructions; the Java constructor above sets the
			// value to "".
			cd.addConstructor(VarDecl.EMPTY_VARDECL_LIST);
			// The one-argument constructor's instruction does nothing, because the Java
			// constructor already copies the argument's value.
			MethodDef.Signature s = cd.addConstructor(new VarDecl[]{new VarDecl("str", StringWrapper.TYPE)});
			s.addInstruction(new InstrBase(null,null,null) {

				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					
				}

				@Override
				public void deleteInstruction() {
					
				}
				
			});
			
			// Every native method below follows the same order. It reads each parameter by its
			// declared name and reports MISSING_PARAMETER when it is absent and NULL_POINTER for
			// script null. It then raises WRONG_TYPE unless the argument's class inherits the
			// expected class. Last, it unwraps the argument and the receiver to their wrapper
			// parts.
			s = cd.addMethod("append", new VarDecl[]{new VarDecl("str", StringWrapper.TYPE)});
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("str");
					if(oi==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			
					// Calling getClassDef here only reads the cache, because the definition is
					// fully built before any script method can run.
					if(!classDefs.getClassDef(oi.getType()).isInherited(StringWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi = oi.getSuperObjectInstance("String");
					
					// The receiver may be an instance of a script subclass of String, so its
					// String part is looked up; null means the receiver has no such part.
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StringWrapper)object).append(((StringWrapper)oi).getValue());
					
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Appends an Integer's value as decimal digits; appending 5 to "n=" gives "n=5".
			s = cd.addMethod("append", new VarDecl[]{new VarDecl("i", "Integer")});
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			
					if(!classDefs.getClassDef(oi.getType()).isInherited(IntegerWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi = oi.getSuperObjectInstance("Integer");
					
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StringWrapper)object).append(((IntegerWrapper)oi).getValue());
					
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Appends a Float; the Java append overload used is the one matching the type
			// FloatWrapper.getValue returns.
			s = cd.addMethod("append", new VarDecl[]{new VarDecl("f", "Float")});
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("f");
					if(oi==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			
					if(!classDefs.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi = oi.getSuperObjectInstance("Float");
					
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StringWrapper)object).append(((FloatWrapper)oi).getValue());
					
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Declared to return Boolean; the comparison is the case-sensitive eq above.
			s = cd.addMethod("equal", new VarDecl[]{new VarDecl("str", StringWrapper.TYPE)}, "Boolean");
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("str");
					if(oi==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			
					if(!classDefs.getClassDef(oi.getType()).isInherited(StringWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi = oi.getSuperObjectInstance("String");
					
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Native methods return values by placing them in the call context under this
					// key.
					context.put("__RETURN_VALUE__", new BooleanWrapper(classDefs, literalPool, line, ((StringWrapper)object).eq(((StringWrapper)oi).getValue())));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Returns an Integer holding the first position of str in the receiver, or -1 when
			// absent.
			s = cd.addMethod("indexOf", new VarDecl[]{new VarDecl("str", StringWrapper.TYPE)}, "Integer");
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("str");
					if(oi==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			
					if(!classDefs.getClassDef(oi.getType()).isInherited(StringWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi = oi.getSuperObjectInstance("String");
					
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", new IntegerWrapper(classDefs, literalPool, line, ((StringWrapper)object).indexOf(((StringWrapper)oi).getValue())));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Returns a new String and leaves the receiver unchanged, unlike append.
			s = cd.addMethod("toLowerCase", VarDecl.EMPTY_VARDECL_LIST, StringWrapper.TYPE);
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Case conversion uses Java's default locale.
					context.put("__RETURN_VALUE__", new StringWrapper(classDefs, literalPool, line, ((StringWrapper)object).toLowerCase()));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			s = cd.addMethod("toUpperCase", VarDecl.EMPTY_VARDECL_LIST, StringWrapper.TYPE);
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", new StringWrapper(classDefs, literalPool, line, ((StringWrapper)object).toUpperCase()));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// An out-of-range index yields an empty String instead of an error, as charAt above
			// does.
			s = cd.addMethod("charAt", new VarDecl[]{new VarDecl("i", "Integer")}, StringWrapper.TYPE);
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("i");
					if(oi==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
			
					if(!classDefs.getClassDef(oi.getType()).isInherited(IntegerWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi = oi.getSuperObjectInstance("Integer");
					
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", new StringWrapper(classDefs, literalPool, line, ((StringWrapper)object).charAt(((IntegerWrapper)oi).getValue())));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Both indexes are checked in order, beginIndex first, so when both are wrong only the
			// beginIndex problem is reported.
			s = cd.addMethod("substring", new VarDecl[]{new VarDecl("beginIndex", "Integer"),
					new VarDecl("endIndex", "Integer")}, StringWrapper.TYPE);
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					
					ObjectInstance oi1 = context.get("beginIndex");
					if(oi1==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi1==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					if(!classDefs.getClassDef(oi1.getType()).isInherited(IntegerWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Unwrapped before endIndex is checked, but the two values are used only after
					// both checks pass.
					oi1 = oi1.getSuperObjectInstance("Integer");
					
					
					ObjectInstance oi2 = context.get("endIndex");
					if(oi2==null) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					if(oi2==ObjectInstance.NULL) throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					if(!classDefs.getClassDef(oi2.getType()).isInherited(IntegerWrapper.getClassDef(classDefs))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi2 = oi2.getSuperObjectInstance("Integer");
			
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Invalid ranges are not errors here; the substring helper turns them into an
					// empty String.
					context.put("__RETURN_VALUE__", new StringWrapper(classDefs, literalPool, line, ((StringWrapper)object).substring(((IntegerWrapper)oi1).getValue(), ((IntegerWrapper)oi2).getValue())));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			// Returns an Integer holding the number of UTF-16 chars in the value.
			s = cd.addMethod("length", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			s.addInstruction(new InstrBase(null,null,null) {
				
				@Override
				public void implementation(ClassManager classDefs, LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					object = object.getSuperObjectInstance("String");
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					context.put("__RETURN_VALUE__", new IntegerWrapper(classDefs, literalPool, line, ((StringWrapper)object).length()));
				}
				
				@Override
				public void deleteInstruction() { }
				
			});
			
			
			
		}
		// Returns the cached definition, whether it was just built or reused.
		return cd;
	}

	
}
