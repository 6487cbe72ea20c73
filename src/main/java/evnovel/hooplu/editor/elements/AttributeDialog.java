/*
 * Non-modal dialog that lists a class definition's attributes as coloured HTML on a button.
 * Clicking the button opens a VariableDefinitionDialog, and on approval the edited variables are
 * merged back into the owner ClassDef. setOwner must come before any click, because both the
 * refresh and the click handler read owner. The variable dialog is created lazily and reused until
 * the owner's context changes. Closing from the title bar only shows an information message.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.HoopluIcon;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class AttributeDialog extends JDialog
						  	 implements ActionListener, WindowListener {
	static final String ATTRIBUTES = "ATTRIBUTES";
	static final String ATTRIBUTE_DIALOG_CLASS = "ATTRIBUTE_DIALOG.CLASS";
	JLabel lbHeader;
	HiddenMultilineButton btAttributes;
	ResourceBundle rb;
	/**
	 * Created on the first click and dropped by setOwner when a different context arrives, so it
	 * is rebuilt for the new context.
	 */
	VariableDefinitionDialog vdd = null;
	/**
	 * Reused buffer for the button's HTML text, emptied at the start of each refresh.
	 */
	StringBuffer sb;
	ClassDef owner;
	Context context;
	
	public AttributeDialog(JFrame parent, ResourceBundle rb) {
		super(parent);
		setIconImage(new ImageIcon(HoopluIcon.OOP_Icon_32x32PNG).getImage());
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Paired with DO_NOTHING_ON_CLOSE, so windowClosing can show its message while the window
		// stays open.
		this.addWindowListener(this);
		
		this.rb = rb;
		sb = new StringBuffer();
		setBackground(ColorTable.getStdColorTable().getMethodBackground());
		
		GridBagLayout l = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(l);

		lbHeader = new JLabel();	
		btAttributes = new HiddenMultilineButton();
		lbHeader.setBackground(getBackground());
		btAttributes.setBackground(getBackground());
		btAttributes.setHTMLStyle();
		btAttributes.setStaticButtonText(rb.getString("ATTRIBUTE_BLOCK.DEFINE"));
		// The command string lets actionPerformed recognise clicks coming from the button's
		// editable part.
		btAttributes.getEditableComp().setActionCommand(ATTRIBUTES);
		btAttributes.getEditableComp().addActionListener(this);

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.SOUTHWEST;
		c.insets = new Insets(10,10,10,10);
		add(lbHeader);
		l.addLayoutComponent(lbHeader, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		
		JScrollPane sp = new JScrollPane(btAttributes);
		sp.setBackground(getBackground());
		
		add(sp);
		l.addLayoutComponent(sp,c);			
		
		setMinimumSize(new Dimension(200,400));
	}
	
	public void setOwner(ClassDef owner){
		this.owner = owner;
		// Contexts are compared by reference. A null owner clears the field but leaves the title,
		// header and button text unchanged.
		if(owner != null && context != owner.getContext()){
			vdd = null;
			context = owner.getContext();
		}
		if(owner != null){
			String s =  rb.getString(ATTRIBUTE_DIALOG_CLASS) + " " + owner.getClassName();
			setTitle(s);
			lbHeader.setText(s);
			refreshAtributeButton();
		}
	}
	
	public void setVisible(boolean b){
		if(b){
			// Packing on every show sizes the dialog to the current attribute text.
			pack();
		}
		super.setVisible(b);
	}
	
	public void paintComponents(Graphics g){
		// Fills the clip area with the background colour before the children paint.
		if(getBackground() != null){
			g.setColor(getBackground());
			g.fillRect(g.getClipBounds().x, g.getClipBounds().y, g.getClipBounds().width, 
					g.getClipBounds().height);
		}
		super.paintComponents(g);
	}

	/**
	 * Builds one HTML fragment made of a begin comment line, one line per attribute and an end
	 * comment line. Each attribute line shows its type, its name and a semicolon, coloured from
	 * the standard color table; an int attribute x reads as int x;.
	 */
	protected void refreshAtributeButton(){
		sb.setLength(0);
		ColorTable ct = ColorTable.getStdColorTable();
		sb.setLength(0);
		sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
		
		sb.append("<font color=\"");
		sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
		sb.append("\">//&nbsp;");
		sb.append(rb.getString("ATTRIBUTE_BLOCK.BEGIN"));
		sb.append("</font><br/>");
		
		Enumeration<VarDecl> attrs = owner.getAttributes();
		while(attrs.hasMoreElements()){
			sb.append("<font color=\"");
			sb.append(ColorTable.colorToHTML(ct.getClassColor()));
			sb.append("\">");
			VarDecl a = attrs.nextElement();
			// Array attributes show getArrayType followed by a bracket pair in the sign colour,
			// instead of getVarType.
			if(a.isArrayType()){
				sb.append(a.getArrayType());
				sb.append("<font color=\"");
				sb.append(ColorTable.colorToHTML(ct.getSignColor()));
				sb.append("\">&nbsp;[&nbsp;]");								
			}else{
				sb.append(a.getVarType());				
			}
			sb.append("</font>&nbsp;<font color=\"");
			sb.append(ColorTable.colorToHTML(ct.getObjectColor()));
			sb.append("\">");
			sb.append(a.getVarName());
			sb.append("</font><font color=\"");
			sb.append(ColorTable.colorToHTML(ct.getSignColor()));
			sb.append("\">;</font><br/>");
		}
		
		sb.append("</br><font color=\"");
		sb.append(ColorTable.colorToHTML(ct.getCommentColor()));
		sb.append("\">//&nbsp;");
		sb.append(rb.getString("ATTRIBUTE_BLOCK.END"));
		sb.append("</font></font></b>");
		btAttributes.setText(sb.toString());

	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals(ATTRIBUTES)){
			if(vdd == null)
				vdd = new VariableDefinitionDialog(null, owner.getClassName(), context, rb, VariableDefinitionDialog.ATTRIBUTE_DIALOG);

			// Snapshot of the attributes in enumeration order; the array is sized by
			// getAttributeCount, so the count and the enumeration must agree.
			VarDecl[] vars = new VarDecl[owner.getAttributeCount()];
		
			Enumeration<VarDecl> as = owner.getAttributes();
			int j = 0;
			while(as.hasMoreElements())
				vars[j++] = as.nextElement();
		
			vdd.setVariables(vars);
		
			// On approval the edit is applied as a diff keyed by variable name. A same name with
			// the same type is left alone, a same name with a changed type is removed and
			// re-added, new names are added, and old names missing from the result are removed.
			// Old {a:int, b:int} and new {a:String, c:int} re-add a, add c and remove b. Where
			// names repeat, the later entry wins, and additions follow Hashtable key order rather
			// than dialog order.
			if(vdd.showDialog() == VariableDefinitionDialog.APPROVED){
				 Hashtable<String, VarDecl> oldVars = new Hashtable<String,VarDecl>();
				 for(int i=0;i<vars.length;i++)
					 oldVars.put(vars[i].getVarName(), vars[i]);

				 Hashtable<String, VarDecl> newVars = new Hashtable<String,VarDecl>();
				 VarDecl vs[] = vdd.getVariables();
				 for(int i=0;i<vs.length;i++)
					 newVars.put(vs[i].getVarName(), vs[i]);
								
				 Enumeration<String> varNames = newVars.keys();
				 while(varNames.hasMoreElements()){
					 String v = varNames.nextElement();
					 if(oldVars.containsKey(v)){
					 	VarDecl vd = oldVars.get(v);					 
						// Only getVarType is compared, so an attribute whose type is unchanged
						// keeps its old VarDecl object even if other properties were edited.
						if(!vd.getVarType().equals(newVars.get(v).getVarType())){
							owner.removeAttribute(v);
							owner.addAttribute(newVars.get(v));
						}
						oldVars.remove(v);
					 }else
						 owner.addAttribute(newVars.get(v));
				 }
				
				 // remove the remaining old attributes
				 varNames = oldVars.keys();
				 while(varNames.hasMoreElements())
					 owner.removeAttribute(varNames.nextElement());

				 refreshAtributeButton();
			}
			// Runs after both approval and cancel.
			btAttributes.hideEditableComponent();			
		}		
	}

	@Override
	public void windowOpened(WindowEvent e) {}

	@Override
	public void windowClosing(WindowEvent e) {
		// Only informs the user; because the close operation does nothing, the dialog stays open.
		JOptionPane.showMessageDialog(this,rb.getString("ATTRIBUTE_DIALOG.CLOSING_MESSAGE"),rb.getString("ATTRIBUTE_DIALOG.CLOSING_TITLE"),JOptionPane.INFORMATION_MESSAGE);			
	}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowDeactivated(WindowEvent e) {	}	
}
