/*
 * Models a conditional block: a list of conditions, all joined by AND or all by OR, guarding a
 * body of instructions. It is built either from a condition/body XML element or empty for the
 * editor, and toXML writes back the same layout. eval checks the conditions with short-circuiting.
 * toString renders the header as "if (...)" text. getInstruction and getLineNumber count the
 * block's own lines around the body, so that line numbers and instructions map onto each other.
 */
package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.editor.elements.InstructionClipboard;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Block extends InstrBlock {

	Context context;
	boolean and;                          // true if "And" of Conditions
	Vector<Condition> cond;
	LiteralPool literalPool;
	public Instruction getOwner() {
		return owner;
	}
	public boolean isAndOp() {
		return and;
	}
	public Enumeration<Condition> getConditions() {
		return cond.elements();
	}
	public void setConditionMode(boolean b) {
		and = b;
	}
	public void addCondition(Condition c) {
		cond.add(c);
	}
	/**
	 * Lets the condition release its own state through deleteCondition before it is dropped from
	 * the list; clearConditions and deleteBlock do the same for every condition.
	 */
	public void removeCondition(Condition c) {
		c.deleteCondition();
		cond.remove(c);
	}
	public void clearConditions() {
		for (int i = 0; i < cond.size(); i++)
			cond.elementAt(i).deleteCondition();
		cond.setSize(0);
	}

	public void removeCondition(int idx) {
		cond.get(idx).deleteCondition();
		cond.remove(idx);
	}
	public boolean eval(LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance obj, String m, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
		// b starts as true for AND and false for OR, so an empty list gives true in AND mode and
		// false in OR mode. The loop stops as soon as b differs from and, which is the first false
		// under AND or the first true under OR. For example, in OR mode with results false, true,
		// false, b goes false then true, and the third condition is never evaluated.
		boolean b = and;
		for (int i = 0; i < cond.size(); i++) {
			if (and == b)
				b = (and ? b && cond.elementAt(i).eval(literalPool, context, obj, m, methodSig, line)
						: b || cond.elementAt(i).eval(literalPool, context, obj, m, methodSig, line));
			else
				break;
		}
		// The block header counts as one line on the caller's line counter, whatever the result.
		line.increment();
		return b;
	}
	public Block(Context context, Instruction owner, String sigId, Instruction instr, LiteralPool literalPool, Node node, References references) {
		super(owner);
		this.context = context;
		this.literalPool = literalPool;
		Node n;
		NodeList nl, cs, is;
		if (node.hasAttributes()) {
			NamedNodeMap nnm = node.getAttributes();
			n = nnm.getNamedItem("and");
			if (n != null)
				and = n.getNodeValue().equals("true");
		}
		cond = new Vector<Condition>();
		body = new Vector<Instruction>();
		nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			n = nl.item(i);
			if (n.getNodeName().equals("condition")) {
				cs = n.getChildNodes();
				for (int j = 0; j < cs.getLength(); j++) {
					Node c = cs.item(j);
					// Literal nodes are registered in the shared pool as they appear, ahead of the
					// conditions that use them; toXML writes them in that order.
					if (c.getNodeName().equals("literal"))
						literalPool.setLiteral(c);
					else if (c.getNodeName().equals("condition"))
						cond.add(new Condition(context, sigId, instr, literalPool, c, references));
				}
			}
			else if (n.getNodeName().equals("body")) {
				is = n.getChildNodes();
				for (int j = 0; j < is.getLength(); j++) {
					n = is.item(j);
					if (n.getNodeName().equals("instruction")) {
						body.add(Instruction.createFomXML(context, literalPool, n, references, sigId));
					}
				}
			}

		}
	}
	public Block(Instruction owner, Context context) {
		super(owner);
		this.context = context;
		this.and = false;
		cond = new Vector<Condition>();
		this.literalPool = context.getClassManager().getLiteralPool();
	}
	public Element toXML(Document doc, String tag) {
		Element root = doc.createElement(tag);
		root.setAttribute("and", and ? "true" : "false");
		Element c = doc.createElement("condition");
		// Only literals used as a condition's object are written, all placed before the
		// conditions, which matches the order in which the XML constructor reads them back.
		for (int i = 0; i < cond.size(); i++)
			if (literalPool.isLiteral(cond.elementAt(i).object))
				c.appendChild(literalPool.toXML(doc, cond.elementAt(i).object));
		for (int i = 0; i < cond.size(); i++)
			c.appendChild(cond.elementAt(i).toXML(doc));
		root.appendChild(c);
		Element b = doc.createElement("body");
		for (int i = 0; i < body.size(); i++) {
			b.appendChild(body.elementAt(i).toXML(doc));
		}
		root.appendChild(b);
		return root;
	}
	@Override
	public void setSignatureId(String sigId) {
		// Conditions hold their own signature id, so they are updated here as well as through
		// super.
		for (Condition c : cond)
			c.sigId = sigId;
		super.setSignatureId(sigId);
	}
	@Override
	public void deleteBlock() {
		for (int i = 0; i < cond.size(); i++)
			cond.get(i).deleteCondition();
		cond.setSize(0);
		super.deleteBlock();
	}
	public String toString() {
		String op = isAndOp() ? " && " : " || ";
		boolean notFirst = false;
		StringBuffer cond = new StringBuffer("if (");
		for (Enumeration<Condition> cs = getConditions(); cs.hasMoreElements(); ) {
			Condition c = cs.nextElement();
			if (notFirst)
				cond.append(op);
			notFirst = true;
			String idx;
			LiteralPool lp = context.getClassManager().getLiteralPool();
			// The condition's object may carry an index. getIndex returns null when there is none,
			// and a literal index is shown by its value, giving for example a[3].
			String obj = Context.getObject(c.getObject());
			idx = Context.getIndex(c.getObject());
			if (idx != null) {
				if (lp.isLiteral(idx))
					idx = lp.getLiteral(idx);
				obj = obj + "[" + idx + "]";
			}
			cond.append(obj);
			if (c.getMethod() != null) {
				cond.append(".");
				cond.append(c.getMethod());
				cond.append("(");
				String[] ps = c.getParameters();
				for (int j = 0; j < ps.length; j++) {
					String p = ps[j];
					idx = null;
					// A parameter is split into name and index only when the context reports it as
					// an array reference; each part is then shown as its literal value if the pool
					// holds one.
					if (context.isArray(p)) {
						idx = Context.getIndex(p);
						p = Context.getObject(p);
					}
					if (j > 0)
						cond.append(", ");
					cond.append(lp.isLiteral(p) ? lp.getLiteral(p) : p);
					if (idx != null) {
						cond.append("[");
						cond.append(lp.isLiteral(idx) ? lp.getLiteral(idx) : idx);
						cond.append("]");
					}
				}
				cond.append(")");
			}
		}
		cond.append(")");
		return cond.toString();
	}
	public Object getInstruction(Counter currLine, int line) {
		// The first increment gives the block header its line. The second counts one more line
		// before the body is searched. When the target is not in the body, a third counts one line
		// after it. getLineNumber uses the same steps, so the two methods must change together or
		// line numbers and instructions fall out of step.
		currLine.increment();
		if (currLine.getValue() == line)
			return this;
		currLine.increment();
		Object instr = super.getInstruction(currLine, line);
		if (instr == null)
			currLine.increment();
		return instr;
	}
	public int getLineNumber(Counter currLine, Object instr) {
		currLine.increment();
		if (this == instr)
			return currLine.getValue();
		currLine.increment();
		int line = super.getLineNumber(currLine, instr);
		if (line < 0)
			currLine.increment();
		return line;
	}
	public void appendVarRefs(Vector<VarDecl> varRefs) {
		super.appendVarRefs(varRefs);
		for (Enumeration<Condition> conds = cond.elements(); conds.hasMoreElements(); ) {
			conds.nextElement().appendVarRefs(varRefs);
		}
	}
	public void appendMethRefs(Vector<InstructionClipboard.MethodSignature> methRefs) {
		super.appendMethRefs(methRefs);
		for (Enumeration<Condition> conds = cond.elements(); conds.hasMoreElements(); ) {
			conds.nextElement().appendMethRefs(methRefs);
		}
	}
	public Block getCopy() {
		// Builds a block under the same owner and context and adds a copy of each condition.
		Block b = new Block(owner, context);
		for (Enumeration<Condition> cs = getConditions(); cs.hasMoreElements(); )
			b.addCondition(cs.nextElement().getCopy());
		return b;
	}
	public Block getCopy(Context context, Instruction instr) {
		// Rebuilds the block for another context, owned by instr: the and mode is kept, and both
		// the conditions and the body instructions are copied against that context.
		Block b = new Block(instr, context);
		b.and = and;
		for (Enumeration<Condition> cs = getConditions(); cs.hasMoreElements(); )
			b.addCondition(cs.nextElement().getCopy(context, instr.getSignatureId(), instr));
		Enumeration<Instruction> instrs = body.elements();
		Instruction i; 
		LiteralPool literalPool = context.getClassManager().getLiteralPool();
		// The body copies, like the conditions, take the signature id of the new owner instr.
		String sigId = instr.getSignatureId();
		while (instrs.hasMoreElements()) {
			i = instrs.nextElement();
			// Each body copy keeps the listeners of the instruction it was copied from and uses
			// the literal pool of the target context.
			b.appendInstruction(i.getCopy(context, literalPool, sigId, i.listeners));
		}
		return b;
	}
	public Block getUnlockedCopy() {
		// Has the same structure as the copy above, but the conditions and body come from
		// getUnlockedCopy and stay under this block's own owner and context.
		Block b = new Block(owner, context);
		b.and = and;
		for (Enumeration<Condition> cs = getConditions(); cs.hasMoreElements(); )
			b.addCondition(cs.nextElement().getUnlockedCopy());
		Enumeration<Instruction> instrs = body.elements();
		Instruction instr; 
		while (instrs.hasMoreElements()) {
			instr = instrs.nextElement();
			b.appendInstruction(instr.getUnlockedCopy());
		}
		return b;
	}
}
