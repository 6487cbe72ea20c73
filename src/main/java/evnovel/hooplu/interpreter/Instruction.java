/*
 * Abstract base of interpreter instructions, holding per-instruction flags (active, breakpoint,
 * debug mode, new thread) plus a context, a literal pool and a signature id. execute skips
 * inactive instructions and blocks in breakExecution when debug mode and a breakpoint are both on.
 * It then runs the subclass implementation in the calling thread or a new one, and writes
 * attributes back through updateAttr on the owner class's part of the object. Flags round-trip
 * through toXML and the XML constructor, while createFomXML picks the subclass from the name
 * attribute.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.instructions.InstrAssignArrays;
import evnovel.hooplu.interpreter.instructions.InstrAssignObjects;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;
import evnovel.hooplu.interpreter.instructions.InstrCallMethod;
import evnovel.hooplu.interpreter.instructions.InstrComment;
import evnovel.hooplu.interpreter.instructions.InstrCreateArray;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;
import evnovel.hooplu.interpreter.instructions.InstrLoopWhile;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class Instruction {

    public static final String TAG_INSTRUCTION = "instruction";
    public static final String ATTR_INSTR_NAME = "name";
    public static final String ATTR_ID = "id";
    
    static final String ATTR_ACTIVE = "active";
    static final String ATTR_DEBUGMODE = "debugmode";
    static final String ATTR_BREAKPOINT = "break_point";
    static final String ATTR_NEW_THREAD = "new_thread";
    static final String TRUE = "true";
    static final String FALSE = "false";
    
    /**
     * Polled by breakExecution; it is set there and cleared only by resume.
     */
    protected boolean breakPoint;
    protected boolean active;
    protected boolean debugMode;
    protected boolean newThread;
    protected boolean stoppExecution;
    /**
     * Null after the eight-argument constructor until addExecutionBreakListener creates it; the
     * other constructors start with an empty vector.
     */
    public Vector<ExecutionBreakListener> listeners;
    protected LiteralPool literalPool;
    protected Context context;
    /**
     * Id of the owning signature; the text before its first '.' is taken as the owner class name,
     * so "Shape.draw" gives "Shape".
     */
    protected String sigId;

    /**
     * Copies all flags as given and leaves listeners null, unlike the three-argument constructor.
     */
    public Instruction(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, Context context, LiteralPool lp, String sigId) {
        this.breakPoint = breakPoint;
        this.active = active;
        this.debugMode = debugMode;
        this.newThread = newThread;
        this.stoppExecution = stoppExecution;
        this.listeners = null;
        this.literalPool = lp;
        this.context = context;
        this.sigId = sigId;
    }

    public void appendVarRefs(Vector<VarDecl> varRefs) {
    }
    
    public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs) {
    }

    public boolean isBreakPoint() {
        return breakPoint;
    }

    public boolean isActive() {
        return active;
    }
    
    public boolean isNewThread() {
        return newThread;
    }
    
    /**
     * Starts from the three-argument defaults (active on, the other flags off, an empty listener
     * list) and overrides a flag only when its attribute exists. Matching is exact and
     * case-sensitive: active="TRUE" sets active to false, and a missing active attribute leaves it
     * true.
     */
    public Instruction(Context context, LiteralPool literalPool, Node node, References references, String sigId) {
        this(context, literalPool, sigId);
        if (node.hasAttributes()) {
            NamedNodeMap nnm = node.getAttributes();
            Node n = nnm.getNamedItem(ATTR_ACTIVE);
            if (n != null) {
                this.active = n.getNodeValue().equals(TRUE);
            }

            n = nnm.getNamedItem(ATTR_DEBUGMODE);
            if (n != null) {
                this.debugMode = n.getNodeValue().equals(TRUE);
            }

            n = nnm.getNamedItem(ATTR_BREAKPOINT);
            if (n != null) {
                this.breakPoint = n.getNodeValue().equals(TRUE);
            }
            
            n = nnm.getNamedItem(ATTR_NEW_THREAD);
            if (n != null) {
                this.newThread = n.getNodeValue().equals(TRUE);
            }
        }
    }

    public Instruction(Context context, LiteralPool lp, String sigId) {
        this.breakPoint = false;
        this.active = true;
        this.debugMode = false;
        this.newThread = false;
        this.stoppExecution = false;
        this.listeners = new Vector<ExecutionBreakListener>();
        this.literalPool = lp;
        this.context = context;
        this.sigId = sigId;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Reads the element named "array[index]" through the array's get, with a literal or variable
     * index. An error of get is re-thrown with the given instruction or condition and the current
     * line.
     */
    public static ObjectInstance getElement(Object instr, String element, LiteralPool literalPool, Hashtable<String, ObjectInstance> context,
            ObjectInstance object, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
        // The index part is resolved as a pooled literal when it carries the literal-id prefix,
        // and otherwise as a name in the context table; the array part is also looked up by name
        // there.
        String idx = Context.getIndex(element);
        try {
            return context.get(Context.getObject(element)).executeMethod("get", new ObjectInstance[]{
                    literalPool.isLiteral(idx) ? literalPool.idToObject(idx, line) : context.get(idx)});
        }
        catch (ExecutionException e) {
            // Only the error type of the caught exception is kept. Object, method and signature
            // are replaced by the caller's, and the line is derived from instr as the constructor
            // does.
            throw new ExecutionException(instr, object, method, methodSig, line.getValue(), e.getType());
        }
    }
    
    public String getSignatureId() {
        return sigId;
    }

    /**
     * Moves this instruction, and the references it made in its context, to the new id of its
     * signature, as after a class rename.
     */
    public void setSignatureId(String sigId) {
        // Must run before the assignment, because the context renames entries under the old id
        // still held in this.sigId.
        context.renameSignatureId(this.sigId, sigId);
        this.sigId = sigId;
    }

    public void setBreakPoint(boolean b) {
        this.breakPoint = b;
    }

    public void setActive(boolean b) {
        this.active = b;
    }
    
    public void runInNewThread(boolean b) {
        this.newThread = b;
    }

    public void toggleBreakPoint() {
        this.breakPoint = !this.breakPoint;
    }

    public void toggleActive() {
        this.active = !this.active;
    }
    
    public void toggleRunInNewThread() {
        this.newThread = !this.newThread;
    }
    
    public synchronized void addExecutionBreakListener(ExecutionBreakListener l) {
        // Needed because the eight-argument constructor leaves the vector null; a null listener is
        // ignored, and the same listener added twice is stored twice.
        if (this.listeners == null) {
            this.listeners = new Vector<ExecutionBreakListener>();
        }

        if (l != null) {
            this.listeners.add(l);
        }
    }

    public synchronized void removeExecutionBreakListener(ExecutionBreakListener l) {
        if (l != null && this.listeners != null) {
            this.listeners.remove(l);
        }
    }

    public void execute(final ClassManager classManager, final LiteralPool literalPool, final Hashtable<String, ObjectInstance> context, final ObjectInstance object, final Vector<String> noAttr, final String method, final MethodDef.Signature methodSig, final Counter line) throws ExecutionException {
        // An inactive instruction neither pauses, runs nor writes attributes back.
        if (active) {
            // Pauses only when debug mode and a breakpoint are both set; the pause happens before
            // any thread is started.
            if (debugMode && breakPoint) {
                this.breakExecution();
            }

            // In a new thread the caller returns at once, and errors are printed rather than thrown.
            if (newThread){
                // These locals refer to the same objects as the parameters, so the thread shares
                // the caller's context table, object and line counter, which may still change
                // after execute returns.
                final LiteralPool lp = literalPool;
                final Hashtable<String, ObjectInstance> cs = context;
                final ObjectInstance oi = object;
                final Vector<String> na = noAttr;
                final String mt = method;
                final MethodDef.Signature ms = methodSig;
                final ClassManager cm = classManager;
                final Counter ln =line;
                
                new Thread(){
                    @Override
                    public void run(){
                        try {
                            Instruction.this.implementation(cm, lp, cs, oi, na, mt, ms, ln);
                            // Runs only after implementation succeeds; if it throws, the attribute
                            // update is skipped.
                            ObjectInstance sObject = oi.getSuperObjectInstance(ms.getOwner().getClassName());
                            sObject.updateAttr(sObject, cs, na);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                // On this path an ExecutionException from implementation reaches the caller, and
                // the attribute write-back is skipped.
                this.implementation(classManager, literalPool, context, object, noAttr, method, methodSig, line);
                // Finds the part of the object that belongs to the class owning the method
                // signature, then passes context and noAttr to its updateAttr.
                ObjectInstance sObject = object.getSuperObjectInstance(methodSig.getOwner().getClassName());
                sObject.updateAttr(sObject, context, noAttr);
            }
        }
    }

    /**
     * Blocks the executing thread, waiting up to 200 ms at a time, until resume() clears the flag.
     * Listeners must be non-null here, so an instruction built by the eight-argument constructor
     * with no listener added would throw.
     */
    synchronized void breakExecution() {
        // Set before listeners are told, so a listener that calls resume during notification
        // clears it and the loop below ends at once.
        this.stoppExecution = true;

        for (int i = 0; i < this.listeners.size(); i++) {
            // Listeners run on the executing thread while this instance's lock is held, so a
            // resume from another thread waits until the loop's first wait.
            this.listeners.elementAt(i).notifyExecutionBreak(this);
        }

        // wait gives up this instance's lock, so the synchronized resume() can clear the flag.
        while (this.stoppExecution) {
            try {
                // resume never calls notify, so the cleared flag is seen only when a wait times
                // out, up to 200 ms later; an interrupt is printed and the loop keeps waiting.
                wait(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void resume() {
        this.stoppExecution = false;
    }

    public abstract void deleteInstruction();
    
    /**
     * Does the instruction's own work; execute wraps it with the active, breakpoint, threading and
     * attribute write-back handling.
     */
    protected abstract void implementation(ClassManager classManager, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException;


    public Element toXML(Document doc) {
        // Writes only the four flags, as "true" or "false", matching what the XML constructor
        // reads; the name attribute that createFomXML dispatches on is not set here.
        Element root = doc.createElement(TAG_INSTRUCTION);
        root.setAttribute(ATTR_ACTIVE, this.active ? TRUE : FALSE);
        root.setAttribute(ATTR_DEBUGMODE, this.debugMode ? TRUE : FALSE);
        root.setAttribute(ATTR_BREAKPOINT, this.breakPoint ? TRUE : FALSE);
        root.setAttribute(ATTR_NEW_THREAD, this.newThread ? TRUE : FALSE);
        return root;
    }

    public static Instruction createFomXML(Context context, LiteralPool literalPool, Node node, References references, String sigId) {
        NamedNodeMap nnm = node.getAttributes();
        Instruction instr = null;
        
        // Dispatches on the exact, case-sensitive name value as stored: "for" and "Wile" for the
        // loops, "Assign" and "assignArray" for the two assignments; an unknown name yields null.
        if(nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("CreateObject")) {
            instr = new InstrCreateObject(context, literalPool, node, references, sigId);
        } else if(nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("CreateArray")) {
            instr = new InstrCreateArray(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("CallMethod")) {
            instr = new InstrCallMethod(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("IfElse")) {
            instr = new InstrIfElse(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("for")) {
            instr = new InstrLoopFor(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("Wile")) {
            instr = new InstrLoopWhile(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("Return")) {
            instr = new InstrReturn(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("Comment")) {
            instr = new InstrComment(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("CallConstructor")) {
            instr = new InstrCallConstructor(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("Assign")) {
            instr = new InstrAssignObjects(context, literalPool, node, references, sigId);
        } else if (nnm.getNamedItem(ATTR_INSTR_NAME).getNodeValue().equals("assignArray")) {
            instr = new InstrAssignArrays(context, literalPool, node, references, sigId);
        }
        
        return instr;
    }
    
    public abstract Object getInstruction(Counter line, int index);
    public abstract int getLineNumber(Counter line, Object instr);

    
    public String getOwnerClassName(){
        // Throws StringIndexOutOfBoundsException when sigId contains no '.', since indexOf then
        // returns -1.
        return sigId.substring(0, sigId.indexOf('.'));
    }
    
    
    public abstract Instruction getCopy();
    
    public Instruction getUnlockedCopy(){
        // Builds the copy with no context, pool, signature id or listeners, then sets this
        // instruction's context, pool and id directly into its fields, so setSignatureId and its
        // context rename are bypassed.
        Instruction instr = getCopy(null, null, null, null);
        instr.context = context;
        instr.literalPool = literalPool;
        instr.sigId = sigId;
        return instr;
    }
    
    public abstract Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners);
    
    public abstract void toJava(String ownerName, String methodName, StringBuffer buffer);
    
}
