/*
 * Modal progress dialog that shows a message label above a percentage bar and is fed through the
 * ProgressNextStep callback. Callers set the step count first with setNumberOfSteps, which also
 * resets the bar to zero. Each notifyNextStep then advances the step counter on the Swing event
 * thread and recomputes the percentage. Showing the dialog places it over the main frame.
 */
package evnovel.hooplu.editor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class LoadProgressDialog extends JDialog implements ProgressNextStep{
	ResourceBundle rb;
	JLabel lbMessage;
	JProgressBar pbProgress;
	
	/**
	 * setNumberOfSteps keeps nos at least 1 for the division in notifyNextStep; cs counts the
	 * steps reported so far.
	 */
	int nos, // number of steps
		cs; // current step
	
	public LoadProgressDialog(JFrame parent, ResourceBundle rb){
		super(parent,true);
		this.rb = rb;
		setTitle(rb.getString("LOAD_PROGRESSS_DIALOG.TITLE"));
		// Closing from the title bar is ignored, so the dialog stays up until code hides it.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		GridBagLayout l = new GridBagLayout();
		setLayout(l);
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.RELATIVE;
		c.insets = new Insets(10,10,5,10);
		c.anchor = GridBagConstraints.SOUTH;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.weighty = 0.5;
		lbMessage = new JLabel("");
		l.addLayoutComponent(lbMessage, c);
		add(lbMessage);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5,10,10,10);
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 0.5;
		pbProgress = new JProgressBar(0,100);
		l.addLayoutComponent(pbProgress,c);
		add(pbProgress);
		pbProgress.setStringPainted(true);
		
		setPreferredSize(new Dimension(300,100));
	}
	
	public void setVisible(boolean b){		
		if(b && Hooplu.mainFrame != null){
			int x = Hooplu.mainFrame.getX();
			int y = Hooplu.mainFrame.getY();
			int w = Hooplu.mainFrame.getWidth();
			int h = Hooplu.mainFrame.getHeight();		
			int dw = getWidth();
			int dh = getHeight();		
			// Centres the dialog's current size on the main frame, clamping each coordinate to at
			// least 10.
			setLocation(Math.max(x + ((w - dw)/2),10), Math.max(y +((h - dh)/2), 10));
		}
		super.setVisible(b);
	}
	
	public void setNumberOfSteps(int nos){
		this.nos = Math.max(nos, 1);
		cs = 0;
		pbProgress.setValue(0);
		pbProgress.setString("0%");
	}
	
	@Override
	public void notifyNextStep(String message) {
		final String msg = message;
		// The counter and widgets are changed only on the event thread, so steps can be reported
		// from another thread.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				lbMessage.setText(msg);
				cs++;
				// The arithmetic is integer, so with nos 3 one step gives 100*1/3 = 33 and
				// Math.round receives an already truncated value.
				int v = Math.round(100 * cs / nos);
				pbProgress.setValue(v);
				pbProgress.setString(v + "%");
				System.out.println("next step v=" + v);
			}
		});
	}
	
	public void setProjectName(String projectName){
		// Appends the project name after the localised base title.
		setTitle(rb.getString("LOAD_PROGRESSS_DIALOG.TITLE") + " " + projectName);
	}
}
