/*
 * A statement that changes nothing when run and carries a line of comment text through the editor,
 * XML and Java output. The text comes in through the constructors or setComment. toXML writes it
 * to the Text attribute, the Node constructor reads it back, and toJava emits it as a Java line
 * comment. Like any instruction, it occupies one counted line.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class InstrComment extends Instruction
{
  public final static String ATTR_NAME = "Comment";
  static final String ATTR_TEXT = "Text";

  /**
   * Comment text; null until set, and it stays null when the XML node lacks the Text attribute.
   */
  String text;

  public InstrComment(boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution, Context context, LiteralPool lp, String sigId, String text)
  {
    super(breakPoint, active, debugMode, newThread, stoppExecution, context, lp, sigId);
    this.text = text;
  }

  public InstrComment(Context context, LiteralPool literalPool, Node node, References references, String sigId)
  {
    super(context, literalPool, node, references, sigId);
    if (node.hasAttributes())
    {
      NamedNodeMap nnm = node.getAttributes();
      Node n = nnm.getNamedItem(ATTR_TEXT);
      if (n != null)
      {
        text = n.getNodeValue();
      }
    }
  }

  /**
   * Creates a comment with no text.
   */
  public InstrComment(Context context, LiteralPool lp, String sigId)
  {
    super(context, lp, sigId);
    text = null;
  }

  public void setComment(String text)
  {
    this.text = text;
  }

  public String getComment()
  {
    return text;
  }

  /**
   * Running a comment touches no objects or variables.
   */
  protected void implementation(ClassManager cm, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException
  {
  }

  /**
   * Nothing to release, since a comment takes no locks on variables or methods.
   */
  public void deleteInstruction()
  {
  }

  public Instruction getCopy()
  {
    return getCopy(context, literalPool, sigId, listeners);
  }

  /**
   * Copies the text and flags into the given context; the listener vector is cloned, so later
   * additions stay separate.
   */
  public Instruction getCopy(Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners)
  {
    Instruction instr =  new InstrComment(breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId, text);
    if (listeners != null) instr.listeners = (Vector<ExecutionBreakListener>) listeners.clone();
    return instr;
  }

  public Element toXML(Document doc)
  {
    Element root = super.toXML(doc);
    root.setAttribute("name", ATTR_NAME);
    System.out.println("ReturnType -> XML: " + text);
    // A null text is written as an empty attribute, so after the node is read back the text is ""
    // rather than null.
    if (text != null) root.setAttribute(ATTR_TEXT, text);
    else root.setAttribute(ATTR_TEXT, "");
    return root;
  }

  /**
   * Emits "// " and the text with no trailing newline; the caller supplies the indent.
   */
  public void toJava(String indent, String currInd, StringBuffer code)
  {
    code.append(currInd);
    code.append("// ");
    code.append(text);
  }

  /**
   * Counts as one line: the counter is advanced before the compare, so a comment can be addressed
   * like any other instruction.
   */
  @Override
  public Object getInstruction(Counter currLine, int line)
  {
    currLine.increment();
    if (currLine.getValue() == line) return this;
    return null;
  }

  /**
   * Returns the advanced counter only when instr is this comment, and -1 otherwise.
   */
  @Override
  public int getLineNumber(Counter currLine, Object instr)
  {
    currLine.increment();
    if (this == instr) return currLine.getValue();
    return -1;
  }
}
