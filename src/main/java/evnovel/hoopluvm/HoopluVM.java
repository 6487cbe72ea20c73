/*
 * Runs a project in a standalone console window. The constructor reads the project XML named by
 * the first argument, builds a ClassManager from its classes element and locks the Program class
 * and its parameterless main. run then starts a thread that creates a Program instance and calls
 * main. Execution errors end in interruptExecution, either directly or through Hooplu.finalizer,
 * which the constructor points at this frame. main shows the frame before calling run, so the
 * constructor's parsing always finishes before any program code runs.
 */
package evnovel.hoopluvm;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.HoopluIcon;
import evnovel.hooplu.editor.InterruptExecution;
import evnovel.hooplu.editor.elements.ExtResourceBundle;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.libs.std.ComputerWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HoopluVM extends JFrame implements InterruptExecution {
	/**
	 * Pixel gap between the frame and the quit dialog, used both to the right of the frame's left
	 * edge and below its bottom edge.
	 */
	static final int INDENT = 5;
	static final String name = "Demo OOP VM";
	/**
	 * Keys looked up in the resource bundle for dialog titles and messages.
	 */
	static final String ERROR_TITLE_TITLE = "ERROR_TITLE.TITLE";
	static final String ERROR_MESSAGE_NO_PROJECT = "ERROR_MESSAGE.NO_PROJECT";
	static final String ERROR_MESSAGE_PROJECT_FILE_NOT_FOUND = "ERROR_MESSAGE.PROJECT_FILE_NOT_FOUND";
	static final String MESAGE_TITLE_TITLE = "MESAGE_TITLE.TITLE";
	static final String MESSAGE_QUIT_VM = "MESSAGE.QUIT_VM";

	public static Vector<Thread> threads = new Vector<Thread>();
	public static JFrame mainFrame;
	ResourceBundle rb;
	JTextArea taConsole;
	ClassManager cm;
	/**
	 * Static so that interruptExecution can put the project path in the error log header.
	 */
	static File projectFile;

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param args
	 * @param rb
	 * @throws HeadlessException
	 */
	public HoopluVM(String title, String[] args, ResourceBundle rb) throws HeadlessException {
		super(title);
		//
		HoopluVM.mainFrame = this;
		Hooplu.mainFrame = this;
		Hooplu.finalizer = this;
		this.rb = rb;
		//
		setIconImage(new ImageIcon(HoopluIcon.OOP_Icon_32x32PNG).getImage());
		// Closing the window ends the whole process, including the program thread.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		//
		taConsole = new JTextArea();
		taConsole.setEditable(false);
		taConsole.setBackground(Color.BLACK);
		taConsole.setForeground(Color.WHITE);
		taConsole.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		//
		Container p = this.getContentPane();
		p.setLayout(new BorderLayout());
		p.add(new JScrollPane(taConsole), BorderLayout.CENTER);
		ComputerWrapper.setConsole(taConsole);
		//
		if (args.length > 0) {
			;
		} else {
			JOptionPane.showMessageDialog(null, rb.getString(ERROR_MESSAGE_NO_PROJECT),
					rb.getString(ERROR_TITLE_TITLE), JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		projectFile = new File(args[0]);
		// A path that does not exist also exits with status 0 after the dialog.
		if (!projectFile.exists()) {
			JOptionPane.showMessageDialog(null, rb.getString(ERROR_MESSAGE_PROJECT_FILE_NOT_FOUND),
					rb.getString(ERROR_TITLE_TITLE), JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// project files must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(projectFile);
			System.out.println("IN: " + document.getClass());
			NodeList nnm = document.getChildNodes();

			boolean done = false;
			// The root is either a classes element, used directly, or a project element whose
			// children supply the classes element and an optional header.
			for (int i = 0; (i < nnm.getLength()) && !done; i++) {
				Node n = nnm.item(i);
				System.out.println(n.getNodeName());
				if (n.getNodeName().equals("classes")) {
					cm = new ClassManager(n);
					done = true;
				} else if (n.getNodeName().equals("project")) {
					NodeList projectNodes = n.getChildNodes();
					Node c = null;
					for (int ii = 0; ii < projectNodes.getLength(); ii++) {
						Node nn = projectNodes.item(ii);
						System.out.println(nn.getNodeName());
						// If several classes children exist, the last one seen is the one used.
						if (nn.getNodeName().equals("classes")) {
							c = nn;
						} else if (nn.getNodeName().equals("header")) {
							Node header = nn;
							NodeList headerNodes = header.getChildNodes();
							if ((header != null) && header.hasChildNodes()) {
								headerNodes = header.getChildNodes();
								for (int iii = 0; iii < headerNodes.getLength(); iii++) {
									Node headerChild = headerNodes.item(iii);
									System.out.println(headerChild.getNodeName());
									// Each image-archive entry wraps the current context loader in
									// a new one. With two entries, the second loader has the first
									// as its parent, so classes and resources in both archives can
									// be found.
									if (headerChild.getNodeName().equals("image-archives") && headerChild.hasChildNodes()) {
										NodeList archiveNodes = headerChild.getChildNodes();
										for (int iiii = 0; iiii < archiveNodes.getLength(); iiii++) {
											Node archiveNode = archiveNodes.item(iiii);
											System.out.println(headerChild.getNodeName());
											if (archiveNode.getNodeName().equals("image-archive")) {
												// add the image archive to the context class path
												try {
													// The element text is read as a file path; a
													// relative path resolves against the working
													// directory.
													URL archiveUrl = new File(archiveNode.getTextContent()).toURI().toURL();		
													ClassLoader sys=Thread.currentThread().getContextClassLoader();		
													// The context loader is no URLClassLoader since Java 9,
													// so a new loader over the archive, with the current one
													// as parent, becomes it; the program's threads, started
													// later from this thread, inherit it.
													Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { archiveUrl }, sys));
												} catch (MalformedURLException mue) {
													// A bad archive entry is only printed, and parsing
													// goes on with the next entry.
													mue.printStackTrace();
												} catch (SecurityException se) {
													se.printStackTrace();
												} catch (IllegalArgumentException iae) {
													iae.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					}
					// The manager is built after the loop, so the classes element is found whether
					// it comes before or after the header.
					cm = new ClassManager(c);
				}
			}
			// A missing Program class leaves md null, so nothing is locked below.
			ClassDef cls = cm.getClassDef("Program");
			MethodDef md = cls == null ? null : cls.getMethod("main");
			MethodDef.Signature s = null;
			if (md != null) {
				// When no parameterless signature is returned, s stays null and nothing is locked.
				s = md.getSignature(VarDecl.EMPTY_VARDECL_LIST);
			}
			if (cls != null && s != null) {
				cm.lockClass("Program", ClassManager.LOCK);
				cm.lockMethod("<COMPUTER>", s.getId(), ClassManager.LOCK);
			}
		} catch (SAXException e) {
			e.printStackTrace();
			System.exit(-1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-2);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			System.exit(-3);
		}
	}

	/**
	 * Runs the program on a separate thread so the caller returns at once. That thread, not the
	 * window, ends the process once the quit dialog is closed.
	 */
	public void run() {
		// Created from the thread that ran the constructor, so it inherits the context class
		// loader extended with the image archives.
		Thread t = new Thread() {
			@Override
			public void run() {
				String clName = "Program";
				String mName = "main";
				ClassDef cd = cm.getClassDef(clName);
				System.out.println("Execution start...");
				try {
					// Program needs a constructor with no parameters; if it is missing, execution
					// is ended before it starts.
					MethodDef.Signature constructor = cd == null ? null
							: cd.getConstructors().getSignature(VarDecl.EMPTY_VARDECL_LIST);
					if (constructor == null) {
						Hooplu.finalizer.interruptExecution(
								new IllegalStateException(clName + " has no constructor without parameters"));
						return;
					}
					// The instance is built from the parameterless constructor's id with the
					// manager's literal pool, and main is then called by name with no arguments.
					ObjectInstance oi = ObjectInstance.create(cd, cm, cm.getLiteralPool(),
							constructor.getId(),
							ObjectInstance.EMPTY_PARAMETER_LIST, new Counter(1));
					oi.executeMethod(mName, ObjectInstance.EMPTY_PARAMETER_LIST);
				} catch (ExecutionException ex) {
					// With finalizer set to this frame, interruptExecution always exits, so the
					// quit dialog below appears only after main returns normally.
					Hooplu.finalizer.interruptExecution(ex);
				}
				System.out.println("...end");
				JOptionPane pane = new JOptionPane(rb.getString(MESSAGE_QUIT_VM), JOptionPane.INFORMATION_MESSAGE,
						JOptionPane.DEFAULT_OPTION);
				JDialog dialog = pane.createDialog(rb.getString(MESAGE_TITLE_TITLE));
				dialog.setIconImage(getIconImage());
				dialog.setModal(true);
				Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
				int frameHeight = getHeight();
				Point location = getLocation();
				int paneHeight = pane.getHeight();
				// The dialog's top goes INDENT pixels below the frame but is clamped so the pane
				// stays on screen. For example, a frame at y=20 that is 300 high on a 768-high
				// screen gives min(768 - paneHeight, 325); a 120-high pane goes at 325.
				dialog.setLocation(location.x + INDENT,
						Math.min(scrSize.height - paneHeight, location.y + frameHeight + INDENT));
				dialog.setVisible(true);
				// Reached only after the modal dialog is closed, because setVisible blocks until
				// then.
				System.exit(0);
			}
		};
		// As a daemon, the thread does not keep the JVM alive on its own.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void interruptExecution(RuntimeException e) {
		e.printStackTrace();
		if (e instanceof ExecutionException) {
			ExecutionException ex = (ExecutionException) e;
			MethodDef.Signature sig = ex.getMethodSignature();
			String paramNames = "";
			String sep = "";
			// An error raised outside any signature, such as a missing main, carries no signature.
			VarDecl[] params = sig == null ? VarDecl.EMPTY_VARDECL_LIST : sig.getParams();
			for (int i = 0; i < params.length; i++) {
				paramNames += sep + params[i].getVarName();
				sep = ",";
			}
			// An error of type 3, for example, prints Errorcode=103 and later exits with 103.
			System.err.println("Errorcode=" + (100 + ex.getType()));
			sig = ex.getMethodSignature();
			String paramTypes = "";
			sep = "";
			params = sig == null ? VarDecl.EMPTY_VARDECL_LIST : sig.getParams();
			// The parameter types are joined with commas and no spaces. An error without a
			// signature gives an empty list.
			for (int i = 0; i < params.length; i++) {
				paramTypes += sep + params[i].getVarType();
				sep = ",";
			}
			Properties errorProps = new Properties();
			errorProps.setProperty("CLASS_NAME", ex.getObject().getClassDef().getClassName());
			errorProps.setProperty("METHOD_NAME", ex.getMethod());
			errorProps.setProperty("METHOD_PARAMETER_LIST", paramTypes);
			errorProps.setProperty("LINE_NUMBER", "" + ex.getLine());
			// A failure to write the log is only printed, and the exit below still follows.
			try {
				errorProps.store(new FileOutputStream(new File(System.getProperty("java.io.tmpdir"),
						"error.log")), "Project: " + projectFile.getAbsolutePath());
			} catch (FileNotFoundException ioe) {
				ioe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			System.exit(100 + ex.getType());
		}
		System.exit(-1);
	}

	/**
	 * Prints every system property to standard output, then builds, sizes and shows the frame
	 * before starting execution.
	 */
	public static void main(String[] args) {
		Properties props = System.getProperties();
		Enumeration<Object> keys = props.keys();
		while (keys.hasMoreElements()) {
			Object obj = keys.nextElement();
			System.out.println(obj + "=" + props.getProperty(obj.toString()));
		}
		ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
		HoopluVM vm = new HoopluVM(name + " Version 0.1.20180418", args, rb);
		Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = new Dimension(400, 300);
		vm.pack();
		// The 400x300 size is capped by the screen. On a 1024x768 screen the frame stays 400x300;
		// on a screen 320 wide it becomes 320x300.
		vm.setSize(new Dimension(Math.min(scrSize.width, frameSize.width), Math.min(scrSize.height, frameSize.height)));
		vm.setLocation(20, 20);
		vm.setVisible(true);
		// Called last, so the console window is visible before the program writes to it.
		vm.run();
	}
}
