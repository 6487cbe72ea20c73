package evnovel.hooplu.editor.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.LiteralPool;

import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The rules of the hidden editor controls that the code lines and headers rest on.
 */
public class HiddenElementTest {

	private JFrame frame;

	@After
	public void tearDown() throws Exception {
		onEdt(() -> {
			if (frame != null) {
				frame.dispose();
			}
			HiddenElement.clearAllMouseHandler();
		});
	}

	/** Runs the test steps on the event thread and passes their failure on. */
	private static void onEdt(Runnable steps) throws Exception {
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				steps.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new Exception(failure[0]);
		}
	}

	private void show(JComponent... cs) {
		JPanel p = new JPanel();
		for (JComponent c : cs) {
			p.add(c);
		}
		frame = new JFrame();
		frame.add(p);
		frame.pack();
		frame.setLocation(0, 0);
		frame.setVisible(true);
	}

	/** The mouse comes to point at the element's text. */
	private static void pointAt(HiddenElement he) {
		he.label.dispatchEvent(new MouseEvent(he.label, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false));
	}

	private static List<Object> items(HiddenObjectSelection hos) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < hos.osf.cbObjects.getItemCount(); i++) {
			l.add(hos.osf.cbObjects.getItemAt(i));
		}
		return l;
	}

	@Test
	public void lockedControlNeverRevealsItsEditor() throws Exception {
		onEdt(() -> {
			HiddenButton btName = new HiddenButton();
			btName.setText("move");
			// As CodeLineConstructorCall: a locked box whose text is set by the program.
			HiddenComboBox cbSuper = new HiddenComboBox();
			cbSuper.setEditable(false);
			cbSuper.getEditableComp().addItem("super");
			int[] prepared = { 0 };
			cbSuper.addHiddenComboboxPreparedListener(e -> prepared[0]++);
			show(btName, cbSuper);

			pointAt(btName);
			assertTrue(btName.getEditableComp().isVisible());
			btName.setEditable(false);
			assertFalse(btName.getEditableComp().isVisible());
			pointAt(btName);
			assertFalse(btName.getEditableComp().isVisible());
			assertTrue(btName.label.isVisible());

			pointAt(cbSuper);
			assertFalse(cbSuper.getEditableComp().isVisible());
			assertEquals(0, prepared[0]);
			assertEquals("super", cbSuper.getLabelText());
		});
	}

	@Test
	public void methodSelectionFilledFromAClassFiresNoSelectionEvent() throws Exception {
		onEdt(() -> {
			ClassManager cm = new ClassManager();
			HiddenMethodSelection cbMethods = new HiddenMethodSelection(null);
			List<ItemEvent> events = new ArrayList<ItemEvent>();
			cbMethods.addItemListener(events::add);
			JComboBox<String> box = cbMethods.getEditableComp();

			// As CodeLineMethodCall for an Integer object.
			cbMethods.setClassDef(cm.getClassDef("Integer"), false);
			assertEquals(0, events.size());
			assertEquals("add", box.getSelectedItem());
			assertEquals("add", cbMethods.getLabelText());

			// As the for loop's condition: only the methods that return Boolean.
			cbMethods.setClassDef(cm.getClassDef("Integer"), "Boolean");
			assertEquals(0, events.size());
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < box.getItemCount(); i++) {
				names.add(box.getItemAt(i));
			}
			assertEquals(Arrays.asList("equal", "greaterThan", "greaterThanOrEqual", "lowerThan", "lowerThanOrEqual"), names);

			// The user's choice is heard, from the box the listeners compare with.
			box.setSelectedItem("lowerThan");
			ItemEvent last = events.get(events.size() - 1);
			assertEquals(ItemEvent.SELECTED, last.getStateChange());
			assertSame(box, last.getSource());
			assertEquals("lowerThan", cbMethods.getLabelText());
		});
	}

	@Test
	public void objectSelectionOffersTheObjectsOfTheTypeTheLineAsksFor() throws Exception {
		onEdt(() -> {
			ClassManager cm = new ClassManager();
			ClassDef ball = cm.createClassDef("Ball");
			cm.createClassDef("Box");
			ball.addAttribute("i", "Integer");
			ball.addAttribute("arr", "[Integer]");
			ball.addAttribute("s", "String");
			ball.addAttribute("bx", "Box");
			Context ctx = ball.getContext();
			LiteralPool lp = cm.getLiteralPool();

			// CodeLineMethodCall's return target: an empty entry (no assignment) comes first.
			HiddenObjectSelection assign = new HiddenObjectSelection(ctx, lp);
			assign.setItems("Integer");
			assertEquals(Arrays.asList("", "arr", "i"), items(assign));
			assertEquals("", assign.getSelectedObject());

			// CodeLineCreateObject: no "this", only objects whose class has a constructor.
			HiddenObjectSelection create = new HiddenObjectSelection(ctx, lp);
			create.setHasConstr(true);
			create.setItems(false);
			assertEquals(Arrays.asList("arr", "i", "s"), items(create));

			// CodeLineCreateArray: the arrays, each as a whole.
			HiddenObjectSelection array = new HiddenObjectSelection(ctx, lp);
			array.setArrayTypeOnly(true);
			array.setItems(false);
			assertEquals(Arrays.asList("arr"), items(array));
			assertEquals("arr", array.getSelectedObject());
		});
	}

	@Test
	public void integerFieldKeepsItsLastValidValue() throws Exception {
		onEdt(() -> {
			// As CodeLineCreateArray's dimension, whose listener reads the value.
			HiddenIntSelectionField isfDimension = new HiddenIntSelectionField(new ClassManager().createClassDef("Ball").getContext());
			List<String> heard = new ArrayList<String>();
			isfDimension.addHiddenIntSelectionFieldValueChangedListener(() -> heard.add(isfDimension.getValue()));
			show(isfDimension);
			for (String typed : new String[] { "3", "4x" }) {
				pointAt(isfDimension);
				isfDimension.getEditableComp().ifInput.setText(typed);
				isfDimension.hideEditableComponent();
			}
			assertEquals("3", isfDimension.getLabelText());
			assertEquals(1, heard.size());
			// Listeners of the field itself hear of an edit when it loses the focus.
			IntegerField field = isfDimension.getEditableComp().ifInput;
			List<Integer> told = new ArrayList<Integer>();
			field.addIntegerValueChangedListener(evt -> told.add(evt.getNewValue()));
			field.setText("7");
			field.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			assertEquals(Arrays.asList(7), told);
		});
	}

	@Test
	public void textFieldFiresTextChangedEventWhenAnEditIsTakenOver() throws Exception {
		onEdt(() -> {
			HiddenTextField tfComment = new HiddenTextField();
			List<TextChangedEvent> events = new ArrayList<TextChangedEvent>();
			tfComment.addTextChangedListener(events::add);
			tfComment.setStaticText("old");
			show(tfComment);

			// The mouse leaving it takes the edit over; an unchanged text is no change.
			pointAt(tfComment);
			tfComment.getEditableComp().setText("new");
			tfComment.hideEditableComponent();
			pointAt(tfComment);
			tfComment.hideEditableComponent();
			assertEquals(1, events.size());
			assertSame(tfComment, events.get(0).target);
			assertEquals("new", events.get(0).getNewText());
			assertEquals("new", tfComment.getLabelText());
		});
	}
}
