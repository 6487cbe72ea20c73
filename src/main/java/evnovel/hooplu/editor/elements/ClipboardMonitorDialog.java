/*
 * A modal dialog that shows the instructions in the shared Hooplu clipboard as Java text, with an
 * optional list of conflict messages above them. The constructor builds a single column of five
 * rows: message label, message pane, code label, code pane and OK button. show fills both panes,
 * hides the message rows when there are no conflicts, and then opens the dialog. actionPerformed
 * hides the dialog again, so one instance can be shown many times.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.HoopluIcon;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Conflict;
import evnovel.hooplu.interpreter.Instruction;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

public class ClipboardMonitorDialog
extends JDialog
implements ActionListener
{
  /**
   * Links btOk to the branch in actionPerformed that closes the dialog.
   */
  static final String ACTION_OK = "ACTION_OK";

  JLabel lbMessage;
  JLabel lbCode;
  JScrollPane spMessage;
  JScrollPane spCode;
  JTextPane tpMessage;
  JTextPane tpCode;
  JButton btOk;

  ResourceBundle rb;


  public ClipboardMonitorDialog (Frame owner, ResourceBundle rb)
  {
    // The true flag makes the dialog modal, so the setVisible(true) at the end of show blocks the
    // caller until the user closes it.
    super (owner, true);
    setIconImage (new ImageIcon (HoopluIcon.OOP_Icon_32x32PNG).getImage ());
    setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);

    this.rb = rb;
    int ins = 5;
    Container panel = getContentPane ();
    GridBagLayout l = new GridBagLayout ();
    panel.setLayout (l);
    GridBagConstraints c = new GridBagConstraints ();

    c.gridx = 0;
    c.gridy = 0;
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so each component ends its row and the
    // column is one cell wide.
    c.gridwidth = 0;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1;
    // The vertical weights add up to 1.0: 0.02 for each label, 0.45 for each pane and 0.06 for the
    // button. Almost all extra height therefore goes to the two scroll panes.
    c.weighty = 0.02;
    c.insets = new Insets (ins, ins, ins, ins);
    lbMessage = new JLabel (rb.getString ("CLIPBOARD_MONITOR_DIALOG.LABEL_MESSAGE"));
    l.addLayoutComponent (lbMessage, c);
    panel.add (lbMessage);

    c.gridx = 0;
    c.gridy = 1;
    c.gridwidth = 0;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1;
    c.weighty = 0.45;
    c.insets = new Insets (ins, ins, ins, ins);
    tpMessage = new JTextPane ();
    // HTML content lets show separate messages with br tags and wrap the code in a pre element.
    tpMessage.setContentType ("text/html");
    tpMessage.setEditable (false);
    spMessage = new JScrollPane (tpMessage);
    l.addLayoutComponent (spMessage, c);
    panel.add (spMessage);

    c.gridx = 0;
    c.gridy = 2;
    c.gridwidth = 0;
    c.gridheight = 1;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1;
    c.weighty = 0.02;
    // The constraints object is reused, so this row and the later ones keep the 5-pixel insets set
    // for the first two rows.
    lbCode = new JLabel (rb.getString ("CLIPBOARD_MONITOR_DIALOG.LABEL_CODE"));
    l.addLayoutComponent (lbCode, c);
    panel.add (lbCode);

    c.gridx = 0;
    c.gridy = 3;
    c.gridwidth = 0;
    // RELATIVE makes the code pane the next-to-last row, and the button's REMAINDER makes it the
    // last.
    c.gridheight = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1;
    c.weighty = 0.45;
    tpCode = new JTextPane ();
    tpCode.setContentType ("text/html");
    tpCode.setEditable (false);
    spCode = new JScrollPane (tpCode);
    l.addLayoutComponent (spCode, c);
    panel.add (spCode);

    c.gridx = 0;
    c.gridy = 4;
    c.gridwidth = 0;
    c.gridheight = GridBagConstraints.REMAINDER;
    // With NONE the button keeps its preferred size and stays centred in its cell.
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1;
    c.weighty = 0.06;
    btOk = new JButton (rb.getString ("CLIPBOARD_MONITOR_DIALOG.BUTTON_OK"));
    btOk.setActionCommand (ACTION_OK);
    btOk.addActionListener (this);
    l.addLayoutComponent (btOk, c);
    panel.add (btOk);
  }


  /**
   * A null or empty conflicts vector shows only the clipboard code, under the plain clipboard
   * title.
   */
  public void show (Vector<Conflict> conflicts, ClassManager cm)
  {
    // Eventuelle Fehler anzeigen
    if (conflicts != null  &&  conflicts.size () > 0) {
      setTitle (rb.getString ("CLIPBOARD_MONITOR_DIALOG.TITLE_PASTE_ERROR"));
      lbMessage.setVisible (true);
      spMessage.setVisible (true);
      tpMessage.setVisible (true);

      // Every message is preceded by a br tag, so two conflicts give "<br>m1<br>m2", which starts
      // with an empty line.
      StringBuffer messages = new StringBuffer ();
      Enumeration<Conflict> cs = conflicts.elements ();
        while (cs.hasMoreElements ()) {
          Conflict c = cs.nextElement ();
          messages.append ("<br>");
          messages.append (c.getErrorMessage (rb, cm));
        }
      tpMessage.setText (messages.toString ());
    }

    else {
      setTitle (rb.getString ("CLIPBOARD_MONITOR_DIALOG.TITLE_CLIPBOARD"));

      lbMessage.setVisible (false);
      spMessage.setVisible (false);
      tpMessage.setVisible (false);
    }


    // Code anzeigen
    StringBuffer code = new StringBuffer ();
    code.append ("<pre>");
    // The code always comes from the static Hooplu.clipboard, whatever the conflicts argument
    // holds.
    Enumeration<Instruction> instrs = Hooplu.clipboard.getInstruction ();
      while (instrs.hasMoreElements ()) {
        // Each instruction writes into the same buffer and is given a three-space string and a
        // newline as arguments. The surrounding pre element keeps those spaces and line breaks
        // when the pane renders the HTML.
        instrs.nextElement ().toJava ("   ", "\n", code);
      }
    code.append ("</pre>");
    tpCode.setText (code.toString ());


    // this vorbereiten
    pack ();
    // Because the dialog is modal, setVisible must come last, after pack and positioning.
    setLocationRelativeTo (Hooplu.mainFrame);
    setVisible (true);
  }



  public void actionPerformed (ActionEvent evt)
  {
    if (evt.getActionCommand ().equals (ACTION_OK)) {
      // The dialog is hidden rather than disposed, so the same object can be shown again later.
      setVisible (false);
    }
  }
}
