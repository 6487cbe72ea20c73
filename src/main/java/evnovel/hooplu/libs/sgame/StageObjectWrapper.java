/*
 * Exposes a native bralabex StageObject to the script interpreter. A ClassDef named "StageObject"
 * is built once and cached; it declares two constructors and the script methods. Each script
 * method is one anonymous instruction: it reads its arguments from the call context, checks them,
 * finds the StageObjectWrapper part of the receiver and forwards the call to the wrapped native
 * object. The Java constructor that takes a constructor id does the real construction: it picks
 * the native constructor by the signature's parameter count and subclasses the native object so
 * that its run() calls back into the script "run" method. Results go back to the script under
 * "__RETURN_VALUE__" in the context.
 */
package evnovel.hooplu.libs.sgame;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrBase;
import evnovel.hooplu.libs.std.BooleanWrapper;
import evnovel.hooplu.libs.std.FloatWrapper;
import evnovel.hooplu.libs.std.IntegerWrapper;
import evnovel.hooplu.libs.std.StringWrapper;

import java.util.Hashtable;
import java.util.Vector;

import bralabex.StageObject;

/**
 * This class exposes an bralabex StageObject to the interpreter as the script class "StageObject".
 * Its script methods delegate to the wrapped object through the package-level methods below.
 */
public class StageObjectWrapper extends ObjectInstance{
	/**
	 * Cached script class definition, shared by every instance and every ClassManager. The first
	 * getClassDef call builds it, and only a call with force set to true replaces it.
	 */
	static ClassDef cd = null;
	/**
	 * Script type name used to register the class. It is also the key getSuperObjectInstance uses
	 * to find the StageObject part of a receiver or argument.
	 */
	public static final String TYPE = "StageObject";
	
	/**
	 * The native object that every builtin method below delegates to; each constructor assigns it.
	 */
	StageObject so;
	ObjectInstance currRunObj;
	
	/**
	 * Wraps a native object that already exists instead of building one from script arguments. The
	 * line counter goes unused here, and the given object's run() keeps its own behaviour rather
	 * than being routed to script code.
	 */
	public StageObjectWrapper(ClassManager classDefs, LiteralPool literalPool, Counter line, StageObject so) throws ExecutionException {
		// getClassDef is evaluated as a super argument, so the cached definition is created, if
		// needed, before the superclass constructor runs.
		super(getClassDef(classDefs), classDefs, literalPool);
		this.so = so;
	}

	/**
	 * Builds the native object from script arguments identified by constructorId. The script
	 * constructor instructions registered in getClassDef are empty, so the native object is
	 * created only in this body.
	 */
	public StageObjectWrapper(ClassDef classDef, ClassManager classDefs, LiteralPool literalPool, String constructorId, ObjectInstance[] params, Counter line) throws ExecutionException {
		super(classDef, classDefs, literalPool, constructorId, params, line);
		// Looks up the declared signature so its parameter count can choose between the
		// five-argument and three-argument native constructors.
		MethodDef.Signature s = getClassDef(classDefs).getConstructors().getSignature(constructorId);
		
		// Rejects a call whose argument count differs from the declared signature; for example,
		// two arguments for the three-parameter id throws a parameter error.
		if(s.getParams().length != params.length) {
			throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.PARAMETER_ERROR);
		}
		
		// Every argument must hold a real value. A script null in any position throws before any
		// cast or native construction happens.
		for(int i = 0; i < params.length; i++) {
			if(params[i] == ObjectInstance.NULL) {
				throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.NULL_POINTER);
			}
		}
		
		// Three parameters selects the (x, y, scaleFactor) form; any other count that passed the
		// check above takes the (name, x, y, resName, scaleFactor) form, matching the two
		// constructors declared in getClassDef. For new StageObject(10, 20, 2) the native object
		// is created with x 10, y 20 and scale factor 2.
		if(s.getParams().length == 3) {
			// Arguments are read by position, in the declared order x, y, scaleFactor.
			final IntegerWrapper x = (IntegerWrapper)params[0];
			final IntegerWrapper y = (IntegerWrapper)params[1];
			final IntegerWrapper scalefactor = (IntegerWrapper)params[2];
			
			// Copied into a local so the anonymous subclass below can reach this wrapper; the most
			// derived instance is looked up later, inside run().
			ObjectInstance oi = this;
			
			// The anonymous subclass of the native object overrides run() so that the native
			// side's run is routed back into the script object.
			so = new StageObject(x.getValue(), y.getValue(), scalefactor.getValue()) {
				// The subclass keeps its own reference to the owning script object. An instance
				// initializer sets it, because an anonymous class cannot declare a constructor.
				ObjectInstance currRunObj;
				
				{ currRunObj = oi; }
				
				@Override
				public void run() {
					// Calls the script "run" method, with no arguments, on the most derived
					// instance, so a script subclass that defines run has its version executed.
					// The default run registered in getClassDef does nothing.
					if(currRunObj != null) currRunObj.getMostSubObjectInstance().executeMethod("run", new ObjectInstance[0]);
					
					// Prints the script object to standard output after its run method returns.
					System.out.println("> Thread: " + currRunObj);
				}
			};
		}
		else {
			// Five-parameter form, read by position in the order name, x, y, resName, scaleFactor
			// declared in getClassDef.
			final StringWrapper name = (StringWrapper)params[0];
			final IntegerWrapper x = (IntegerWrapper)params[1];
			final IntegerWrapper y = (IntegerWrapper)params[2];
			final StringWrapper resName = (StringWrapper)params[3];
			final IntegerWrapper scalefactor = (IntegerWrapper)params[4];
			
			// In this branch the most derived instance is taken at construction time; run() still
			// asks it for its most derived instance again before dispatching.
			final ObjectInstance oi = this.getMostSubObjectInstance();
			
			// Same run() redirection as the three-parameter branch, around the native constructor
			// that also takes a name and a resource name.
			so = new StageObject(name.getValue(), x.getValue(), y.getValue(), resName.getValue(), scalefactor.getValue()) {
				ObjectInstance currRunObj;
				
				{ currRunObj = oi; }
				
				@Override
				public void run() {
					// Same dispatch as in the three-parameter branch: the script-level run of the
					// most derived object, called with an empty argument array.
					if(currRunObj != null)  currRunObj.getMostSubObjectInstance().executeMethod("run", new ObjectInstance[0]);
					System.out.println("> Thread: " + currRunObj);
				}
			};
		}
	}
	
	/* [BUILTIN METHODS] */
	
	public double getScaleFactor() {
		// The double returned here is wrapped as a script Float by the getScaleFactor instruction.
		return so.getScaleFactor();
	}
	
	public void scaleDown(double mod) {
		// Receives the unwrapped Float argument of the script scaleDown method.
		so.scaleDown(mod);
	}
	
	public void scaleUp(double mod) {
		// Receives the unwrapped Float argument of the script scaleUp method.
		so.scaleUp(mod);
	}
	
	public void setRotation(double angle) {
		// Receives the angle from the script setRotation method as a double.
		so.setRotation(angle);
	}
	
	public void rotateLeft(double mod) {
		so.rotateLeft(mod);
	}
	
	public void rotateRight(double mod) {
		so.rotateRight(mod);
	}
	
	public void moveForward(double steps) {
		so.moveForward(steps);
	}
	
	public void moveToPosition(int x, int y) {
		// Takes integers, unlike setX and setY, which take doubles; the script moveToPosition
		// passes its two Integer arguments here.
		so.moveToPosition(x, y);
	}
	
	public void setX(double nx) {
		// Fractional values are forwarded unchanged; only the getters round.
		so.setX(nx);
	}
	
	public void setY(double ny) {
		so.setY(ny);
	}
	
	public int getX() {
		// Native coordinates are doubles, and the script sees the nearest integer. For example,
		// 12.5 becomes 13 and 12.4 becomes 12; Math.round rounds halves upward, so -2.5 becomes
		// -2.
		return (int)Math.round(so.getX());
	}
	
	public int getY() {
		// Rounded the same way as getX before being wrapped as a script Integer.
		return (int)Math.round(so.getY());
	}
	
	/**
	 * Takes the other side's native object, which the script checkCollision instruction pulls out
	 * of its argument with getValue.
	 */
	boolean checkCollision(StageObject obj) {
		return so.checkCollision(obj);
	}
	
	void removeText() {
		so.removeText();
	}
	
	void setText(String text, int fontSize) {
		so.setText(text, fontSize);
	}
	
	/**
	 * The script methods setTextAlignLeft, setTextAlignCenter and setTextAlignRight call this with
	 * -1, 0 and 1 respectively.
	 */
	void setTextAlignment(int alignment) {
		so.setTextAlignment(alignment);
	}
		
	void show() {
		so.show();
	}
	
	void hide() {
		so.hide();
	}
	
	void addSprite(String name, String resName) {
		// Called by the script addSprite with the two unwrapped String arguments, in the order
		// name, resName.
		so.addSprite(name, resName);
	}

	void setSprite(String name) {
		// Overload for the script setSprite(String) signature, which selects by sprite name.
		so.setSprite(name);
	}
	
	void setSprite(int pos) {
		// Overload for the script setSprite(Integer) signature, which selects by position.
		so.setSprite(pos);
	}
	
	void nextSprite() {
		so.nextSprite();
	}
	
	void showRect(boolean b) {
		// Receives the unwrapped Boolean from the script showRect method.
		so.showRect(b);
	}

	/**
	 * Hands out the wrapped native object. The collision instruction uses it to pass the other
	 * object's native part, and the remove instruction uses it to call the native remove.
	 */
	public StageObject getValue() {
		return so;
	}
	
	/* [BUILTIN METHODS END] */
	
	public static ClassDef getClassDef(ClassManager cm) {
		// Returns the cached definition, building it only on first use.
		return getClassDef(cm, false);
	}

	/**
	 * Builds the definition on the first call, or whenever force is true; a forced rebuild
	 * replaces the cached one for every later caller. Each script method gets one anonymous
	 * instruction. Its implementation receives the call context, which holds arguments by
	 * parameter name and collects the return value, together with the receiver as object and the
	 * method name, signature and line used in error reports.
	 */
	public static ClassDef getClassDef(ClassManager cm, boolean force) {
		if(cd == null || force) {
			// Created through the ClassManager given here; later calls with a different manager
			// still get this same definition unless they force a rebuild.
			cd = cm.createClassDef(TYPE);
			
			// Constructor signature (name, x, y, resName, scaleFactor). Its count of five
			// parameters is what the Java constructor's else branch reads positionally.
			MethodDef.Signature s = cd.addConstructor(new VarDecl[] {
				new VarDecl("name", "String"),
				new VarDecl("x", "Integer"),
				new VarDecl("y", "Integer"),
				new VarDecl("resName", "String"),
				new VarDecl("scaleFactor", "Integer")
			});
			
			// The script constructor body is empty, because the Java constructor creates the
			// native object. The instruction only gives the signature something to execute, and
			// deleteInstruction has nothing to release.
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {}

				@Override
				public void deleteInstruction() {}
			});
			
			// Three-parameter constructor signature (x, y, scaleFactor), the count the Java
			// constructor tests for.
			s = cd.addConstructor(new VarDecl[] { new VarDecl("x", "Integer"), new VarDecl("y", "Integer"), new VarDecl("scaleFactor", "Integer") });
			
			// Left empty for the same reason as the five-parameter constructor's instruction.
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {}

				@Override
				public void deleteInstruction() {}
			});
			
			
			// Declared to return a Float. The native double is wrapped in a FloatWrapper and
			// stored under __RETURN_VALUE__, the context key every result-returning method in this
			// definition uses.
			s = cd.addMethod("getScaleFactor", VarDecl.EMPTY_VARDECL_LIST, "Float");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					// Looks for the StageObject part of the receiver rather than casting object
					// directly, because object may be a derived script instance.
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					// The return value is stored in context instead of being returned from
					// implementation, whose result type is void.
					context.put("__RETURN_VALUE__", new FloatWrapper(classManager, literalPool, line, ((StageObjectWrapper)soi).getScaleFactor()));
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Each method taking a single Float repeats these steps. It reads the argument by its
			// parameter name, treats a missing entry as a missing parameter and
			// ObjectInstance.NULL as a null pointer, and requires a type derived from Float. It
			// then narrows to the argument's Float part and to the receiver's StageObject part
			// before delegating.
			s = cd.addMethod("scaleDown", new VarDecl[] { new VarDecl("mod", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					// Arguments arrive in context under the parameter name declared in the
					// signature, here mod.
					ObjectInstance oi = context.get("mod");
					
					// A null lookup means no entry was bound under that name. This is distinct
					// from a script null value, which is the ObjectInstance.NULL sentinel tested
					// next.
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					// Accepts Float and any script class inheriting from it; any other type is a
					// wrong-type error.
					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// Narrows a possible subclass instance to its Float part so the later cast to
					// FloatWrapper holds.
					oi = oi.getSuperObjectInstance("Float");
					
					// The receiver is resolved only after all argument checks, so an invalid
					// argument is reported first.
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).scaleDown(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			
			// Same checks as scaleDown, forwarding the Float value to the native scaleUp.
			s = cd.addMethod("scaleUp", new VarDecl[] { new VarDecl("mod", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("mod");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).scaleUp(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Validates angle in the same sequence as mod and hands its double value to
			// setRotation.
			s = cd.addMethod("setRotation", new VarDecl[] { new VarDecl("angle", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("angle");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).setRotation(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Turns the object by the given Float through the native rotateLeft, after the same
			// argument checks.
			s = cd.addMethod("rotateLeft", new VarDecl[] { new VarDecl("mod", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("mod");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).rotateLeft(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Mirror of rotateLeft, forwarding to the native rotateRight.
			s = cd.addMethod("rotateRight", new VarDecl[] { new VarDecl("mod", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("mod");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).rotateRight(((FloatWrapper)oi).getValue());
				}
				
				@Override
				public void deleteInstruction() {}
			});
			
			// The new coordinate is a Float, so scripts can set fractional positions while getX
			// reports integers; setX(3.7) followed by getX() gives 4.
			s = cd.addMethod("setX", new VarDecl[] { new VarDecl("nx", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("nx");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).setX(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Same as setX for the vertical coordinate, read from the parameter ny.
			s = cd.addMethod("setY", new VarDecl[] { new VarDecl("ny", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("ny");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).setY(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// steps is a Float and passes straight through to the native moveForward.
			s = cd.addMethod("moveForward", new VarDecl[] { new VarDecl("steps", "Float") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("steps");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oi.getType()).isInherited(FloatWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oi = oi.getSuperObjectInstance("Float");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).moveForward(((FloatWrapper)oi).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Declared to return an Integer; the already rounded value from the Java getX is
			// wrapped in an IntegerWrapper as the return value.
			s = cd.addMethod("getX", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					context.put("__RETURN_VALUE__", new IntegerWrapper(classManager, literalPool, line, ((StageObjectWrapper)soi).getX()));
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Same as getX, using the rounded vertical coordinate.
			s = cd.addMethod("getY", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					context.put("__RETURN_VALUE__", new IntegerWrapper(classManager, literalPool, line, ((StageObjectWrapper)soi).getY()));
					
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// The parameter's type is this class's own name, so a StageObject or any script
			// subclass of it is accepted as the other object.
			s = cd.addMethod("checkCollision", new VarDecl[] {
				new VarDecl("obj", TYPE)	
			}, "Boolean");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi = context.get("obj");
					
					if(oi == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					// StageObjectWrapper.getClassDef returns the cached definition, the same one
					// built in this call, so the inheritance test compares against this class.
					if(!classManager.getClassDef(oi.getType()).isInherited(StageObjectWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					// The other object's StageObject part is extracted so the native collision
					// test receives the underlying bralabex object rather than a script wrapper.
					oi = oi.getSuperObjectInstance(TYPE);
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					

					// The Boolean result comes from the native test between the receiver's wrapped
					// object and the argument's wrapped object.
					context.put("__RETURN_VALUE__", new BooleanWrapper(classManager, literalPool, line, ((StageObjectWrapper)soi).checkCollision(((StageObjectWrapper)oi).getValue())));
					
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// The script-visible "remove" method takes the object off its stage.
			s = cd.addMethod("remove", VarDecl.EMPTY_VARDECL_LIST, "void");
			// No Java delegate exists for this method; the instruction calls remove on the native
			// object obtained through getValue.
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).getValue().remove();
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Takes no arguments, so only the receiver is resolved before delegating to show.
			s = cd.addMethod("show", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).show();
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Counterpart of show, resolving the receiver and calling hide.
			s = cd.addMethod("hide", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).hide();
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// setText takes a String and an Integer font size, checked in parameter order, so a
			// bad text is reported before a bad size.
			s = cd.addMethod("setText", new VarDecl[]{
				new VarDecl("text", "String"), 
				new VarDecl("fontSize", "Integer") 
			}, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					
					ObjectInstance oi1 = context.get("text");
					
					if(oi1 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);						
					}
					if(oi1 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi1.getType()).isInherited(StringWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					// Narrowed to the String part so the StringWrapper cast holds even for a
					// String subclass.
					oi1 = oi1.getSuperObjectInstance("String");
					
					
					ObjectInstance oi2 = context.get("fontSize");
					
					if(oi2 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);						
					}
					if(oi2 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi2.getType()).isInherited(IntegerWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					// Narrowed to the Integer part so the IntegerWrapper cast holds.
					oi2 = oi2.getSuperObjectInstance("Integer");
					
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).setText(((StringWrapper)oi1).getValue(), ((IntegerWrapper)oi2).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// The three alignment methods take no arguments and differ only in the constant they
			// pass: -1 for left, 0 for center, 1 for right.
			s = cd.addMethod("setTextAlignLeft", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).setTextAlignment(-1);
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Center alignment, passed as 0.
			s = cd.addMethod("setTextAlignCenter", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).setTextAlignment(0);
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Right alignment, passed as 1.
			s = cd.addMethod("setTextAlignRight", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).setTextAlignment(1);
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// addSprite takes two Strings, a sprite name and a resource name, validated in that
			// order before both are unwrapped.
			s = cd.addMethod("addSprite", new VarDecl[]{ 
				new VarDecl("name", "String"),
				new VarDecl("resName", "String")
			}, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi1 = context.get("name");
					
					if(oi1 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi1 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi1.getType()).isInherited(StringWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi1 = oi1.getSuperObjectInstance("String");
					
					
					ObjectInstance oi2 = context.get("resName");
					
					if(oi2 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);						
					}
					if(oi2 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi2.getType()).isInherited(StringWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi2 = oi2.getSuperObjectInstance("String");
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).addSprite(((StringWrapper)oi1).getValue(), ((StringWrapper)oi2).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// setSprite is registered under one name with two signatures, one taking a String name
			// and one an Integer pos. Each instruction calls the Java overload with the matching
			// parameter type.
			s = cd.addMethod("setSprite", new VarDecl[]{ new VarDecl("name", "String") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi1 = context.get("name");
					
					if(oi1 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi1 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi1.getType()).isInherited(StringWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi1 = oi1.getSuperObjectInstance("String");
					
					// Checks the receiver for null before asking it for its StageObject part.
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).setSprite(((StringWrapper)oi1).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Integer overload of setSprite, reading its argument from the parameter pos.
			s = cd.addMethod("setSprite", new VarDecl[]{ new VarDecl("pos", "Integer") }, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi1 = context.get("pos");
					
					if(oi1 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi1 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi1.getType()).isInherited(IntegerWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi1 = oi1.getSuperObjectInstance("Integer");
					
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).setSprite(((IntegerWrapper)oi1).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// There are no arguments, so only the receiver is checked.
			s = cd.addMethod("nextSprite", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).nextSprite();
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// moveToPosition takes two Integers, checked x first and then y, and passes them to
			// the int overload.
			s = cd.addMethod("moveToPosition", new VarDecl[] {
				new VarDecl("x", "Integer"),
				new VarDecl("y", "Integer")
			}, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					// x is validated completely, including narrowing to its Integer part, before y
					// is read at all.
					ObjectInstance oiX = context.get("x");
					
					if(oiX == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oiX == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oiX.getType()).isInherited(IntegerWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oiX = oiX.getSuperObjectInstance("Integer");
					
					
					ObjectInstance oiY = context.get("y");
					
					if(oiY == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oiY == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}

					if(!classManager.getClassDef(oiY.getType()).isInherited(IntegerWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					oiY = oiY.getSuperObjectInstance("Integer");
					
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					((StageObjectWrapper)soi).moveToPosition(((IntegerWrapper)oiX).getValue(), ((IntegerWrapper)oiY).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Takes a Boolean named b, narrowed to its Boolean part before the BooleanWrapper
			// cast.
			s = cd.addMethod("showRect", new VarDecl[]{ new VarDecl("b", "Boolean")}, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
					ObjectInstance oi1 = context.get("b");
					
					if(oi1 == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER);
					}
					if(oi1 == ObjectInstance.NULL) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER);
					}
					if(!classManager.getClassDef(oi1.getType()).isInherited(BooleanWrapper.getClassDef(classManager))) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					oi1 = oi1.getSuperObjectInstance("Boolean");
					
					if(object == null) {
						throw new ExecutionException(null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}
					
					ObjectInstance soi = object.getSuperObjectInstance(TYPE);
					
					if(soi == null) {
						throw new ExecutionException(null, soi, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE);
					}

					((StageObjectWrapper)soi).showRect(((BooleanWrapper)oi1).getValue());
				}

				@Override
				public void deleteInstruction() {}
			});
			
			// Default script run, which does nothing. The native object's run() calls whichever
			// run the most derived script instance has, so this empty body runs only when no
			// subclass supplies one.
			s = cd.addMethod("run", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				@Override
				public void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object,
						Vector<String> outputParams, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {}

				@Override
				public void deleteInstruction() {}
			});
			
			
		}
		
		// Returns the cached definition whether or not this call built it.
		return cd;
	}

}
