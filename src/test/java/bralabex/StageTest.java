/*
 * Runs a script project through the interpreter the way the runner does and checks the stage's key
 * state. The first test parses the project XML into a ClassManager, builds a Program, and runs its
 * main, which creates a Spiel (a script subclass of Stage) and starts its game loop;
 * Program.ship() then hands back the very StageObject that the loop moves. The second test opens a
 * bare Stage and sends key events to its canvas. Both tests open dialogs that closeStages disposes
 * by title after each test.
 */
package bralabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Node;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.libs.sgame.StageObjectWrapper;

/**
 * A script game run as the runner runs it, and the stage's key state.
 */
public class StageTest {

	/**
	 * Program.main makes a Spiel (a script subclass of Stage) and runs its game loop; Spiel's
	 * constructor puts a "ship" with a sprite from the image archive on it, and its run() moves the
	 * ship and switches to the sprite "b". Program.ship() returns the ship.
	 */
	static final String PROJECT = """
			<project><header><image-archives/></header><classes>
			<class name="Program">
			  <attributes><variable_declaration type="Spiel" owner="Program">s</variable_declaration></attributes>
			  <constructor counter="1"><signature id="Program.Program:0" owner="Program"><parameters/><variables/><body/></signature></constructor>
			  <method name="main" counter="1"><signature id="Program.main:0" owner="Program" return_type="void"><parameters/><variables/><body>
			    <instruction name="CreateObject" object="s" class="Spiel"><constructor class="Spiel" id="Spiel.Spiel:0"/></instruction>
			    <instruction name="CallMethod" object="s" method="startSingle">
			      <literal id="L:1">5</literal><parameter>L:1</parameter><method id="Stage.startSingle:0" class="Stage"/></instruction>
			  </body></signature></method>
			  <method name="ship" counter="1"><signature id="Program.ship:0" owner="Program" return_type="StageObject"><parameters/>
			    <variables><variable_declaration type="StageObject">o</variable_declaration></variables><body>
			    <instruction name="CallMethod" object="s" method="getStageObjectByName" result_to="o">
			      <literal id="L:2">"ship"</literal><parameter>L:2</parameter><method id="Stage.getStageObjectByName:0" class="Stage"/></instruction>
			    <instruction name="Return" return-object="o"/>
			  </body></signature></method>
			</class>
			<class name="Spiel" extends="Stage">
			  <attributes><variable_declaration type="StageObject" owner="Spiel">ship</variable_declaration></attributes>
			  <constructor counter="1"><signature id="Spiel.Spiel:0" owner="Spiel"><parameters/><variables/><body>
			    <instruction name="CallConstructor" class="Stage">
			      <literal id="L:3">"Spiel"</literal><literal id="L:4">120</literal><literal id="L:5">80</literal>
			      <parameter>L:3</parameter><parameter>L:4</parameter><parameter>L:5</parameter><constructor class="Stage" id="Stage.Stage:0"/></instruction>
			    <instruction name="CreateObject" object="ship" class="StageObject">
			      <literal id="L:6">"ship"</literal><literal id="L:7">20</literal><literal id="L:8">40</literal><literal id="L:9">"spiel/a.png"</literal><literal id="L:10">1</literal>
			      <parameter>L:6</parameter><parameter>L:7</parameter><parameter>L:8</parameter><parameter>L:9</parameter><parameter>L:10</parameter>
			      <constructor class="StageObject" id="StageObject.StageObject:0"/></instruction>
			    <instruction name="CallMethod" object="ship" method="addSprite">
			      <literal id="L:11">"b"</literal><literal id="L:12">"spiel/b.png"</literal><parameter>L:11</parameter><parameter>L:12</parameter>
			      <method id="StageObject.addSprite:0" class="StageObject"/></instruction>
			    <instruction name="CallMethod" object="this" method="addStageObject"><parameter>ship</parameter><method id="Stage.addStageObject:0" class="Stage"/></instruction>
			  </body></signature></constructor>
			  <method name="run" counter="1"><signature id="Spiel.run:0" owner="Spiel" return_type="void"><parameters/><variables/><body>
			    <instruction name="CallMethod" object="ship" method="moveForward">
			      <literal id="L:13">1.5</literal><parameter>L:13</parameter><method id="StageObject.moveForward:0" class="StageObject"/></instruction>
			    <instruction name="CallMethod" object="ship" method="setSprite">
			      <literal id="L:14">"b"</literal><parameter>L:14</parameter><method id="StageObject.setSprite:0" class="StageObject"/></instruction>
			  </body></signature></method>
			</class>
			</classes></project>
			""";

	/** Closes the stages these tests opened, which also ends a game loop. */
	@After
	public void closeStages() {
		for (Window w : Window.getWindows()) {
			// The titles match the two stages these tests create: "Spiel", passed by Spiel's
			// CallConstructor, and "Keys".
			if (w instanceof JDialog && ("Spiel".equals(((JDialog) w).getTitle()) || "Keys".equals(((JDialog) w).getTitle()))) {
				w.dispose();
			}
		}
	}

	@Test
	public void scriptStageSubclassMovesItsObjectInTheGameLoop() throws Exception {
		ClassLoader saved = Thread.currentThread().getContextClassLoader();
		// Image names are resolved through the context class loader, as StageObjectTest shows, so
		// the ship's sprites spiel/a.png (4x4) and spiel/b.png (8x2) must be reachable while the
		// project runs.
		Thread.currentThread().setContextClassLoader(StageObjectTest.archiveLoader("spiel/a.png", 4, 4, "spiel/b.png", 8, 2));
		try {
			Node classes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(PROJECT.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("classes").item(0);
			ClassManager cm = new ClassManager(classes);
			ClassDef cd = cm.getClassDef("Program");
			// Program is built with its constructor that takes no parameters, looked up by the
			// empty declaration list.
			ObjectInstance program = ObjectInstance.create(cd, cm, cm.getLiteralPool(),
					cd.getConstructors().getSignature(VarDecl.EMPTY_VARDECL_LIST).getId(),
					ObjectInstance.EMPTY_PARAMETER_LIST, new Counter(1));
			program.executeMethod("main", ObjectInstance.EMPTY_PARAMETER_LIST);

			// The wrapper's value is the live ship object, so later reads see each step of the
			// loop.
			StageObject ship = ((StageObjectWrapper) program.executeMethod("ship", ObjectInstance.EMPTY_PARAMETER_LIST)).getValue();
			// Polls every 10 ms for up to 3 s. The ship starts at x=20 and each run() adds 1.5, so
			// x first passes 30 after 7 runs: 20 + 7 * 1.5 = 30.5.
			long end = System.currentTimeMillis() + 3000;
			while (ship.getX() < 30 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertTrue(ship.getX() >= 30);
			// Moving forward leaves y at its start value of 40.
			assertEquals(40, ship.getY(), 1e-9);
			// A width of 8 shows that run() has switched the ship to sprite "b", the 8x2 image, in
			// place of the 4-wide one.
			assertEquals(8, ship.area().getBounds2D().getWidth(), 1e-9);
		} finally {
			// Restored in finally so that a failed assertion does not leave the archive loader on
			// the thread.
			Thread.currentThread().setContextClassLoader(saved);
		}
	}

	@Test
	public void keyEventsOnTheStageSetTheKeyState() throws Exception {
		Stage stage = new Stage(null, "Keys", 50, 50);
		Component canvas = null;
		for (Window w : Window.getWindows()) {
			// Window.getWindows also lists disposed windows, so isDisplayable skips a "Keys"
			// dialog left from an earlier run.
			if (w.isDisplayable() && w instanceof JDialog && "Keys".equals(((JDialog) w).getTitle())) {
				// The first component of the content pane is taken as the canvas that gets the key
				// listener.
				canvas = ((JDialog) w).getContentPane().getComponent(0);
			}
		}
		key(canvas, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT);
		assertTrue(stage.isKeyPressed("LEFT"));
		// The test expects key names to match in any case.
		assertTrue(stage.isKeyPressed("left"));
		assertFalse(stage.isKeyPressed("RIGHT"));
		// An unknown key name is expected to give false, not an error.
		assertFalse(stage.isKeyPressed("NO_SUCH_KEY"));

		key(canvas, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT);
		// Releasing the key clears its state again.
		assertFalse(stage.isKeyPressed("LEFT"));
	}

	private static void key(Component c, int id, int code) throws Exception {
		// The event is dispatched on the event dispatch thread, and invokeAndWait returns only
		// after it has been handled, so the key state is already set when the assertion reads it.
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new KeyEvent(c, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}
}
