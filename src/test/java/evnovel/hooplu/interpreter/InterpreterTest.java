package evnovel.hooplu.interpreter;

import static org.junit.Assert.assertEquals;

import evnovel.hooplu.libs.std.ComputerWrapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;

/**
 * The interpreter facade runs a class's no-argument method over a class model loaded from a
 * project file, as the runner runs Program.main, and prints into the console text area.
 */
public class InterpreterTest {

	private final JTextArea console = new JTextArea();

	@Before
	public void setConsole() {
		ComputerWrapper.setConsole(console);
	}

	/** A class K with the given constructors and one method m printing through a Computer. */
	static String cls(String ctors, String print) {
		return "<class name=\"K\"><attributes/><constructor counter=\"2\">" + ctors + "</constructor>"
				+ "<method name=\"m\" counter=\"1\"><signature id=\"K.m:0\" owner=\"K\" return_type=\"void\"><parameters/>"
				+ "<variables><variable_declaration type=\"Computer\">c</variable_declaration></variables><body>"
				+ "<instruction name=\"CreateObject\" object=\"c\" class=\"Computer\"><constructor class=\"Computer\" id=\"Computer.Computer:0\"/></instruction>"
				+ print + "</body></signature></method></class>";
	}

	/** A constructor of K: with one String parameter, or none. */
	static String ctor(int k, boolean param, String print) {
		return "<signature id=\"K.K:" + k + "\" owner=\"K\"><parameters>"
				+ (param ? "<variable_declaration type=\"String\">s</variable_declaration>" : "")
				+ "</parameters><variables><variable_declaration type=\"Computer\">c</variable_declaration></variables><body>"
				+ "<instruction name=\"CreateObject\" object=\"c\" class=\"Computer\"><constructor class=\"Computer\" id=\"Computer.Computer:0\"/></instruction>"
				+ print + "</body></signature>";
	}

	/** c.println(literal), defining the literal here unless text is null. */
	static String println(String id, String text) {
		return "<instruction name=\"CallMethod\" object=\"c\" method=\"println\">"
				+ (text == null ? "" : "<literal id=\"" + id + "\">\"" + text + "\"</literal>") + "<parameter>" + id
				+ "</parameter><method id=\"Computer.println:1\" class=\"Computer\"/></instruction>";
	}

	static ClassManager load(String classes) throws Exception {
		return new ClassManager(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<classes>" + classes + "</classes>").getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement());
	}

	/** The object is made through the no-argument constructor, even when it is not overload 0. */
	@Test
	public void executeUsesTheNoArgumentConstructor() throws Exception {
		ClassManager cm = load(cls(ctor(0, true, println("L:1", "mit")) + ctor(1, false, println("L:2", "ohne")),
				println("L:3", "m")));
		new Interpreter(cm).execute("K", "m");
		assertEquals("ohne\nm\n", console.getText());
	}

	/**
	 * A class registered from another model runs, and a literal added through the interpreter is the
	 * one its code refers to.
	 */
	@Test
	public void registeredClassAndAddedLiteral() throws Exception {
		Interpreter in = new Interpreter(load(""));
		in.registrateClass(load(cls(ctor(0, false, ""), println("L:1", null))).getClassDef("K"));
		assertEquals("L:1", in.addLiteral("\"Hallo\"", new Counter()));
		in.execute("K", "m");
		assertEquals("Hallo\n", console.getText());
	}

	/** An instruction at a break point in debug mode halts until another thread resumes it. */
	@Test(timeout = 10000)
	public void breakPointWaitsUntilResumed() throws Exception {
		ClassManager cm = load(cls(ctor(0, false, ""),
				println("L:1", "weiter").replace("<instruction ", "<instruction debugmode=\"true\" break_point=\"true\" ")));
		Instruction halt = cm.getClassDef("K").getMethod("m").getFirstSignature().getInstruction(1);
		halt.addExecutionBreakListener(i -> new Thread(i::resume).start());
		new Interpreter(cm).execute("K", "m");
		assertEquals("weiter\n", console.getText());
	}
}
