package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Conflict;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.References;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instructionen, die den Anweisungen eines Blocks entsprechen
 */
public class InstrBlock {
    static final String TAG_BODY = "body";

    Instruction owner;

    /**
     * Alle Anweisungen, die den Block bilden
     */
    Vector<Instruction> body;

    /**
     * Only "instruction" children of a "body" element become statements; all other child nodes are
     * ignored. The owner stays null with this constructor, so getCopy() and paste would fail until
     * it is set.
     */
    public InstrBlock(
            Context context, LiteralPool literalPool, Node node,
            References references, String sigId)
    {
        body = new Vector<Instruction>();
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equals(TAG_BODY)) {
                NodeList is = n.getChildNodes();
                for (int j = 0; j < is.getLength(); j++) {
                    Node in = is.item(j);
                    if (in.getNodeName().equals("instruction")) {
                        body.add(Instruction.createFomXML(
                            context, literalPool, in, references, sigId));
                    }
                }
            }
        }
    }

    public InstrBlock(Instruction owner) {
        this.owner = owner;
        body = new Vector<Instruction>();
    }

    /**
     * Hängt eine zusätzliche Anweisung an den Block
     */
    public void appendInstruction(Instruction i) {
        body.add(i);
    }

    /**
     * Fügt eine Anweisung ein.
     */
    public void insertInstruction(Instruction i, int line) {
        System.out.println("InstrBlock: " + "line=" + line + " "
            + "body.size()=" + body.size());
        // The line must be between 0 and body.size() inclusive, otherwise insertElementAt throws.
        body.insertElementAt(i, line);
    }

    /**
     * Verschiebt eine Anweisung.
     */
    public void moveInstruction(int fromLine, int toLine) {
        System.out.println(
            "fromLine=" + fromLine + " toLine=" + toLine
            + " body.size()=" + body.size()
        );
        // Both lines must be existing indices; toLine is applied after removal. For example,
        // moving 0 to 2 in [a,b,c] gives [b,c,a].
        if (fromLine >= 0 && fromLine < body.size()
                && toLine >= 0 && toLine < body.size())
        {
            Instruction cmd = body.elementAt(fromLine);
            // Removes the first equal element, which is the one at fromLine only if the same
            // instruction object appears earlier nowhere else.
            body.remove(cmd);
            body.insertElementAt(cmd, toLine);
        }
    }

    /**
     * Löscht eine Instruktion
     */
    public void removeInstruction(Instruction i) {
        // Unlocks the instruction's context names before it leaves the block.
        i.deleteInstruction();
        body.remove(i);
    }

    /**
     * Löscht eine Instruktion
     */
    public void removeInstruction(int line) {
        body.get(line).deleteInstruction();
        body.remove(line);
    }

    /**
     * Führt die Anweisungen des Blocks aus.
     * @throws ExecutionException
     */
    public void execute(ClassManager classDefs, LiteralPool literalPool,
            Hashtable<String, ObjectInstance> context,
            ObjectInstance object, Vector<String> noAttr,
            String method, MethodDef.Signature methodSig, Counter line
    ) throws ExecutionException
    {
        Enumeration<Instruction> is = body.elements();
        while (is.hasMoreElements()) {
            is.nextElement().execute(classDefs, literalPool, context, object,
                noAttr, method, methodSig, line);
            // The line counter advances once per top-level statement after it runs, so error
            // reports use the statement index.
            line.increment();
        }
    }

    /**
     * Erzeugt eine XML-Entsprechung des Blocks.
     */
    public Element toXML(Document doc, String tag) {
        Element root = doc.createElement(tag);
        Element b = doc.createElement(TAG_BODY);
        for (int i = 0; i < body.size(); i++) {
            b.appendChild(body.elementAt(i).toXML(doc));
        }
        root.appendChild(b);
        return root;
    }

    /**
     * Löscht den gesamten Block
     */
    public void deleteBlock() {
        for (int i = 0; i < body.size(); i++) {
            Instruction instr = body.get(i);
            instr.deleteInstruction();
        }
        // Every instruction releases its locks before the body is cleared.
        body.setSize(0);
    }

    /**
     * Gibt allen Anweisungen des Blocks die neue Signatur-ID.
     */
    public void setSignatureId(String sigId) {
        for (Instruction instr : body) {
            instr.setSignatureId(sigId);
        }
    }

    /**
     * Gibt die Anweisungen des Blocks zurück.
     */
    public Enumeration<Instruction> getInstructions() {
        return body.elements();
    }

    /**
     * Gibt eine Anweisung zurück.
     */
    public Instruction getInstruction(int line) {
        return body.get(line);
    }

    /**
     * Erzeugt eine Java-Übersetzung des Blocks.
     */
    public void toJava(String ind, String currInd, StringBuffer code) {
        for (int i = 0; i < body.size(); i++) {
            body.elementAt(i).toJava(ind, currInd, code);
        }
    }

    /**
     * Sucht die Anweisung, die in der angegebenen Zeile steht
     */
    public Object getInstruction(Counter currLine, int line) {
        Object instr = null;
        Enumeration<Instruction> is = body.elements();
        // Stops at the first instruction that claims the line. The shared counter has already
        // advanced past every instruction that was visited.
        while (is.hasMoreElements() && instr == null) {
            instr = is.nextElement().getInstruction(currLine, line);
        }
        return instr;     
    }

    /**
     * Sucht die Zeilennummer einer Anweisung
     */
    public int getLineNumber(Counter currLine, Object instr) {
        int line = -1;
        Enumeration<Instruction> is = body.elements();
        while (is.hasMoreElements() && line < 0) {
            line = is.nextElement().getLineNumber(currLine, instr);
        }
        return line;     
    }

    /**
     * Appendiert die Variablen, die in dem Block referenziert werden.
     */
    public void appendVarRefs(Vector<VarDecl> varRefs) {
        Enumeration<Instruction> instrs = body.elements();
        while (instrs.hasMoreElements()) {
            instrs.nextElement().appendVarRefs(varRefs);
        }
    }

    /**
     * Appendiert die Methoden, die in dem Block referenziert werden.
     */
    public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs) {
        Enumeration<Instruction> instrs = body.elements();
        while (instrs.hasMoreElements()) {
            instrs.nextElement().appendMethRefs(methRefs);
        }
    }

    /**
     * Erzeugt eine Kopie des Blocks.
     */
    public InstrBlock getCopy() {
        return getCopy(owner);
    }

    /**
     * Erzeugt eine Kopie des Blocks.
     */
    public InstrBlock getCopy(Instruction owner) {
        // The copy uses the target owner's context, literal pool and signature id, not those of
        // this block.
        InstrBlock b = new InstrBlock(owner);
        Enumeration<Instruction> instrs = body.elements();
        Context context = owner.getContext();
        LiteralPool literalPool = context.getClassManager().getLiteralPool();
        String sigId = owner.getSignatureId();
        while (instrs.hasMoreElements()) {
            Instruction instr = instrs.nextElement();
            b.appendInstruction(instr.getCopy(context, literalPool, sigId,
                    instr.listeners));
        }
        return b;
    }

    /**
     * Erzeugt eine Kopie des Blocks ohne Kontext/Sequence-Zugehörigkeit
     */
    public InstrBlock getUnlockedCopy() {
        InstrBlock b = new InstrBlock(owner);
        Enumeration<Instruction> instrs = body.elements();
        while (instrs.hasMoreElements()) {
            Instruction instr = instrs.nextElement();
            b.appendInstruction(instr.getUnlockedCopy());
        }
        return b;
    }

    /**
     * Kopiert einen Instruction-Block in einen internen Clipboard.
     */
    public void copyInstruction(int fromLine, int count) {
        if (fromLine >= 0 && fromLine < body.size()) {
            Hooplu.clipboard.clear();
            // At most count statements are taken, clipped at the end of the body. Return
            // statements are skipped while the rest are still copied.
            for (int i = fromLine; i < fromLine + count && i < body.size(); i++) {
                Instruction instr = body.elementAt(i);
                if (instr instanceof InstrReturn) {
                    // Return nicht kopieren
                }
                else {
                    Hooplu.clipboard.addIntruction(instr.getUnlockedCopy());
                }
            }
        }
    }

    /**
     * Schneidet einen Instruction-Block aus dem Methodenkörper aus.
     * Die Anweisung wird in einen internen Clipboard gelegt.
     */
    public void cutInstruction(int fromLine, int count) {
        if (fromLine >= 0 && fromLine < body.size()) {
            Hooplu.clipboard.clear();
            // Always removes at index fromLine, because the following statements shift down after
            // each removal. It stops at the first return, which stays in place, and everything
            // after it also stays.
            int l = Math.min(count, body.size() - fromLine);
            for (int i = 0; i < l; i++) {
                Instruction instr = body.elementAt(fromLine);
                if (instr instanceof InstrReturn)
                    break;
                Hooplu.clipboard.addIntruction(instr.getUnlockedCopy());
                instr.deleteInstruction();
                body.remove(fromLine);
            }
        }
    }

    /**
     * Fügt eine Anweisung aus einem internen Clipboard einer Methode
     * an einer bestimmten Stelle ein.
     * 
     * @param fromLine ab welcher Zeile die Anweisung eingefügt werden soll
     * @return eine Liste von den Fällen, bei denen die Anweisung nicht
     * in den neuen Kontext übernommen werden kann
     */
    public Vector<Conflict> paste(int fromLine) {
        Vector<Conflict> conflicts = Hooplu.clipboard.checkReferences(
                owner.getContext(), owner.getOwnerClassName());
        // Nothing is inserted if any reference conflicts or the position is outside 0..size. The
        // caller tells the two cases apart by whether the list is empty.
        if (fromLine < 0 || fromLine > body.size() || conflicts.size() > 0) {
            return conflicts;
        }
        Enumeration<Instruction> instrs = Hooplu.clipboard.getInstruction();
        while (instrs.hasMoreElements()) {
            Instruction instr = instrs.nextElement();
            // Each clipboard entry is copied into this owner's context, so the clipboard can be
            // pasted again. Listeners are not carried over.
            instr = instr.getCopy(owner.getContext(),
                    owner.getContext().getClassManager().getLiteralPool(),
                    owner.getSignatureId(), null);
            insertInstruction(instr, fromLine++);
        }
        return conflicts;
    }
}
