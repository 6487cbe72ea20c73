import evnovel.hooplu.edt.ClassAPI;
import evnovel.hooplu.edt.Environment;
import evnovel.hooplu.edt.VarDeclaration;
import evnovel.hooplu.edt.gui.CodeContainer;
import evnovel.hooplu.edt.gui.MethodCall;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows the method-call line editor of {@code evnovel.hooplu.edt}: a {@link CodeContainer} with two
 * {@link MethodCall} lines over an environment of three objects; a call of counter.get offers the
 * INT object n for its result. Right-click a line for its popup.
 */
public class CodeContainerExample {

	public static void main(String[] args) {
		// Swing components must be built and shown on the event dispatch thread, so all setup runs
		// inside invokeLater.
		SwingUtilities.invokeLater(() -> {
			ClassAPI computer = new ClassAPI("Computer");
			computer.addMethod("print", ClassAPI.VOID, new VarDeclaration[] { new VarDeclaration("text", ClassAPI.STRING) });
			computer.addMethod("wait", ClassAPI.VOID, new VarDeclaration[] { new VarDeclaration("ms", ClassAPI.INT) });
			ClassAPI counter = new ClassAPI("Counter");
			counter.addMethod("add", ClassAPI.VOID, new VarDeclaration[] { new VarDeclaration("n", ClassAPI.INT) });
			counter.addMethod("reset", ClassAPI.VOID, new VarDeclaration[0]);
			counter.addMethod("get", ClassAPI.INT, new VarDeclaration[0]);

			Environment env = new Environment();
			env.addObject("computer", computer);
			env.addObject("counter", counter);
			// The object n has the class INT, the result type of counter.get, so a call of get can
			// offer n for its result.
			env.addObject("n", new ClassAPI(ClassAPI.INT));

			// getBundle throws MissingResourceException when no bundle named HOOPLU is on the
			// class path.
			ResourceBundle rb = ResourceBundle.getBundle("HOOPLU");
			CodeContainer code = new CodeContainer(env, rb);
			code.addLine(new MethodCall(env, rb));
			code.addLine(new MethodCall(env, rb));

			JFrame f = new JFrame("CodeContainer");
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			f.add(code);
			f.setSize(600, 250);
			f.setVisible(true);
		});
	}
}
