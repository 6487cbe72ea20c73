/*
 * Modal dialog that lets the user fill in argument values for a method, one parameter list per
 * page. setParameters must run before showDialog: it builds or reuses a panel for each parameter
 * list, adds a label and an editor for each parameter, and shows the first page. The editor is
 * quoted text or a string object, a TRUE/FALSE box, an integer or int object, or an object
 * chooser. The forward and backward buttons cycle through the pages and wrap around at either end.
 * OK writes the visible page's values back into the caller's table by parameter name, sets state
 * to APPROVED and disposes, which ends the blocking showDialog call.
 */
package evnovel.hooplu.edt.gui;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.edt.VarDeclaration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Ein Dialog für die Bearbeitung der Methodenparameter.
 */
public class ParameterEditor extends JDialog implements ActionListener{

	/**
	 * Result codes for showDialog; WAIT is the value until OK or Cancel is pressed.
	 */
	static int WAIT=0;
	public static int APPROVED=1;
	public static int CANCEL=2;

	/**
	 * Outer inset in pixels, used for the button bars and around each parameter page.
	 */
	static int ind=10;

	JButton btForward;
	JButton btBackward;
	
	/**
	 * One page per parameter list; panels are only ever added, so later setParameters calls reuse
	 * them, and pDefsSize tells how many are in use.
	 */
	Vector<JPanel> pDefs;
	int pDefsSize;
	/**
	 * Index of the page shown in the center, kept between 0 and pDefsSize-1.
	 */
	int currPanelIdx=0;

	JComponent controlBar1;
	/**
	 * Whichever page is currently added in the center; changing pages swaps this reference rather
	 * than refilling the panel.
	 */
	JPanel paramDefs;
	JComponent controlBar2;
	
	JButton btOk;
	JButton btCancel;

	String clName;
	String mtName;
	/**
	 * One array of declarations per page; vals maps parameter names to value text and is read for
	 * initial values, then overwritten on OK; objs maps a type name to the object names offered
	 * for that type.
	 */
	VarDeclaration[][] params;
	Hashtable<String, String[]> objs;
	Hashtable<String, String> vals;

	/**
	 * Sprachobjekt.
	 */
	ResourceBundle rb;

	/**
	 * Status
	 */
	int state;

	/**
	 * Konstruktor.
	 * @param f Referenz auf den übergeordneten Frame.
	 * @param rb Referenz auf das Sprachobjekt.
	 */
	public ParameterEditor(JFrame f, ResourceBundle rb){
		// Modal with f as owner, so setVisible in showDialog does not return until the dialog is
		// disposed.
		super(f,true);
		this.rb=rb;
		controlBar1=Box.createHorizontalBox();
		paramDefs=new JPanel();
		controlBar2=Box.createHorizontalBox();
		// The top bar has no bottom inset and the bottom bar no top inset, so the page between
		// them sets that spacing.
		controlBar1.setBorder(BorderFactory.createEmptyBorder(ind,ind,0,ind));
		paramDefs.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		controlBar2.setBorder(BorderFactory.createEmptyBorder(0,ind,ind,ind));

		btBackward=new JButton(rb.getString("BUTTON.BACKWARD"));	
		btForward=new JButton(rb.getString("BUTTON.FORWARD"));	
		btBackward.setActionCommand("BACKWARD");
		btForward.setActionCommand("FORWARD");
		btBackward.addActionListener(this);
		btForward.addActionListener(this);
		
		controlBar1.add(btBackward);
		controlBar1.add(Box.createHorizontalGlue());
		controlBar1.add(btForward);
		
		btOk=new JButton(rb.getString("BUTTON.OK"));
		btCancel=new JButton(rb.getString("BUTTON.CANCEL"));
		btOk.setActionCommand("OK");
		btCancel.setActionCommand("CANCEL");
		btOk.addActionListener(this);
		btCancel.addActionListener(this);
		
		controlBar2.add(Box.createHorizontalGlue());
		controlBar2.add(btOk);
		controlBar2.add(Box.createHorizontalStrut(5));
		controlBar2.add(btCancel);

		setLayout(new java.awt.BorderLayout());
		
		add(controlBar1, BorderLayout.NORTH);
		add(controlBar2, BorderLayout.SOUTH);

		// No pages exist until setParameters is called.
		pDefs=new Vector<JPanel>();
		pDefsSize=0;
	}

	/**
	 * Zeigt den Parameter-Edit Dialog an.
	 * @return Gibt ParameterEditor.APPROVED zurück, 
	 * wenn die Änderungen übernommen wurden. ParameterEditor.CANCEL wird zurückgegeben,
	 * wenn der Dialog abgebrochen wurde.
	 */
	public int showDialog(){
		setTitle(clName+"."+mtName);
		pack();
		// Centers over the main frame when one exists, e.g. a frame at x=100 with width 800 and a
		// dialog 300 wide gives x=100+(800-300)/2=350; otherwise the position pack leaves is kept.
		if(Hooplu.mainFrame!=null){
			int x=Hooplu.mainFrame.getX();
			int y=Hooplu.mainFrame.getY();
			int w=Hooplu.mainFrame.getWidth();
			int h=Hooplu.mainFrame.getHeight();
			int dw=getWidth();
			int dh=getHeight();
			setLocation(x+(w-dw)/2,y+(h-dh)/2);	// Der Dialog ist genau in der Mitte
		}
		// The dialog is modal, so setVisible blocks until OK or Cancel disposes it. state then
		// holds APPROVED or CANCEL; closing the window leaves WAIT.
		state=WAIT;
		setVisible(true);
		return state;
	}

	public void setParameters(String clName, String mtName, VarDeclaration[][] params, 
			Hashtable<String,String> values, Hashtable<String,String[]> objs){
		this.clName=clName;
		this.mtName=mtName;
		this.params=params;
		vals=values;
		// nom is the number of parameter lists and so the number of pages.
		int nom=params.length;
		if(pDefs.size()<nom){
			for(int i=0; i<nom; i++){
				// Each page is a two-column grid; its row count is set per parameter list below.
				JPanel p=new JPanel(new GridLayout(1,2));
				p.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createEmptyBorder(ind,ind,ind,ind),
						BorderFactory.createCompoundBorder(
								BorderFactory.createLineBorder(Color.BLACK),
								BorderFactory.createEmptyBorder(ind,ind,ind,ind))));
				pDefs.add(p);
			}
		}
		pDefsSize=nom;
		// Paging is enabled only when there are two or more pages.
		btBackward.setEnabled(1<pDefsSize);
		btForward.setEnabled(1<pDefsSize);
		for(int j=0; j<pDefsSize; j++){
			VarDeclaration[] ps=params[j];
			JPanel p=pDefs.elementAt(j);
			// Reused panels are emptied first; each parameter then adds exactly two children, a
			// label and an editor, which is the order actionPerformed relies on.
			p.removeAll();
			java.awt.GridLayout layout=(java.awt.GridLayout)p.getLayout();
			layout.setRows(ps.length);
			this.objs=objs;
			for(int i=0; i<ps.length; i++){
				String n=ps[i].getName();
				p.add(new JLabel(n));
				String type=ps[i].getType();
				if(type.equals("STRING")){	// Es ist ein String-Typ
					String s=values.get(n);
					// A missing value defaults to an empty quoted string, so the field opens in
					// text mode.
					if(s==null)s="\"\"";
					StringInputField sif=new StringInputField(); // Eingabe von Text, Auswahl von einem String-Objekt
					String[] os=objs.get("STRING");
					if(os==null)os=new String[]{"NULL"};	// Wenn kein String-Objekt vorhanden ist.
					sif.setObjects(os);						// setze Objekte im Feld
					// Values in quotes are literal text; anything else is taken as the name of a
					// string object.
					if(s.startsWith("\"")){					// der String von 's' ist in "" eingeschlossen...
						sif.setString(s);					// Es ist ein 'echter' String
					}else{
						sif.setSelectedObject(s);
					}
					p.add(sif);
				}else if(type.equals("BOOLEAN")){	// Es ist ein boolean-Typ
					String s=values.get(n);
					if(s==null)s="TRUE";
					JComboBox cb=new JComboBox(new String[]{"TRUE","FALSE"});
					cb.setSelectedItem(s);
					p.add(cb);
				}else if(type.equals("INT")){	// Es ist ein int-Typ
					String s=values.get(n);
					// A missing value defaults to 0; text that is not a number is passed to the
					// field unchanged.
					if(s==null)s="0";
					IntegerInputField iif=new IntegerInputField();
					String[] os=objs.get("INT");
					if(os==null)os=new String[]{"NULL"};
					iif.setObjects(os);
					try{
						int v=Integer.parseInt(s);
						iif.setValue(v);
					}catch(NumberFormatException e){
						iif.setValue(s);
					}
					p.add(iif);
				}else{								// Es ist ein Objekt-Typ
					String s=values.get(n);
					// Object parameters are chosen from the names listed under their type, or only
					// NULL if none are listed; without a stored value the box keeps its first
					// entry selected.
					String[] os=objs.get(type);
					if(os==null)os=new String[]{"NULL"};
					JComboBox cb=new JComboBox(os);
					if(s!=null)cb.setSelectedItem(s);
					p.add(cb);
				}
			}
		}
		// Puts the first page in the center; validate lays out the dialog again after the swap.
		remove(paramDefs);
		currPanelIdx=0;
		paramDefs=pDefs.elementAt(currPanelIdx);
		add(paramDefs, BorderLayout.CENTER);
		validate();
	}
	
	public void actionPerformed(ActionEvent e){
		if(e.getActionCommand().equals("OK")){
			// Werte übernehmen
			vals.clear();
			// The table is emptied and then refilled only from the page currently shown, with each
			// declaration's name as the key.
			VarDeclaration[] ps=params[currPanelIdx];
			for(int i=0; i<ps.length; i++){
				String n=ps[i].getName();
				paramDefs.add(new JLabel(n));
				String type=ps[i].getType();
				if(type.equals("STRING")){	// Es ist ein String-Typ
					// Parameter i's editor is at index 2*i+1, after its label at 2*i; e.g. the
					// third parameter (i=2) is read from component 5.
					String s=((StringInputField)paramDefs.getComponent(2*i+1)).getValue();
					vals.put(n,s);
				}else if(type.equals("BOOLEAN")){	// Es ist ein boolean-Typ
					String s=(String)((JComboBox)paramDefs.getComponent(2*i+1)).getSelectedItem();
					vals.put(n,s);
				}else if(type.equals("INT")){	// Es ist ein int-Typ
					IntegerInputField iif=(IntegerInputField)paramDefs.getComponent(2*i+1);
					// Stores the number as text when the field holds an integer, otherwise the
					// selected object name.
					String s=iif.intOrObj()? (iif.getValue()+""):iif.getSelectedObject();
					vals.put(n,s);
				}else{								// Es ist ein Objekt-Typ
					String s=(String)((JComboBox)paramDefs.getComponent(2*i+1)).getSelectedItem();
					vals.put(n,s);
				}
			}
			state=APPROVED;
			// Disposing returns control to showDialog, which then reports state.
			dispose();
		}else if(e.getActionCommand().equals("CANCEL")){
			state=CANCEL;
			dispose();
		}else if(e.getActionCommand().equals("BACKWARD")){
			// Backward wraps from the first page to the last, e.g. with 3 pages index 0 becomes 2.
			if(currPanelIdx==0){
				currPanelIdx=pDefsSize-1;
			}else{
				currPanelIdx--;
			}
			remove(paramDefs);
			paramDefs=pDefs.elementAt(currPanelIdx);
			add(paramDefs, BorderLayout.CENTER);
			validate();
		}else if(e.getActionCommand().equals("FORWARD")){
			// Forward wraps past the last page to 0, e.g. with 3 pages index 2 becomes 0.
			currPanelIdx++;
			if(currPanelIdx==pDefsSize){
				currPanelIdx=0;
			}
			remove(paramDefs);
			paramDefs=pDefs.elementAt(currPanelIdx);
			add(paramDefs, BorderLayout.CENTER);
			validate();
		}
	}






}
