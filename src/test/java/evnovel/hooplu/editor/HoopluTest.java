/*
 * Drives a real editor window end to end through its menu items and toolbar buttons, and checks
 * window titles, class tabs, the class manager's XML and Java output, saved files and the runner
 * process. Each test starts a Hooplu frame, either through main or the start helper. Before each
 * click that opens a modal dialog, the test queues a ModalAnswer for that dialog in the shared
 * answers vector, and user hands the whole vector to ModalAnswer.user together with the click.
 * Background loads and runs are detected by scanning thread stacks, and waitUntil polls such
 * conditions for up to 20 seconds. The close hook restores hooplu.home, kills any runner processes
 * and disposes the frame.
 */
package evnovel.hooplu.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.editor.elements.ClassView;
import evnovel.hooplu.editor.elements.ColorTable;
import evnovel.hooplu.editor.elements.ExtResourceBundle;
import evnovel.hooplu.editor.elements.ModalAnswer;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The editor window's jobs (start, the File, Class, View and Help menus, Run and Run demo), done
 * through its menu items and toolbar buttons; only the dialogs that wait for a user are answered
 * by the test. The runs start the real runner from lib/hooplu.jar in a temporary hooplu.home.
 */
public class HoopluTest {

	/**
	 * Written into the header by project() and several tests; hidden="no" marks an ordinary
	 * project, and Save as demo turns it into hidden="yes".
	 */
	private static final String OK_HEADER = "<header hidden=\"no\"/>";

	/**
	 * Everything created under this folder is removed after each test, including the projects, the
	 * image zip and the hooplu.home tree built by home().
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The editor is built with this same bundle (see start), so a title looked up here by key
	 * matches the title the editor shows.
	 */
	private final ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
	private final Vector<ModalAnswer> answers = new Vector<ModalAnswer>();
	/**
	 * Read when the test instance is created, before home() can overwrite it, so close() can put
	 * it back; null means the property was unset, which is why close() then clears it.
	 */
	private final String home = System.getProperty("hooplu.home");
	/**
	 * Set by start() or by the startup test; close() cleans up only when it is non-null.
	 */
	private Hooplu editor;

	@After
	public void close() throws Exception {
		if (home == null) {
			System.clearProperty("hooplu.home");
		} else {
			System.setProperty("hooplu.home", home);
		}
		if (editor != null) {
			// Covers both the normal runner and the demo runner, so a process left running by a
			// failed assertion is not left behind after the test.
			for (Process p : new Process[] { editor.vmProcess, editor.vmDemoProcess }) {
				if (p != null) {
					p.destroyForcibly();
				}
			}
			// Disposing on the event thread and waiting ensures the window is gone before the next
			// test builds its own.
			SwingUtilities.invokeAndWait(() -> editor.dispose());
		}
	}

	/* ------------------------------------------------------------------ helpers */

	private static <T> T edt(Callable<T> c) throws Exception {
		// Wrapping the callable in a FutureTask lets its result or exception come back to the test
		// thread; get() does not block here because invokeAndWait returns only after the task has
		// run.
		FutureTask<T> f = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(f);
		return f.get();
	}

	private static void waitUntil(BooleanSupplier c) throws InterruptedException {
		// Checks every 10 ms on the calling thread, not the event thread; after 20000 ms without
		// the condition becoming true, the assertion fails the test with "timed out".
		for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private static <T> T find(Container c, Class<T> cl) {
		for (Component child : c.getComponents()) {
			// Depth first in component order: a container's children are searched before its later
			// siblings, and the first match wins, for example a JOptionPane nested inside a
			// dialog's content pane. Returns null when nothing matches.
			T t = cl.isInstance(child) ? cl.cast(child) : child instanceof Container ? find((Container) child, cl) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Whether a thread of the editor's own (a load or a run) is in progress, or in waitFor if asked. */
	private static boolean busy(boolean inWaitFor) {
		// Stack frames come innermost first, so waiting turns true once a waitFor frame has been
		// seen at or below the current frame. A background run thread blocked in Process.waitFor
		// counts for both modes. A thread that is only loading counts only when inWaitFor is
		// false.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			boolean waiting = false;
			for (StackTraceElement e : t.getValue()) {
				waiting |= e.getMethodName().equals("waitFor");
				// Event-dispatch threads are skipped, so only background threads started from
				// nested classes of Hooplu count as busy.
				if (!t.getKey().getName().startsWith("AWT-EventQueue") && e.getClassName().startsWith(Hooplu.class.getName() + "$")
						&& e.getMethodName().equals("run") && (waiting || !inWaitFor)) {
					return true;
				}
			}
		}
		return false;
	}

	private JDialog dialog(String titleKey) {
		for (Window w : Window.getWindows()) {
			// Matches only a JDialog that is showing and whose title equals the bundle text for
			// the key; the first such window is returned.
			if (w instanceof JDialog && w.isShowing() && rb.getString(titleKey).equals(((JDialog) w).getTitle())) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/**
	 * Answers the next dialog with this title for the user: once it shows, the steps run on the
	 * event thread; a dialog they leave open is cancelled.
	 */
	private void answer(String titleKey, Consumer<JDialog> steps) {
		// The predicate picks the showing dialog with that title. The finally block runs even when
		// the steps throw, and it cancels the dialog only if a file chooser is still open in it; a
		// dialog without a file chooser is left as the steps leave it.
		answers.add(new ModalAnswer(w -> w == dialog(titleKey), w -> {
			JDialog d = (JDialog) w;
			try {
				steps.accept(d);
			} finally {
				if (d.isShowing() && find(d, JFileChooser.class) != null) {
					find(d, JFileChooser.class).cancelSelection();
				}
			}
		}));
	}

	private void choose(String titleKey, File f) {
		answer(titleKey, d -> {
			// The file must be selected before approveSelection, because approving takes whatever
			// file is selected at that moment.
			find(d, JFileChooser.class).setSelectedFile(f);
			find(d, JFileChooser.class).approveSelection();
		});
	}

	private void reply(String titleKey, int option) {
		// Setting the option pane's value closes its dialog and becomes the value the editor's
		// JOptionPane call returns, such as NO_OPTION.
		answer(titleKey, d -> find(d, JOptionPane.class).setValue(option));
	}

	/** Clicks the menu item or toolbar button with this action command, then checks the answers. */
	private void user(String command) throws Throwable {
		user(() -> {
			// Toolbar buttons are listed before the items of each menu, so a toolbar button wins
			// over a menu item with the same action command. Every component of mMenu is cast to
			// JMenu.
			Vector<Component> items = new Vector<Component>(Arrays.asList(editor.tbToolBar.getComponents()));
			for (Component m : editor.mMenu.getComponents()) {
				items.addAll(Arrays.asList(((JMenu) m).getMenuComponents()));
			}
			for (Component c : items) {
				if (c instanceof AbstractButton && command.equals(((AbstractButton) c).getActionCommand())) {
					((AbstractButton) c).doClick();
					return;
				}
			}
			// Thrown on the event thread inside the action, so the failure reaches the test
			// through ModalAnswer.user.
			throw new AssertionError("no item " + command);
		});
	}

	/** Does what a user does on the event thread, then checks the answers given meanwhile. */
	private void user(Runnable action) throws Throwable {
		ModalAnswer.user(action, answers);
	}

	private Hooplu start(String file) throws Exception {
		// The frame is created on the event thread; with a file, the load continues in the
		// background after the constructor returns.
		editor = edt(() -> new Hooplu(rb, file));
		SwingUtilities.invokeAndWait(() -> {
			editor.setSize(1000, 700);
			editor.setVisible(true);
		});
		if (file != null) {
			// Waits until the title begins with the file's name and no editor thread is busy, so
			// tests start from a fully loaded project.
			waitUntil(() -> editor.getTitle().startsWith(new File(file).getName()) && !busy(false));
		}
		return editor;
	}

	/** File › Open with this file chosen, until the load has ended. */
	private void open(File f) throws Throwable {
		// Opening a normal project replaces readDoc. Opening a demo keeps the project and only
		// sets projectFileDemo, hence the second condition in the wait.
		Object before = editor.readDoc;
		choose(Hooplu.PROGRAM_MENU_OPEN, f);
		user(Hooplu.PROGRAM_MENU_OPEN);
		waitUntil(() -> (editor.readDoc != before || f.equals(editor.projectFileDemo)) && !busy(false));
	}

	/**
	 * Writes a project: Program, whose main prints "Hallo Welt" on a Computer that a broken project
	 * never creates (so line 1 calls a method on null), and an empty class Tier.
	 */
	private File project(String name, String header, boolean broken) throws IOException {
		// Shared tail of each constructor: no parameters, no variables and an empty body, closing
		// the signature and the constructor.
		String sig = "<parameters/><variables/><body/></signature></constructor>";
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><project>" + header + "<classes>"
				+ "<class name=\"Program\"><attributes/><constructor counter=\"1\"><signature id=\"Program.Program:0\" owner=\"Program\">" + sig
				+ "<method counter=\"1\" name=\"main\" owner=\"Program\"><signature id=\"Program.main:0\" owner=\"Program\" return_type=\"void\">"
				+ "<parameters/><variables><variable_declaration type=\"Computer\">c</variable_declaration></variables><body>"
				+ (broken ? "" : "<instruction name=\"CreateObject\" object=\"c\" class=\"Computer\"><constructor class=\"Computer\" id=\"Computer.Computer:0\"/></instruction>")
				+ "<instruction name=\"CallMethod\" object=\"c\" method=\"println\"><literal id=\"L:1\">\"Hallo Welt\"</literal><parameter>L:1</parameter>"
				+ "<method id=\"Computer.println:1\" class=\"Computer\"/></instruction></body></signature></method></class>"
				+ "<class name=\"Tier\"><attributes/><constructor counter=\"1\"><signature id=\"Tier.Tier:0\" owner=\"Tier\">" + sig
				+ "</class></classes></project>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private String xml() throws Exception {
		return edt(() -> {
			// Serialises the class manager's XML on the event thread through the default identity
			// transformer, so two projects can be compared as strings.
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			d.appendChild(editor.cm.toXML(d));
			StringWriter w = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(w));
			return w.toString();
		});
	}

	private String tabs() throws Exception {
		return edt(() -> {
			String s = "";
			// Titles in tab order, joined by single spaces and trimmed, for example "Program
			// Tier".
			for (int i = 0; i < editor.tpClassViews.getTabCount(); i++) {
				s += editor.tpClassViews.getTitleAt(i) + " ";
			}
			return s.trim();
		});
	}

	private boolean modified() throws Exception {
		return edt(() -> editor.isProbjectModified());
	}

	/** Class › Create class with this name typed in; returns whether the dialog took it. */
	private boolean createClass(String name) throws Throwable {
		// A one-element array lets the lambda, which runs later on the event thread, report back;
		// it stays false if the dialog never shows.
		boolean[] ok = new boolean[1];
		answer("IDENTIFIER_INPUT_DIALOG.TITLE_CLASS", d -> {
			find(d, JTextField.class).setText(name);
			// The first button found must be OK, which the next line asserts. It is disabled for a
			// name the open project already uses, and then nothing is clicked.
			JButton b = find(d, JButton.class);
			assertEquals(rb.getString("BUTTON.OK"), b.getText());
			ok[0] = b.isEnabled();
			if (ok[0]) {
				b.doClick();
			}
		});
		user(Hooplu.PROGRAM_MENU_CREATE_CLASS);
		return ok[0];
	}

	/** A hooplu.home whose lib/hooplu.jar runs the classes under test. */
	private void home() throws IOException {
		// Creates home/lib under the temporary root; hooplu.home is then set to the home folder.
		File lib = tmp.newFolder("home", "lib");
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The jar holds no classes; closing the stream at once writes only the manifest, whose
		// Class-Path points at the location the editor's classes were loaded from.
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, Hooplu.class.getProtectionDomain().getCodeSource().getLocation().toString());
		new JarOutputStream(new FileOutputStream(new File(lib, "hooplu.jar")), m).close();
		System.setProperty("hooplu.home", lib.getParent());
	}

	/** Whether some part of the class view is painted in the error colour. */
	private static boolean marked(Container c) {
		for (Component child : c.getComponents()) {
			// Recursive; true at the first component whose background equals the standard table's
			// error colour.
			if (ColorTable.getStdColorTable().getErrorColor().equals(child.getBackground())
					|| child instanceof Container && marked((Container) child)) {
				return true;
			}
		}
		return false;
	}

	/** Waits until the run was cancelled and its threads ended; returns whether an error dialog showed. */
	private boolean cancel(String command) throws Throwable {
		// First waits until a runner thread is blocked in waitFor, so the process exists before
		// Cancel is clicked. It then waits until either an error dialog shows or no editor thread
		// is busy.
		waitUntil(() -> busy(true));
		user(command);
		waitUntil(() -> dialog("RUNTIME_ERROR.TITLE") != null || !busy(false));
		return dialog("RUNTIME_ERROR.TITLE") != null;
	}

	/* ------------------------------------------------------------------ jobs */

	@Test
	public void startShowsTheLockedProgramOrTheGivenProject() throws Exception {
		// With no arguments, main opens an unnamed new project whose Program class, constructor
		// and main are locked; Hooplu.mainFrame is polled because the frame appears
		// asynchronously.
		Hooplu.main(new String[0]);
		waitUntil(() -> Hooplu.mainFrame != null && Hooplu.mainFrame.isShowing());
		editor = (Hooplu) Hooplu.mainFrame;
		assertEquals("Unbenannt - " + Hooplu.name + " " + Hooplu.version, editor.getTitle());
		assertEquals("Program", tabs());
		assertTrue(editor.cm.isClassLocked("Program"));
		assertTrue(editor.cm.isMethodLocked("Program.Program:0") && editor.cm.isMethodLocked("Program.main:0"));
		assertTrue(editor.btRun.isEnabled());
		assertFalse(editor.btCancel.isEnabled() || editor.btRunDemo.isEnabled() || editor.btCancelDemo.isEnabled());
		// Disposed here so the frame from the second main call can be told apart by mainFrame !=
		// editor; close() disposes that second frame.
		editor.dispose();

		File f = project("zoo.oop", OK_HEADER, false);
		Hooplu.main(new String[] { f.getPath() });
		waitUntil(() -> Hooplu.mainFrame != editor && Hooplu.mainFrame.isShowing());
		editor = (Hooplu) Hooplu.mainFrame;
		// The file given on the command line loads in the background, so the test waits for the
		// title and for idle threads.
		waitUntil(() -> editor.getTitle().startsWith("zoo.oop - ") && !busy(false));
		assertEquals("Program Tier", tabs());
		assertFalse(modified());
	}

	@Test
	public void newAfterAChangeAsksAndGivesTheLockedProgramOnly() throws Throwable {
		// The header carries an image archive, so New must clear imageArchive as well as the
		// classes.
		start(project("zoo.oop", "<header hidden=\"no\"><image-archives><image-archive>/b.zip</image-archive></image-archives></header>", false).getPath());
		assertTrue(createClass("Hund"));
		assertTrue(modified());
		// Queued before New: the added class makes the project modified, and NO discards it
		// without saving.
		reply("PROGRAM.TITLE.PROJECT_MODIFIED", JOptionPane.NO_OPTION);
		user(Hooplu.PROGRAM_MENU_NEW);
		assertEquals("Program", tabs());
		assertTrue(editor.cm.isClassLocked("Program"));
		assertNull(editor.projectFile);
		assertNull(editor.imageArchive);
		assertTrue(editor.getTitle().startsWith("Unbenannt - "));
		assertFalse(modified());
	}

	@Test
	public void saveAsThenOpenGivesTheSameProject() throws Throwable {
		start(null);
		open(project("hello.oop", OK_HEADER, false));
		assertEquals("Program Tier", tabs());
		assertFalse(modified());
		String before = xml();

		// Chosen without an extension; the editor saves to copy.oop, as asserted next.
		choose(Hooplu.PROGRAM_MENU_SAVE_AS, new File(tmp.getRoot(), "copy"));
		user(Hooplu.PROGRAM_MENU_SAVE_AS);
		File copy = new File(tmp.getRoot(), "copy.oop");
		assertEquals(copy, editor.projectFile);
		assertTrue(editor.getTitle().startsWith("copy.oop - "));
		assertFalse(modified());
		String saved = read(copy);

		user(Hooplu.PROGRAM_MENU_NEW);
		open(copy);
		assertEquals("Program Tier", tabs());
		assertEquals(before, xml());
		assertFalse(modified());

		// A plain Save writes the same bytes as Save As did. Save As onto the existing file asks
		// FILE_EXISTS, which is answered YES and again gives the same bytes.
		user(Hooplu.PROGRAM_MENU_SAVE);
		assertEquals(saved, read(copy));
		choose(Hooplu.PROGRAM_MENU_SAVE_AS, copy);
		reply("PROGRAM.TITLE.FILE_EXISTS", JOptionPane.YES_OPTION);
		user(Hooplu.PROGRAM_MENU_SAVE_AS);
		assertEquals(saved, read(copy));

		// A save that cannot write the file says so.
		assertTrue(copy.delete() && copy.mkdir());
		String[] message = new String[1];
		answer(Hooplu.PROGRAM_MENU_SAVE, d -> {
			message[0] = (String) find(d, JOptionPane.class).getMessage();
			find(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
		});
		user(Hooplu.PROGRAM_MENU_SAVE);
		assertEquals(copy.getPath(), message[0]);
	}

	/** A literal index of an element in a super call, a condition, a new array's length and a return line is saved with it. */
	@Test
	public void elementsWithALiteralIndexAreSavedWithTheirLiteral() throws Throwable {
		// Opens a local variables list with an Integer array a; each signature appends its own
		// closing variables tag.
		String a = "<variables><variable_declaration type='[Integer]'>a</variable_declaration>";
		File f = new File(tmp.getRoot(), "elements.oop");
		// The array length, the condition's argument, the return object and the super call's
		// argument each refer to an element of a through literals L:1 to L:4.
		Files.write(f.toPath(), ("<project>" + OK_HEADER + "<classes><class name='Program'><attributes><variable_declaration type='Integer' owner='Program'>x</variable_declaration></attributes>"
				+ "<constructor counter='1'>"
				+ "<signature id='Program.Program:0' owner='Program'><parameters/><variables/><body/></signature></constructor>"
				+ "<method name='main' counter='1'><signature id='Program.main:0' owner='Program' return_type='void'><parameters/>" + a
				+ "</variables><body><instruction name='CreateArray' object='a' class='Integer'><literal id='L:1'>0</literal><dimension>a[L:1]</dimension></instruction>"
				+ "<instruction name='IfElse'><if and='false'><condition><condition object='x' method='lowerThan' id='Integer.lowerThan:0'>"
				+ "<literal id='L:2'>1</literal><parameter>a[L:2]</parameter></condition></condition><body/></if></instruction></body></signature></method>"
				+ "<method name='ff' counter='1'><signature id='Program.ff:0' owner='Program' return_type='Integer'><parameters/>" + a + "</variables>"
				+ "<body><instruction name='Return' return-object='a[L:3]'><literal id='L:3'>0</literal></instruction></body></signature></method></class>"
				+ "<class name='Tier'><attributes/><constructor counter='1'><signature id='Tier.Tier:0' owner='Tier'>"
				+ "<parameters><variable_declaration type='Integer'>p</variable_declaration></parameters><variables/><body/></signature></constructor></class>"
				+ "<class name='Hund' extends='Tier'><attributes/><constructor counter='1'><signature id='Hund.Hund:0' owner='Hund'><parameters/>" + a
				+ "</variables><body><instruction name='CallConstructor' class='Tier'><literal id='L:4'>1</literal><parameter>a[L:4]</parameter>"
				+ "<constructor class='Tier' id='Tier.Tier:0'/></instruction></body></signature></constructor></class></classes></project>").getBytes(StandardCharsets.UTF_8));
		start(null);
		open(f);
		String before = xml();
		File copy = new File(tmp.getRoot(), "copy.oop");
		choose(Hooplu.PROGRAM_MENU_SAVE_AS, copy);
		user(Hooplu.PROGRAM_MENU_SAVE_AS);
		user(Hooplu.PROGRAM_MENU_NEW);
		open(copy);
		assertEquals("Program Tier Hund", tabs());
		// The XML after reopening the saved copy equals the XML before saving, so every indexing
		// literal survived the round trip.
		assertEquals(before, xml());
	}

	@Test
	public void saveAsDemoWritesAHiddenCopyThatOnlyArmsRunDemo() throws Throwable {
		// Run demo starts the runner, which needs hooplu.home.
		home();
		start(project("game.oop", OK_HEADER, false).getPath());
		user(Hooplu.PROGRAM_MENU_SAVE_AS_DEMO);
		// The demo copy goes next to the project, with ".demo" inserted before the extension:
		// game.oop becomes game.demo.oop.
		File demo = new File(tmp.getRoot(), "game.demo.oop");
		assertTrue(read(demo).contains("<header hidden=\"yes\"/>"));
		// Apart from the hidden flag, the demo file is the same as the saved project.
		assertEquals(read(editor.projectFile).replace("hidden=\"no\"", "hidden=\"yes\""), read(demo));

		Object cm = editor.cm;
		// Opening the demo keeps the current class manager and title; it only enables Run demo.
		open(demo);
		assertSame(cm, editor.cm);
		assertTrue(editor.getTitle().startsWith("game.oop - "));
		assertTrue(editor.btRunDemo.isEnabled());

		user(Hooplu.BUTTON_RUN_DEMO);
		// The runner's last argument is the demo file's absolute path.
		List<String> cmd = editor.vmProcessBuilder.command();
		assertEquals(demo.getAbsolutePath(), cmd.get(cmd.size() - 1));
		assertTrue(editor.btCancelDemo.isEnabled());
		assertFalse(cancel(Hooplu.BUTTON_CANCEL_DEMO));
		assertTrue(editor.btRunDemo.isEnabled());
		assertFalse(editor.btCancelDemo.isEnabled());
	}

	@Test
	public void exportPutsTheJavaSourceOnTheClipboard() throws Throwable {
		start(project("hello.oop", OK_HEADER, false).getPath());
		user(Hooplu.PROGRAM_MENU_EXPORT_CLASS);
		String java = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(java, java.contains("public class Program") && java.contains("c = new Computer();") && java.contains("c.println(\"Hallo Welt\");"));
		// Export class copies only the selected class, which is Program as the first tab.
		assertFalse(java.contains("class Tier"));
		user(Hooplu.PROGRAM_MENU_EXPORT_PROJECT);
		assertEquals(editor.cm.toJava(rb), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		assertTrue(editor.cm.toJava(rb).contains("public class Tier"));
	}

	@Test
	public void theImageArchiveIsWrittenOnSaveAndBelongsToItsProject() throws Throwable {
		File p = project("a.oop", OK_HEADER, false);
		start(p.getPath());
		// An empty file is enough, since only its path is stored in the project.
		File zip = tmp.newFile("bilder.zip");
		choose(Hooplu.PROGRAM_MENU_LOAD_IMAGE_ARCHIVE, zip);
		user(Hooplu.PROGRAM_MENU_LOAD_IMAGE_ARCHIVE);
		user(Hooplu.PROGRAM_MENU_SAVE);
		String archive = "<image-archive>" + zip.getAbsolutePath() + "</image-archive>";
		assertTrue(read(p).contains(archive));

		// Opening a demo keeps a.oop as the project, so Save writes a.oop with its own archive and
		// not the demo's /c.zip.
		open(project("b.demo.oop", "<header hidden=\"yes\"><image-archives><image-archive>/c.zip</image-archive></image-archives></header>", false));
		user(Hooplu.PROGRAM_MENU_SAVE);
		assertTrue(read(p).contains(archive));

		user(Hooplu.PROGRAM_MENU_UNLOAD_IMAGE_ARCHIVE);
		user(Hooplu.PROGRAM_MENU_SAVE);
		assertFalse(read(p).contains("image-archive"));

		// An archive loaded into a.oop is dropped when another project is opened, so c.oop is
		// saved without one.
		choose(Hooplu.PROGRAM_MENU_LOAD_IMAGE_ARCHIVE, zip);
		user(Hooplu.PROGRAM_MENU_LOAD_IMAGE_ARCHIVE);
		File other = project("c.oop", OK_HEADER, false);
		open(other);
		user(Hooplu.PROGRAM_MENU_SAVE);
		assertFalse(read(other).contains("image-archive"));
	}

	@Test
	public void theCloseBoxOffersToSaveAModifiedProject() throws Throwable {
		start(null);
		// The new class makes the project modified, so closing asks; YES leads to Save As with the
		// chosen file.
		assertTrue(createClass("Tier"));
		File f = new File(tmp.getRoot(), "Unbekannt.oop");
		reply("PROGRAM.TITLE.PROJECT_MODIFIED", JOptionPane.YES_OPTION);
		choose(Hooplu.PROGRAM_MENU_SAVE_AS, f);
		user(() -> {
			// the frame's listeners only: its EXIT_ON_CLOSE would end the test run
			for (WindowListener l : editor.getWindowListeners()) {
				l.windowClosing(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING));
			}
		});
		assertTrue(read(f).contains("<class name=\"Tier\">"));
	}

	@Test
	public void createClassAddsATabCheckedAgainstTheOpenProject() throws Throwable {
		start(null);
		// The new class gets its own tab, which is selected, and a default constructor without
		// parameters.
		assertTrue(createClass("Hund"));
		assertEquals("Program Hund", tabs());
		assertEquals("Hund", ((ClassView) editor.tpClassViews.getSelectedComponent()).getClassDef().getClassName());
		assertNotNull(editor.cm.getClassDef("Hund").getConstructors().getSignature(VarDecl.EMPTY_VARDECL_LIST));

		// the names are checked against the opened project, not the one before
		reply("PROGRAM.TITLE.PROJECT_MODIFIED", JOptionPane.NO_OPTION);
		open(project("zoo.oop", OK_HEADER, false));
		assertFalse(createClass("Tier"));
		assertTrue(createClass("Hund"));
		assertEquals("Program Tier Hund", tabs());
	}

	@Test
	public void theAttributeDialogFollowsTheSelectedTab() throws Throwable {
		start(project("zoo.oop", OK_HEADER, false).getPath());
		// The same menu item shows and hides the attribute dialog, and its title follows the
		// selected tab.
		user(Hooplu.PROGRAM_MENU_SHOW_ATTR_DIALOG);
		assertTrue(editor.dAttributes.isVisible());
		assertEquals("Attribute der Klasse Program", editor.dAttributes.getTitle());
		SwingUtilities.invokeAndWait(() -> editor.tpClassViews.setSelectedIndex(1));
		assertEquals("Attribute der Klasse Tier", editor.dAttributes.getTitle());
		user(Hooplu.PROGRAM_MENU_SHOW_ATTR_DIALOG);
		assertFalse(editor.dAttributes.isVisible());
	}

	@Test
	public void clipboardAndLocalHostShowTheirDialogs() throws Throwable {
		start(null);
		// The clipboard monitor is closed by disposing it.
		answer("CLIPBOARD_MONITOR_DIALOG.TITLE_CLIPBOARD", d -> d.dispose());
		user(Hooplu.PROGRAM_MENU_SHOW_CLIPBOARD);
		String[] message = new String[1];
		answer("localhost", d -> message[0] = (String) find(d, JOptionPane.class).getMessage());
		user(Hooplu.PROGRAM_MENU_LOCAL_HOST);
		assertEquals(InetAddress.getLocalHost().toString(), message[0]);
	}

	@Test
	public void runSavesStartsTheRunnerAndCancelEndsItQuietly() throws Throwable {
		home();
		start(null);
		File f = new File(tmp.getRoot(), "neu.oop");
		// The new project was never saved, so Run first asks where to save it; "neu" becomes
		// neu.oop.
		choose(Hooplu.PROGRAM_MENU_SAVE_AS, new File(tmp.getRoot(), "neu"));
		user(Hooplu.BUTTON_RUN);
		assertTrue(f.exists());
		List<String> cmd = editor.vmProcessBuilder.command();
		// The last two arguments are the runner's main class and the project path.
		assertEquals("evnovel.hoopluvm.HoopluVM " + f.getAbsolutePath(), cmd.get(cmd.size() - 2) + " " + cmd.get(cmd.size() - 1));
		assertFalse(editor.btRun.isEnabled());
		Process p = editor.vmProcess;
		assertTrue(p.isAlive());
		assertFalse("Cancel showed a runtime error", cancel(Hooplu.BUTTON_CANCEL));
		assertFalse(p.isAlive());
		assertTrue(editor.btRun.isEnabled());
		assertFalse(editor.btCancel.isEnabled());
	}

	@Test
	public void runWithAnErrorMarksItsLineUntilHidden() throws Throwable {
		home();
		File f = project("err.oop", OK_HEADER, true);
		// as given on a command line, relative to the directory the editor starts in
		start(new File("").getAbsoluteFile().toPath().relativize(f.toPath()).toString());
		// Selects Tier so the test can see the editor switch back to Program when the error is
		// shown.
		SwingUtilities.invokeAndWait(() -> editor.tpClassViews.setSelectedIndex(1));
		ClassView program = (ClassView) editor.tpClassViews.getComponentAt(0);
		assertFalse(marked(program));

		String[] message = new String[1];
		answer("RUNTIME_ERROR.TITLE", d -> message[0] = (String) find(d, JOptionPane.class).getMessage());
		user(Hooplu.BUTTON_RUN);
		// The message lists the error, class, method and line, with each part on its own line.
		assertEquals("Fehler: " + rb.getString("RUNTIME_ERROR.MESSAGE_1") + "\nKlasse: Program\nMethode: main()\nZeile: 1", message[0]);
		assertEquals(0, editor.tpClassViews.getSelectedIndex());
		assertTrue(marked(program));
		assertTrue("Run saves first", read(f).contains("active=\"true\""));

		user(Hooplu.PROGRAM_MENU_HIDE_ERROR_MARK);
		assertFalse(marked(program));
	}
}
