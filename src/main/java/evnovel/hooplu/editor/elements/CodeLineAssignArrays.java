/*
 * Edits one array assignment line, shown as target = source; and stored in an InstrAssignArrays
 * instruction. Both selectors only offer array-typed objects. The source list comes from the
 * current class definition, and the target list is rebuilt from the source's type whenever the
 * source changes. actionPerformed writes choices back to the instruction unless dontModifyInstr is
 * set. The constructor restores the stored names under that flag, then clears it and writes the
 * first available object into any side the instruction left empty.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrAssignArrays;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CodeLineAssignArrays extends CodeLine
{
	static final String CL_ASSIGN_OBJECTS_ERROR_TITLE		= "CL_ASSIGN_OBJECTS.ERROR_TITLE";
	static final String CL_ASSIGN_OBJECTS_ERROR_MESSAGE_01	= "CL_ASSIGN_OBJECTS.ERROR_MESSAGE_01";
	
	static final String ASSIGN_TO = "ASSIGN_TO";
	static final String ASSIGN_FROM = "ASSIGN_FROM";
	static final int MIN_WIDTH = 50;
	
	HiddenObjectSelection	cbObjectTo;
	JLabel					lbAssign;
	HiddenObjectSelection	cbObjectFrom;
	JLabel					lbEOL;

	String assignedTo; // The destination of the assignment / ASSIGN TO
	String assignedFrom; // The source of the assignment / ASSING FROM
	
	LiteralPool literalPool;
	Counter line;
	
	/**
	 * Guards the instruction writes made from addAssignToObjects and actionPerformed; the
	 * constructor's own fallback writes are not guarded by it.
	 */
	boolean dontModifyInstr; // Set to true, if the instruction should not be modified
	
	// Constructor
	public CodeLineAssignArrays( InstructionBlock parent, LineIndent li,
						   		 ClassManager classes, Context context, String currClass, InstrAssignArrays instr, 
						   		 LiteralPool literalPool,
						   		 ResourceBundle rb )
	{
		super(parent, li, classes, context, currClass, instr, rb);
		
		this.literalPool = literalPool;
		cfInactiv.setEditable(true);
		
		line = new Counter(0);
		assignedTo = null;
		assignedFrom = null;
		
		cbObjectTo   = new HiddenObjectSelection(context, literalPool);
		// Limits the target list to array-typed objects; the source selector below gets the same
		// limit.
		cbObjectTo.setArrayTypeOnly( true );
		lbAssign = new JLabel("=");
		cbObjectFrom = new HiddenObjectSelection(context, literalPool);
		cbObjectFrom.setArrayTypeOnly( true );
		lbEOL = new JLabel(";");
		
		// The target is limited to object selection. The source gets a null default, and
		// addAssignToObjects resets the source to "null" when no target fits its type.
		cbObjectTo.setObjSelectionOnly(true);
		cbObjectFrom.setNullDefaultValue(true);

		makePopupSensible(cbObjectTo);
		makePopupSensible(lbAssign);
		makePopupSensible(cbObjectFrom);
		makePopupSensible(lbEOL);
		registerHiddenElement(cbObjectTo);
		registerHiddenElement(cbObjectFrom);
		
		cbObjectTo.setIndent(cbObjectTo.getMinimumWidth()+cbObjectTo.getAdditionalWidth());

		lbAssign.setHorizontalAlignment(SwingConstants.CENTER);
		Dimension d = lbAssign.getPreferredSize();
		// Keeps the "=" label at least 20 pixels wide for both preferred and minimum size; a
		// measured width of 8 becomes 20, while 25 stays 25.
		d.width = Math.max(20, d.width); 
		lbAssign.setPreferredSize(d);
		d = lbAssign.getMinimumSize();
		d.width = Math.max(20, d.width); 
		lbAssign.setMinimumSize(d);
		
		cbObjectFrom.setHorizontalAlignment(SwingConstants.RIGHT);
		
		// Set colors
		ColorTable ct = ColorTable.getStdColorTable();
		
		cbObjectTo.setFontColor(ct.getObjectColor());
		lbAssign.setForeground(ct.getSignColor());
		cbObjectFrom.setFontColor(ct.getObjectColor());
		lbEOL.setForeground(ct.getSignColor());
		
		// The action commands let the shared actionPerformed tell which selector fired.
		cbObjectTo.setActionCommand(ASSIGN_TO);
		cbObjectFrom.setActionCommand(ASSIGN_FROM);
		
		cbObjectFrom.addActionListener(this);
		cbObjectTo.addActionListener(this);

		// Fill the code panel
		JPanel cp = getCodePanel();
		GridBagLayout layout = new GridBagLayout();
		cp.setLayout(layout);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(cbObjectTo, c);
		cp.add(cbObjectTo);
		
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbAssign, c);
		cp.add(lbAssign);
		
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(cbObjectFrom, c);
		cp.add(cbObjectFrom);
		
		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		// Only this last column has horizontal weight, so all extra width goes to the ";" cell and
		// the first three cells keep their preferred widths.
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		layout.addLayoutComponent(lbEOL, c);
		cp.add(lbEOL);
		
		InstrAssignArrays code = instr;
		
		// While the flag is true, addObjetcs and any events fired by restoring the stored
		// selections leave the instruction unchanged, so list defaults cannot overwrite the stored
		// names.
		dontModifyInstr = true;
		addObjetcs();
		if( code.getAssingFrom() !=null )
		{
			cbObjectFrom.setSelectedObject( code.getAssingFrom() );
			assignedFrom = code.getAssingFrom();
		}
		if( code.getAssingTo() !=null )
		{
			System.out.println("1. code.getAssingTo()="+code.getAssingTo());
			cbObjectTo.setSelectedObject( code.getAssingTo() );
			assignedTo = code.getAssingTo();
		}
		dontModifyInstr = false;
		
		// A side with no stored name takes the first entry of its list, and that choice is written
		// straight to the instruction.
		if( code.getAssingTo() == null )
		{
			System.out.println("2. code.getAssingTo()="+code.getAssingTo());
			cbObjectTo.selectFirstObject();
			assignedTo = cbObjectTo.getSelectedObject();
			instr.assignTo(assignedTo);
		}
		if( code.getAssingFrom() == null )
		{
			System.out.println("2. code.getAssingFrom()="+code.getAssingFrom());
			cbObjectFrom.selectFirstObject();
			assignedFrom = cbObjectFrom.getSelectedObject();
			instr.assignFrom(assignedFrom);
		}		
	}
	
	// Fill in the objects from the current class into the object selection boxes
	protected void addObjetcs()
	{
		// The source list is filled first because the target list is derived from the selected
		// source's type.
		cbObjectFrom.setItems( classes.getClassDef(currClass), true );
		addAssignToObjects();
	}
	
	/**
	 * Fills the assign-to list according to the type of the
	 * object selected in the assign-from list
	 */
	protected void addAssignToObjects()
	{
		String selObjFrom = cbObjectFrom.getSelectedBaseObject();
		if (selObjFrom != null)
		{
			String type = context.getType(selObjFrom);
			// An array type is replaced by whatever VarDecl.arrayType derives from it; a null or
			// non-array type is passed on unchanged.
			if (type != null && VarDecl.isArrayType(type))
				type = VarDecl.arrayType(type);
			cbObjectTo.setItems(type);
			// No matching target shows the error dialog and resets the source to "null". Otherwise
			// the selected target is stored, unless the flag is set.
			if (cbObjectTo.getItemCount() <= 0)
			{
				JOptionPane.showMessageDialog(Hooplu.mainFrame, 
		  				  				  	  rb.getString(CL_ASSIGN_OBJECTS_ERROR_MESSAGE_01), 
		  				  				  	  rb.getString(CL_ASSIGN_OBJECTS_ERROR_TITLE), 
		  				  				  	  JOptionPane.ERROR_MESSAGE);
				cbObjectFrom.setSelectedObject("null");
			}
			else
			{
				if(! dontModifyInstr)
				{
					( (InstrAssignArrays) instr).assignTo( cbObjectTo.getSelectedObject() );
				}
			}
		}
	}

	/**
	 * With this one can show errors
	 * This line sets the color of the background to the error color
	 */
	protected void hasErrors(boolean b)
	{
		// A null background makes the line and its code panel inherit their parent's color again.
		if ( b )
		{
			this.setBackground(ColorTable.getStdColorTable().getErrorColor());
			this.getCodePanel().setBackground(ColorTable.getStdColorTable().getErrorColor());
		}
		else
		{
			this.setBackground(null);
			this.getCodePanel().setBackground(null);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		// Callback for the items
		System.out.println("action: "+e.getActionCommand());
		if (e.getActionCommand().equals(ASSIGN_FROM))
		{
			String sObject = cbObjectFrom.getSelectedObject();
			// Acts only when the selection differs from the recorded source, so choosing "a" again
			// while assignedFrom is "a" does nothing. The target list is rebuilt even while the
			// flag is set.
			if (!(assignedFrom != null && assignedFrom.equals(sObject)))
			{
				if(! dontModifyInstr)
				{
					assignedFrom = sObject;
					( (InstrAssignArrays) instr).assignFrom(assignedFrom);
				}
				addAssignToObjects();
			}
		}
		else if ( e.getActionCommand().equals(ASSIGN_TO) )
		{
			// An empty target list has no selection to store, so the event is dropped.
			if( cbObjectTo.getObjectCount() > 0 )
			{
				String sObject = cbObjectTo.getSelectedObject();
				if(!dontModifyInstr)
				{
					System.out.println("Change assign to to "+sObject);
					assignedTo = sObject;
					( (InstrAssignArrays) instr).assignTo(assignedTo);
				}
			}
		}
		else super.actionPerformed( e );
	}
}
