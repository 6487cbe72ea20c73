package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.Block;
import evnovel.hooplu.interpreter.instructions.Condition;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Mit diesem Modell werden die Informationen in der Bedingungstabelle in Block-Bedingungseditor gehalten.
 */
public class ConditionTableModel extends AbstractTableModel
{
  /**
   * Key of labels in resource bundle for column names
   */
  final String[] COLUM_NAMES =
    {
      "CONDITION.COL_NAME.OBJECT",
      "CONDITION.COL_NAME.METHOD",
      "CONDITION.COL_NAME.PARAMTERS",
    };
  
  /**
   * Inhalt der Tabellen
   */
  Vector<Condition> data = new  Vector<Condition>();
  
  /**
   * Beschriftung der Spaltennamen.
   */
  String[] colNames;
  
  /**
   * Block für Bedingungen.
   */
  Block block;
  
  /**
   * Kontext, indem die Bedingung ausgeführt wird.
   */
  Context context;
  
  /**
   * Anweisung, welche die Bedingungen besitzt.
   */
  Instruction instr;
  
  /**
   * Signatur-ID der Bedingung.
   */
  String sigId;

  /**
   * Daten für die Bedingungen.
   * @param context Kontext, in der die Bedingungen ausgeführt werden
   * @param block Block, zu dem die Bedingungen gehören
   * @param rb LAnesauswahl mit den Daten der Texten.
   * @param sigId Signatur-ID der Anweisung.
   * @param instr Bedingte Anweisung
   */
  public ConditionTableModel(Context context, Block block, ResourceBundle rb, String sigId, Instruction instr)
  {
    // The model holds the block's Condition objects themselves, not copies, so setValueAt edits
    // the block directly.
    this.block = block;
    // Add conditions for block
    Enumeration<Condition> cs = block.getConditions();
    while (cs.hasMoreElements()) data.add(cs.nextElement());
    this.context = context;
    this.sigId = sigId;
    this.instr = instr;
    colNames = new String[COLUM_NAMES.length];
    for (int i=0; i<COLUM_NAMES.length; i++) colNames[i] = rb.getString(COLUM_NAMES[i]);
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount()
  {
    return data.size();
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnCount()
   */
  public int getColumnCount()
  {
    // Fixed to the three keys in COLUM_NAMES: object, method and parameters.
    return 3;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getValueAt(int, int)
   */
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    Condition c = data.elementAt(rowIndex);
    Object v = null;
    switch (columnIndex)
    {
      case 0: v = c.getObject(); break;
      case 1: v = c.getMethod(); break;
      case 2: v = c.getParameters(); break;
    }
    return v;
  }
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnName(int)
   */
  public String getColumnName(int column)
  {
    // Only columns 0..2 have localised names. Other indices fall back to the default letter names
    // of AbstractTableModel.
    if (column>=0 && 2>=column) return colNames[column];
    return super.getColumnName(column);
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */
  @SuppressWarnings("nls")
  public Class<?> getColumnClass(int columnIndex)
  {
    Class<?> cl = null;
    switch (columnIndex)
    {
      case 0: cl = String.class; break;
      case 1: cl = String.class; break;
      // The parameters column holds a String array. setValueAt casts to it, so the table editor
      // must deliver String[].
      case 2: cl = String[].class; break;
      default: cl = super.getColumnClass(columnIndex);
    }
    return cl;
  }

  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
  {
    // Out-of-range cells go to AbstractTableModel.setValueAt, which ignores the value.
    if (columnIndex>=0 && 2>=columnIndex && rowIndex>=0 && data.size()>rowIndex)
    {
      Condition c = data.elementAt(rowIndex);
      switch (columnIndex)
      {
        case 0: c.setObject((String) aValue); break;
        case 1: c.setMethod((String)aValue); break;
        case 2: c.setParamters((String[])aValue); break;
      }
    }
    else super.setValueAt(aValue, rowIndex, columnIndex);
  }
  
  /**
   * Neuen Zeile hinzufügen
   */
  public void addRow()
  {
    // Suche ein Objekt, welches eine boolesche Funktion besitzt.
    String obj = null;
    String method = null;
    MethodDef.Signature sig = null;
    Enumeration<String> os = context.getObjects();
    // The search takes the first object whose class has a method with first signature return type
    // "Boolean". Both loops stop as soon as one is found.
    while (os.hasMoreElements() && sig==null)
    {
      obj = os.nextElement();
      ClassDef cd =  context.getClassManager().getClassDef(context.getType(obj));
      // an array has no class of its own to offer a method
      if (cd == null) continue;
      Enumeration<MethodDef> mds = cd.getMethods();
      while (mds.hasMoreElements() && sig==null)
      {
        MethodDef md = mds.nextElement();
        if (md.getFirstSignature().getReturnType().equals("Boolean")) { //$NON-NLS-1$
          sig = md.getFirstSignature();
          method = md.getName();
        }
      }
    }
    // Ein neues Eingabeobjekt anlegen
    Condition c = new Condition(context,sigId,instr);
    // Setze Eigenschaften
    if (sig!=null)
    {
      c.setObject(obj);
      c.setMethod(method);
      c.setMethodSignature(sig);
      String[] params = new String[sig.getParams().length]; 
      for (int i=0; i<params.length; i++) params[i] = "null"; //$NON-NLS-1$
      c.setParamters(params);
    }
    // The row goes into the block as well, as removeRow takes it out of both.
    block.addCondition(c);
    data.add(c);
    fireTableStructureChanged();
  }

  /**
   * Eine Zeile entfernen
   */
  public void removeRow(int i)
  {
    Condition c = data.elementAt(i);
    block.removeCondition(c);
    data.remove(i);
    fireTableStructureChanged();
  }
  
  /**
   * Inhalt von Tabelle nach andere Bedingungen setzen
   * @param cs Feld mit Bedingungen
   */
  public void setData(Condition[] cs)
  {
    // setData replaces the rows without touching the block.
    data.setSize(0);
    for (int i=0; i<cs.length; i++) data.add(cs[i]);
    fireTableStructureChanged();
  }
}
