/*
 * Shows and edits a super(...) call inside a constructor body as a fixed "super" label followed by
 * a button that lists the call's arguments. The called class is the superclass of currClass, found
 * in selectObject, and the signature s is read from the instruction. refreshParametersButton
 * writes the instruction's argument list onto the button; when no list is stored, it first fills
 * in "null" placeholders. Clicking the button opens a ParameterEditor dialog that edits the
 * instruction directly; on approval the signature is read again and the button text rebuilt.
 * refresh moves the call to the first constructor when the superclass changes.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CodeLineConstructorCall extends CodeLine {
	static final String OBJECT     = "OBJECT";
	static final String PARAMETERS = "PARAMETERS";

	static final int MIN_WIDTH=50;
	
	HiddenComboBox  cbSuper;
	HiddenButton    btParameters;
	ParameterEditor pe;

	ClassDef              so;
	MethodDef.Signature  s;

	LiteralPool          literalPool;

	Counter line;
	
	boolean dontModifyInstr;
	
	public CodeLineConstructorCall(InstructionBlock parent, LineIndent li, ClassManager classes, Context context, 
			String currClass, InstrCallConstructor instr, LiteralPool literalPool, ResourceBundle rb) {
		super(parent,li,classes,context,currClass,instr,rb);
		this.literalPool=literalPool;
		this.line=new Counter(0);
		
		cbSuper        = new HiddenComboBox();
		cbSuper.setEditable(false);
		cbSuper.setIndent(cbSuper.getMinimumWidth()+cbSuper.getAdditionalWidth());
		cbSuper.getEditableComp().addItem("super");
		cbSuper.revalidate();
		btParameters   = new HiddenButton();
		pe=null;
		
		makePopupSensible(cbSuper);
		makePopupSensible(btParameters);
		
		registerHiddenElement(cbSuper);
		registerHiddenElement(btParameters);
		
		cbSuper.setHorizontalAlignment(SwingConstants.RIGHT);
		btParameters.setText("(...)");
		ColorTable ct=ColorTable.getStdColorTable();
		cbSuper.setFontColor(ct.getObjectColor());
		btParameters.setFontColor(ct.getSignColor());
		
		btParameters.getEditableComp().setActionCommand(PARAMETERS);
		btParameters.getEditableComp().addActionListener(this);

		JPanel cp = super.getCodePanel();  
		GridBagLayout layout = new GridBagLayout();
		cp.setLayout(layout);
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0;c.gridy=0;c.gridwidth=1;c.gridheight=0;
		c.weightx=0; c.weighty=0;
		c.fill=GridBagConstraints.NONE;
		c.anchor=GridBagConstraints.CENTER;
		layout.addLayoutComponent(cbSuper, c);
		cp.add(cbSuper);
		// The button sits in column 3 while columns 1 and 2 hold nothing, and GridBagLayout gives
		// empty columns zero width, so it lands right after the label.
		c.gridx=3;c.gridy=0;c.gridwidth=1;c.gridheight=0;
		c.weightx=0; c.weighty=0;
		c.fill=GridBagConstraints.NONE;
		c.anchor=GridBagConstraints.CENTER;
		layout.addLayoutComponent(btParameters, c);
		cp.add(btParameters);
		
		// selectObject and s must be set before refreshParametersButton: with no stored
		// parameters, the button reads s.getParams() to size the default list.
		selectObject();
		if(instr!=null) s=instr.getConstructor();
		refreshParametersButton();
	}

	/**
	 * Re-targets the call to cd: picks the superclass's first constructor and clears the
	 * parameters, so the button rebuilds them as all "null". When cd is the superclass the call
	 * already targets, the call and its arguments stay.
	 */
	public void refresh(ClassDef cd) {
		if (cd == so) return;
		// so is read again from currClass's superclass rather than taken from cd, and that class's
		// first constructor becomes the new signature.
		selectObject();
		
		selectSignature(so.getConstructors().getFirstSignature());
		
		((InstrCallConstructor)instr).setClassDef(cd);
		((InstrCallConstructor)instr).setConstructorSignature(s);
		((InstrCallConstructor)instr).setParemeters(null);
		
		refreshParametersButton();
	}

	/**
	 * Builds the button text from the instruction's argument keys: a literal-pool key shows its
	 * literal, an array access shows object[index] with a literal index resolved, and any other
	 * key shows as is. For example, keys {"a", key of literal 5} give "(a,5);", and an empty list
	 * gives "();".
	 */
	protected void refreshParametersButton() {
		String[] ps=((InstrCallConstructor)instr).getParameters();
		if(ps==null) {
			// One "null" per parameter of s, stored back into the instruction, so a two-parameter
			// constructor starts as "(null,null);" and the dialog later sees a full list.
			ps=new String[s.getParams().length];
			for(int i=0;i<ps.length;i++) ps[i]="null";
			((InstrCallConstructor)instr).setParemeters(ps);
		}
		String delim="";
		StringBuffer psList=new StringBuffer();
		for(int i=0;i<ps.length;i++) {
			psList.append(delim);
			String p=ps[i];
			if(context.isArray(ps[i])) {
				p=Context.getObject(ps[i]);
				String idx=Context.getIndex(ps[i]);
				if(literalPool.isLiteral(idx)) 
					p+="["+literalPool.getLiteral(idx)+"]";
				else
					p+="["+idx+"]";
			}
			// A key that is itself a literal shows its literal value and overrides the array form
			// built above.
			psList.append(literalPool.isLiteral(ps[i]) ? literalPool.getLiteral(ps[i]) : p);
			delim=",";
		}
		btParameters.setText("("+psList.toString()+");");
	}
	
	protected void selectObject() {
		so=classes.getClassDef(currClass).getSuperClass();
		System.out.print("CURRENT CLASS="+currClass);
		System.out.println(" so="+so.getClassName());
	}
	
	protected void selectSignature(MethodDef.Signature s) {
		if(this.s!=s) {
			this.s=s;
		}
	}

	/**
	 * Both the row and its code panel are tinted, because the panel paints its own background over
	 * the row; null returns both to their default background.
	 */
	protected void hasErrors(boolean b) {
		if(b) {
			setBackground(ColorTable.getStdColorTable().getErrorColor());
			super.getCodePanel().setBackground(ColorTable.getStdColorTable().getErrorColor());
		} else {
			setBackground(null);
			super.getCodePanel().setBackground(null);
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals(PARAMETERS)) {
			// The dialog is built on the first click and reused on every later click.
			if(pe==null) pe=new ParameterEditor(Hooplu.mainFrame,rb);
			System.out.println("so="+so);
			// All of the superclass's constructors are passed, so the user may switch to another
			// overload; the dialog writes its choice into the instruction.
			pe.setParameters(so.getClassName(),so.getConstructors(),s,(InstrCallConstructor)instr,context,literalPool);
			if(pe.showDialog()==ParameterEditor.APPROVED) { 
				// The signature is read back from the instruction because the dialog may have
				// changed the overload, and the button text then follows the new argument list.
				selectSignature(((InstrCallConstructor)instr).getConstructor());
				refreshParametersButton();
			}
		} else {
			super.actionPerformed(e);
		}
	}

	
}
