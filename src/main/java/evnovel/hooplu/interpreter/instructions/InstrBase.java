/*
 * Abstract base for instructions whose work is not done through the instruction model:
 * implementation, deleteInstruction and toJava do nothing and both getCopy methods return null. It
 * still takes one line in the counter-based line lookup. Its XML form is a bare instruction
 * element tagged with its runtime class rather than the name and attributes other instructions
 * write.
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

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Hook für Schnittstellen, die nicht auf Instructions-Ebene arbeiten
 */
public abstract class InstrBase extends Instruction {

    /**
     * @see evnovel.hooplu.interpreter.Instruction#deleteInstruction()
     */
    @Override
    public void deleteInstruction() {
    }

    /**
     * implementation() wird nicht verwendet.
     */
    @Override
    protected void implementation(ClassManager cm, LiteralPool literalPool,
            Hashtable<String, ObjectInstance> context,
            ObjectInstance object, Vector<String> noAttr, String method,
            MethodDef.Signature methodSig, Counter line
    ) throws ExecutionException
    {
    }

    /**
     * @see evnovel.hooplu.interpreter.Instruction#toJava(java.lang.String, java.lang.String, java.lang.StringBuffer)
     */
    @Override
    public void toJava(String indent, String currInd, StringBuffer code) {
    }

    /**
     * @see evnovel.hooplu.interpreter.Instruction#getCopy()
     */
    @Override
    public Instruction getCopy() {
        return null;
    }

    /**
     * @see evnovel.hooplu.interpreter.Instruction#getCopy(evnovel.hooplu.interpreter.Context, evnovel.hooplu.interpreter.LiteralPool, java.lang.String, java.util.Vector)
     */
    @Override
    public Instruction getCopy(
            Context context, LiteralPool literalPool, String sigId,
            Vector<ExecutionBreakListener> listeners)
    {
        return null;
    }

    /**
     * @see evnovel.hooplu.interpreter.Instruction#getInstruction(evnovel.hooplu.interpreter.Counter, int)
     */
    public Object getInstruction(Counter currLine, int line) {
        // Takes one line in the numbering: the counter is advanced before the compare, as
        // InstrAssignObjects does, so the search in a block moves past this entry correctly.
        currLine.increment();
        if (currLine.getValue() == line)
            return this;
        return null;
    }

    /**
     * @see evnovel.hooplu.interpreter.Instruction#getLineNumber(evnovel.hooplu.interpreter.Counter, java.lang.Object)
     */
    public int getLineNumber(Counter currLine, Object instr) {
        currLine.increment();
        if (this == instr)
            return currLine.getValue();
        return -1;
    }

    /**
     * The three constructors forward unchanged to the matching Instruction constructors; InstrBase
     * stores no names, so unlike InstrAssignObjects it takes no locks.
     */
    public InstrBase(boolean breakPoint, boolean active, boolean debugMode,
            boolean newThread, boolean stoppExecution, Context context,
            LiteralPool lp, String sigId)
    {
        super(breakPoint, active, debugMode, newThread, stoppExecution, context,
                lp, sigId);
    }

    public InstrBase(Context context, LiteralPool literalPool, Node node,
            References references, String sigId)
    {
        super(context, literalPool, node, references, sigId);
    }

    public InstrBase(Context context, LiteralPool lp, String sigId) {
        super(context, lp, sigId);
    }

    /**
     * Only the element and its nativ attribute are written; Class.toString gives "class " followed
     * by the subclass's qualified name, and super.toXML is not called, so the base attributes
     * other instructions write are absent.
     */
    public Element toXML(Document doc) {
        Element e = doc.createElement("instruction");
        e.setAttribute("nativ", getClass().toString());
        return e;
    }
}
