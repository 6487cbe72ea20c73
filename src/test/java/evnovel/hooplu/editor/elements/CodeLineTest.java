/*
 * Drives the editor's code lines the way a user would, in a real frame on the event thread, and
 * then checks the model behind them. Each test loads an XML project through load or open, which
 * builds a ClassManager and a ClassView in the shared frame. It then finds a line with line, picks
 * a popup command with popup, and fills boxes, buttons and parameter dialogs with select, click
 * and parameters. Answers to blocking dialogs are set up through answer before the click that
 * opens them. Results are read back from the signature's instructions, mostly as their Java text
 * through java.
 */
package evnovel.hooplu.editor.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.Block;
import evnovel.hooplu.interpreter.instructions.InstrCallConstructor;
import evnovel.hooplu.interpreter.instructions.InstrCreateObject;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The code-line jobs of the editor: each line is inserted through its popup menu and set through
 * its own controls and dialogs, the way the user does it in a class view, and the instructions in
 * the signature are checked through their Java export. Dialogs that wait for the user are answered
 * by the test.
 */
public class CodeLineTest {

	/**
	 * Project template with two %s slots that String.format fills: the first becomes the body of
	 * Program.main and the second the body of the Hund constructor. main declares the variables
	 * the tests pick by name: two Computer objects, an Integer, a Boolean, two Integer arrays, a
	 * String and a Float. calc returns its Integer parameter x and has a local y. Tier has two
	 * constructors, and only the second takes an Integer. Hund extends Tier.
	 */
	static final String PROJECT = "<classes>"
		+ "<class name='Program'><attributes/>"
		+ "<constructor counter='1'><signature id='Program.Program:0' owner='Program'><parameters/><variables/><body/></signature></constructor>"
		+ "<method name='main' counter='1'><signature id='Program.main:0' owner='Program' return_type='void'><parameters/><variables>"
		+ "<variable_declaration type='Computer'>c</variable_declaration><variable_declaration type='Computer'>c2</variable_declaration>"
		+ "<variable_declaration type='Integer'>n</variable_declaration><variable_declaration type='Boolean'>b</variable_declaration>"
		+ "<variable_declaration type='[Integer]'>arr</variable_declaration><variable_declaration type='[Integer]'>arr2</variable_declaration>"
		+ "<variable_declaration type='String'>s</variable_declaration><variable_declaration type='Float'>f</variable_declaration>"
		+ "</variables><body>%s</body></signature></method>"
		+ "<method name='calc' counter='1'><signature id='Program.calc:0' owner='Program' return_type='Integer'>"
		+ "<parameters><variable_declaration type='Integer'>x</variable_declaration></parameters>"
		+ "<variables><variable_declaration type='Integer'>y</variable_declaration></variables>"
		+ "<body><instruction name='Return' return-object='x'/></body></signature></method></class>"
		+ "<class name='Tier'><attributes/><constructor counter='2'>"
		+ "<signature id='Tier.Tier:0' owner='Tier'><parameters/><variables/><body/></signature>"
		+ "<signature id='Tier.Tier:1' owner='Tier'><parameters><variable_declaration type='Integer'>p</variable_declaration></parameters><variables/><body/></signature>"
		+ "</constructor></class>"
		+ "<class name='Hund' extends='Tier'><attributes/><constructor counter='1'>"
		+ "<signature id='Hund.Hund:0' owner='Hund'><parameters/><variables/><body>%s</body></signature>"
		+ "</constructor></class></classes>";

	/**
	 * One comment instruction that exports as "// start"; most tests use it as the anchor line
	 * whose popup inserts the new line before or behind it.
	 */
	static final String COMMENT = "<instruction name='Comment' Text='start'/>";
	/**
	 * Call of Tier's parameterless constructor Tier.Tier:0, the usual second format argument, so
	 * Hund's constructor body starts with this call.
	 */
	static final String SUPER = "<instruction name='CallConstructor' class='Tier'><constructor class='Tier' id='Tier.Tier:0'/></instruction>";

	/**
	 * Editor texts, handed to every ClassView and ConditionTableModel the tests build and used to
	 * compare the refusal message.
	 */
	static ResourceBundle rb;
	/**
	 * A single frame for the whole class; load replaces its content pane for each test, so each
	 * test's views live in a visible window.
	 */
	static JFrame frame;

	/**
	 * Model of the project last loaded; reopen serialises it, and tests query its locks and its
	 * literal pool.
	 */
	ClassManager cm;
	/**
	 * View of the class given to load, whose method and constructor blocks the helpers search.
	 */
	ClassView cv;

	/**
	 * Creates the bundle and the visible frame once before all tests, building the frame on the
	 * event thread.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
		// The HOOPLU bundle is wrapped, and the wrapped bundle is the one every view gets.
		rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
		edt(() -> {
			frame = new JFrame();
			frame.setSize(1000, 900);
			frame.setVisible(true);
		});
	}

	/**
	 * Disposes the shared frame after the last test, again on the event thread.
	 */
	@AfterClass
	public static void tearDownClass() throws Exception {
		edt(() -> frame.dispose());
	}

	// ------------------------------------------------------------------ inserting and setting lines

	@Test
	public void newObjectBeforeALine() throws Exception {
		// main holds only the comment, so inserting before it moves the comment to index 1, which
		// the last assert checks.
		MethodBlock m = open(COMMENT, "main");
		// The action command names the position and the kind of line; popup requires exactly one
		// menu item to carry it.
		popup(line(m, 0), "MC.BEVOR#MC.INSERT_NEW");
		CodeLineCreateObject cl = (CodeLineCreateObject) line(m, 0);
		// Choosing c is enough for a whole instruction: the created class comes from c's declared
		// type, Computer.
		select(cl.cbObjects, "c");
		assertEquals("c = new Computer();", java(instr(m, 0)));
		assertEquals("// start", java(instr(m, 1)));
	}

	@Test
	public void newArrayBehindALine() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_NEW_ARRAY");
		CodeLineCreateArray cl = (CodeLineCreateArray) line(m, 1);
		select(cl.cbObjects, "arr2");
		// pointing at the dimension reveals its field; the typed number is taken when it hides
		edt(() -> {
			cl.isfDimension.showEditableComponent();
			cl.isfDimension.field.ifInput.setText("3");
			cl.isfDimension.hideEditableComponent();
		});
		assertEquals("arr2 = new Integer[3];", java(instr(m, 1)));
	}

	/**
	 * Builds n = n.add(5): the object n, its method add, the result assigned back to n, and 5
	 * entered as a literal.
	 */
	@Test
	public void methodCallWithObjectMethodAndResult() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_MC");
		CodeLineMethodCall cl = (CodeLineMethodCall) line(m, 1);
		select(cl.cbObjects, "n");
		// The method box is set on its combo box directly, because select only serves object
		// boxes; add has to be one of the methods offered for n's type.
		edt(() -> cl.cbMethods.getEditableComp().setSelectedItem("add"));
		select(cl.cbReturnAssign, "n");
		// true makes the field take a literal; the editor's card is the first one whose first
		// parameter is an Integer.
		parameters("Integer", "5", true, cl.btParameters);
		assertEquals("n = n.add(5);", java(instr(m, 1)));
	}

	/** A new call starts on the first object with a method; choosing one without methods keeps the call. */
	@Test
	public void methodCallOnlyOnObjectsWithMethods() throws Exception {
		// Gives the Hund constructor its own variables a (Tier) and c (Computer). Component 2 of
		// its body is the line the call is inserted behind, and component 3 is the new call, which
		// is instruction 1 after the super call.
		load(String.format(PROJECT, COMMENT, SUPER).replace("<signature id='Hund.Hund:0' owner='Hund'><parameters/><variables/>",
			"<signature id='Hund.Hund:0' owner='Hund'><parameters/><variables><variable_declaration type='Tier'>a</variable_declaration>"
				+ "<variable_declaration type='Computer'>c</variable_declaration></variables>"), "Hund");
		ConstructorBlock k = (ConstructorBlock) cv.cb.getComponent(0);
		popup((CodeLine) k.constructorBody.getComponent(2), "MC.BEHIND#MC.INSERT_MC");
		CodeLineMethodCall cl = (CodeLineMethodCall) k.constructorBody.getComponent(3);
		edt(() -> cl.cbMethods.getEditableComp().setSelectedItem("print"));
		parameters("Integer", "3", true, cl.btParameters);
		// super, this and a are tried in turn; none of them replaces c, so the label and the
		// exported call stay on c.
		for (String o : new String[] { "super", "this", "a" }) {
			// The lambda can capture o because each loop pass has its own effectively final
			// variable.
			edt(() -> cl.cbObjects.getEditableComp().cbObjects.setSelectedItem(o));
		}
		assertEquals("c", cl.cbObjects.getLabelText());
		assertEquals("c.print(3);", java(k.signature.getInstruction(1)));
	}

	/**
	 * Each pass inserts a fresh call behind the comment, so the line under test is always index 1,
	 * and the earlier calls are pushed further down.
	 */
	@Test
	public void parameterEditorTakesValuesAndVariablesOfEachKind() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		// Rows are object, method, parameter type, value, whether the value is a literal, and the
		// expected Java. For example, row 1 types Hallo into the String card and exports "Hallo"
		// in quotes, while row 2 picks the variable s, which exports without quotes.
		String[][] calls = {
			{ "c", "print", "String", "Hallo", "true", "c.print(\"Hallo\");" },
			{ "c", "print", "String", "s", "false", "c.print(s);" },
			{ "c", "print", "Integer", "n", "false", "c.print(n);" },
			{ "c", "print", "Float", "2.5", "true", "c.print(2.5);" },
			{ "b", "and", "Boolean", "TRUE", "true", "b.and(TRUE);" } };
		for (String[] call : calls) {
			popup(line(m, 0), "MC.BEHIND#MC.INSERT_MC");
			CodeLineMethodCall cl = (CodeLineMethodCall) line(m, 1);
			select(cl.cbObjects, call[0]);
			edt(() -> cl.cbMethods.getEditableComp().setSelectedItem(call[1]));
			parameters(call[2], call[3], Boolean.parseBoolean(call[4]), cl.btParameters);
			assertEquals(call[5], java(instr(m, 1)));
		}
	}

	/**
	 * Once the source c is chosen, the target list holds only variables of c's type: c2 is offered
	 * and the Integer n is not.
	 */
	@Test
	public void assignObjectsOffersTargetsOfTheSourceType() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_ASSIGN_OBJECTS");
		CodeLineAssignObjects cl = (CodeLineAssignObjects) line(m, 1);
		select(cl.cbObjectFrom, "c");
		List<String> targets = items(cl.cbObjectTo);
		assertTrue(targets.contains("c2"));
		assertFalse(targets.contains("n"));
		select(cl.cbObjectTo, "c2");
		assertEquals("c2 = c;", java(instr(m, 1)));
	}

	/**
	 * Arrays get their own assignment line; the source arr and the target arr2 are both [Integer].
	 */
	@Test
	public void assignArrays() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_ASSIGN_ARRAYS");
		CodeLineAssignArrays cl = (CodeLineAssignArrays) line(m, 1);
		select(cl.cbObjectFrom, "arr");
		select(cl.cbObjectTo, "arr2");
		assertEquals("arr2 = arr;", java(instr(m, 1)));
	}

	/**
	 * Builds an or condition with two rows and an else-if and else block, then adds a third row
	 * through the table model.
	 */
	@Test
	public void ifElseWithConditionsElseIfAndElse() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_IF_ELSE");
		CodeLineIfElse cl = (CodeLineIfElse) line(m, 1);
		// btAddRow adds a second row, whose object box is set to b, and rbOr makes the block an
		// or. The first row stays as the dialog created it, which the Java shows before " || b".
		answer(ConditionEditorDialog.class, d -> {
			d.btAddRow.doClick();
			select(find((Container) d.pCond.getComponent(1), HiddenObjectSelection.class).get(0), "b");
			d.rbOr.doClick();
			d.btOk.doClick();
		});
		click(cl.btCondition);
		// One else-if block is created and the else block switched on, so the Java gains "else if
		// (b)" and a bare else.
		answer(IfElseManagerDialog.class, d -> {
			d.btCreate.doClick();
			d.cbElseBlock.setSelected(true);
			d.btOk.doClick();
		});
		click(cl.btOptionalBlocks);
		InstrIfElse i = (InstrIfElse) instr(m, 1);
		Block b = i.getIfBlock(0);
		assertFalse(b.isAndOp());
		assertEquals(2, count(b.getConditions()));
		String java = java(i);
		assertTrue(java, java.startsWith("if (") && java.contains(" || b)"));
		assertTrue(java, java.contains("else if (b)") && java.contains("else\n"));
		// A row added through the block's condition table goes into the block with a Boolean method.
		edt(() -> new ConditionTableModel(i.getContext(), b, rb, i.getSignatureId(), i).addRow());
		java = java(i);
		assertEquals(3, count(b.getConditions()));
		// The added row shows up at the end with the same text as the first row,
		// n.greaterThan(null).
		assertTrue(java, java.startsWith("if (n.greaterThan(null) || b || n.greaterThan(null))"));
	}

	/**
	 * A new for line starts with a variable i made by new Integer (). The dialog renames it k, and
	 * the three parameter buttons then set the start value 0, the bound 3 for lowerThan and the
	 * step 1 for add.
	 */
	@Test
	public void forLoopWithVariableStartConditionAndStep() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_FOR");
		assertTrue(java(instr(m, 1)), java(instr(m, 1)).startsWith("for(Integer i = new Integer (); i."));
		CodeLineLoopFor cl = (CodeLineLoopFor) line(m, 1);
		answer(IdentifierInputDialog.class, d -> {
			d.tfName.setText("k");
			d.btOk.doClick();
		});
		click(cl.btVariable);
		// Button 0 feeds the constructor, button 1 the condition and button 2 the counter, as the
		// expected text shows.
		parameters("Integer", "0", true, cl.btParameters0);
		edt(() -> cl.cbMethods1.getEditableComp().setSelectedItem("lowerThan"));
		parameters("Integer", "3", true, cl.btParameters1);
		edt(() -> cl.cbMethods2.getEditableComp().setSelectedItem("add"));
		parameters("Integer", "1", true, cl.btParameters2);
		assertEquals("for(Integer k = new Integer (0); k.lowerThan(3); k = k.add(1))\n{\n}", java(instr(m, 1)));
	}

	/**
	 * Row 0 of the condition dialog is set to b, giving while (b) with an empty body.
	 */
	@Test
	public void whileLoopWithCondition() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_WHILE");
		CodeLineLoopWhile cl = (CodeLineLoopWhile) line(m, 1);
		answer(ConditionEditorDialog.class, d -> {
			select(find((Container) d.pCond.getComponent(0), HiddenObjectSelection.class).get(0), "b");
			d.btOk.doClick();
		});
		click(cl.btCondition);
		assertEquals("while (b)\n{\n}", java(instr(m, 1)));
	}

	/**
	 * The text is set on the revealed field and then confirmed with an action event, after which
	 * the line exports it as a comment.
	 */
	@Test
	public void comment() throws Exception {
		MethodBlock m = open(COMMENT, "main");
		popup(line(m, 0), "MC.BEHIND#MC.INSERT_CM");
		CodeLineComment cl = (CodeLineComment) line(m, 1);
		edt(() -> {
			cl.tfComment.getEditableComp().setText("Hallo Welt");
			cl.tfComment.getEditableComp().postActionEvent();
		});
		assertEquals("// Hallo Welt", java(instr(m, 1)));
	}

	/**
	 * Entering an Integer in the super call's editor switches the call to Tier.Tier:1, Tier's only
	 * constructor with an Integer parameter.
	 */
	@Test
	public void superCallOfASubclassConstructor() throws Exception {
		load(String.format(PROJECT, COMMENT, SUPER), "Hund");
		ConstructorBlock c = (ConstructorBlock) cv.cb.getComponent(0);
		parameters("Integer", "7", true, c.clConstructorCall.btParameters);
		InstrCallConstructor i = (InstrCallConstructor) c.signature.getInstruction(0);
		assertEquals("Tier.Tier:1", i.getConstructor().getId());
		assertEquals("super(7);", java(i));
	}

	/**
	 * calc returns Integer, so its return box lists Integer variables, the parameter x as well as
	 * the local y; choosing y changes the stored return object.
	 */
	@Test
	public void returnLineOffersVariablesOfTheReturnType() throws Exception {
		MethodBlock m = open(COMMENT, "calc");
		assertTrue(items(m.clRet.cbReturnObj).contains("x"));
		select(m.clRet.cbReturnObj, "y");
		assertEquals("y", ((InstrReturn) instr(m, 0)).getReturnObj());
		assertEquals("return y;", java(instr(m, 0)));
	}

	// ------------------------------------------------------------- copy, cut, paste, delete, flags

	@Test
	public void copyNLinesAndPasteThemBehindALine() throws Exception {
		MethodBlock m = open("<instruction name='Assign' from='c' to='c2'/>" + COMMENT, "main");
		String code = copy(line(m, 0), "MC.COPY", "2");
		assertTrue(code, code.contains("c2 = c;") && code.contains("// start"));
		popup(line(m, 1), "MC.PASTE");
		assertEquals(4, m.signature.getInstructionCount());
		assertEquals("c2 = c;", java(instr(m, 2)));
		assertEquals("// start", java(instr(m, 3)));
		// The empty body in cutAndDeleteLines has three components, so four lines give 3 + 4 = 7.
		assertEquals(7, m.methodBody.getComponentCount());
	}

	@Test
	public void cutAndDeleteLines() throws Exception {
		MethodBlock m = open("<instruction name='Assign' from='c' to='c2'/>" + COMMENT, "main");
		// Cutting one line puts one instruction on the clipboard and removes it, so the comment
		// moves up to index 0.
		copy(line(m, 0), "MC.CUT", "1");
		assertEquals(1, Hooplu.clipboard.getSize());
		assertEquals("// start", java(instr(m, 0)));
		// Deleting the last line leaves only the three components the empty body keeps.
		popup(line(m, 0), "MC.DELETE");
		assertEquals(0, m.signature.getInstructionCount());
		assertEquals(3, m.methodBody.getComponentCount());
	}

	/**
	 * The copied assignment uses c and c2, which calc does not declare. The paste is therefore
	 * refused: the monitor's message names c2, and calc keeps its single return instruction.
	 */
	@Test
	public void pasteIsRefusedWhereTheLinesDoNotFit() throws Exception {
		MethodBlock main = open("<instruction name='Assign' from='c' to='c2'/>", "main");
		copy(line(main, 0), "MC.COPY", "1");
		MethodBlock calc = method("calc");
		StringBuilder conflicts = new StringBuilder();
		answer(ClipboardMonitorDialog.class, d -> {
			conflicts.append(d.tpMessage.getText());
			d.btOk.doClick();
		});
		popup((CodeLine) calc.methodBody.getComponent(1), "MC.PASTE");
		assertTrue(conflicts.toString(), conflicts.toString().contains(" c2 "));
		assertEquals(1, calc.signature.getInstructionCount());
	}

	/**
	 * Clicking the first control field marks the instruction inactive. After a save and reload
	 * through reopen, both the model and the new line must still carry the flag.
	 */
	@Test
	public void firstFlagFieldDeactivatesALineAndTheFileKeepsIt() throws Exception {
		MethodBlock m = open("<instruction name='IfElse'><if and='false'><condition><condition object='b'/></condition><body/></if></instruction>", "main");
		edt(() -> line(m, 0).cfInactiv.getEditableComp().doClick());
		assertFalse(instr(m, 0).isActive());
		MethodBlock reloaded = reopen("main");
		assertFalse(instr(reloaded, 0).isActive());
		// the reloaded line shows the flag in its first control field
		assertTrue(line(reloaded, 0).cfInactiv.getEditableComp().isSelected());
	}

	// ----------------------------------------------------------------------- rules the jobs rest on

	@Test
	public void conditionDialogKeepsTheModeOfTheBlock() throws Exception {
		// The block is loaded with and='false'; confirming the dialog without a change must leave
		// it an or block.
		MethodBlock m = open("<instruction name='IfElse'><if and='false'><condition><condition object='b'/><condition object='b'/></condition><body/></if></instruction>", "main");
		CodeLineIfElse cl = (CodeLineIfElse) line(m, 0);
		answer(ConditionEditorDialog.class, d -> d.btOk.doClick());
		click(cl.btCondition);
		assertFalse(((InstrIfElse) instr(m, 0)).getIfBlock(0).isAndOp());
	}

	/**
	 * A variable used in a condition stays locked while the line exists, whether the dialog is
	 * cancelled or confirmed; deleting the line releases it.
	 */
	@Test
	public void variablesOfAConditionStayLockedAfterTheDialog() throws Throwable {
		MethodBlock m = open("<instruction name='IfElse'><if><condition><condition object='b'/></condition><body/></if></instruction>", "main");
		CodeLineIfElse cl = (CodeLineIfElse) line(m, 0);
		assertTrue(m.signature.isVariableLocked("b"));
		// The returned answer is kept so the test can check it after the click.
		ModalAnswer cancel = answer(ConditionEditorDialog.class, d -> d.btCancel.doClick());
		click(cl.btCondition);
		// the same dialog shows again: the first answer must be done with it
		cancel.check();
		assertTrue(m.signature.isVariableLocked("b"));
		answer(ConditionEditorDialog.class, d -> d.btOk.doClick());
		click(cl.btCondition);
		assertTrue(m.signature.isVariableLocked("b"));
		// A copy on the clipboard holds no lock, so deleting the line frees the variable.
		copy(line(m, 0), "MC.COPY", "1");
		popup(line(m, 0), "MC.DELETE");
		assertFalse(m.signature.isVariableLocked("b"));
	}

	/**
	 * A copy of an and block pasted behind the original must still be an and block.
	 */
	@Test
	public void pastedConditionKeepsAnd() throws Exception {
		MethodBlock m = open("<instruction name='IfElse'><if and='true'><condition><condition object='b'/><condition object='b'/></condition><body/></if></instruction>", "main");
		copy(line(m, 0), "MC.COPY", "1");
		popup(line(m, 0), "MC.PASTE");
		assertTrue(((InstrIfElse) instr(m, 1)).getIfBlock(0).isAndOp());
	}

	/**
	 * Both conditions pass the element of arr whose index is the literal L:9, stored with the text
	 * 0. Both buttons must show arr[0], with the literal replaced by its text and the markup tags
	 * stripped by the regular expression. The element name Wile is used as it stands.
	 */
	@Test
	public void ifAndWhileLinesShowAnElementArgumentByItsIndex() throws Exception {
		String cond = "<condition><condition object='n' method='lowerThan' id='Integer.lowerThan:0'><literal id='L:9'>0</literal>"
			+ "<parameter>arr[L:9]</parameter></condition></condition><body/>";
		MethodBlock m = open("<instruction name='IfElse'><if>" + cond + "</if></instruction><instruction name='Wile'><Wile>" + cond + "</Wile></instruction>", "main");
		for (HiddenMultilineButton b : Arrays.asList(((CodeLineIfElse) line(m, 0)).btCondition, ((CodeLineLoopWhile) line(m, 1)).btCondition))
			assertEquals("(n.lowerThan(arr[0]))", b.text.replaceAll("<[^>]*>", ""));
	}

	/**
	 * Array assignments load as CodeLineAssignArrays both at the top of main and inside the if
	 * block, and the comment after them keeps its own kind.
	 */
	@Test
	public void arrayAssignmentsAreShownAfterLoading() throws Exception {
		String assign = "<instruction name='assignArray' from='arr' to='arr2'/>";
		MethodBlock m = open(assign + "<instruction name='IfElse'><if><condition><condition object='b'/></condition><body>"
			+ assign + "</body></if></instruction>" + COMMENT, "main");
		assertTrue(line(m, 0) instanceof CodeLineAssignArrays);
		assertTrue(line(m, 2) instanceof CodeLineComment);
		// The if line's footer holds the block of its body, and in that block the assignment is
		// component 1.
		StatementBlock body = (StatementBlock) ((CodeLineIfElse) line(m, 1)).footer.getComponent(0);
		assertTrue(body.methodBody.getComponent(1) instanceof CodeLineAssignArrays);
	}

	/**
	 * Both array variables are removed, so no [Integer] variable exists; inserting an array
	 * assignment in the if block must be refused with a single message.
	 */
	@Test
	public void arrayAssignmentInABlockNeedsArrays() throws Exception {
		// The pattern arr2? matches the declarations of both arr and arr2.
		load(String.format(PROJECT, "<instruction name='IfElse'><if><condition><condition object='b'/></condition><body/></if></instruction>", SUPER)
			.replaceAll("<variable_declaration type='\\[Integer\\]'>arr2?</variable_declaration>", ""), "Program");
		MethodBlock m = method("main");
		StatementBlock body = (StatementBlock) ((CodeLineIfElse) line(m, 0)).footer.getComponent(0);
		// Takes the fifth item of the second submenu of the block's first line; the next assert
		// makes sure it is the insert command.
		JMenuItem item = find(((CodeLine) body.methodBody.getComponent(0)).menu.menu, JMenu.class).get(1).getItem(4);
		assertEquals("MC.BEHIND#MC.INSERT_ASSIGN_ARRAYS", item.getActionCommand());
		// invokeLater rather than edt, because the click opens a modal message and invokeAndWait
		// would block until it closed.
		SwingUtilities.invokeLater(item::doClick);
		// the refusal is one message; a line without arrays would ask again and again
		List<Object> messages = new ArrayList<>();
		// For two seconds, polling every 50 ms, every showing window that holds an option pane has
		// its message recorded and is then hidden. A refusal that kept repeating would therefore
		// add more than one entry.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				List<JOptionPane> panes = w.isShowing() ? find((Container) w, JOptionPane.class) : new ArrayList<>();
				if (!panes.isEmpty()) {
					messages.add(panes.get(0).getMessage());
					// Hiding a modal dialog ends its modal loop, so the click can return.
					edt(() -> w.setVisible(false));
				}
			}
		}
		assertEquals(Arrays.asList(rb.getString("PROGRAMMING_ERROR.INSTRUCTION_CANT_BE_INSERTED")), messages);
		// The refused insert leaves the if block without instructions.
		assertEquals(0, count(((InstrIfElse) instr(m, 0)).getIfBlock(0).getInstructions()));
	}

	/**
	 * The loaded loop's body calls print with the loop variable k. After copy and paste, that call
	 * must share the pasted loop's context and still export as c.print(k).
	 */
	@Test
	public void pastedLoadedForLoopIsBoundToItsNewPlace() throws Exception {
		MethodBlock m = open("<instruction name='for' variable='k'><constructor/>"
			+ "<condition method='lowerThan' id='Integer.lowerThan:0'><parameter>n</parameter></condition>"
			+ "<counter method='add' id='Integer.add:0'><parameter>n</parameter></counter>"
			+ "<for-body><body><instruction name='CallMethod' object='c' method='print'><parameter>k</parameter>"
			+ "<method id='Computer.print:1' class='Computer'/></instruction></body></for-body></instruction>", "main");
		copy(line(m, 0), "MC.COPY", "1");
		popup(line(m, 0), "MC.PASTE");
		InstrLoopFor pasted = (InstrLoopFor) instr(m, 1);
		assertSame(pasted.getContext(), pasted.getBlock().getInstruction(0).getContext());
		assertEquals("c.print(k);", java(pasted.getBlock().getInstruction(0)));
	}

	/**
	 * The loaded super call uses the literal id L:1; a literal added afterwards must get a
	 * different id, and the call still exports its value.
	 */
	@Test
	public void literalsOfALoadedSuperCallAreNotHandedOutAgain() throws Exception {
		load(String.format(PROJECT, COMMENT, "<instruction name='CallConstructor' class='Tier'><literal id='L:1'>7</literal>"
			+ "<parameter>L:1</parameter><constructor class='Tier' id='Tier.Tier:1'/></instruction>"), "Hund");
		assertNotEquals("L:1", cm.getLiteralPool().addLiteral("42", new Counter()));
		ConstructorBlock c = (ConstructorBlock) cv.cb.getComponent(0);
		assertEquals("super(7);", java(c.signature.getInstruction(0)));
	}

	/**
	 * Hund's constructor calls this.bellen inside an if on its own Boolean b, which locks both the
	 * method and b. Renaming Hund to Dackel must carry the lock over to the new id
	 * Dackel.bellen:0, and deleting the if line must release both locks.
	 */
	@Test
	public void linesInBlocksFollowARenameOfTheirClass() throws Exception {
		load(String.format(PROJECT, COMMENT, SUPER + "<instruction name='IfElse'><if><condition><condition object='b'/></condition><body>"
			+ "<instruction name='CallMethod' object='this' method='bellen'><method id='Hund.bellen:0' class='Hund'/></instruction></body></if></instruction>")
			.replace("<signature id='Hund.Hund:0' owner='Hund'><parameters/><variables/>",
				"<signature id='Hund.Hund:0' owner='Hund'><parameters/><variables><variable_declaration type='Boolean'>b</variable_declaration></variables>")
			.replace("</constructor></class></classes>", "</constructor><method name='bellen' counter='1'>"
				+ "<signature id='Hund.bellen:0' owner='Hund' return_type='void'><parameters/><variables/><body/></signature></method></class></classes>"), "Hund");
		ConstructorBlock c = (ConstructorBlock) cv.cb.getComponent(0);
		assertTrue(cm.isMethodLocked("Hund.bellen:0"));
		// An assertion failing inside edt still fails the test, because edt throws the failure
		// again.
		edt(() -> assertTrue(cm.getClassDef("Hund").setClassName("Dackel")));
		assertTrue(cm.isMethodLocked("Dackel.bellen:0"));
		// After the two leading rows, component 2 is the super call and component 3 is the if
		// line.
		popup((CodeLine) c.constructorBody.getComponent(3), "MC.DELETE");
		assertFalse(cm.isMethodLocked("Dackel.bellen:0"));
		assertFalse(c.signature.isVariableLocked("b"));
	}

	// ---------------------------------------------------------------------------------- helpers

	/** Loads the project with the given body of main, as the editor opens a file, and shows a method. */
	MethodBlock open(String mainBody, String method) throws Exception {
		// Hund's constructor always gets SUPER here, so only main's body changes between tests.
		load(String.format(PROJECT, mainBody, SUPER), "Program");
		return method(method);
	}

	/**
	 * Parses the XML into a DOM, builds the model from its root element and, on the event thread,
	 * replaces the frame's content with a new tabbed pane holding one ClassView for cls.
	 */
	void load(String xml, String cls) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		cm = new ClassManager(d.getDocumentElement());
		edt(() -> {
			// These are static and outlive each test, so they are reset before the new view is
			// built.
			ClassView.resetClassViewMap();
			HiddenElement.clearAllMouseHandler();
			JTabbedPane tp = new JTabbedPane();
			cv = new ClassView(tp, cm.getClassDef(cls), rb);
			tp.addTab(cls, cv);
			frame.setContentPane(tp);
			// validate lays out the new content before the test works with it.
			frame.validate();
		});
	}

	/** Saves the project as the editor does and opens the saved text again. */
	MethodBlock reopen(String method) throws Exception {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(cm.toXML(d)), new StreamResult(w));
		load(w.toString(), "Program");
		return method(method);
	}

	/** The block of a method of the shown class, expanded with its collapse button. */
	MethodBlock method(String name) throws Exception {
		for (Component c : cv.mb.getComponents()) {
			MethodBlock m = (MethodBlock) c;
			if (m.method.getName().equals(name)) {
				edt(() -> {
					m.mh.btCollapse.getEditableComp().doClick();
					frame.validate();
				});
				return m;
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** The code line of instruction i of a method (rows 0 and 1 are the block begin and the variables). */
	static CodeLine line(MethodBlock m, int i) {
		return (CodeLine) m.methodBody.getComponent(i + 2);
	}

	static Instruction instr(MethodBlock m, int i) {
		return m.signature.getInstruction(i);
	}

	/**
	 * toJava gets an empty indent and \n as the line break, the same break the expected texts use;
	 * trim drops the surrounding white space so that single-line results compare plainly.
	 */
	static String java(Instruction i) {
		StringBuffer sb = new StringBuffer();
		i.toJava("", "\n", sb);
		return sb.toString().trim();
	}

	/**
	 * Counts by consuming the enumeration, which cannot be read again afterwards.
	 */
	static int count(Enumeration<?> e) {
		int n = 0;
		for (; e.hasMoreElements(); e.nextElement()) {
			n++;
		}
		return n;
	}

	/** Chooses an item of the line's popup menu, with the action command the menu gives it. */
	static void popup(CodeLine cl, String command) throws Exception {
		List<JMenuItem> hits = new ArrayList<>();
		for (JMenuItem mi : find(cl.menu.menu, JMenuItem.class)) {
			if (command.equals(mi.getActionCommand())) {
				hits.add(mi);
			}
		}
		for (Component c : cl.menu.menu.getComponents()) {
			if (c instanceof JMenu) {
				for (Component s : ((JMenu) c).getMenuComponents()) {
					if (command.equals(((JMenuItem) s).getActionCommand())) {
						hits.add((JMenuItem) s);
					}
				}
			}
		}
		// Exactly one item must carry the command, and the command is the failure message.
		assertEquals(command, 1, hits.size());
		edt(() -> hits.get(0).doClick());
	}

	/** Copy or cut from a line: answers the question for the number of lines and closes the clipboard monitor, whose code is returned. */
	static String copy(CodeLine cl, String command, String lines) throws Exception {
		answer(JDialog.class, d -> {
			// The first text field takes the count, and the first button confirms it.
			find(d, JTextField.class).get(0).setText(lines);
			find(d, JButton.class).get(0).doClick();
		});
		StringBuilder code = new StringBuilder();
		answer(ClipboardMonitorDialog.class, d -> {
			code.append(d.tpCode.getText());
			d.btOk.doClick();
		});
		popup(cl, command);
		return code.toString().replaceAll("<[^>]*>", "").replace("&quot;", "\"");
	}

	/** Opens the parameter editor with the button, picks the card whose parameter has the type and enters the value. */
	static void parameters(String type, String value, boolean literal, HiddenButton button) throws Exception {
		answer(ParameterEditor.class, pe -> {
			for (int i = 0; i < pe.pDefsSize && !type.equals(firstParameterType(pe)); i++) {
				pe.btForward.doClick();
			}
			// Component 1 of the current card is taken as the value field.
			fill(pe.pDefs.get(pe.currPanelIdx).getComponent(1), value, literal);
			pe.btOk.doClick();
		});
		click(button);
	}

	/**
	 * Returns null for a signature without parameters, so such a card never equals the wanted
	 * type.
	 */
	static String firstParameterType(ParameterEditor pe) {
		MethodDef.Signature s = pe.sigs.get(pe.currPanelIdx);
		return s.getParams().length > 0 ? s.getParams()[0].getVarType() : null;
	}

	/** Enters a literal or chooses a variable in a field of the parameter editor, switching it with its "<>" button. */
	static void fill(Component field, String value, boolean literal) {
		if (field instanceof IntSelectionField) {
			IntSelectionField f = (IntSelectionField) field;
			if (f.input != literal) f.btSwitch.doClick();
			if (literal) f.ifInput.setText(value); else f.osfObjects.cbObjects.setSelectedItem(value);
		} else if (field instanceof StrSelectionField) {
			StrSelectionField f = (StrSelectionField) field;
			if (f.input != literal) f.btSwitch.doClick();
			if (literal) f.tfInput.setText(value); else f.osfObjects.cbObjects.setSelectedItem(value);
		} else if (field instanceof FloatSelectionField) {
			FloatSelectionField f = (FloatSelectionField) field;
			if (f.input != literal) f.btSwitch.doClick();
			if (literal) f.tfInput.setText(value); else f.osfObjects.cbObjects.setSelectedItem(value);
		} else {
			BoolSelectionField f = (BoolSelectionField) field;
			if (f.input != literal) f.btSwitch.doClick();
			if (literal) f.cbLiterals.setSelectedItem(value); else f.osfObjects.cbObjects.setSelectedItem(value);
		}
	}

	/** Chooses an entry of an object box, as the user does in its revealed combo box. */
	static void select(HiddenObjectSelection hos, String item) {
		Runnable r = () -> hos.getEditableComp().cbObjects.setSelectedItem(item);
		if (SwingUtilities.isEventDispatchThread()) r.run(); else edt(r);
		// The box must really have taken the item, so an entry it does not list fails here.
		assertEquals(item, hos.getSelectedObject());
	}

	/**
	 * Reads the first getItemCount entries of the revealed combo box, turning each into text with
	 * String.valueOf.
	 */
	static List<String> items(HiddenObjectSelection hos) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < hos.getItemCount(); i++) {
			l.add(String.valueOf(hos.getEditableComp().cbObjects.getItemAt(i)));
		}
		return l;
	}

	static void click(HiddenButton b) {
		edt(() -> b.getEditableComp().doClick());
	}

	/**
	 * Depth-first search that lists matching descendants in component order. A match that is
	 * itself a container is searched too, and c itself is never included.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) l.add(type.cast(k));
			if (k instanceof Container) l.addAll(find((Container) k, type));
		}
		return l;
	}

	/**
	 * Answers the next dialog of the type that shows, on the event thread. A plain JDialog is only
	 * taken if it holds a JOptionPane.
	 */
	static <T extends Window> ModalAnswer answer(Class<T> type, Consumer<T> steps) {
		// The check is on the type argument, not on the window's class, so asking for JDialog
		// accepts any JDialog subclass that holds an option pane, while other types are matched by
		// isInstance alone.
		return new ModalAnswer(w -> type.isInstance(w) && (type != JDialog.class || !find((Container) w, JOptionPane.class).isEmpty()),
				w -> steps.accept(type.cast(w)));
	}

	/**
	 * Runs r on the event thread and waits for it. A failure inside r arrives wrapped in
	 * InvocationTargetException, whose cause is thrown again inside a RuntimeException; an
	 * interruption has no cause and is wrapped itself.
	 */
	static void edt(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
