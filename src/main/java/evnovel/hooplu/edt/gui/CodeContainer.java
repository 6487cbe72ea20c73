/*
 * Lays out code lines vertically for the editor. Each added line that fires line events gets this
 * container as its listener. The LineEventListener callbacks turn a line's request into an insert,
 * remove or reorder at that line's current position. A line's number is its index among the
 * children, found by getLineNumber. New method-call lines are built from the shared Environment
 * and ResourceBundle.
 */
package evnovel.hooplu.edt.gui;

import evnovel.hooplu.edt.Environment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

public class CodeContainer extends JComponent implements LineEventListener {
  
  BoxLayout layout;

  Color bgCol = null;
  
  ResourceBundle rb;
  
  Environment env;
  
  /**
   * Set while validate runs, so that a validation reaching back to this container returns at once.
   */
  boolean isVal = false;

  public CodeContainer(Environment env, ResourceBundle rb) {
    layout = new BoxLayout(this, BoxLayout.Y_AXIS);
    setLayout(layout);

    setAlignmentX(Component.LEFT_ALIGNMENT);
    
    // The 20-pixel left inset indents the lines inside the container.
    setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 5));

    this.env = env;
    this.rb = rb;
  }
  
  /**
   * Registering here is what lets the line's popup actions reach this container.
   */
  public void addLine(JComponent line) {
    if (line instanceof FiresLineEvents)
      ((FiresLineEvents)line).addLineEventListener(this);
    add(line);
    validate();
  }
  
  public void insertLine(JComponent line, int ln) {
    if (line instanceof FiresLineEvents)
        ((FiresLineEvents)line).addLineEventListener(this);
    add(line, ln);
    validate();
  }
  
  /**
   * Unregisters before removing, so a removed line no longer sends events here.
   */
  public void removeLine(int idx) {
    Component c = getComponent(idx);
    if (c instanceof FiresLineEvents)
      ((FiresLineEvents)c).removeLineEventListener(this);
    remove(idx);
    validate();
  }

  public void removeLastLine() {
    int i = getComponentCount();
    if (i>0) {
      Component c = getComponent(i-1);
      if (c instanceof FiresLineEvents)
        ((FiresLineEvents)c).removeLineEventListener(this);
      remove(i-1);
      validate();
    }
  }
  
  public int getLineCount() {
    return getComponentCount();
  }
  
  /**
   * Passes validation up to the parent when there is one, so the enclosing layout adjusts to the
   * line count. isVal stops the parent's validation of this child from recursing back up.
   */
  @Override
  public void validate() {
    if (!isVal) {
      isVal = true;
      if (getParent() != null)
        getParent().validate();
      else
        super.validate();
      isVal = false;
    }
  }
  
  @Override
  public void paintComponent(Graphics g) {
    if (getBackground() != null) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paintComponent(g);
  }
  
  /**
   * Returns the index of the child that equals cl, or -1 if cl is not a child.
   */
  protected int getLineNumber(Object cl) {
    int l = -1;
    Component[] cs = getComponents();
    int i;
    for (i=0; (i<cs.length) && !cs[i].equals(cl); i++);
    if (i<cs.length)
      l = i;
    return l;
  }

  /**********************************************************
   * Reaktion bei LineEvent 
   **********************************************************/
  public void insertMCBefore(LineEvent evt) {
    MethodCall mc = new MethodCall(env, rb);
    insertLine(mc, getLineNumber(evt.target));
  }
  
  /**
   * Index+1 places the new line right after the target; for the last line this equals the child
   * count, which appends.
   */
  public void insertMCBehind(LineEvent evt) {
    MethodCall mc = new MethodCall(env, rb);
    insertLine(mc, getLineNumber(evt.target)+1);
  }
  
  public void insertASBefore(LineEvent evt) {
  
  }
  
  public void insertASBehind(LineEvent evt) {
    
  }

  public void delete(LineEvent evt) {
    removeLine(getLineNumber(evt.target));
  }

  public void moveUp(LineEvent evt) {
    JComponent c = (JComponent)evt.target;
    int ln = getLineNumber(c);
    if (ln>0) {
      removeLine(ln);
      insertLine(c, ln-1);
    }
  }
  
  public void moveDown(LineEvent evt) {
    JComponent c = (JComponent)evt.target;
    int ln = getLineNumber(c);
    if (ln<(getComponentCount()-1)) {
      removeLine(ln);
      insertLine(c, ln+1);
    }
  }
}
