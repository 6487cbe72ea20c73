package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Instruction;

import java.util.ResourceBundle;

/**
 * A code line whose controls are not editable; it only displays the content of the code line.
 */
public class PassiveCodeLine extends CodeLine {


	/**
	 * @param parent the parent
	 * @param li the indent of the line
	 * @param classes the class manager
	 * @param context the context
	 * @param currClass the current Class
	 * @param instr the instruction
	 * @param rb the resource bundle
	 */
	public PassiveCodeLine(InstructionBlock parent, LineIndent li,
			ClassManager classes, Context context, String currClass,
			Instruction instr, ResourceBundle rb) {
		// The flag fields are created by CodeLine; they are only locked here, after the super
		// call.
		super(parent, li, classes, context, currClass, instr, rb);
		cfInactiv.setEditable(false);
		cfBreakPoint.setEditable(false);
		cfNewThread.setEditable(false);
	}

	
	
}
