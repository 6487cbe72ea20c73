/*
 * Exposes a bralabex Stage to scripts as the class Stage. getClassDef builds the class definition
 * once into the static cd, with a three-argument constructor and one native instruction per
 * method. Each instruction checks its argument from the variable table and narrows the receiver to
 * its Stage part with getSuperObjectInstance(TYPE). It then calls the matching package-private
 * wrapper method and stores any result, boxed in a fresh wrapper, under __RETURN_VALUE__. The Java
 * constructor taking constructorId and params creates the Stage with a run hook that executes the
 * script method run on currRunObj. startSingle records that object and runs the stage loop on a
 * daemon StageThread, while start runs on the calling thread; runtime failures in either go to
 * Hooplu.finalizer when one is set.
 */
package evnovel.hooplu.libs.sgame;

import evnovel.hooplu.editor.Hooplu;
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
import evnovel.hooplu.libs.std.IntegerWrapper;
import evnovel.hooplu.libs.std.StringWrapper;

import java.util.Hashtable;
import java.util.Vector;

import bralabex.Stage;
import bralabex.StageObject;

/**
 * Script-visible "Stage" class that wraps an bralabex Stage and defines its methods as native
 * instructions in getClassDef.
 */
public class StageWrapper extends ObjectInstance {

	/**
	 * Shared by every instance and ClassManager: once built, later calls return it whatever cm
	 * they pass, unless force is true.
	 */
	static ClassDef cd = null;
	public static final String TYPE = "Stage";
	
	Stage stage;
	/**
	 * Script object whose run method the Stage's run hook executes; it stays null until
	 * startSingle receives a non-null object.
	 */
	ObjectInstance currRunObj;
	
	/**
	 * Wraps an existing Stage without the argument checks of the script constructor; the Counter
	 * is not used.
	 */
	public StageWrapper(ClassManager classDefs, LiteralPool literalPool, Counter line, Stage stage) throws ExecutionException {
		super(getClassDef(classDefs),classDefs,literalPool);
		this.stage = stage;
	}
	
	public StageWrapper(ClassDef classDef, ClassManager classDefs, LiteralPool literalPool,
			String constructorId, ObjectInstance[] params, Counter line) throws ExecutionException {
		super(classDef,classDefs,literalPool,constructorId,params,line);
		
		//read params
		MethodDef.Signature s = getClassDef(classDefs).getConstructors().getSignature(constructorId);
		// Checked before the loop below, so with the three-parameter signature declared in
		// getClassDef, the loop reads only existing entries; a wrong count gives PARAMETER_ERROR
		// instead of an index error.
		if(s.getParams().length != params.length)
			throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.PARAMETER_ERROR);
		
		for(int i = 0; i < 3; i++) {
			if(params[i] == ObjectInstance.NULL) 
				throw new ExecutionException(null, this, "constructor", s, line.getValue(), ExecutionException.NULL_POINTER);
		}
		
		// These casts need each argument to be the wrapper object itself, since no
		// getSuperObjectInstance step is taken as in the native methods.
		StringWrapper title = (StringWrapper) params[0];
		IntegerWrapper width = (IntegerWrapper) params[1];
		IntegerWrapper height = (IntegerWrapper) params[2];
		
		System.out.println("StageWRapper: " + classDef.getClassName());
		
		// The hook forwards run to the script object; before startSingle sets currRunObj it
		// executes nothing.
		stage = new Stage(Hooplu.mainFrame,title.getValue(),width.getValue(),height.getValue()) {
			public void run() {
				if(currRunObj != null)
					currRunObj.executeMethod("run", new ObjectInstance[0]);
				System.out.println("> Thread: " + currRunObj);
			}
		};
	}
	
	//WRAPPER
	StageObject getStageObjectByName(String id) {
		return stage.getStageObjectByName(id);
	}
	
	boolean isKeyPressed(String key) {
		return stage.isKeyPressed(key);
	}
	
	void loadBackground(String resName) {
		stage.loadBackground(resName);
	}
	
	/**
	 * Runs on the caller's thread. A RuntimeException is passed to the finalizer instead of
	 * propagating, and is dropped when no finalizer is set.
	 */
	void start() {
		try {
			stage.start();
		} catch(RuntimeException e) {
			if(Hooplu.finalizer != null)
				Hooplu.finalizer.interruptExecution(e);
		}	
	}
	
	/**
	 * A null object makes this a no-op: currRunObj keeps its old value and no thread starts.
	 */
	void startSingle(int loopDelay, ObjectInstance currRunObj) {
		if(currRunObj != null) {
			this.currRunObj = currRunObj;
			(new StageThread(stage, loopDelay)).start();
		}
	}
	
	/**
	 * Daemon thread, so a running stage loop does not keep the JVM alive once only daemon threads
	 * remain; a RuntimeException is printed and then handed to the finalizer.
	 */
	class StageThread extends Thread {
		Stage s;
		int loopDelay;
		
		public StageThread(Stage s, int loopDelay) {
			this.s = s;
			this.loopDelay = loopDelay;
			this.setDaemon(true);
		}
		
		public void run() {
			try {
				s.startSingle(loopDelay);
			} catch(RuntimeException e) {
				e.printStackTrace();
				if(Hooplu.finalizer != null)
					Hooplu.finalizer.interruptExecution(e);
			}
		}
	}
	
	void addStageObject(StageObject o) {
		stage.addStageObject(o);
	}
	
	void waitUntilKeyPressed() {
		stage.waitUntilKeypressed();
	}
	
	Stage getValue() {
		return stage;
	}
	
	int getWidth() {return stage.getWidth();}
	int getHeight() {return stage.getHeight();}
	/////////////////////////////////////////
	
	public static ClassDef getClassDef(ClassManager cm) {
		return getClassDef(cm,false);
	}
	
	/**
	 * With force true, the definition is rebuilt through cm.createClassDef and replaces the cached
	 * one.
	 */
	public static ClassDef getClassDef(ClassManager cm, boolean force) {
		if(cd == null || force) {
			cd = cm.createClassDef(TYPE);
			MethodDef.Signature s;
			
			//constructor
			s = cd.addConstructor(new VarDecl[] {new VarDecl("title","String"),
					new VarDecl("width","Integer"),new VarDecl("height","Integer")});
			
			//dummy instr
			s.addInstruction(new InstrBase(null, null, null) {
				// The script constructor body is empty; the Stage itself is built by the Java
				// constructor that receives constructorId and params.
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					//do nothing
				}
				public void deleteInstruction() {}
			});
			
			//methods
			//----- getStageObjectByName
			s = cd.addMethod("getStageObjectByName", 
					new VarDecl[] {new VarDecl("id","String")}, "StageObject");
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					
					//check parameter
					ObjectInstance oi = context.get("id");
					
					// Arguments are checked in the same order in each method here that takes one:
					// an unbound name gives MISSING_PARAMETER, the script NULL object gives
					// NULL_POINTER, and a class not inheriting from the declared parameter type
					// gives WRONG_TYPE.
					if(oi == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.MISSING_PARAMETER); 
					else if(oi == ObjectInstance.NULL) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.NULL_POINTER);
					
					ClassDef def = classManager.getClassDef(oi.getType()), sup = StringWrapper.getClassDef(classManager);
					if(!def.isInherited(sup)) {
						throw new ExecutionException(null, object, method, methodSig,
								line.getValue(),ExecutionException.WRONG_TYPE);
					} else {
						// Narrows to the String part, so the later StringWrapper cast applies to
						// that part rather than to the argument object itself.
						oi = oi.getSuperObjectInstance("String");
					}
										
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					
					// The receiver may be a script object extending Stage, and only its Stage part
					// holds the wrapped stage; a receiver without one gives WRONG_TYPE. Each call
					// builds a new StageObjectWrapper around the looked-up StageObject.
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						//return value
						context.put("__RETURN_VALUE__",
								new StageObjectWrapper(classManager, literalPool, line, 
									((StageWrapper)object).getStageObjectByName(((StringWrapper)oi).getValue())));
					}
				}
				public void deleteInstruction() {}
			});
			//---- isKeyPressed
			s = cd.addMethod("isKeyPressed", new VarDecl[] {new VarDecl("key", "String")}, "Boolean");
			// Same checks as getStageObjectByName; the key test result is returned as a new
			// BooleanWrapper.
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					
					ObjectInstance oi = context.get("key");
					
					if(oi == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.MISSING_PARAMETER); 
					else if(oi == ObjectInstance.NULL) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.NULL_POINTER);
					
					ClassDef def = classManager.getClassDef(oi.getType()), sup = StringWrapper.getClassDef(classManager);
					if(!def.isInherited(sup)) {
						throw new ExecutionException(null, object, method, methodSig,
								line.getValue(),ExecutionException.WRONG_TYPE);
					} else {
						oi = oi.getSuperObjectInstance("String");
					}
										
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						//return value
						context.put("__RETURN_VALUE__",
								new BooleanWrapper(classManager, literalPool, line, 
									((StageWrapper)object).isKeyPressed(((StringWrapper)oi).getValue())));
					}
				}
				public void deleteInstruction() {}
			});
			//---- loadBackground
			s = cd.addMethod("loadBackground", new VarDecl[] {new VarDecl("resName", "String")}, "void");
			// Same String checks; nothing is stored under __RETURN_VALUE__ for this void method.
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					
					ObjectInstance oi = context.get("resName");
					
					if(oi == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.MISSING_PARAMETER); 
					else if(oi == ObjectInstance.NULL) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.NULL_POINTER);
					
					ClassDef def = classManager.getClassDef(oi.getType()), sup = StringWrapper.getClassDef(classManager);
					if(!def.isInherited(sup)) {
						throw new ExecutionException(null, object, method, methodSig,
								line.getValue(),ExecutionException.WRONG_TYPE);
					} else {
						oi = oi.getSuperObjectInstance("String");
					}
					
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						((StageWrapper)object).loadBackground(((StringWrapper)oi).getValue());
					}
				}
				public void deleteInstruction() {}
			});
			//---- addStageObject
			s = cd.addMethod("addStageObject", new VarDecl[] {new VarDecl("obj", "StageObject")}, "void");
			// Here the argument must inherit from StageObject, and its StageObject part is
			// unwrapped with getValue so the bralabex object itself is added.
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					
					ObjectInstance oi = context.get("obj");
					
					if(oi == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.MISSING_PARAMETER); 
					else if(oi == ObjectInstance.NULL) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.NULL_POINTER);
					
					ClassDef def = classManager.getClassDef(oi.getType()), sup = StageObjectWrapper.getClassDef(classManager);
					if(!def.isInherited(sup)) {
						throw new ExecutionException(null, object, method, methodSig,
								line.getValue(),ExecutionException.WRONG_TYPE);
					} else {
						oi = oi.getSuperObjectInstance("StageObject");
					}
					
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						((StageWrapper)object).addStageObject(((StageObjectWrapper)oi).getValue());
					}
					
				}
				public void deleteInstruction() {}
			});
			//---- start
			s = cd.addMethod("start", VarDecl.EMPTY_VARDECL_LIST, "void");
			// Takes no arguments, so only the receiver is checked; this instruction does not
			// finish until stage.start returns or throws.
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
						
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						((StageWrapper)object).start();
					}
				}
				public void deleteInstruction() {}
			});
			//---- waitUntilKeyPressed
			s = cd.addMethod("waitUntilKeyPressed", VarDecl.EMPTY_VARDECL_LIST, "void");
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
						
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						((StageWrapper)object).waitUntilKeyPressed();
					}
				}
				public void deleteInstruction() {}
			});
			//---- startSingle
			s = cd.addMethod("startSingle", new VarDecl[] {new VarDecl("loopDelay","Integer")}, "void");
			// loopDelay must inherit from Integer; its int value is handed to StageThread, which
			// passes it to the stage's startSingle.
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					
					ObjectInstance oi = context.get("loopDelay");
					
					if(oi == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.MISSING_PARAMETER); 
					else if(oi == ObjectInstance.NULL) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.NULL_POINTER);
					
					ClassDef def = classManager.getClassDef(oi.getType()), sup = IntegerWrapper.getClassDef(classManager);
					if(!def.isInherited(sup)) {
						throw new ExecutionException(null, object, method, methodSig,
								line.getValue(),ExecutionException.WRONG_TYPE);
					} else {
						oi = oi.getSuperObjectInstance("Integer");
					}
					
					// Taken before object is reassigned below, because afterwards the variable
					// names only the Stage part; the most-derived object is the one whose run the
					// hook executes.
					ObjectInstance currObj = object.getMostSubObjectInstance();
						
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						((StageWrapper)object).startSingle(((IntegerWrapper)oi).getValue(), currObj);
					}
					
				}
				public void deleteInstruction() {}
			});
			//---- run
			s = cd.addMethod("run", VarDecl.EMPTY_VARDECL_LIST, "void");
			// Empty default body of run, the script method the stage's run hook executes on
			// currRunObj.
			s.addInstruction(new InstrBase(null, null, null) {

				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
					// dummy instr				
				}

				public void deleteInstruction() {}
				
			});
			//---- getWidth
			s = cd.addMethod("getWidth", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			// The width is read from the Stage on each call and boxed in a new IntegerWrapper;
			// getHeight below does the same with the height.
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
												
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						context.put("__RETURN_VALUE__", new IntegerWrapper(classManager, literalPool, line, ((StageWrapper)object).getWidth()));
					}
				}
				public void deleteInstruction() {}
			});
			//---- getHeight
			s = cd.addMethod("getHeight", VarDecl.EMPTY_VARDECL_LIST, "Integer");
			s.addInstruction(new InstrBase(null, null, null) {
				public void implementation(ClassManager classManager,
						LiteralPool literalPool,
						Hashtable<String, ObjectInstance> context,
						ObjectInstance object, Vector<String> noAttr,
						String method, MethodDef.Signature methodSig, Counter line)
						throws ExecutionException {
												
					//get Wrapper and wrapped object
					object = object.getSuperObjectInstance(TYPE);
					if(object == null) throw new ExecutionException(null,object,method,methodSig,line.getValue(),ExecutionException.WRONG_TYPE);
					else {
						context.put("__RETURN_VALUE__", new IntegerWrapper(classManager, literalPool, line, ((StageWrapper)object).getHeight()));
					}
				}
				public void deleteInstruction() {}
			});
		}
		return cd;
	}
}
