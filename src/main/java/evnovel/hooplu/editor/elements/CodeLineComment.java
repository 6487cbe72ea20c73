/*
 * Shows one comment line as a "//" prefix followed by an editable text field tied to an
 * InstrComment. Edits typed into the field reach the instruction through textChanged, and
 * setComment updates the instruction and the field together.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.instructions.InstrComment;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CodeLineComment extends CodeLine implements TextChangedListener
{
	JLabel lbCommentPrefix;
	HiddenTextField tfComment;
	
	public CodeLineComment( InstructionBlock parent, LineIndent li,
							ClassManager classes, Context context, String currClass, InstrComment instr,
							ResourceBundle rb							 )
	{
		super(parent, li, classes, context, currClass, instr, rb);
		
		lbCommentPrefix = new JLabel("//");
		tfComment = new HiddenTextField();
		
		// The field starts with the instruction's stored comment, and listens for edits
		// afterwards.
		tfComment.setStaticText( instr.getComment() );
		tfComment.addTextChangedListener(this);

		makePopupSensible(tfComment);
		registerHiddenElement(tfComment);
		
		ColorTable ct = ColorTable.getStdColorTable();
		lbCommentPrefix.setForeground(ct.getCommentColor());
		tfComment.setFontColor( ct.getCommentColor());
		
		// Set indent
		lbCommentPrefix.setBorder( BorderFactory.createEmptyBorder( 0, tfComment.getMinimumWidth() + tfComment.getAdditionalWidth(),0,0) );
		
		// Fill the code panel
		GridBagLayout l = new GridBagLayout();
		JPanel code = getCodePanel();
		code.setLayout(l);
		
		GridBagConstraints c = new GridBagConstraints();
		
		// The default insets are kept so the text field can use them again after the prefix's
		// 5-pixel right gap.
		Insets i = c.insets;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, 0, 5);
		l.addLayoutComponent(lbCommentPrefix, c);
		code.add(lbCommentPrefix);
		
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.CENTER;
		// The text field gets all extra width and stretches horizontally; the prefix keeps its own
		// size.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = i;
		l.addLayoutComponent(tfComment, c);
		code.add(tfComment);
	}
	
	protected void setComment(String comment)
	{
		// A null instruction still lets the field show the new text.
		if (instr != null)
		{
			( (InstrComment) instr).setComment(comment);
		}
		tfComment.setStaticText(comment);
	}
	
	/**
	 * Get the instruction cast to a InstrComment type.
	 * 
	 * @return the contained instruction
	 */
	@Override
	public InstrComment getInstruction()
	{
		// The cast holds while instr is the InstrComment given to the constructor.
		return ((InstrComment)instr);
	}

	//
	// The implementation of the callback
	//
	@Override
	public void textChanged(TextChangedEvent evt)
	{
		// Only the instruction is updated here, since the event comes from the field itself.
		if (instr != null)
		{
			( (InstrComment) instr).setComment(evt.getNewText());
		}
	}	
}
