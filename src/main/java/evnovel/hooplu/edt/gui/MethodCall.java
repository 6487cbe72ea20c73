/*
 * Edits one line of the form result = object.method(args); with an optional new-thread checkbox.
 * The constructor adds every object from the Environment. Choosing an object refills the method
 * list. Choosing a method shows the result assignment only when objects of the return type exist.
 * The parameter button opens a ParameterEditor on values stored per method name in vals.
 * Popup-menu commands come back through actionPerformed and are forwarded as LineEvents to each
 * registered listener, such as the CodeContainer that added this line.
 */
package evnovel.hooplu.edt.gui;

import evnovel.hooplu.edt.ClassAPI;
import evnovel.hooplu.edt.Environment;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Objekt Reperesentiert einen Methodenaufruf
 * 
 */
public class MethodCall extends JComponent implements ActionListener, FiresLineEvents{

  /*
   * Bestandteile des Methodenaufrufs
   */
  JComboBox cbxRetAssignment;
  JLabel lbAssignment;
  JCheckBox cbNewThread;
  JComboBox cbxObject;
  JComboBox cbxMethod;
  JButton btParameterList;
  JLabel lbDot;
  JLabel lbEOL;
  
  /**
   * Keeps object names in the order added, since apis has no order; refresh rebuilds the object
   * list from this Vector.
   */
  Vector<String> objs; // Hilfsobjekt um Objekte nach Einfügereihenfolge zu Speichern
  Hashtable<String, ClassAPI> apis;
  
  ParameterEditor pe;
  
  Environment env;
  
  /**
   * Values are kept per method name, so switching methods and back keeps earlier entries. Because
   * the key is only the method name, overloads and same-named methods of different objects share
   * one table.
   */
  Hashtable<String, Hashtable<String, String>> vals; // Speichert Parameter Werte für Aufruf
  // Methodenname, <ParameterName>, <Wert>
  
  ResourceBundle rb; // Lokalisieruns Objekt
  
  /**
   * Built lazily on the first popup trigger and reused afterwards.
   */
  PopupMenu menu;

  boolean resetMenuCounter;
  
  /**
   * Listeners notified of this line's LineEvents.
   */
  Vector<LineEventListener> ls;
  
  public MethodCall(Environment env, ResourceBundle rb) {
    
    pe = null;
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    this.setAlignmentX(Component.LEFT_ALIGNMENT);
    this.rb = rb;
    
    ls = new Vector<LineEventListener>();
    
    vals = new Hashtable<String, Hashtable<String,String>>();
    
    cbNewThread = new JCheckBox(rb.getString("MC.NEW_THREAD"));
    cbxRetAssignment = new JComboBox();
    lbAssignment = new JLabel("=");
    cbxObject = new JComboBox();
    cbxMethod = new JComboBox();
    btParameterList = new JButton("(  )");
    lbDot = new JLabel(" . ");
    lbEOL = new JLabel(" ;");
    
    // Caps each combo box at the button's height, so the horizontal BoxLayout can stretch its
    // width without making the line taller.
    Dimension d = cbxRetAssignment.getMaximumSize();
    d.height = btParameterList.getMaximumSize().height;
    cbxRetAssignment.setMaximumSize(d);

    d = cbxObject.getMaximumSize();
    d.height = btParameterList.getMaximumSize().height;
    cbxObject.setMaximumSize(d);
    
    d = cbxMethod.getMaximumSize();
    d.height = btParameterList.getMaximumSize().height;
    cbxMethod.setMaximumSize(d);
    
    this.setOpaque(true);
    
    // Every child gets this listener so the popup opens wherever the line is right-clicked; the
    // trigger is checked on press and release because platforms differ on which reports it.
    MouseAdapter ma = new MouseAdapter() {
      public void mouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger())
          showMenu(evt);
      }
      public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger())
          showMenu(evt);
      }
    };
    
    addMouseListener(ma);
    cbxRetAssignment.addMouseListener(ma);
    lbAssignment.addMouseListener(ma);
    cbNewThread.addMouseListener(ma);
    cbxObject.addMouseListener(ma);
    cbxMethod.addMouseListener(ma);
    btParameterList.addMouseListener(ma);
    lbDot.addMouseListener(ma);
    lbEOL.addMouseListener(ma);
    
    cbxRetAssignment.setEditable(false);
    
    cbxObject.setEditable(false);
    cbxObject.setActionCommand("OBJECT");
    cbxObject.addActionListener(this);
    cbxMethod.setEditable(false);
    cbxMethod.setActionCommand("METHOD");
    cbxMethod.addActionListener(this);
    
    // Children are added in reading order: thread flag, result variable, "=", object, ".", method,
    // parameter list and ";". The glue then takes the remaining width.
    add(cbNewThread);
    add(Box.createRigidArea(new Dimension(5,1)));
    add(cbxRetAssignment);
    add(lbAssignment);
    add(cbxObject);
    add(lbDot);
    add(cbxMethod);
    add(btParameterList);
    add(lbEOL);
    
    add(Box.createHorizontalGlue());

    btParameterList.setActionCommand("PARAMETERLIST");
    btParameterList.addActionListener(this);
    
    apis = new Hashtable<String, ClassAPI>();
    objs = new Vector<String>();
    
    this.env = env;
    // Objekte hinzufuegen
    Hashtable<String, ClassAPI> os = env.getObjectToTypeMap();
    // Hashtable key order is unspecified, so the object list may not follow the order objects were
    // added to the Environment.
    Enumeration<String> es = os.keys();
    while (es.hasMoreElements()) {
      String on = es.nextElement();
      addObject(on, os.get(on));
    }
  }
  
  /**
   * Paints the parent's background and gives the checkbox the same colour, so the line blends into
   * its container.
   */
  public void paintComponent(Graphics g) {
    if ((getParent() != null) && (getParent().getBackground() != null)) {
      g.setColor(getParent().getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      cbNewThread.setBackground(getParent().getBackground());
    }
    
    super.paintComponent(g);
  }
  
  /**
   * Shows the menu at coordinates relative to the clicked child, because each child carries the
   * listener.
   */
  void showMenu(MouseEvent evt) {
    if (menu == null)
      menu = PopupMenu.create(this, rb);

    menu.show((Component)evt.getSource(), evt.getX(), evt.getY()); 
    menu.startTimer();
  }
    
  public void actionPerformed(ActionEvent e) {

    if (e.getActionCommand().equals("PARAMETERLIST")) {
      
      if (pe == null)
        pe = new ParameterEditor(null, rb);
      
      // The values table is stored in vals before it is passed on, so getParameterList later
      // returns this same instance.
      Hashtable<String, String> v =  vals.get((String)cbxMethod.getSelectedItem());
      if (v == null) {
        v = new Hashtable<String, String>();
        vals.put((String)cbxMethod.getSelectedItem(), v);
      }
      
      // Passes one parameter list per overload of the method, plus a fresh type-to-object snapshot
      // for choosing object arguments.
      pe.setParameters((String)cbxObject.getSelectedItem(),
                       (String)cbxMethod.getSelectedItem(),
                       apis.get((String)cbxObject.getSelectedItem()).getParameterListForMethod((String)cbxMethod.getSelectedItem()),
                       v,
                       env.getTypeToObjectMap());
      if (pe.showDialog() == ParameterEditor.APPROVED) {
        System.out.println("Change Parameter");
      }
    }
    // Object gewechselt -> Methoden Liste anpassen
    else if (e.getActionCommand().equals("OBJECT")) {
      // This also runs when code changes the selection through addObject or refresh. n is null
      // while the object list is being emptied. Methods appear in the order first added to the
      // ClassAPI. With no methods, both the method box and the parameter button are disabled.
      String n = (String)cbxObject.getSelectedItem();
      cbxMethod.removeAllItems();
      if (n != null) {
        Enumeration<String> es = apis.get(n).getMethods();
        while (es.hasMoreElements())
          cbxMethod.addItem(es.nextElement());
      }
      boolean v = cbxMethod.getItemCount()>0;
      cbxMethod.setEnabled(v);
      btParameterList.setEnabled(v);
    }
    // Methode gewechselt -> Rückgabewert anpassen
    else if (e.getActionCommand().equals("METHOD")) {
      
      boolean disableAssignment = false;
      
      // suche Rückgabewert der Methode
      String o = (String)cbxObject.getSelectedItem();
      String m = (String)cbxMethod.getSelectedItem();
      
      // Both selections can be null while the boxes are being refilled, because those refills fire
      // this action too.
      if ((o != null) && (m != null)) {

        ClassAPI a = apis.get(o);
      
        if (a != null) {

          // The return type of the method's first overload.
          String rt = a.getMethodDefs(m).firstElement().getRetType();

          // Aktiviere Rückgabewert Assignment wenn es Objekte des Typs gibt.
          cbxRetAssignment.removeAllItems();
          // Only the first overload's return type is used. The assignment is offered only if some
          // object of that class name exists, with "-" meaning no assignment. E.g., if rt is "Foo"
          // and objects a and b have class Foo, the box reads "-", a, b. A VOID return keeps the
          // box hidden.
          String[] rts = env.getObjectsOfType(rt);
          if (rts != null) {
            cbxRetAssignment.addItem("-");
            for (int i=0; i<rts.length; i++)
              cbxRetAssignment.addItem(rts[i]);
            cbxRetAssignment.setVisible(!rt.equals(ClassAPI.VOID));
            lbAssignment.setVisible(!rt.equals(ClassAPI.VOID));
          }
          else
            disableAssignment = true;
        }
        else
          disableAssignment = true;
      }
      else
        disableAssignment = true;
      
      // Covers no selection, an unknown object, or no object of the return type: the box is
      // emptied and hidden together with the "=".
      if (disableAssignment) {
        cbxRetAssignment.removeAllItems();
        cbxRetAssignment.setVisible(false);
        lbAssignment.setVisible(false);
      }
    }
    
    else if (e.getActionCommand().equals("INSERT_MC_BEVOR")) {
      // Every popup command becomes a LineEvent whose target is this line, whose id is 0 and whose
      // arg is the command. Listeners are called in registration order while the lock on ls is
      // held.
      LineEvent levt = new LineEvent(this, 0, "INSERT_MC_BEVOR");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).insertMCBefore(levt);
      }
    }
    else if  (e.getActionCommand().equals("INSERT_MC_BEHIND")) {
      LineEvent levt = new LineEvent(this, 0, "INSERT_MC_BEHIND");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).insertMCBehind(levt);
      }
    }
    else if (e.getActionCommand().equals("INSERT_AS_BEVOR")) {
      LineEvent levt = new LineEvent(this, 0, "INSERT_AS_BEVOR");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).insertASBefore(levt);
      }
    }
    else if (e.getActionCommand().equals("INSERT_AS_BEHIND")) {
      LineEvent levt = new LineEvent(this, 0, "INSERT_AS_BEHIND");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).insertASBehind(levt);
      }
    }

    else if (e.getActionCommand().equals("MOVE_UP")) {
      LineEvent levt = new LineEvent(this, 0, "MOVE_UP");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).moveUp(levt);
      }
    }
    else if (e.getActionCommand().equals("MOVE_DOWN")) {
      LineEvent levt = new LineEvent(this, 0, "MOVE_DOWN");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).moveDown(levt);
      }
    }
    else if (e.getActionCommand().equals("DELETE")) {
      LineEvent levt = new LineEvent(this, 0, "DELETE");
      synchronized (ls) {
        for (int i=0; i<ls.size(); i++)
          ls.get(i).delete(levt);
      }
    }
  }

  /**
   * Methode gibt zurück ob der Aufruf ein einem neuen Thread erfolgen soll.
   * @return
   */
  public boolean execInNewThread() {
    return cbNewThread.isSelected();
  }
  
  /**
   * Methode gibt Objekt-Variable Namen zurück für Rückgabewert.
   * @return Name des Rückgabewertes oder null.
   */
  public String getAssignedObject() {
    String r = null;
    // "-" is the entry for no assignment.
    if (cbxRetAssignment.isVisible() && !"-".equals(cbxRetAssignment.getSelectedItem()))
      r = (String)cbxRetAssignment.getSelectedItem();
    return r;
  }
  
  /**
   * Methode gibt Namen des ObjektVariable zurück mit dem der Aufruf assoziiert.
   * @return Name der Objekt Variable
   */
  public String getSelectedObject() {
    return cbxObject.getSelectedItem().toString();
  }
  
  /**
   * Methode gibt Name der aufgerufenen Methode zurück.
   * @return Name der aufgerufenen Methode
   */
  public String getSelectedMethod() {
    return cbxMethod.getSelectedItem().toString();
  }
  
  /**
   * Methode gibt Liste der Parameter zurück, die um Methodenaufruf Übergeben werden.
   * @return Liste der Parameter
   */
  public Hashtable<String, String> getParameterList() {
    // Null until the parameter editor has been opened for a method of this name, because vals
    // entries are created only there.
    return vals.get(getSelectedMethod());
  }
  
  /**
   * Rebuilds the object list in insertion order, leaving out objects whose ClassAPI is marked
   * invalid. It then selects the first object, which fires OBJECT and refills the method list.
   */
  public void refresh() {
    cbxObject.removeAllItems();
    Enumeration<String> e = objs.elements();
    while (e.hasMoreElements()) {
      String n = e.nextElement();
      ClassAPI api = apis.get(n);
      if (api.isValid())
        cbxObject.addItem(n);
    }
    cbxObject.setSelectedIndex(0);
  }
  
  /**
   * Names that are already known are ignored. Each selection change fires OBJECT and refills the
   * method box; because the last step selects index 0, the box ends up showing the first object's
   * methods.
   */
  public void addObject(String name, ClassAPI api) {
    if (apis.get(name) == null) {
      objs.add(name);
      apis.put(name, api);
      
      cbxObject.addItem(name);
      cbxObject.setSelectedIndex(cbxObject.getItemCount()-1);
      
      cbxMethod.removeAllItems();
      Enumeration<String> e = api.getMethods();
      while (e.hasMoreElements())
        cbxMethod.addItem(e.nextElement());
      
      cbxObject.setSelectedIndex(0);
    }
  }
  
  /**
   * Null is ignored; a listener added twice is notified twice.
   */
  public synchronized void addLineEventListener(LineEventListener l) {
    if (l != null)
      ls.add(l);
  }
  
  public synchronized void removeLineEventListener(LineEventListener l) {
    if (l != null)
      ls.remove(l);
  }
}
