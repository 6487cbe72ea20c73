/*
 * Declares the editing operations a container of code lines offers: removing, moving, copying,
 * cutting and pasting an instruction, inserting each kind of statement, and reacting to new or
 * deleted signatures.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.SignatureChangeEvent;

public interface InstructionBlock {
	public void removeInstr(CodeLine from);
	public void moveUpInstr(CodeLine from);
	public void moveDownInstr(CodeLine from);
	/**
	 * copy, cut and each insert method take a position as well as the originating line; paste
	 * takes only the line.
	 */
	public void copy(CodeLine from, int idx);
	public void cut(CodeLine from, int idx);
	public void paste(CodeLine from);
	public void insertCreateObject(CodeLine from, int idx);
	public void insertComment(CodeLine from, int idx);
	public void insertAssign(CodeLine from, int idx);
	public void insertAssignArray(CodeLine from, int idx);
	public void insertCreateArray(CodeLine from, int idx);
	public void insertMethodCall(CodeLine from, int idx);
	public void insertIfElseStatement(CodeLine from, int idx);
	public void insertForStatement(CodeLine from, int idx);
	public void insertWhileStatement(CodeLine from, int idx);
	public void newSignature(SignatureChangeEvent e);
	public void deleteSignature(SignatureChangeEvent e);
}
