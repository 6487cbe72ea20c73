/*
 * Carries out a script assignment of one named object to another, where either side may name an
 * indexed element, and keeps those names registered with the Context while the instruction exists.
 * Constructors, assignTo and assignFrom call context.lock with true for each name they store, and
 * with false for a name they replace; deleteInstruction releases both. At run time implementation
 * reads the source, calls get on it when the source is indexed, and then either calls set on an
 * indexed target or rebinds the plain target name in the runtime table. toXML, toJava and
 * appendVarRefs turn the same two names back into XML, Java text and variable references.
 */
package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionBreakListener;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.References;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrAssignObjects extends Instruction {
    /**
     * Name of the source; appendVarRefs treats "this", "super" and "null" specially, and
     * Context.getIndex returns its index part when it names an element.
     */
    String objectFrom;
    String objectTo;
    /**
     * Value toXML writes into the "name" attribute of the instruction element.
     */
    static public final String ATTR_NAME = "Assign";
    static final String ATTR_FROM = "from";
    static final String ATTR_TO = "to";

    /**
     * Used by getCopy: copies the flags and registers both names under the sigId and context it is
     * given.
     */
    protected InstrAssignObjects(boolean breakPoint, boolean active,
            boolean debugMode, boolean newThread, boolean stoppExecution,
            String objectFrom, String objectTo, Context context,
            LiteralPool literalPool,
            String sigId)
    {
        super(breakPoint, active, debugMode, newThread, stoppExecution, context,
            literalPool, sigId);
        this.objectFrom = objectFrom;
        this.objectTo = objectTo;
        if (context != null) {
            context.lock(objectFrom, sigId, this, true);
            context.lock(objectTo, sigId, this, true);
        }
    }

    public InstrAssignObjects(Context context,
            LiteralPool literalPool,
            Node node, References references, String sigId)
    {
        super(context, literalPool, node, references, sigId);
        if (node.hasAttributes()) {
            NamedNodeMap nnm = node.getAttributes();
            Node n = nnm.getNamedItem(ATTR_FROM);
            if (n != null) {
                objectFrom = n.getNodeValue();
                // The XML form may spell the null reference as NULL; it is changed to "null", the
                // spelling that implementation and appendVarRefs compare against.
                if (objectFrom.equals("NULL"))
                    objectFrom = "null";
                context.lock(objectFrom, sigId, this, true);
            }
            n = nnm.getNamedItem(ATTR_TO);
            if (n != null) {
                objectTo = n.getNodeValue();
                if (objectTo.equals("NULL"))
                    objectTo = "null";
                context.lock(objectTo, sigId, this, true);
            }
        }
        System.out.println("objectFrom=" + objectFrom
                + " objectTo=" + objectTo);
        // Literal child nodes, such as those toXML writes for literal indices, go back into the
        // literal pool so the index ids resolve at execution.
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equals("literal")) {
                literalPool.setLiteral(n);
            }
        }
    }

    public InstrAssignObjects(
            Context context, String objectFrom, String objectTo,
            LiteralPool literalPool, String sigId
    )
    {
        super(context, literalPool, sigId);
        this.objectFrom = objectFrom;
        this.objectTo = objectTo;
        if (context != null) {
            if (objectFrom != null)
                context.lock(objectFrom, sigId, this, true);
            if (objectTo != null)
                context.lock(objectTo, sigId, this, true);
        }
    }

    /**
     * Starts with no names and so takes no lock; names are added later through assignFrom and
     * assignTo.
     */
    public InstrAssignObjects(Context context, LiteralPool literalPool, String sigId) {
        this(context, null, null, literalPool, sigId);
    }

    /**
     * Moves the lock from the old target name to the new one; the old name is released before the
     * field changes, so the release uses the name that was locked, and passing null only releases.
     */
    public void assignTo(String object) {
        if (objectTo != null)
            context.lock(objectTo, sigId, this, false);
        objectTo = object;
        if (objectTo != null)
            context.lock(objectTo, sigId, this, true);
    }

    public String getAssingTo() {
        return objectTo;
    }

    public void assignFrom(String object) {
        if (objectFrom != null)
            context.lock(objectFrom, sigId, this, false);
        objectFrom = object;
        if (objectFrom != null)
            context.lock(objectFrom, sigId, this, true);
    }

    public String getAssingFrom() {
        return objectFrom;
    }

    /**
     * Works on the runtime table context, which maps names to instances; e.g. source "a" and
     * target "b" binds b to a's instance, while a target carrying an index leaves the table
     * unchanged and calls set on its base object.
     */
    public void implementation(ClassManager classManager, LiteralPool literalPool,
            Hashtable<String, ObjectInstance> context, ObjectInstance object,
            Vector<String> noAttr, String method, MethodDef.Signature methodSig,
            Counter line)
    throws ExecutionException
    {
        String objF = objectFrom;
        // getIndex yields the index part of an indexed name or null; only in the indexed case does
        // getObject supply the base name to look up.
        String idxF = Context.getIndex(objectFrom);
        if (idxF != null) {
            objF = Context.getObject(objectFrom);
        }
        String objT = objectTo;
        String idxT = Context.getIndex(objectTo);
        if (idxT != null) {
            objT = Context.getObject(objectTo);
        }
        // The literal "null" yields ObjectInstance.NULL without a table lookup; any other name
        // missing from the table is a NO_SUCH_OBJECT error.
        ObjectInstance oiF = objF.equals("null") ?
            ObjectInstance.NULL : context.get(objF);
        if (oiF == null) {
            throw new ExecutionException(this, object, method, methodSig,
                line.getValue(), ExecutionException.NO_SUCH_OBJECT);
        }
        try {
            if (idxF != null) {
                // An index is either an id in the literal pool, turned into an instance using the
                // current line, or the name of a variable in the table.
                ObjectInstance oiIdx = literalPool.isLiteral(idxF) ?
                    literalPool.idToObject(idxF, line) : context.get(idxF);
                oiF = oiF.executeMethod("get",
                    new ObjectInstance[] {oiIdx});
            }
            // For an indexed target the base object must already exist and receives set(index,
            // value); no binding in the table changes.
            if (idxT != null) {
                ObjectInstance oiT = context.get(objT);
                if (oiT == null) {
                    throw new ExecutionException(this, object, method, methodSig,
                        line.getValue(), ExecutionException.NO_SUCH_OBJECT);
                }
                ObjectInstance oiIdx = literalPool.isLiteral(idxT) ?
                    literalPool.idToObject(idxT, line) : context.get(idxT);
                oiT.executeMethod("set",
                    new ObjectInstance[] {oiIdx, oiF});
            }
            else
                context.put(objT, oiF);
        }
        catch (ExecutionException e) {
            // A negative line means the error came from the array's get or set, below any script
            // line, so it is rethrown with this instruction and the current line attached.
            if (e.getLine() < 0)
                throw new ExecutionException(this, object, method, methodSig,
                    line.getValue(), e.getType());
            // Errors that already carry a line are passed on unchanged.
            throw e;
        }
    }

    /**
     * Writes both names as attributes and, for each side whose index is a literal id, that
     * literal's element, so the XML constructor can restore the pool entries.
     */
    public Element toXML(Document doc) {
        Element root = super.toXML(doc);
        root.setAttribute("name", ATTR_NAME);
        root.setAttribute(ATTR_FROM, objectFrom);
        root.setAttribute(ATTR_TO, objectTo);
        System.out.println(objectFrom + " --> " + Context.getIndex(objectFrom));
        String idx;
        idx = Context.getIndex(objectFrom);
        if (idx != null) {
            if (literalPool.isLiteral(idx)) {
                root.appendChild(literalPool.toXML(doc, idx));
            }
        }
        System.out.println(objectTo + " --> " + Context.getIndex(objectTo));
        idx = Context.getIndex(objectTo);
        if (idx != null) {
            if (literalPool.isLiteral(idx)) {
                root.appendChild(literalPool.toXML(doc, idx));
            }
        }
        return root;
    }

    /**
     * Copies into the same context, pool and signature, so the copy locks the same names again
     * under the same sigId.
     */
    public Instruction getCopy() {
        return getCopy(context, literalPool, sigId, listeners);
    }

    public Instruction getCopy(Context context,
            LiteralPool literalPool, String sigId,
            Vector<ExecutionBreakListener> listeners)
    {
        Instruction instr = new InstrAssignObjects(
                breakPoint, active, debugMode, newThread, stoppExecution,
                objectFrom, objectTo, context, literalPool, sigId);
        // The listener vector is cloned, so adding or removing a listener on the copy leaves the
        // given list as it was.
        if (listeners != null)
            instr.listeners = (Vector<ExecutionBreakListener>) listeners.clone();
        return instr;
    }

    /**
     * Releases both locks and clears the names; with no context nothing is released and the names
     * are kept.
     */
    public void deleteInstruction() {
        if (context != null) {
            if (objectFrom != null) {
                context.lock(objectFrom, sigId, this, false);
                objectFrom = null;
            }
            if (objectTo != null) {
                context.lock(objectTo, sigId, this, false);
                objectTo = null;
            }
        }
    }

    /**
     * Emits one statement "target = source;" at indent currInd, with Context.toJava rendering each
     * name using the literal pool.
     */
    public void toJava(String indent, String currInd, StringBuffer code) {
        code.append(currInd);
        Context.toJava(literalPool, objectTo, code);
        code.append(" = ");
        Context.toJava(literalPool, objectFrom, code);
        code.append(";");
    }

    public Object getInstruction(Counter currLine, int line) {
        currLine.increment();
        if (currLine.getValue() == line)
            return this;
        return null;
    }

    /**
     * Same counting in reverse: returns the counter value after the increment when instr is this
     * object, otherwise -1 so the caller keeps searching.
     */
    public int getLineNumber(Counter currLine, Object instr) {
        currLine.increment();
        if (this == instr)
            return currLine.getValue();
        return -1;
    }

    public void appendVarRefs(Vector<VarDecl> varRefs) {
        super.appendVarRefs(varRefs);
        if (objectFrom.equals("this")) {
            varRefs.add(new VarDecl("@", getOwnerClassName()));
        }
        else if (objectFrom.equals("super")) {
            varRefs.add(new VarDecl("@S", getOwnerClassName()));
        }
        else if (!objectFrom.equals("null")) {
            String objF = objectFrom;
            String idxF = Context.getIndex(objectFrom);
            if (idxF != null) {
                objF = Context.getObject(objectFrom);
                if (!literalPool.isLiteral(idxF))
                    varRefs.add(new VarDecl(idxF, context.getType(idxF)));
            }
            varRefs.add(new VarDecl(objF, context.getType(objF)));
        }
        String objT = objectTo;
        String idxT = Context.getIndex(objectTo);
        if (idxT != null) {
            objT = Context.getObject(objectTo);
            if (!literalPool.isLiteral(idxT))
                varRefs.add(new VarDecl(idxT, context.getType(idxT)));
        }
        varRefs.add(new VarDecl(objT, context.getType(objT)));
    }

}
