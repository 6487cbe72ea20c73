package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Diese Klasse repräsentiert eine anonym geschriebene Zeile, welche den Rumpf von Blöcken und
 * Methoden darstellt.
 */
public class CollapsedMethodBody extends PassiveCodeLine
{
  /**
   * Ersatztext für eigentliche Zeilen-Symbole.
   */
  JLabel label = new JLabel("{ ... }");
  
  /**
   * Erzeugt eine Darstellung eines Methodenrumpfs im Code-Editor. Dabei wird nur Text "{ ... }" statt den mehreren
   * Methodenzeilen angezeigt.
   * @param parent Block, in dem sich die Anweisung befindet.
   * @param li Einzug-Information für Anzeige der Zeile.
   * @param classes Klassenverwaltung, um die erforderlichen Klassen zu referenzieren.
   * @param context Kontext, in dem die Anweisung arbeitet. Er enthält die zugehörige Klassendefinition sowie
   * alle externen Klassendefinitionen.
   * @param currClass Klasse, in der sich der Rumpf der Methode befindet.
   * @param rb ResourceBundle mit Texten für Menüs und dergleichen in der ausgewählten Sprache
   */
  public CollapsedMethodBody(InstructionBlock parent, LineIndent li, ClassManager classes, Context context, String currClass,  ResourceBundle rb)
  {
    // No instruction is passed, because this line only stands in for the folded body and edits
    // nothing.
    super(parent, li, classes, context, currClass, null, rb);
    // Farbe und Aussehen festlegen
    label.setForeground(ColorTable.getStdColorTable().getSignColor());
    JPanel  code =  getCodePanel();
    //Layout setzen
    GridBagLayout l = new GridBagLayout();
    code.setLayout(l);
    GridBagConstraints c = new GridBagConstraints();
    // The label alone fills the row. Its weight 1 with fill NONE keeps it at natural size in the
    // top-left corner.
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // gridheight keeps its default here, since gridwidth is assigned twice.
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHWEST;
    // Beschriftungsfeld einfügen
    l.addLayoutComponent(label, c);
    code.add(label);
    // Zustand, zeigt, dass Zeile zusammengefaltet ist
    setCodeLineState(CodeLine.NO_CODE_LINE);
  }
}
