package evnovel.hoopluvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.InterruptExecution;
import evnovel.hooplu.editor.elements.ExtResourceBundle;
import evnovel.hooplu.editor.elements.ModalAnswer;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/**
 * Runs project files the way the runner does: {@link HoopluVM}'s constructor reads the file, builds
 * the class model and sets the console, then Program is created and main is run as
 * {@link HoopluVM#run()} does, and the console text is read back. The runner's own exits (no file,
 * runtime error) are checked in a separate JVM.
 */
public class HoopluVMTest {

	/** Next literal id; the literal pool is shared by the whole project file. */
	private int literals;
	/** Text shown by each dialog answered. */
	private final List<String> shown = new ArrayList<String>();
	private HoopluVM vm;
	/** Temporary folder of the runner's JVM. */
	private File runnerTmp;
	/** The editor's statics, which the runner takes over; put back for the tests after these. */
	private final JFrame mainFrame = Hooplu.mainFrame;
	private final InterruptExecution finalizer = Hooplu.finalizer;

	@After
	public void tearDown() {
		Hooplu.mainFrame = mainFrame;
		Hooplu.finalizer = finalizer;
		if (vm != null) {
			vm.dispose();
		}
		if (runnerTmp != null) {
			for (File f : runnerTmp.listFiles()) {
				f.delete();
			}
			runnerTmp.delete();
		}
	}

	File tmp() throws IOException {
		return runnerTmp = Files.createTempDirectory("hooplu").toFile();
	}

	/**
	 * The runner on the shipped example: its window shows the loop, the sum and the if branch taken,
	 * and it exits 0 once its closing dialog is answered.
	 */
	@Test
	public void runsTheExample() throws Exception {
		File tmp = tmp();
		assertEquals(0, runner(tmp, "examples/summe.oop"));
		assertEquals(Arrays.asList(bundle("MESSAGE.QUIT_VM") + " | 1 2 3 4 5 \nSumme: 15\nDie Summe ist größer als 10.\n"),
				dialogs(tmp));
	}

	/** Without a file, or with one that does not exist, the runner shows its message and exits 0. */
	@Test
	public void noProjectFile() throws Exception {
		File tmp = tmp();
		assertEquals(0, runner(tmp));
		assertEquals(0, runner(tmp, new File(tmp, "fehlt.oop").getPath()));
		assertEquals(Arrays.asList(bundle("ERROR_MESSAGE.NO_PROJECT") + " | ", bundle("ERROR_MESSAGE.PROJECT_FILE_NOT_FOUND") + " | "),
				dialogs(tmp));
	}

	/**
	 * A method called on a null variable ends the runner with 100 + 1 and an error.log naming the
	 * class, method, parameter types and line; a missing main, which has no signature, with 100 + 2.
	 */
	@Test
	public void runtimeErrorExits() throws Exception {
		File tmp = tmp();
		String rechne = method("rechne", sig("Program.rechne:0", "void", decls("Integer", "a", "String", "t"), decls("Integer", "x"),
				call("t=a", "Integer.toString:0") + call("t=x", "Integer.toString:0")));
		File project = write(project(decls("Integer", "n"), create("n", "Integer.Integer:0") + call("this", "Program.rechne:0", "n", "null"),
				rechne));
		assertEquals(101, runner(tmp, project.getPath()));
		Properties log = errorLog(tmp);
		assertEquals("Program rechne Integer,String 2", log.getProperty("CLASS_NAME") + " " + log.getProperty("METHOD_NAME") + " "
				+ log.getProperty("METHOD_PARAMETER_LIST") + " " + log.getProperty("LINE_NUMBER"));
		project = write(project("", "").replace("\"main\"", "\"haupt\"").replace("Program.main:0", "Program.haupt:0"));
		assertEquals(102, runner(tmp, project.getPath()));
		assertEquals("Program main", errorLog(tmp).getProperty("CLASS_NAME") + " " + errorLog(tmp).getProperty("METHOD_NAME"));
		// Without a constructor that takes no parameters, Program cannot be made: the runner ends.
		String noParameters = "Program:0\" owner=\"Program\"><parameters>";
		project = write(project("", "").replace(noParameters, noParameters + decls("Integer", "n")));
		assertEquals(255, runner(tmp, project.getPath()));
	}

	/** Integer arithmetic, comparison and conversion, each method with an Integer and a Float. */
	@Test
	public void integerMethods() throws IOException {
		String[] ops = { "add", "sub", "mul", "div" };
		StringBuilder body = new StringBuilder(create("a", "Integer.Integer:1", "=7") + create("b", "Integer.Integer:1", "=2")
				+ create("f", "Float.Float:1", "=1.5"));
		for (String op : ops) {
			body.append(call("r=a", "Integer." + op + ":0", "b") + call("c", "Computer.print:1", "r") + print(" ")
					+ call("r=a", "Integer." + op + ":1", "f") + call("c", "Computer.print:1", "r") + print(" "));
		}
		body.append(call("r=a", "Integer.mod:0", "b") + call("c", "Computer.print:1", "r") + call("s=a", "Integer.toString:0")
				+ call("c", "Computer.print:0", "s"));
		for (String op : new String[] { "equal", "greaterThan", "greaterThanOrEqual", "lowerThan", "lowerThanOrEqual" }) {
			body.append(print(" ") + call("x=a", "Integer." + op + ":0", "b") + printBool("x") + call("x=a", "Integer." + op + ":1", "f")
					+ printBool("x"));
		}
		body.append(print(" ") + create("r", "Integer.Integer:2", "=\"42\"") + call("c", "Computer.print:1", "r")
				+ create("r", "Integer.Integer:2", "=\"3.9\"") + call("c", "Computer.print:1", "r")
				+ create("r", "Integer.Integer:0") + call("c", "Computer.print:1", "r"));
		assertEquals("9 8 5 6 14 7 3 7 17 ff ww ww ff ff 4230",
				runMain(decls("Integer", "a", "Integer", "b", "Integer", "r", "Float", "f", "String", "s", "Boolean", "x"), body.toString()));
		// A comparison takes the Integer part of an argument whose class extends Integer.
		String zahl = cls("Zahl", "Integer", "", new String[] { sig("Zahl.Zahl:0", null, decls("Integer", "n"), "",
				"<instruction name=\"CallConstructor\" class=\"Integer\"><parameter>n</parameter><constructor class=\"Integer\" id=\"Integer.Integer:1\"/></instruction>") });
		assertEquals("wf", runMain(decls("Integer", "a", "Zahl", "z", "Boolean", "x"), create("a", "Integer.Integer:1", "=7")
				+ create("z", "Zahl.Zahl:0", "a") + call("x=a", "Integer.equal:0", "z") + printBool("x")
				+ call("x=a", "Integer.lowerThan:0", "z") + printBool("x"), zahl));
	}

	/** Float arithmetic, comparison and conversion, each method with a Float and an Integer. */
	@Test
	public void floatMethods() throws IOException {
		StringBuilder body = new StringBuilder(create("x", "Float.Float:2", "=\"2.5\"") + create("y", "Float.Float:1", "=0.5")
				+ create("n", "Integer.Integer:1", "=2"));
		for (String op : new String[] { "add", "sub", "mul", "div" }) {
			body.append(call("r=x", "Float." + op + ":0", "y") + call("c", "Computer.print:2", "r") + print(" ")
					+ call("r=x", "Float." + op + ":1", "n") + call("c", "Computer.print:2", "r") + print(" "));
		}
		body.append(create("r", "Float.Float:1", "=6.25") + call("r=r", "Float.sqrt:0") + call("c", "Computer.print:2", "r")
				+ call("i=x", "Float.round:0") + call("c", "Computer.print:1", "i") + call("s=x", "Float.toString:0")
				+ call("c", "Computer.print:0", "s"));
		for (String op : new String[] { "equal", "greaterThan", "greaterThanOrEqual", "lowerThan", "lowerThanOrEqual" }) {
			body.append(print(" ") + call("b=x", "Float." + op + ":0", "y") + printBool("b") + call("b=x", "Float." + op + ":1", "n")
					+ printBool("b"));
		}
		body.append(print(" ") + create("r", "Float.Float:3", "n") + call("c", "Computer.print:2", "r") + create("r", "Float.Float:0")
				+ call("c", "Computer.print:2", "r"));
		assertEquals("3.0 4.5 2.0 0.5 1.25 5.0 5.0 1.25 2.532.5 ff ww ww ff ff 2.00.0",
				runMain(decls("Float", "x", "Float", "y", "Float", "r", "Integer", "n", "Integer", "i", "String", "s", "Boolean", "b"),
						body.toString()));
	}

	/** String: append changes the receiver; the other methods return new values. */
	@Test
	public void stringMethods() throws IOException {
		String body = create("s", "String.String:1", "=\"Hallo\"") + call("s", "String.append:0", "=\" Welt\"")
				+ create("n", "Integer.Integer:1", "=5") + call("s", "String.append:1", "n") + create("f", "Float.Float:1", "=1.5")
				+ call("s", "String.append:2", "f") + call("c", "Computer.println:1", "s")
				+ call("b=s", "String.equal:0", "=\"Hallo Welt51.5\"") + printBool("b")
				+ call("n=s", "String.indexOf:0", "=\"Welt\"") + call("c", "Computer.print:1", "n")
				+ call("t=s", "String.toLowerCase:0") + call("c", "Computer.print:0", "t")
				+ call("t=s", "String.toUpperCase:0") + call("c", "Computer.print:0", "t")
				+ call("t=s", "String.charAt:0", "=1") + call("c", "Computer.print:0", "t")
				+ call("t=s", "String.charAt:0", "=99") + call("c", "Computer.print:0", "t") + print("|")
				+ call("t=s", "String.substring:0", "=0", "=5") + call("c", "Computer.print:0", "t")
				+ call("t=s", "String.substring:0", "=3", "=1") + call("c", "Computer.print:0", "t") + print("|")
				+ call("n=s", "String.length:0") + call("c", "Computer.print:1", "n")
				+ create("t", "String.String:0") + call("c", "Computer.print:0", "t") + print("|");
		assertEquals("Hallo Welt51.5\nw6hallo welt51.5HALLO WELT51.5a|Hallo|14|",
				runMain(decls("String", "s", "String", "t", "Integer", "n", "Float", "f", "Boolean", "b"), body));
	}

	/** Boolean: or, and, not and the two constructors. */
	@Test
	public void booleanMethods() throws IOException {
		String body = create("t", "Boolean.Boolean:1", "=TRUE") + create("f", "Boolean.Boolean:1", "=FALSE")
				+ call("b=t", "Boolean.or:0", "f") + printBool("b") + call("b=f", "Boolean.or:0", "f") + printBool("b")
				+ call("b=t", "Boolean.and:0", "f") + printBool("b") + call("b=t", "Boolean.and:0", "t") + printBool("b")
				+ call("b=t", "Boolean.not:0") + printBool("b") + call("b=f", "Boolean.not:0") + printBool("b")
				+ create("b", "Boolean.Boolean:0") + printBool("b");
		assertEquals("wffwfwf", runMain(decls("Boolean", "t", "Boolean", "f", "Boolean", "b"), body));
		// and, or and not take the Boolean part of an object whose class extends Boolean.
		String wahr = cls("Wahr", "Boolean", "", new String[] { sig("Wahr.Wahr:0", null, "", "",
				"<instruction name=\"CallConstructor\" class=\"Boolean\">" + args("=TRUE") + "<constructor class=\"Boolean\" id=\"Boolean.Boolean:1\"/></instruction>") });
		assertEquals("fw", runMain(decls("Wahr", "w", "Boolean", "b"), create("w", "Wahr.Wahr:0") + call("b=w", "Boolean.not:0")
				+ printBool("b") + call("b=w", "Boolean.or:0", "w") + printBool("b"), wahr));
	}

	/** Array: made by CreateArray, used through set, get, length and as name[index] in any slot. */
	@Test
	public void arrayMethods() throws IOException {
		String body = createArray("a", "Integer", "=3") + create("i", "Integer.Integer:1", "=1")
				+ create("n", "Integer.Integer:1", "=40") + call("a", "Array.set:0", "=0", "n") + call("a[i]=n", "Integer.add:0", "=2")
				+ call("n=a", "Array.get:0", "i") + call("c", "Computer.print:1", "n") + print(" ")
				+ call("c", "Computer.print:1", "a[=0]") + call("n=a", "Array.length:0") + call("c", "Computer.print:1", "n")
				+ call("n=c", "Computer.getArrayLength:0", "a") + call("c", "Computer.print:1", "n")
				+ call("b=c", "Computer.isNull:0", "a[=2]") + printBool("b");
		assertEquals("42 4033w", runMain(decls("[Integer]", "a", "Integer", "i", "Integer", "n", "Boolean", "b"), body));
	}

	/** Computer output: print of a String, an Integer and a Float, println with and without text. */
	@Test
	public void computerPrints() throws IOException {
		String body = print("Zahl ") + create("n", "Integer.Integer:1", "=-3") + call("c", "Computer.print:1", "n")
				+ call("c", "Computer.println:0") + create("f", "Float.Float:1", "=0.25") + call("c", "Computer.print:2", "f")
				+ call("c", "Computer.println:1", "=\" Ende\"");
		assertEquals("Zahl -3\n0.25 Ende\n", runMain(decls("Integer", "n", "Float", "f"), body));
	}

	/** Computer dialogs: a message, a text answer, a choice and a multiple choice, each answered. */
	@Test
	public void computerDialogs() throws IOException {
		answer(Arrays.<Consumer<JDialog>>asList(d -> { },
				d -> ((JTextField) all(d, JTextField.class).get(0)).setText("Max"),
				d -> ((JComboBox<?>) all(d, JComboBox.class).get(0)).setSelectedIndex(2),
				d -> {
					((JCheckBox) all(d, JCheckBox.class).get(0)).setSelected(true);
					((JCheckBox) all(d, JCheckBox.class).get(2)).setSelected(true);
				}));
		String body = createArray("a", "String", "=3") + call("a", "Array.set:0", "=0", "=\"rot\"")
				+ call("a", "Array.set:0", "=1", "=\"gelb\"") + call("a", "Array.set:0", "=2", "=\"blau\"")
				+ call("c", "Computer.showMessageDialog:0", "=\"Hinweis\"")
				+ call("s=c", "Computer.read:0", "=\"Name?\"") + call("c", "Computer.print:0", "s")
				+ call("n=c", "Computer.read:1", "=\"Farbe?\"", "a") + call("c", "Computer.print:1", "n")
				+ call("m=c", "Computer.readMultiSelection:0", "=\"Welche?\"", "a");
		for (int i = 0; i < 3; i++) {
			body += call("b=m", "Array.get:0", "=" + i) + printBool("b");
		}
		assertEquals("Max2wfw", runMain(decls("[String]", "a", "String", "s", "Integer", "n", "[Boolean]", "m", "Boolean", "b"), body));
		assertEquals(Arrays.asList("Hinweis", "Name?", "Farbe?", "Welche?"), shown);
	}

	/** Computer time: after wait(1100) the timer shows 1 s, and a 3 s count-down shows 2 s left. */
	@Test
	public void computerTime() throws IOException {
		String body = call("c", "Computer.startTimer:0") + call("c", "Computer.startCountDown:0", "=3")
				+ call("c", "Computer.wait:0", "=1100") + call("n=c", "Computer.getTimer:0") + call("c", "Computer.print:1", "n")
				+ call("n=c", "Computer.getCountDown:0") + call("c", "Computer.print:1", "n")
				+ call("n=c", "Computer.getCountDown:0") + call("c", "Computer.print:1", "n");
		assertEquals("122", runMain(decls("Integer", "n"), body));
	}

	/**
	 * Computer: rand within its bounds, isNull and notNull, and an exit signal that another thread
	 * sends through the same Computer.
	 */
	@Test(timeout = 10000)
	public void computerMisc() throws IOException {
		String sender = method("sender", sig("Program.sender:0", "void", decls("Computer", "k"), "",
				call("k", "Computer.wait:0", "=300") + call("k", "Computer.sendExitSignal:0")));
		String body = call("n=c", "Computer.rand:0", "=1", "=3") + call("c", "Computer.print:1", "n")
				+ call("b=c", "Computer.isNull:0", "s") + printBool("b") + call("b=c", "Computer.notNull:0", "n") + printBool("b")
				+ call("b=c", "Computer.isNull:0", "n") + printBool("b")
				+ call("this", "Program.sender:0", "c").replace("<instruction ", "<instruction new_thread=\"true\" ")
				+ call("c", "Computer.waitForExitSignal:0") + print("Signal");
		String text = runMain(decls("Integer", "n", "String", "s", "Boolean", "b"), body, sender);
		assertTrue(text, text.matches("[123]wwfSignal"));
		// Each of 1, 2 and 3 comes about a third of the time (the ends are not half as likely).
		text = runMain(decls("Integer", "n"), forLoop("i", "=0", "Integer.lowerThan:0", "=1500", "Integer.add:0", "=1",
				call("n=c", "Computer.rand:0", "=1", "=3") + call("c", "Computer.print:1", "n")));
		assertTrue(text, text.matches("[123]{1500}") && text.replaceAll("[13]", "").length() < 600);
	}

	/**
	 * A subclass constructor passes its parameter to the superclass constructor; an inherited method
	 * calls this.laut(), which runs the override and returns its value.
	 */
	@Test
	public void inheritanceOverridingConstructorsAndReturn() throws IOException {
		String laut = method("laut", sig("Tier.laut:0", "String", "", decls("String", "t"),
				create("t", "String.String:1", "=\"...\"") + "<instruction name=\"Return\" return-object=\"t\"/>"));
		String beschreibe = method("beschreibe", sig("Tier.beschreibe:0", "void", decls("Computer", "k"), decls("String", "s"),
				call("k", "Computer.print:0", "name") + call("k", "Computer.print:0", "=\" sagt \"") + call("s=this", "Tier.laut:0")
						+ call("k", "Computer.println:1", "s")));
		String tier = cls("Tier", null, decls("String", "name"), new String[] { sig("Tier.Tier:0", null, decls("String", "n"), "",
				"<instruction name=\"Assign\" from=\"n\" to=\"name\"/>") }, laut, beschreibe);
		String hund = cls("Hund", "Tier", "", new String[] { sig("Hund.Hund:0", null, decls("String", "n"), "",
				"<instruction name=\"CallConstructor\" class=\"Tier\"><parameter>n</parameter><constructor class=\"Tier\" id=\"Tier.Tier:0\"/></instruction>") },
				method("laut", sig("Hund.laut:0", "String", "", decls("String", "t"),
						create("t", "String.String:1", "=\"Wuff\"") + "<instruction name=\"Return\" return-object=\"t\"/>")));
		String body = create("h", "Hund.Hund:0", "=\"Bello\"") + call("h", "Tier.beschreibe:0", "c")
				+ create("t", "Tier.Tier:0", "=\"Katze\"") + call("t", "Tier.beschreibe:0", "c");
		assertEquals("Bello sagt Wuff\nKatze sagt ...\n", runMain(decls("Hund", "h", "Tier", "t"), body, tier, hund));
		// An overload in Hund sends the call on to Tier's part, where this is still the Hund.
		String ueberladen = method("beschreibe", sig("Hund.beschreibe:0", "void", decls("String", "x"), "", ""));
		assertEquals("Bello sagt Wuff\nKatze sagt ...\n",
				runMain(decls("Hund", "h", "Tier", "t"), body, tier, hund.replace("</class>", ueberladen + "</class>")));
		// An inherited method's line in a new thread writes the attribute to Tier's part once it ends.
		String langsam = method("langsam", sig("Tier.langsam:0", "String", decls("String", "n", "Computer", "k"), "",
				call("k", "Computer.wait:0", "=300") + "<instruction name=\"Return\" return-object=\"n\"/>"));
		String taufe = method("taufe", sig("Tier.taufe:0", "void", decls("String", "n", "Computer", "k"), "",
				call("name=this", "Tier.langsam:0", "n", "k").replace("<instruction ", "<instruction new_thread=\"true\" ")));
		body = create("h", "Hund.Hund:0", "=\"Bello\"") + call("h", "Tier.taufe:0", "=\"Rex\"", "c") + call("c", "Computer.wait:0", "=900")
				+ call("h", "Tier.beschreibe:0", "c");
		assertEquals("Rex sagt Wuff\n", runMain(decls("Hund", "h"), body, tier.replace("</class>", langsam + taufe + "</class>"), hund));
	}

	/** Conditions joined with and, and with or, inside a for loop that counts down. */
	@Test
	public void conditionsAndForLoop() throws IOException {
		String inside = cond("i", "Integer.greaterThan:0", "=1") + cond("i", "Integer.lowerThan:0", "=5");
		String outside = cond("i", "Integer.lowerThan:0", "=1") + cond("i", "Integer.greaterThan:0", "=5");
		String body = forLoop("i", "=6", "Integer.greaterThanOrEqual:0", "=0", "Integer.sub:0", "=3",
				call("c", "Computer.print:1", "i") + ifElse(true, inside, print("u"), print("-"))
						+ ifElse(false, outside, print("o"), print("-")));
		assertEquals("6-o3u-0-o", runMain("", body));
	}

	/** A while loop tests its condition before each pass. */
	@Test
	public void whileLoop() throws IOException {
		String body = create("n", "Integer.Integer:1", "=1") + whileLoop(false, cond("n", "Integer.lowerThan:0", "=100"),
				call("n=n", "Integer.mul:0", "=3") + call("c", "Computer.print:1", "n") + print(" "))
				+ whileLoop(false, cond("n", "Integer.lowerThan:0", "=0"), print("nie"));
		assertEquals("3 9 27 81 243 ", runMain(decls("Integer", "n"), body));
	}

	/** Runtime errors stop the program with their type. */
	@Test
	public void runtimeErrorTypes() throws IOException {
		String vars = decls("Integer", "n", "Float", "f", "String", "s", "[Integer]", "a");
		String array = createArray("a", "Integer", "=2");
		assertEquals(ExecutionException.NULL_POINTER, errorOf(vars, call("s=n", "Integer.toString:0")));
		assertEquals(ExecutionException.NO_SUCH_OBJECT, errorOf(vars, call("s=x", "Integer.toString:0")));
		assertEquals(ExecutionException.PARAMETER_ERROR, errorOf(vars, call("c", "Computer.print:1", "=\"Text\"")));
		assertEquals(ExecutionException.ILLEGAL_ARGUMENT, errorOf(vars, array.replace(">2<", ">-2<")));
		assertEquals(ExecutionException.INDEX_OUT_OF_RANGE, errorOf(vars, array + call("n=a", "Array.get:0", "=2")));
		assertEquals(ExecutionException.ARITH_DIVISION_BY_ZERO,
				errorOf(vars, create("n", "Integer.Integer:1", "=1") + call("n=n", "Integer.div:0", "=0")));
		assertEquals(ExecutionException.ARITH_RADIKAND_IS_NEGATIV,
				errorOf(vars, create("f", "Float.Float:1", "=-1.0") + call("f=f", "Float.sqrt:0")));
	}

	/** An index error in an assignment line names that line of the called method, not the call. */
	@Test
	public void arrayErrorInAnAssignmentNamesItsLine() throws IOException {
		String fuelle = method("fuelle", sig("Program.fuelle:0", "void", decls("Integer", "n"), decls("[Integer]", "a"),
				createArray("a", "Integer", "=3") + "<instruction name=\"Assign\" from=\"n\" to=\"a[n]\"/>"));
		try {
			runMain(decls("Integer", "n"), create("n", "Integer.Integer:1", "=5") + call("this", "Program.fuelle:0", "n"), fuelle);
			fail("no runtime error");
		} catch (ExecutionException e) {
			assertEquals("fuelle 2 11", e.getMethod() + " " + e.getLine() + " " + e.getType());
		}
	}

	/**
	 * An element of an array that was never created, read or written, stops the program with a null
	 * pointer at the line of the instruction, as a call on a null object does.
	 */
	@Test
	public void elementOfANullArrayNamesItsLine() throws IOException {
		String[] lines = { call("c", "Computer.print:1", "a[i]"), call("a[i]", "Integer.add:0", "=1"),
				"<instruction name=\"Assign\" from=\"a[i]\" to=\"x\"/>", create("x", "Integer.Integer:1", "a[i]"),
				create("a[i]", "Integer.Integer:0"), forLoop("v", "a[i]", "Integer.lowerThan:0", "=3", "Integer.add:0", "=1", ""),
				whileLoop(false, cond("i", "Integer.equal:0", "a[i]"), "") };
		for (String line : lines) {
			try {
				runMain(decls("Integer", "i", "[Integer]", "a", "Integer", "x"), create("i", "Integer.Integer:1", "=2") + line);
				fail(line);
			} catch (ExecutionException e) {
				assertEquals(line, "Program main 3 1", e.getObject().getClassDef().getClassName() + " " + e.getMethod() + " "
						+ e.getLine() + " " + e.getType());
			}
		}
	}

	/**
	 * An element is read as a new array's length and as a return value; an error of the Array
	 * constructor or of the element read names the line of the instruction.
	 */
	@Test
	public void elementsAsArrayLengthAndReturnValue() throws IOException {
		StringBuilder lits = new StringBuilder();
		String ret = "<instruction name=\"Return\" return-object=\"" + literal("a[=1]", lits) + "\">" + lits + "</instruction>";
		String f = method("f", sig("Program.f:0", "Integer", decls("[Integer]", "a"), "", ret));
		String vars = decls("[Integer]", "a", "[Integer]", "b", "Integer", "n", "Integer", "k");
		String a = createArray("a", "Integer", "=2") + create("n", "Integer.Integer:1", "=3") + call("a", "Array.set:0", "=1", "n");
		assertEquals("33", runMain(vars, a + call("n=this", "Program.f:0", "a") + call("c", "Computer.print:1", "n")
				+ createArray("b", "Integer", "a[=1]") + call("n=c", "Computer.getArrayLength:0", "b") + call("c", "Computer.print:1", "n"), f));
		String[] lines = { createArray("b", "Integer", "k"), createArray("b", "Integer", "null"),
				createArray("b", "Integer", "a[=2]"), call("n=this", "Program.f:0", "b") };
		String[] errors = { "main 2 1", "main 2 1", "main 6 11", "f 1 11" };
		for (int i = 0; i < lines.length; i++) {
			try {
				runMain(vars, (i < 2 ? "" : a + createArray("b", "Integer", "=1")) + lines[i], f);
				fail(lines[i]);
			} catch (ExecutionException e) {
				assertEquals(lines[i], "Program " + errors[i], e.getObject().getClassDef().getClassName() + " " + e.getMethod() + " "
						+ e.getLine() + " " + e.getType());
			}
		}
	}

	// ---- building project files ----

	/** Declarations from pairs of type and name. */
	static String decls(String... typeName) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < typeName.length; i += 2) {
			b.append("<variable_declaration type=\"").append(typeName[i]).append("\">").append(typeName[i + 1])
					.append("</variable_declaration>");
		}
		return b.toString();
	}

	/** A signature; a constructor when ret is null. */
	static String sig(String id, String ret, String params, String vars, String body) {
		return "<signature id=\"" + id + "\" owner=\"" + id.substring(0, id.indexOf('.')) + "\""
				+ (ret == null ? "" : " return_type=\"" + ret + "\"") + "><parameters>" + params + "</parameters><variables>"
				+ vars + "</variables><body>" + body + "</body></signature>";
	}

	/** A method element holding the given signatures. */
	static String method(String name, String... sigs) {
		return "<method name=\"" + name + "\" counter=\"" + sigs.length + "\">" + String.join("", sigs) + "</method>";
	}

	/** A class; ext is the superclass or null, attrs its attribute declarations. */
	static String cls(String name, String ext, String attrs, String[] ctors, String... methods) {
		return "<class name=\"" + name + "\"" + (ext == null ? "" : " extends=\"" + ext + "\"") + "><attributes>"
				+ attrs.replace("\">", "\" owner=\"" + name + "\">") + "</attributes><constructor counter=\"" + ctors.length
				+ "\">" + String.join("", ctors) + "</constructor>" + String.join("", methods) + "</class>";
	}

	/**
	 * A project whose Program.main has the given locals and body; the further parts are methods of
	 * Program (starting with &lt;method) or further classes.
	 */
	static String project(String vars, String body, String... parts) {
		StringBuilder methods = new StringBuilder(method("main", sig("Program.main:0", "void", "", vars, body)));
		StringBuilder classes = new StringBuilder();
		for (String p : parts) {
			(p.startsWith("<method") ? methods : classes).append(p);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><project><header hidden=\"no\"/><classes>"
				+ cls("Program", null, "", new String[] { sig("Program.Program:0", null, "", "", "") }, methods.toString())
				+ classes + "</classes></project>";
	}

	/**
	 * Literal definitions and parameters. An argument starting with '=' is a literal text, and so
	 * is an index written name[=text]; anything else is a name.
	 */
	String args(String... a) {
		StringBuilder lits = new StringBuilder();
		StringBuilder ps = new StringBuilder();
		for (String s : a) {
			ps.append("<parameter>").append(literal(s, lits)).append("</parameter>");
		}
		return lits.append(ps).toString();
	}

	/** Replaces a literal text in a value by a new literal id, whose definition goes to lits. */
	String literal(String value, StringBuilder lits) {
		int at = value.startsWith("=") ? 0 : value.indexOf("[=") + 1;
		if (at == 0 && !value.startsWith("=")) {
			return value;
		}
		int end = at == 0 ? value.length() : value.length() - 1;
		String id = "L:" + (++literals);
		lits.append("<literal id=\"").append(id).append("\">").append(value.substring(at + 1, end)).append("</literal>");
		return value.substring(0, at) + id + value.substring(end);
	}

	/** obj = new K(args), with the constructor id "K.K:k". */
	String create(String obj, String ctorId, String... a) {
		String k = ctorId.substring(0, ctorId.indexOf('.'));
		return "<instruction name=\"CreateObject\" object=\"" + obj + "\" class=\"" + k + "\">" + args(a)
				+ "<constructor class=\"" + k + "\" id=\"" + ctorId + "\"/></instruction>";
	}

	/** obj = new T[dimension] */
	String createArray(String obj, String type, String dimension) {
		return "<instruction name=\"CreateArray\" object=\"" + obj + "\" class=\"" + type + "\">"
				+ args(dimension).replace("parameter", "dimension") + "</instruction>";
	}

	/** A call "obj" or "result=obj" of the method with the id "K.m:k". */
	String call(String target, String id, String... a) {
		StringBuilder lits = new StringBuilder();
		String[] t = target.split("=(?!\"|[0-9])");
		String obj = literal(t[t.length - 1], lits);
		String to = t.length > 1 ? " result_to=\"" + literal(t[0], lits) + "\"" : "";
		return "<instruction name=\"CallMethod\" object=\"" + obj + "\" method=\"" + name(id) + "\"" + to + ">" + lits
				+ args(a) + "<method id=\"" + id + "\" class=\"" + id.substring(0, id.indexOf('.')) + "\"/></instruction>";
	}

	/** A condition: a Boolean object, or obj.method(args) with the method id. */
	String cond(String obj, String id, String... a) {
		return "<condition object=\"" + obj + "\"" + (id == null ? ">" : " method=\"" + name(id) + "\" id=\"" + id + "\">")
				+ (id == null ? "" : args(a)) + "</condition>";
	}

	/** A block of an if, else or while: conditions joined with and (else or) and a body. */
	static String block(String tag, boolean and, String conds, String body) {
		return "<" + tag + " and=\"" + and + "\"><condition>" + conds + "</condition><body>" + body + "</body></" + tag + ">";
	}

	static String ifElse(boolean and, String conds, String then, String otherwise) {
		return "<instruction name=\"IfElse\">" + block("if", and, conds, then)
				+ (otherwise == null ? "" : block("else", false, "", otherwise)) + "</instruction>";
	}

	static String whileLoop(boolean and, String conds, String body) {
		return "<instruction name=\"Wile\">" + block("Wile", and, conds, body) + "</instruction>";
	}

	/** for (Integer v = new Integer(from); v.condId(condArg); v = v.counterId(counterArg)) body */
	String forLoop(String v, String from, String condId, String condArg, String counterId, String counterArg, String body) {
		return "<instruction name=\"for\" variable=\"" + v + "\"><constructor>" + args(from) + "</constructor><condition method=\""
				+ name(condId) + "\" id=\"" + condId + "\">" + args(condArg) + "</condition><counter method=\""
				+ name(counterId) + "\" id=\"" + counterId + "\">" + args(counterArg) + "</counter><for-body><body>" + body
				+ "</body></for-body></instruction>";
	}

	static String name(String id) {
		return id.substring(id.indexOf('.') + 1, id.indexOf(':'));
	}

	/** c.print(String literal); the program's Computer is always c. */
	String print(String text) {
		return call("c", "Computer.print:0", "=\"" + text + "\"");
	}

	/** Prints w or f for a Boolean variable. */
	String printBool(String b) {
		return ifElse(false, cond(b, null), print("w"), print("f"));
	}

	// ---- running ----

	static File write(String project) throws IOException {
		File f = File.createTempFile("hooplu", ".oop");
		f.deleteOnExit();
		Files.write(f.toPath(), project.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Opens the file in the runner and runs Program.main as HoopluVM.run does, without its closing
	 * dialog and exit; returns the console text.
	 */
	String run(File file) {
		if (vm != null) {
			vm.dispose();
		}
		vm = new HoopluVM("test", new String[] { file.getPath() },
				new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU")));
		ClassDef cd = vm.cm.getClassDef("Program");
		ObjectInstance oi = ObjectInstance.create(cd, vm.cm, vm.cm.getLiteralPool(),
				cd.getConstructors().getSignature(VarDecl.EMPTY_VARDECL_LIST).getId(),
				ObjectInstance.EMPTY_PARAMETER_LIST, new Counter(1));
		oi.executeMethod("main", ObjectInstance.EMPTY_PARAMETER_LIST);
		return vm.taConsole.getText();
	}

	String run(String project) throws IOException {
		return run(write(project));
	}

	/** Runs a program whose main has the given locals and body; c is a Computer made first. */
	String runMain(String vars, String body, String... parts) throws IOException {
		return run(project(decls("Computer", "c") + vars, create("c", "Computer.Computer:0") + body, parts));
	}

	/** The type of the runtime error the program stops with. */
	int errorOf(String vars, String body, String... parts) throws IOException {
		try {
			runMain(vars, body, parts);
		} catch (ExecutionException e) {
			return e.getType();
		}
		fail("no runtime error");
		return 0;
	}

	/**
	 * Answers each dialog the program shows with the next answer, recording its text; the answer
	 * for the next dialog waits once this one is closed.
	 */
	void answer(List<Consumer<JDialog>> list) {
		if (!list.isEmpty()) {
			new ModalAnswer(HoopluVMTest::optionDialog, w -> {
				JDialog d = (JDialog) w;
				StringBuilder text = new StringBuilder();
				for (Component l : all(d, JLabel.class)) {
					if (((JLabel) l).getText() != null) {
						text.append(((JLabel) l).getText());
					}
				}
				shown.add(text.toString());
				list.get(0).accept(d);
				((JOptionPane) all(d, JOptionPane.class).get(0)).setValue(JOptionPane.OK_OPTION);
				answer(list.subList(1, list.size()));
			});
		}
	}

	/** A dialog of JOptionPane, as all the runner's are. */
	static boolean optionDialog(Window w) {
		return w instanceof JDialog && !all((JDialog) w, JOptionPane.class).isEmpty();
	}

	static List<Component> all(Container c, Class<?> type) {
		List<Component> found = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				found.add(k);
			}
			if (k instanceof Container) {
				found.addAll(all((Container) k, type));
			}
		}
		return found;
	}
	// ---- the runner in its own JVM ----

	/**
	 * Runs HoopluVM.main in another JVM whose java.io.tmpdir is tmp, answering its dialogs there;
	 * returns its exit code.
	 */
	static int runner(File tmp, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.io.tmpdir=" + tmp, "-cp", System.getProperty("java.class.path"), Answering.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(tmp, "out.txt"))).start();
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("runner still running");
		}
		return p.exitValue();
	}

	/** The dialogs the runner showed, each as "message | console text". */
	static List<String> dialogs(File tmp) throws IOException {
		List<String> found = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(tmp, "out.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith(Answering.DIALOG)) {
				found.add(line.substring(Answering.DIALOG.length()).replace("\\n", "\n"));
			}
		}
		return found;
	}

	static Properties errorLog(File tmp) throws IOException {
		Properties log = new Properties();
		try (FileInputStream in = new FileInputStream(new File(tmp, "error.log"))) {
			log.load(in);
		}
		return log;
	}

	static String bundle(String key) {
		return ResourceBundle.getBundle("HOOPLU").getString(key);
	}

	/** Main class of the runner's JVM: answers each dialog with OK after printing it, then runs the runner. */
	public static class Answering {
		static final String DIALOG = "DIALOG: ";

		public static void main(String[] args) {
			answerNext();
			HoopluVM.main(args);
		}

		static void answerNext() {
			new ModalAnswer(HoopluVMTest::optionDialog, w -> {
				JOptionPane pane = (JOptionPane) all((JDialog) w, JOptionPane.class).get(0);
				String console = HoopluVM.mainFrame == null ? "" : ((HoopluVM) HoopluVM.mainFrame).taConsole.getText();
				System.out.println(DIALOG + pane.getMessage() + " | " + console.replace("\n", "\\n"));
				pane.setValue(JOptionPane.OK_OPTION);
				answerNext();
			});
		}
	}
}
