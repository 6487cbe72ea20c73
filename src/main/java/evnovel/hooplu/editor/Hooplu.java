/*
 * Provides a Swing editor window for a project of class definitions held in a ClassManager, with
 * one ClassView tab per class that is given a tab. Menu items and toolbar buttons all report to
 * actionPerformed, which dispatches on action commands that double as resource-bundle keys.
 * readProject parses an XML project file on a background thread and replaces cm and the tabs,
 * while save, saveAs and the demo export write cm under a header built by createProjectHeader.
 * readDoc is a normalized XML snapshot of cm taken after every load, save or new project, and
 * isProbjectModified compares the live state against it. runProject saves, starts HoopluVM as a
 * separate Java process, drains its output, and on an error exit code reads error.log to mark the
 * failing line.
 */
package evnovel.hooplu.editor;

import evnovel.hooplu.editor.elements.AttributeDialog;
import evnovel.hooplu.editor.elements.ClassDeleteEvent;
import evnovel.hooplu.editor.elements.ClassDeleteListener;
import evnovel.hooplu.editor.elements.ClassView;
import evnovel.hooplu.editor.elements.ClipboardMonitorDialog;
import evnovel.hooplu.editor.elements.ExtResourceBundle;
import evnovel.hooplu.editor.elements.HiddenElement;
import evnovel.hooplu.editor.elements.IdentifierInputDialog;
import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.ConstructorDef;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hoopluvm.HoopluVM;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The frame is its own listener for menu and toolbar actions, class deletion requests from the
 * views, window events, system clipboard ownership and tab selection changes, so all user-driven
 * control flow enters through the overridden callbacks below.
 */
public class Hooplu extends JFrame implements ActionListener, ClassDeleteListener, WindowListener, ClipboardOwner, ChangeListener{

    /**
     * Each of these strings serves two purposes: it is looked up in the resource bundle for the
     * visible label, and it is set as the action command that actionPerformed compares against.
     * Changing a value therefore changes both the bundle entry that must exist and the dispatch
     * key.
     */
    static final String PROGRAM_TITLE_UNTITLED = "PROGRAM.TITLE.UNTITLED";
    
    static final String PROGRAM_MENU_NEW = "PROGRAM.MENU.NEW";
    static final String PROGRAM_MENU_OPEN = "PROGRAM.MENU.OPEN";    
    static final String PROGRAM_MENU_SAVE = "PROGRAM.MENU.SAVE";
    static final String PROGRAM_MENU_SAVE_AS = "PROGRAM.MENU.SAVE_AS";
    static final String PROGRAM_MENU_SAVE_AS_DEMO = "PROGRAM.MENU.SAVE_AS_DEMO";
    static final String PROGRAM_MENU_EXPORT_PROJECT = "PROGRAM.MENU.EXPORT_PROJECT";
    static final String PROGRAM_MENU_CREATE_CLASS = "PROGRAM.MENU.CREATE_CLASS";
    static final String PROGRAM_MENU_EXPORT_CLASS = "PROGRAM.MENU.EXPORT_CLASS";
    static final String PROGRAM_MENU_LOAD_IMAGE_ARCHIVE = "PROGRAM.MENU.LOAD_IMAGE_ARCHIVE";
    static final String PROGRAM_MENU_UNLOAD_IMAGE_ARCHIVE = "PROGRAM.MENU.UNLOAD_IMAGE_ARCHIVE";
    /**
     * These keys use an underscore after PROGRAM rather than a dot, and they are looked up in the
     * bundle exactly as spelled, so the bundle entries must use the same spelling.
     */
    static final String PROGRAM_MENU_SHOW_ATTR_DIALOG = "PROGRAM_MENU.SHOW_ATTR_DIALOG";
    static final String PROGRAM_MENU_HIDE_ERROR_MARK = "PROGRAM_MENU.HIDE_ERROR_MARK";
    static final String PROGRAM_MENU_SHOW_CLIPBOARD = "PROGRAM_MENU.SHOW_CLIPBOARD";
    static final String PROGRAM_MENU_LOCAL_HOST = "PROGRAM_MENU.LOCAL_HOST";
    
    static final String PROGRAM_QUIT = "PROGRAM.MENU.QUIT";
    
    static final String BUTTON_RUN = "BUTTON.RUN";
    static final String BUTTON_CANCEL = "BUTTON.CANCEL";
    static final String BUTTON_RUN_DEMO = "BUTTON.RUN_DEMO";
    static final String BUTTON_CANCEL_DEMO = "BUTTON.CANCEL_DEMO";
    
    static final String FILE_OOP_DESCRIPTION = "FILE_OOP.DESCRIPTION";
    static final String FILE_ZIP_DESCRIPTION = "FILE_ZIP.DESCRIPTION";
        
    /**
     * Property names read from the error.log file in the temp directory after a VM run exits with
     * an error code; any name that is absent falls back to "?".
     */
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String METHOD_NAME = "METHOD_NAME";
    public static final String METHOD_PARAMETER_LIST = "METHOD_PARAMETER_LIST";
    public static final String LINE_NUMBER = "LINE_NUMBER"; 
    
    /**
     * An exit code of ERROR_OFFS or more is treated as a runtime error, and the amount above it
     * selects the message. For example, exit code 103 gives errorType 3, which looks up the key
     * RUNTIME_ERROR_MESSAGE plus "3".
     */
    public static final int ERROR_OFFS = 100;
    
    private static final String RUNTIME_ERROR_TITLE = "RUNTIME_ERROR.TITLE";
      private static final String RUNTIME_ERROR_LABEL_MESSAGE = "RUNTIME_ERROR.LABEL_MESSAGE";
      private static final String RUNTIME_ERROR_LABEL_CLASS = "RUNTIME_ERROR.LABEL_CLASS";
      private static final String RUNTIME_ERROR_LABEL_METHOD = "RUNTIME_ERROR.LABEL_METHOD";
      private static final String RUNTIME_ERROR_LABEL_LINE = "RUNTIME_ERROR.LABEL_LINE";
      /**
       * Only a prefix: the numeric error type is appended to it to form the real bundle key, so
       * each error type needs its own bundle entry.
       */
      private static final String RUNTIME_ERROR_MESSAGE = "RUNTIME_ERROR.MESSAGE_";
    
    /**
     * Project file layout: a project root holding a header element and then the class list. The
     * header carries hidden="yes" or "no" and may hold image-archives with one image-archive child
     * whose text is a file path. The reader finds children by name, not by position.
     */
    public static final String TAG_PROJECT = "project";
    
    public static final String TAG_PROJECT_HEADER = "header";
      public static final String ATTR_HIDDEN = "hidden";
        public static final String VALUE_YES = "yes";
        public static final String VALUE_NO = "no";
      public static final String TAG_IMAGE_ARCIVES = "image-archives";
        public static final String TAG_IMAGE_ARCIVE = "image-archive";
    
    /**
     * newProject creates this class with a no-argument constructor and a parameterless main
     * method, and both newProject and readProject lock them by these names.
     */
    public static final String MAIN_CLASS = "Program";
    public static final String MAIN_METHOD = "main";      
    
    static final String FILE_EXT = ".oop";
    static final String ZIP_EXT = ".zip";

    /**
     * A single static instance shared by every window and view in the process.
     */
    public static InstructionClipboard clipboard = new InstructionClipboard();
    
    /**
     * Assigned in the constructor to the frame being built; the VM waiter thread uses it as the
     * parent of the runtime error dialog.
     */
    public static JFrame mainFrame;

    public static InterruptExecution finalizer;
    
    /**
     * setTitle appends name and version to every title this frame shows.
     */
    public static final String version = "Version 0.1.20180418";
    public static final String name = "Max's OOP Lernumgebung";
    public static final String cp = "2013-2018 \u00a9 Max Mustermann";
    public static final String support = "Unterst\u00fctzt durch BralaBex von Erika Musterfrau.";
    
    /**
     * Set to true when parsing of a project file starts and reset to false once a non-demo load
     * has built its views and baseline.
     */
    boolean prjLoading;
    
    /**
     * One chooser is created lazily and reused by Open, Save As and Load Image Archive; each use
     * sets its own title, filter and selection before showing it.
     */
    JFileChooser fc;
    /**
     * The dialog is built with the cm current at that moment, so every place that replaces cm also
     * sets this to null, forcing a new dialog bound to the new manager.
     */
    IdentifierInputDialog iid;
    JMenuBar mMenu;
    JToolBar tbToolBar;
    JTabbedPane tpClassViews;
    AttributeDialog dAttributes;
    LoadProgressDialog loadProgressDialog;
    
    /**
     * Run and Cancel are enabled in opposite states, as are Run Demo and Cancel Demo; every path
     * in runProject and the cancel handlers that ends or skips a run restores the Run button of
     * that kind.
     */
    JButton btRun;
    JButton btCancel;
    JButton btRunDemo;
    JButton btCancelDemo;
    
    ResourceBundle rb;
    
    /**
     * The project being edited; it is replaced wholesale by newProject and by a non-demo
     * readProject, never merged.
     */
    ClassManager cm;
    ClassManager cmDemo;
    
    /**
     * Written as an absolute path into the header on save; set by loading a project or by the
     * menu, and cleared by Unload and by newProject.
     */
    File imageArchive = null;
    
    /**
     * Null until a project is opened or saved; Save falls back to saveAs while it is null.
     */
    File projectFile;
    String projectName;
    /**
     * Set only when a project whose header says hidden="yes" is opened; Run Demo uses it.
     */
    File projectFileDemo;
    
    /**
     * The baseline for change detection: cm's XML without the project header, normalized, taken
     * after each new project, load and save.
     */
    Element readDoc = null;
    
    /**
     * Null when no run of that kind is active. The cancel handlers clear the field before
     * destroying the process, and the waiter thread checks it for null to tell a cancel from an
     * error exit.
     */
    Process vmProcess = null;
    Process vmDemoProcess = null;
    /**
     * Cached between runs and rebuilt when it is null or when the projectFile argument is not the
     * same File object as vmProjectFile; the comparison is by reference.
     */
    ProcessBuilder vmProcessBuilder = null;
    File vmProjectFile = null;
            
    /**
     * The line currently highlighted after a runtime error; it is removed before the next normal
     * run or by the Hide Error Mark menu item.
     */
    ErrorMark lastErrorMark = null;
    
    ClipboardMonitorDialog cmd;
    
    /**
     * Builds the menu, toolbar and tab pane, then calls newProject so that cm, readDoc and the
     * first tab exist before an optional project is opened. Because readProject loads on its own
     * thread, the constructor returns before that project has finished loading.
     */
    public Hooplu(final ResourceBundle rb, String openProject) throws HeadlessException 
    {
        super();
        
        // Goes through the overridden setTitle, so the window title already carries the program
        // name and version.
        setTitle(rb.getString(PROGRAM_TITLE_UNTITLED));
        setExtendedState(MAXIMIZED_BOTH);
        mainFrame = this;
        this.rb = rb;
        
        // Created before any load, because readProject uses it both for the progress monitor and
        // as the step counter.
        loadProgressDialog = new LoadProgressDialog(this, rb);
        
        setIconImage(new ImageIcon(HoopluIcon.OOP_Icon_32x32PNG).getImage());
        
        // With EXIT_ON_CLOSE the window listener's windowClosing runs first and may prompt and
        // save, and the program then exits regardless of the answer given there.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        addWindowListener(this);
        
        Container p = getContentPane();
        p.setLayout(new BorderLayout());
        
        // createMenu must run before setJMenuBar below, since it is what assigns mMenu.
        createMenu();
        
        tbToolBar = new JToolBar();
        
        btRun = new JButton(rb.getString(BUTTON_RUN));
        btRun.setActionCommand(BUTTON_RUN);
        btRun.addActionListener(this);
        tbToolBar.add(btRun);
        
        btCancel = new JButton(rb.getString(BUTTON_CANCEL));
        btCancel.setActionCommand(BUTTON_CANCEL);
        btCancel.addActionListener(this);        
        // A run has not started yet, so there is nothing to cancel.
        btCancel.setEnabled(false);
        tbToolBar.add(btCancel);
        
        tbToolBar.addSeparator();
        
        btRunDemo = new JButton(rb.getString(BUTTON_RUN_DEMO));
        btRunDemo.setActionCommand(BUTTON_RUN_DEMO);
        btRunDemo.addActionListener(this);
        // Stays disabled until readProject opens a hidden project and sets projectFileDemo.
        btRunDemo.setEnabled(false);
        tbToolBar.add(btRunDemo);
        
        btCancelDemo = new JButton(rb.getString(BUTTON_CANCEL_DEMO));
        btCancelDemo.setActionCommand(BUTTON_CANCEL_DEMO);
        btCancelDemo.addActionListener(this);
        btCancelDemo.setEnabled(false);
        tbToolBar.add(btCancelDemo);
                
        tpClassViews = new JTabbedPane();
        // Tab changes update the attribute dialog's owner class in stateChanged.
        tpClassViews.addChangeListener(this);
        
        dAttributes = new AttributeDialog(this, rb);
                
        setJMenuBar(mMenu);
        p.add(tbToolBar, BorderLayout.PAGE_START);
        p.add(tpClassViews, BorderLayout.CENTER);

        // newProject adds a tab, so it has to come after tpClassViews exists; the optional
        // readProject afterwards replaces that starter project.
        newProject();
        if(openProject != null)
            readProject(new File(openProject));
    }
    
    @Override
    public void setTitle(String projectName)
    {
        super.setTitle(projectName + " - " +name+" "+version);
    }
    
    /**
     * Builds File, Class, View and Help menus. Each item's action command is the same constant
     * used for its label key, which is how actionPerformed identifies it. Only Save (Ctrl+S) and
     * Quit (Alt+F4) get keyboard accelerators; the top-level menu titles use literal keys.
     */
    protected void createMenu()
    {
        mMenu = new JMenuBar();
        
        JMenu m = new JMenu(rb.getString("PROGRAM.MENU.FILE"));
        JMenuItem mi = new JMenuItem(rb.getString(PROGRAM_MENU_NEW));
        mi.setActionCommand(PROGRAM_MENU_NEW);
        mi.addActionListener(this);
        m.add(mi);
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_OPEN));
        mi.setActionCommand(PROGRAM_MENU_OPEN);
        mi.addActionListener(this);
        m.add(mi);        
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_SAVE));
        mi.setActionCommand(PROGRAM_MENU_SAVE);
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        m.add(mi);
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_SAVE_AS));
        mi.setActionCommand(PROGRAM_MENU_SAVE_AS);
        mi.addActionListener(this);
        m.add(mi);
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_SAVE_AS_DEMO));
        mi.setActionCommand(PROGRAM_MENU_SAVE_AS_DEMO);
        mi.addActionListener(this);
        m.add(mi);
        m.add(new JSeparator());
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_EXPORT_PROJECT));
        mi.setActionCommand(PROGRAM_MENU_EXPORT_PROJECT);
        mi.addActionListener(this);
        m.add(mi);
        m.add(new JSeparator());
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_LOAD_IMAGE_ARCHIVE));
        mi.setActionCommand(PROGRAM_MENU_LOAD_IMAGE_ARCHIVE);
        mi.addActionListener(this);
        m.add(mi);
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_UNLOAD_IMAGE_ARCHIVE));
        mi.setActionCommand(PROGRAM_MENU_UNLOAD_IMAGE_ARCHIVE);
        mi.addActionListener(this);
        m.add(mi);        
        m.add(new JSeparator());
        mi = new JMenuItem(rb.getString(PROGRAM_QUIT));
        mi.setActionCommand(PROGRAM_QUIT);
        mi.setAccelerator(KeyStroke.getKeyStroke("alt F4"));
        mi.addActionListener(this);
        m.add(mi);
        mMenu.add(m);
        
        m = new JMenu(rb.getString("PROGRAM.MENU.CLASS"));
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_CREATE_CLASS));
        mi.setActionCommand(PROGRAM_MENU_CREATE_CLASS);
        mi.addActionListener(this);
        m.add(mi);
        m.add(new JSeparator());
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_EXPORT_CLASS));
        mi.setActionCommand(PROGRAM_MENU_EXPORT_CLASS);
        mi.addActionListener(this);
        m.add(mi);
        mMenu.add(m);
        
        m = new JMenu(rb.getString("PROGRAM.MENU.VIEW"));
        // A check-box item toggles its own check mark on click, but the handler decides between
        // showing and hiding from the dialog's visibility, not from this check state.
        mi = new JCheckBoxMenuItem(rb.getString(PROGRAM_MENU_SHOW_ATTR_DIALOG));
        mi.setActionCommand(PROGRAM_MENU_SHOW_ATTR_DIALOG);
        mi.addActionListener(this);
        m.add(mi);
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_HIDE_ERROR_MARK));
        mi.setActionCommand(PROGRAM_MENU_HIDE_ERROR_MARK);
        mi.addActionListener(this);
        m.add(mi);
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_SHOW_CLIPBOARD));
        mi.setActionCommand(PROGRAM_MENU_SHOW_CLIPBOARD);
        mi.addActionListener(this);
        m.add(mi);
        mMenu.add(m);
        
        m = new JMenu(rb.getString("PROGRAM.MENU.HELP"));
        mi = new JMenuItem(rb.getString(PROGRAM_MENU_LOCAL_HOST));
        mi.setActionCommand(PROGRAM_MENU_LOCAL_HOST);
        mi.addActionListener(this);
        m.add(mi);
        mMenu.add(m);
    }
    
    /**
     * Returns true as soon as the loader thread has been started, not when loading has succeeded;
     * parse and load failures are only printed. For a missing file it shows two error dialogs,
     * first the path and then the message, and returns false.
     */
    protected boolean readProject(final File prj)
    {
        if(prj.exists())
        {
            final File pf = prj;
            final Hooplu parent = this;
            // The progress dialog is shown from a separate thread, so this method goes on to start
            // the loader without waiting for that setVisible call.
            new Thread(){
                public void run() {
                    loadProgressDialog.setProjectName(pf.getName());
                    loadProgressDialog.pack();
                    loadProgressDialog.setVisible(true);
                }                
            }.start();
                                
            Thread t = new Thread(){
            
                public void run()
                {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // project files carry no DOCTYPE; rejecting it keeps external entities out
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder builder = factory.newDocumentBuilder();

                        FileInputStream fin = new FileInputStream(pf);
                        ProgressMonitorInputStream in = new ProgressMonitorInputStream(loadProgressDialog, rb.getString("LOAD_PROGRESSS_DIALOG.TITLE "+pf.getName()), fin);
                        // The monitor's maximum is the file size in bytes, so progress follows the
                        // bytes the parser has read; with both delays at zero the monitor may pop
                        // up immediately.
                        in.getProgressMonitor().setMaximum((int)pf.length());
                        in.getProgressMonitor().setMillisToPopup(0);
                        in.getProgressMonitor().setMillisToDecideToPopup(0);

                        Document document = builder.parse(in);
                        System.out.println("IN: "+document.getClass());

                        // These are the top-level nodes of the document. The loop stops after a
                        // root named classes because done is set there, while the project branch
                        // leaves done false.
                        NodeList nl = document.getChildNodes();

                        prjLoading = true;
                        boolean demo = false;
                        boolean done = false;
                        File ia = null;

                        for(int i = 0; i < nl.getLength() && !done; i++)
                        {
                            Node sn = nl.item(i);
                            System.out.println(sn.getNodeName());

                            // A bare classes root has no header, so it is loaded as a normal,
                            // non-hidden project: ia stays null and the image archive is cleared
                            // below.
                            if(sn.getNodeName().equals("classes"))
                            {
                                int count = 0;

                                NodeList nlTmp = sn.getChildNodes();
                                for(int j = 0; j < nlTmp.getLength(); j++)
                                {
                                    Node n = nlTmp.item(j);
                                    if(n.getNodeName().equals("class"))
                                        count++;
                                }
                                // Two steps per class element plus one; for example 3 class
                                // elements give 7 steps. One step per class that gets a tab is
                                // advanced by notifyNextStep further down.
                                loadProgressDialog.setNumberOfSteps(count*2+1);
                                cm = new ClassManager(sn, loadProgressDialog);
                                done = true;
                            }
                            else if(sn.getNodeName().equals(TAG_PROJECT))
                            {
                                NodeList snl = sn.getChildNodes();

                                Node header = null;
                                Node classes = null;

                                // Scans the project's children by name; if header or classes
                                // appears more than once, the last occurrence wins.
                                for(int j = 0; j < snl.getLength(); j++) {
                                    Node ssn = snl.item(j);
                                    System.out.println(ssn.getNodeName());

                                    if(ssn.getNodeName().equals(TAG_PROJECT_HEADER))
                                        header = ssn;
                                    else if(ssn.getNodeName().equals("classes")) {
                                        classes = ssn;
                                        int count = 0;

                                        NodeList nlTmp = classes.getChildNodes();
                                        for(int k = 0; k < nlTmp.getLength(); k++)
                                        {
                                            Node n = nlTmp.item(k);
                                            if(n.getNodeName().equals("class"))
                                                count++;
                                        }

                                        loadProgressDialog.setNumberOfSteps(count*2+1);
                                    }
                                }

                                if(header != null) {
                                    if(header.hasAttributes()) {
                                        NamedNodeMap nnm = header.getAttributes();
                                        Node n = nnm.getNamedItem(ATTR_HIDDEN);
                                        // Only the exact, case-sensitive value "yes" marks a
                                        // hidden project; a missing attribute or any other value
                                        // means a normal project.
                                        if(n != null) demo = n.getNodeValue().equals(VALUE_YES);
                                    }
                                    if(header.hasChildNodes()) {
                                        snl = header.getChildNodes();
                                        for(int j = 0; j < snl.getLength(); j++) {
                                            Node ssn = snl.item(j);
                                            System.out.println(ssn.getNodeName());

                                            if(ssn.getNodeName().equals(TAG_IMAGE_ARCIVES)) {
                                                if(ssn.hasChildNodes()) {
                                                    NodeList archiveNodes = ssn.getChildNodes();
                                                    for(int jj = 0; jj < archiveNodes.getLength(); jj++) {
                                                        Node archiveNode = archiveNodes.item(jj);
                                                        System.out.println(archiveNode.getNodeName());

                                                        // The text content is used as the path as is, and if
                                                        // several image-archive entries exist only the last
                                                        // one is kept.
                                                        if(archiveNode.getNodeName().equals(TAG_IMAGE_ARCIVE))
                                                            ia = new File(archiveNode.getTextContent());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // A hidden project is not parsed into a ClassManager here; only
                                // its file is remembered, and Run Demo is enabled to start it in
                                // the VM. Its image archive entry is ignored.
                                if(demo)
                                {
                                    projectFileDemo = pf;
                                    btRunDemo.setEnabled(true);
                                }
                                else
                                    cm = new ClassManager(classes, loadProgressDialog);
                            }
                        }

                        // Opening a demo keeps the current editor project, its file, its title
                        // and its image archive unchanged.
                        if(!demo)
                        {							
                            // From now on Save overwrites the file that was just loaded.
                            projectFile = pf;                            
                            imageArchive = ia;
                            // The cached create-class dialog was bound to the previous cm.
                            iid = null;
                            setTitle(projectFile.getName());

                            // Reapplies the same locks newProject sets, on the Program class, its
                            // no-argument constructor and its parameterless main, using the same
                            // owner string; if main or either signature is absent, no locks are
                            // set.
                            ClassDef cd = cm.getClassDef(MAIN_CLASS);
                            MethodDef.Signature cs = cd.getConstructors().getSignature(VarDecl.EMPTY_VARDECL_LIST);
                            MethodDef md = cd.getMethod(MAIN_METHOD);
                            MethodDef.Signature s = null;
                            if(md != null) s = md.getSignature(VarDecl.EMPTY_VARDECL_LIST);

                            if(cd != null && s != null && cs != null)
                            {
                                cm.lockClass(MAIN_CLASS, ClassManager.LOCK);
                                cm.lockMethod("<COMPUTER>", cs.getId(), ClassManager.LOCK);
                                cm.lockMethod("<COMPUTER>", s.getId(), ClassManager.LOCK);
                            }

                            // Clears the tabs and the static view and mouse-handler registries, so
                            // nothing from the previous project stays attached to the new views.
                            tpClassViews.removeAll();
                            ClassView.resetClassViewMap();
                            HiddenElement.clearAllMouseHandler();
                            // Tabs follow the manager's class order. Classes whose names are keys
                            // in ObjectInstance.lib get no tab, so the tab count can be lower than
                            // the class count, and only those classes advance the progress dialog
                            // here.
                            Vector<String> cdOrder = cm.getClassOrder();
                            for(int i = 0; i < cdOrder.size(); i++) {
                                cd = cm.getClassDef(cdOrder.elementAt(i));
                                if(!ObjectInstance.lib.containsKey(cd.getClassName())) {
                                    loadProgressDialog.notifyNextStep(cd.getClassName());
                                    ClassView cv = new ClassView(tpClassViews, cd, rb);
                                    tpClassViews.addTab(cd.getClassName(), cv);
                                    System.out.println("CV Width:"+tpClassViews.getWidth());
                                    cv.addClassDeleteListener(parent);
                                }
                            }
                            tpClassViews.setSelectedIndex(0);

                            System.out.println("\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd\u00ef\u00bf\u00bd");

                            // The baseline is taken after the locks are applied and from a new
                            // document without the header, matching what isProbjectModified
                            // builds; normalize merges adjacent text nodes so the node comparison
                            // does not depend on how text was split.
                            readDoc = cm.toXML(builder.newDocument());
                            readDoc.normalize();
                            prjLoading = false;
                        }
                    }
                    catch (SAXException e)
                    {
                            e.printStackTrace();
                    }
                    catch (IOException  e)
                    {
                            e.printStackTrace();
                    }
                    catch (ParserConfigurationException e)
                    {
                            e.printStackTrace();
                    }
                    catch(Exception e)
                    {
                            e.printStackTrace();
                    }	
                    // Reached after success and after every caught failure, so the progress dialog
                    // is always hidden when the thread ends.
                    loadProgressDialog.setVisible(false);
                }
            };
            
            t.start();
            
            return true;
        }
        else
        {
            JOptionPane.showMessageDialog(this, prj.getPath(), rb.getString("PROGRAM.TITLE.FILE_DOESNT_EXISTS"), JOptionPane.ERROR_MESSAGE, null);
            JOptionPane.showMessageDialog(this, rb.getString("PROGRAM.MESSAGE.FILE_DOESNT_EXISTS"), rb.getString("PROGRAM.TITLE.FILE_DOESNT_EXISTS"), JOptionPane.ERROR_MESSAGE, null);
            return false;
        }                    
    }
    
    /**
     * Wraps the HOOPLU bundle, shows the start-up window right away, then builds and shows the
     * editor on the Swing event thread, hiding the start-up window only after the editor is
     * visible.
     */
    public static void main(String[] args) 
    {                
        ResourceBundle rb = new ExtResourceBundle(ResourceBundle.getBundle("HOOPLU"));
        StartUpWindow su =  new StartUpWindow();
        su.pack();
        su.setVisible(true);
        
        // An optional first argument is a project path to open at start; any further arguments are
        // ignored.
        final String openProject = (args.length>0?args[0]:null);
        
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            { 
                Hooplu f = new Hooplu(rb, openProject);
                
                f.setExtendedState(MAXIMIZED_BOTH);
                
                f.validate();
                                    
                // pack resizes the frame to its preferred size, which is why the maximized state
                // is set again after the frame becomes visible.
                f.pack();
                f.setVisible(true);
                f.setExtendedState(MAXIMIZED_BOTH);
                                
                su.setVisible(false);
            }
        });
    }
        
    /**
     * Does nothing while there is no project file. Callers route that case to saveAs. After
     * writing, it refreshes the change-detection baseline. Errors are printed and reported to
     * the user in a dialog. Returns true when the file was written.
     */
    protected boolean save()
    {
        boolean saveOk = false;
        if(projectFile != null)
        {
            try
            {   
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.newDocument();

                // The class list from cm is nested inside a project root whose header says
                // hidden="no"; the header comes first because createProjectHeader appends it
                // before this call.
                Element e = cm.toXML(document);
                Element root = createProjectHeader(document, VALUE_NO);
                root.appendChild(e);

                TransformerFactory tFactory = TransformerFactory.newInstance();  
                Transformer transformer = tFactory.newTransformer();  
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");  
                DOMSource source = new DOMSource(root);

                // PrintStream on a File creates the file, or truncates it if it exists, before the
                // transform writes into it.
                PrintStream ps = new PrintStream(projectFile);
                StreamResult result = new StreamResult(ps);
                transformer.transform(source, result);
                ps.close();

                // The baseline is rebuilt from cm alone, not from the saved root with its header,
                // because isProbjectModified compares against header-free XML.
                readDoc = cm.toXML(builder.newDocument());
                readDoc.normalize();
                setTitle(projectFile.getName());
                saveOk = true;
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            } 
            catch (TransformerConfigurationException e)
            {  
                e.printStackTrace();  
            } 
            catch (TransformerException e)
            {  
                e.printStackTrace();  
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } 			
            // Any of the caught failures leads to an error dialog showing the target path under
            // the Save title.
            if(!saveOk)
                JOptionPane.showMessageDialog(this, projectFile.getPath(), rb.getString(PROGRAM_MENU_SAVE), JOptionPane.ERROR_MESSAGE, null);
        }
        return saveOk;
    }
    
    /**
     * Repeats the chooser until the user either approves a file that is then written or cancels.
     * Declining to overwrite an existing file shows the chooser again, and so does any other
     * result such as ERROR_OPTION. Returns the result of save, or false on cancel.
     */
    protected boolean saveAs()
    {
        boolean saved = false;
        
        if(fc == null) fc = new JFileChooser();

        fc.setDialogTitle(rb.getString(PROGRAM_MENU_SAVE_AS));
        // showSaveDialog sets the chooser to a save dialog itself, so this dialog type does not
        // remain in effect when the chooser is shown.
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setFileFilter(new FileFilter()
        {
            @Override
            public String getDescription() 
            {
                return rb.getString(FILE_OOP_DESCRIPTION);
            }
            
            @Override
            public boolean accept(File f)
            {
                // Directories stay visible for navigation, and files match on a case-insensitive
                // .oop suffix, so "A.OOP" is listed as well.
                if(!f.isDirectory() && !f.getPath().toLowerCase().endsWith(FILE_EXT)) return false;
                return true;
            }                        
        });
        fc.setMultiSelectionEnabled(false);
        
        // A project that has never been saved is offered the default file name Unbekannt.oop.
        if(projectFile == null) fc.setSelectedFile(new File("Unbekannt"+FILE_EXT));
                
        else fc.setSelectedFile(projectFile);
        
        boolean done = false;
        
        do
        {
            int fcr = fc.showSaveDialog(this);
            if(fcr == JFileChooser.APPROVE_OPTION)
            {
                projectFile = fc.getSelectedFile();
                // The suffix check is case-insensitive, so "x.OOP" is kept as is while "demo"
                // becomes "demo.oop".
                if(!projectFile.getPath().toLowerCase().endsWith(FILE_EXT))
                    projectFile = new File(projectFile.getParentFile(), projectFile.getName()+FILE_EXT);

                // The existence check runs on the final name after the suffix has been added, so
                // typing "demo" still warns if demo.oop exists.
                if(projectFile.exists())
                {
                    if(JOptionPane.showConfirmDialog(this, rb.getString("PROGRAM.MESSAGE.FILE_EXISTS"), rb.getString("PROGRAM.TITLE.FILE_EXISTS"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
                    {
                        // save writes to the projectFile just chosen, and its result becomes the
                        // return value of saveAs.
                        saved = save();
                        done = true;
                    }
                    else
                        projectFile = null;
                }
                else
                {
                    saved = save();
                    done = true;
                }
            }
            else if(fcr == JFileChooser.CANCEL_OPTION)
                done = true;            

        } while(!done);
        
        return saved;
    }
    
    /**
     * Replaces the whole project with one Program class that has a no-argument constructor and a
     * parameterless main, locks them, takes a fresh baseline, and shows a single tab. The frame is
     * left untitled with no project file.
     */
    protected void newProject()
    {	
        iid = null;
        imageArchive = null;
        cm = new ClassManager();
        ClassDef cd = cm.createClassDef(MAIN_CLASS);
        MethodDef.Signature sc = cd.addConstructor(VarDecl.EMPTY_VARDECL_LIST);
        MethodDef.Signature s = cd.addMethod(MAIN_METHOD, VarDecl.EMPTY_VARDECL_LIST);
        // The class and both signatures are locked under the owner string "<COMPUTER>";
        // readProject applies the same three locks when it loads a project.
        cm.lockClass(MAIN_CLASS, ClassManager.LOCK);
        cm.lockMethod("<COMPUTER>", sc.getId(), ClassManager.LOCK);
        cm.lockMethod("<COMPUTER>", s.getId(), ClassManager.LOCK);

        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Because the baseline is taken from the freshly built manager, a new project counts
            // as unmodified until the user edits it.
            readDoc = cm.toXML(builder.newDocument());
            readDoc.normalize();
        }
        catch (ParserConfigurationException e)
        {
            // If the parser cannot be created, readDoc keeps its previous value, and the change
            // check then compares against the old project.
            e.printStackTrace();
        }

        tpClassViews.removeAll();
        ClassView.resetClassViewMap();
        ClassView cv = new ClassView(tpClassViews, cd, rb);
        tpClassViews.addTab(cd.getClassName(), cv);
        System.out.println("CV Width:"+tpClassViews.getWidth());
        cv.addClassDeleteListener(this);

        projectFile = null;
        // Clears the chooser's selection so the next dialog does not propose the previous
        // project's file.
        if(fc != null) fc.setSelectedFile(new File(""));

        setTitle(rb.getString(PROGRAM_TITLE_UNTITLED));
    }
    
    /**
     * Rebuilds cm's XML in a new document and compares it with readDoc using isEqualNode, a deep
     * comparison of names, attributes, values and children in order. The image archive is not part
     * of that XML, so changing it alone does not count as a modification. A null readDoc or a
     * parser failure counts as modified.
     */
    protected boolean isProbjectModified()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element e = cm.toXML(document);
            e.normalize();

            return !e.isEqualNode(readDoc);
        }
        catch (ParserConfigurationException ex)
        {
            ex.printStackTrace();
            return true;
        } 
    }
    
    /**
     * Returns a project root with its header as the first child, to which the caller appends the
     * class list. hiddenVal is "no" for a normal save and "yes" for a demo file, and the image
     * archive path is written as absolute so the file can be reloaded from any working directory.
     */
    protected Element createProjectHeader(Document doc, String hiddenVal) {
        Element root = doc.createElement(TAG_PROJECT);

        Element header = doc.createElement(TAG_PROJECT_HEADER);
        header.setAttribute(ATTR_HIDDEN, hiddenVal);

        if(imageArchive != null) {
            Element ias = doc.createElement(TAG_IMAGE_ARCIVES);
            header.appendChild(ias);

            Element ia = doc.createElement(TAG_IMAGE_ARCIVE);
            ias.appendChild(ia);
            ia.setTextContent(imageArchive.getAbsolutePath());
        }

        root.appendChild(header);

        return root;
    }
    
    /**
     * Disables the Run button of the requested kind, locates a Java binary, saves a normal project
     * first, and starts HoopluVM on the saved file in a child process. Three threads then drain
     * the VM's output and wait for its exit. Every path that does not start a process re-enables
     * Run.
     */
    protected void runProject(final boolean demo, File projectFile)
    {
        if(demo) {
            btRunDemo.setEnabled(false);
            btCancelDemo.setEnabled(true);
        } else {
            btRun.setEnabled(false);
            btCancel.setEnabled(true);
        }
        
        // While runSeparateProcess is true, the first branch below is taken only when
        // sun.boot.library.path or user.dir is missing, and then it just resets the buttons.
        boolean runSeparateProcess = true;
           
        // Prints every system property, which shows which values the path lookup below will use.
        Properties env = System.getProperties();
        {
            Enumeration<Object> ps = env.keys();
            while(ps.hasMoreElements())
            {
                Object p = ps.nextElement();
                System.out.println(" # "+p+" -> "+env.get(p));
            }
        }
        
        if(!env.containsKey("sun.boot.library.path") || !env.containsKey("user.dir") || !runSeparateProcess)
        {
            if(!runSeparateProcess)
            {
                HoopluVM vm = new HoopluVM(projectFile.getName(), new String[]{projectFile.getAbsolutePath()}, rb);

                Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = new Dimension(400, 300);

                vm.pack();
                vm.setSize(new Dimension(Math.min(scrSize.width, frameSize.width), Math.min(scrSize.height, frameSize.height)));
                vm.setLocation(20, 20);
                vm.setVisible(true);
                vm.run();
            }
            else
            {
                if(demo) {
                    vmDemoProcess = null;
                    btRunDemo.setEnabled(true);
                    btCancelDemo.setEnabled(false);
                } else {
                    vmProcess = null;
                    btRun.setEnabled(true);
                    btCancel.setEnabled(false);
                }
            }
        }
        else
        {
            boolean linux = false;
            
            if(env.containsKey("os.name"))
            {
                // Only an os.name equal to "Linux", ignoring case, takes the Linux path, which
                // uses java.home plus bin/java. Any other system uses javaw.exe inside
                // sun.boot.library.path, and the existence check below stops the run if that file
                // is not found.
                linux = System.getProperty("os.name").toUpperCase().equals("LINUX");
            }
            
            String hoopluHomeStr = null;
            if(env.containsKey("hooplu.home")) hoopluHomeStr = System.getProperty("hooplu.home");
            String workingDirStr = System.getProperty("user.dir");

            String binDirStr = System.getProperty(linux?"java.home":"sun.boot.library.path");
            String binNameStr = linux?"bin"+File.separatorChar+"java":"javaw.exe";

            // Without a hooplu.home property, the home is two levels above the binary directory.
            // For example, a binary directory of C:\app\jre\bin gives C:\app, and on Linux a
            // java.home of /opt/app/jre gives /opt.
            File hoopluHome = hoopluHomeStr != null?new File(hoopluHomeStr):new File(binDirStr).getParentFile().getParentFile();
            File bin = new File(binDirStr, binNameStr);
            File workingDir = new File(workingDirStr);

            // A missing binary or working directory ends the attempt quietly: the buttons are
            // reset, and no message is shown.
            if(!bin.exists() || !bin.isFile() || !workingDir.exists() || !workingDir.isDirectory())
            {
                if(demo) {
                    vmDemoProcess = null;
                    btRunDemo.setEnabled(true);
                    btCancelDemo.setEnabled(false);
                } else {
                    vmProcess = null;
                    btRun.setEnabled(true);
                    btCancel.setEnabled(false);
                }

                return;
            }

            // A demo run uses the demo file already on disk and is not saved again. A normal run
            // must be saved first because the VM reads the project from the file; after saveAs,
            // the local parameter is refreshed from the field.
            boolean isSaved = demo;
            
            if(!demo) {
                if(projectFile != null) {
                    System.out.println("Save: "+projectFile.getAbsolutePath());
                    isSaved = save();
                }
                else {
                    isSaved = saveAs();
                    if(isSaved) projectFile = this.projectFile;
                }
            }

            if(isSaved) {
                // error.log is read from this directory when the VM exits with an error code.
                File tempDir = new File(System.getProperty("java.io.tmpdir"));

                // Normal and demo runs share this one builder, so it is rebuilt whenever the file
                // passed in differs by reference from vmProjectFile.
                if(vmProcessBuilder == null || projectFile != vmProjectFile) {
                    File classPath = new File("lib", "hooplu.jar");

                    {
                        // This block only logs the command. The builder below passes each part as
                        // a separate argument, so paths that contain spaces are not split.
                        String command = bin.getPath()+" -cp "+classPath.getPath()+" evnovel.hoopluvm.HoopluVM "+projectFile.getAbsolutePath();
                        System.out.println("RUN: "+command);
                        System.out.println("WD: "+workingDir.getPath());
                        System.out.println("HOME: "+hoopluHome.getPath());
                    }

                    vmProcessBuilder = new ProcessBuilder(bin.getPath(), "-cp", classPath.getPath(), HoopluVM.class.getName(), projectFile.getAbsolutePath());
                    // The VM is started with hoopluHome as its working directory, so the relative
                    // classpath lib/hooplu.jar resolves against that directory, not against
                    // user.dir; the project file is therefore passed as an absolute path.
                    vmProcessBuilder.directory(hoopluHome);
                }

                try {
                    if(demo) vmDemoProcess = vmProcessBuilder.start();
                    else {
                        // A normal run removes the previous error highlight before starting; a
                        // demo run leaves it in place.
                        if(lastErrorMark != null) {
                            lastErrorMark.cv.markLine(lastErrorMark.sigId, lastErrorMark.l, false);
                            lastErrorMark = null;
                        }
                        vmProcess = vmProcessBuilder.start();
                    }

                    final boolean runsDemo = demo;
                    // This thread takes the process streams and starts three workers: one drains
                    // stderr, one drains stdout, and one waits for the exit. Reading both pipes
                    // keeps the child from stalling when an operating-system pipe buffer fills up.
                    new Thread() {
                        public void run() {
                            final InputStream vmErrStream = runsDemo?vmDemoProcess.getErrorStream():vmProcess.getErrorStream();
                            final InputStream vmOutStream = runsDemo?vmDemoProcess.getInputStream():vmProcess.getInputStream();

                            new Thread() {
                                public void run() {                        
                                    System.out.println("Listen to err stream");
                                    // Copies the VM's error output line by line with a "VM: "
                                    // prefix; readLine returns null once the process closes the
                                    // pipe, which ends the loop.
                                    BufferedReader br = new BufferedReader(new InputStreamReader(vmErrStream));
                                    try {
                                        String l = br.readLine();
                                        while(l != null) {
                                            System.err.println("VM: "+l);
                                            l = br.readLine();
                                        }
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                                    try {
                                            vmErrStream.close();
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                                }
                            }.start();

                            new Thread() {
                                public void run() {                        
                                    System.out.println("Listen to out stream");
                                    BufferedReader br = new BufferedReader(new InputStreamReader(vmOutStream));
                                    try {
                                        String l = br.readLine();
                                        while(l != null) {
                                            System.out.println("VM: "+l);
                                            l = br.readLine();
                                        }
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                                    try {
                                            vmOutStream.close();
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                                }
                            }.start();    

                            new Thread() {
                                public void run() {		
                                    System.out.println("waitfor ... " +(runsDemo?vmDemoProcess:vmProcess));

                                    try {
                                        // Blocks until the VM exits; the fields and buttons are
                                        // reset after this whether the run ended normally, with an
                                        // error or by cancel.
                                        final int retVal = (runsDemo?vmDemoProcess:vmProcess).waitFor();

                                        System.out.println("... process terminates");

                                        // exit codes from ERROR_OFFS upward report a runtime error, details are in error.log;
                                        // a run ended by Cancel (its field already cleared) reports none
                                        if(ERROR_OFFS <= retVal && (runsDemo?vmDemoProcess:vmProcess) != null) {
                                            // For example, an exit code of 102 gives errorType 2
                                            // and the message key RUNTIME_ERROR_MESSAGE plus "2".
                                            int errorType = retVal-ERROR_OFFS;

                                            String className = "?";
                                            String methodName = "?";
                                            String paramList = "?";
                                            String lineNumber = "?";

                                            // If error.log is missing or unreadable, the exception
                                            // is printed, all four values stay "?", and the error
                                            // dialog is still shown with question marks.
                                            Properties es = new Properties();

                                            try {
                                                es.load(new FileInputStream(new File(tempDir, "error.log")));
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            className = es.getProperty(CLASS_NAME, "?");
                                            methodName = es.getProperty(METHOD_NAME, "?");
                                            paramList = es.getProperty(METHOD_PARAMETER_LIST, "?");
                                            lineNumber = es.getProperty(LINE_NUMBER, "?");

                                            // Finds the tab whose title equals the class name; i
                                            // advances only when there is no match, so it ends at
                                            // the matching index, or at the tab count when nothing
                                            // matches.
                                            if(!className.equals("?")) {
                                                int not = tpClassViews.getTabCount();
                                                int i = 0;
                                                ClassView cv = null;
                                                while(i < not && cv == null) {
                                                    if(tpClassViews.getTitleAt(i).equals(className)) {
                                                        cv = (ClassView)tpClassViews.getComponentAt(i);			
                                                    } else
                                                        i++;
                                                }

                                                System.out.println("Error in class "+((i<not)?tpClassViews.getTitleAt(i):"?")+" i="+i);
                                                if(cv != null) {
                                                    tpClassViews.setSelectedIndex(i);

                                                    try {
                                                        // A line number of "?" or any non-numeric text
                                                        // throws NumberFormatException, which is printed; no
                                                        // line is marked, but the dialog below still
                                                        // appears.
                                                        int l = Integer.parseInt(lineNumber);
                                                        ClassDef cd = cm.getClassDef(className);

                                                        if(cd != null && l > 0) {
                                                            MethodDef md = null;
                                                            ConstructorDef cDef = null;
                                                            // A method name equal to the class name refers to a
                                                            // constructor. For example, class Ball with method
                                                            // Ball looks in the constructors instead of the
                                                            // methods.
                                                            if(className.equals(methodName)) cDef = cd.getConstructors();
                                                            else md = cd.getMethod(methodName);

                                                            if(md != null || cDef != null) {

                                                                Vector<VarDecl> psTmp = new Vector<VarDecl>();
                                                                // The parameter list is split on commas, and each
                                                                // trimmed token is passed to VarDecl together with
                                                                // an empty string. For example, "int, String" gives
                                                                // two entries, and an empty list gives a zero-length
                                                                // array, which selects a parameterless signature.
                                                                StringTokenizer st = new StringTokenizer(paramList, ",");
                                                                while(st.hasMoreTokens()) {
                                                                    psTmp.add(new VarDecl("", st.nextToken().trim()));
                                                                }

                                                                VarDecl[] ps = new VarDecl[psTmp.size()];
                                                                psTmp.copyInto(ps);

                                                                MethodDef.Signature sig = md != null?md.getSignature(ps):cDef.getSignature(ps);

                                                                // With no matching signature, no line is marked, but
                                                                // the dialog below still reports the error.
                                                                if(sig != null) {
                                                                    // Remembering the mark lets the next normal run or
                                                                    // the Hide Error Mark item call markLine with the
                                                                    // same arguments and false to remove the highlight.
                                                                    lastErrorMark = new ErrorMark(cv, sig.getId(), l);
                                                                    cv.markLine(sig.getId(), l, true);
                                                                }
                                                            }
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                            
                                            // The message has four lines: the text for this error
                                            // type, the class, the method with its parameter list,
                                            // and the line number, with "?" for any value not
                                            // found.
                                            JOptionPane.showMessageDialog(mainFrame,
                                                    rb.getString(RUNTIME_ERROR_LABEL_MESSAGE)+" "+rb.getString(RUNTIME_ERROR_MESSAGE+errorType)+"\n"+
                                                    rb.getString(RUNTIME_ERROR_LABEL_CLASS)+" "+className+"\n"+
                                                    rb.getString(RUNTIME_ERROR_LABEL_METHOD)+" "+methodName+"("+paramList+")\n"+
                                                    rb.getString(RUNTIME_ERROR_LABEL_LINE)+" "+lineNumber,
                                                    rb.getString(RUNTIME_ERROR_TITLE),
                                                    JOptionPane.ERROR_MESSAGE);
                                        }
                        
                                    } catch (InterruptedException e) {
                                            e.printStackTrace();
                                    }

                                    // Also runs for a cancelled run, so it re-enables buttons the
                                    // cancel handler had already reset, and it clears the field so
                                    // a finished run can no longer be destroyed.
                                    if(runsDemo) {
                                        vmDemoProcess = null;
                                        btRunDemo.setEnabled(true);
                                        btCancelDemo.setEnabled(false);
                                    } else {
                                        vmProcess = null;
                                        btRun.setEnabled(true);
                                        btCancel.setEnabled(false);
                                    }
                                }
                            }.start();						
                        }
                    }.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    if(demo) {
                        vmDemoProcess = null;
                        btRunDemo.setEnabled(true);
                        btCancelDemo.setEnabled(false);
                    } else {
                        vmProcess = null;
                        btRun.setEnabled(true);
                        btCancel.setEnabled(false);
                    }
                }

                System.out.println("HOOPLU");
            }
            else 
            {
                // The save was cancelled or failed, so nothing runs and the buttons return to the
                // idle state.
                if(demo) {
                    vmDemoProcess = null;
                    btRunDemo.setEnabled(true);
                    btCancelDemo.setEnabled(false);
                } else {
                    vmProcess = null;
                    btRun.setEnabled(true);
                    btCancel.setEnabled(false);
                }
            }
        }                                
    }

    /**
     * Dispatches on the action command, taking the first constant that matches; a command matching
     * none of them is ignored.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        if(e.getActionCommand().equals(PROGRAM_MENU_OPEN))
        {
            // The prompt appears only when cm differs from the baseline. Yes saves, while No or
            // closing the prompt discards the changes, and the Open dialog follows either way,
            // even if the save was cancelled.
            if(isProbjectModified() && JOptionPane.showConfirmDialog(this, rb.getString("PROGRAM.MESSAGE.PROJECT_MODIFIED"), rb.getString("PROGRAM.TITLE.PROJECT_MODIFIED"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
            {
                if(projectFile == null)
                    saveAs();
                else
                    save();
            }    
            if(fc == null) fc = new JFileChooser();

            fc.setDialogTitle(rb.getString(PROGRAM_MENU_OPEN));
            fc.setDialogType(JFileChooser.OPEN_DIALOG);
            fc.setMultiSelectionEnabled(false);
            fc.setFileFilter(new FileFilter()
            {
                @Override
                public String getDescription() 
                {
                    return rb.getString(FILE_OOP_DESCRIPTION);
                }

                @Override
                public boolean accept(File f)
                {
                    if(!f.isDirectory() && !f.getPath().toLowerCase().endsWith(FILE_EXT)) return false;
                    return true;
                }        
            });
            // Clears any earlier selection so the chooser does not preselect the current project.
            fc.setSelectedFile(new File(""));

            if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                // Loading continues on the loader thread, so control returns here before the
                // project is in place, and the boolean result is ignored.
                readProject(fc.getSelectedFile());
            }
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_NEW))
        {    
            if(isProbjectModified() && JOptionPane.showConfirmDialog(this, rb.getString("PROGRAM.MESSAGE.PROJECT_MODIFIED"), rb.getString("PROGRAM.TITLE.PROJECT_MODIFIED"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
            {
                if(projectFile == null)
                    saveAs();
                else
                    save();
            }

            newProject();
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_SAVE))
        {
            if(projectFile != null)
                save();
            else
                saveAs();
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_SAVE_AS_DEMO))
        {            
            // Saves the normal project first so both files hold the same classes, then writes a
            // second file with hidden="yes". This export does not set projectFileDemo, so Run Demo
            // still refers to whatever hidden project was opened last.
            boolean saved = true;
            
            if(projectFile != null)
                saved = save();
            else
                saved = saveAs();
            
            // projectFile is checked as well because a cancelled saveAs can leave it null.
            if(saved && projectFile != null)
            {
                try
                {   
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document document = builder.newDocument();

                    Element elm = cm.toXML(document);
                    Element root = createProjectHeader(document, VALUE_YES);
                    root.appendChild(elm);                                        

                    TransformerFactory tFactory = TransformerFactory.newInstance();  
                    Transformer transformer = tFactory.newTransformer();  
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");  
                    DOMSource source = new DOMSource(root);

                    String fname = projectFile.getName();
                    if(fname.toLowerCase().endsWith(FILE_EXT))
                        fname = fname.substring(0, fname.length()-FILE_EXT.length());
                    fname += ".demo"+FILE_EXT;

                    // This local variable hides the field of the same name; the field is left
                    // unchanged.
                    File projectFileDemo = new File(projectFile.getParentFile(), fname);
                    PrintStream ps = new PrintStream(projectFileDemo);
                    StreamResult result = new StreamResult(ps);
                    transformer.transform(source, result);
                    ps.close();                    
                }
                catch (ParserConfigurationException ex)
                {
                    ex.printStackTrace();
                } 
                catch (TransformerConfigurationException ex)
                {  
                    ex.printStackTrace();  
                } 
                catch (TransformerException ex)
                {  
                    ex.printStackTrace();  
                }
                catch (FileNotFoundException ex)
                {
                    ex.printStackTrace();
                } 
            }
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_SAVE_AS))
        {
            saveAs();
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_CREATE_CLASS))
        {
            // The dialog is created lazily with the current cm and reused until cm is replaced,
            // which resets it to null.
            if(iid == null)
                iid = new IdentifierInputDialog(this, cm, IdentifierInputDialog.CLASS_NAME, rb);

            if(iid.showDialog() == IdentifierInputDialog.APPROVED)
            {
                String clName = iid.getValue();
                // A user class gets only a no-argument constructor and no locks, unlike Program.
                ClassDef cd = cm.createClassDef(clName);
                cd.addConstructor(VarDecl.EMPTY_VARDECL_LIST);

                ClassView cv = new ClassView(tpClassViews, cd, rb);
                // While the attribute dialog is visible, every view's attribute button is
                // disabled, so a new view is put in the same state.
                if(dAttributes.isVisible()) cv.setAttributeButtonEnabled(false);

                tpClassViews.addTab(cd.getClassName(), cv);
                tpClassViews.setSelectedComponent(cv);
                System.out.println("CV Width:"+tpClassViews.getWidth());
                cv.addClassDeleteListener(this);
            }		
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_LOAD_IMAGE_ARCHIVE))
        {
            loadImageArchive();
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_UNLOAD_IMAGE_ARCHIVE))
        {
            // Clearing the archive only removes it from the next saved header, and it does not
            // count as a modification for the save prompt.
            imageArchive = null;
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_EXPORT_PROJECT))
        {
            // Copies the whole project, converted to Java text, to the system clipboard with this
            // frame as owner.
            StringSelection strs = new StringSelection(cm.toJava(rb));
            Clipboard cb = getToolkit().getSystemClipboard();
            cb.setContents(strs, this);
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_EXPORT_CLASS))
        {
            // Tabs are titled with the class name when they are added, so the selected tab's title
            // selects the class to export; with no tabs the index is -1 and nothing happens.
            int i = tpClassViews.getSelectedIndex();
            System.out.println("Selected Tab: i="+i);
            if(i >= 0)
            {
                String cl = tpClassViews.getTitleAt(i);
                StringSelection strs = new StringSelection(cm.toJava(rb, cl));
                Clipboard cb = getToolkit().getSystemClipboard();
                cb.setContents(strs, this);
            }
        }
        else if(e.getActionCommand().equals(PROGRAM_QUIT))
        {
            // Same prompt as Open and New; the program then exits whether or not the save
            // succeeded or was cancelled.
            if(isProbjectModified() && JOptionPane.showConfirmDialog(this, rb.getString("PROGRAM.MESSAGE.PROJECT_MODIFIED"), rb.getString("PROGRAM.TITLE.PROJECT_MODIFIED"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
            {
                if(projectFile == null)
                    saveAs();
                else
                    save();
            }

            System.exit(0);
        }
        else if(e.getActionCommand().equals(BUTTON_CANCEL)) {
            // The field is cleared before the VM is ended, so its exit by the signal (143 on
            // POSIX) is not taken for a runtime error.
            Process p = vmProcess;
            vmProcess = null;
            if(p != null) p.destroy();
            btRun.setEnabled(true);
            btCancel.setEnabled(false);
        }                
        else if(e.getActionCommand().equals(BUTTON_RUN)) {
            // Passes the field, which may be null; runProject then asks for a file through saveAs.
            runProject(false, projectFile);
        }                
        else if(e.getActionCommand().equals(BUTTON_RUN_DEMO)) {
            // Run Demo is only enabled after a hidden project has been opened, which sets
            // projectFileDemo.
            System.out.println("Demofile: "+projectFileDemo.getAbsolutePath());
            runProject(true, projectFileDemo);
        }
        else if(e.getActionCommand().equals(BUTTON_CANCEL_DEMO)) {
            // Same order as Cancel: the field is cleared before the process is destroyed, so the
            // waiter thread skips the error report.
            Process p = vmDemoProcess;
            vmDemoProcess = null;
            if(p != null) p.destroy();
            btRunDemo.setEnabled(true);
            btCancelDemo.setEnabled(false);
        }        
        else if(e.getActionCommand().equals(PROGRAM_MENU_LOCAL_HOST)) {
            try {
                // Shows the local host's name and address as formatted by InetAddress.toString.
                JOptionPane.showMessageDialog(this, InetAddress.getLocalHost().toString(),"localhost", JOptionPane.INFORMATION_MESSAGE);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_SHOW_ATTR_DIALOG)) {
            System.out.println("dAttributes.isVisible()="+dAttributes.isVisible());
            // Show or hide is decided by the dialog's current visibility; hiding re-enables every
            // view's attribute button, and showing disables them all.
            if(dAttributes.isVisible()) {
                System.out.println("dAttributes hide");
                dAttributes.setVisible(false);
                for(int i = tpClassViews.getTabCount()-1; i >= 0; i--) {
                    ((ClassView)tpClassViews.getComponentAt(i)).setAttributeButtonEnabled(true);
                }
            } else {
                System.out.println("dAttributes show");
                for(int i = tpClassViews.getTabCount()-1; i >= 0; i--) {
                    ((ClassView)tpClassViews.getComponentAt(i)).setAttributeButtonEnabled(false);
                }

                Dimension dscr = Toolkit.getDefaultToolkit().getScreenSize();
                Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
                int w = getX() + getWidth();
                int dw = dAttributes.getWidth();
                int x = getX();
                int y = getY();

                // If the dialog does not fit to the right of the frame, the frame is narrowed to
                // screen width minus dialog width, at least 200, and its height is reduced by the
                // screen insets. For example, a screen 1920 wide, a frame at x 0 of width 1920 and
                // a dialog of width 400 give a frame width of 1520.
                if(dscr.width - w < dw) {
                    setSize(Math.max(200, dscr.width-dw), getHeight()-insets.top-insets.bottom);
                    setLocation(Math.max(0, x), Math.max(0, y));
                    repaint();
                }

                // diff is negative only when the dialog still does not fit, and it moves the
                // dialog left to end at the screen edge. For example, a screen 500 wide, a frame
                // of width 200 at x 0 and a dialog of width 400 give diff -100 and a dialog at x
                // 100.
                int diff = Math.min(0, dscr.width - (getX() + getWidth()) - dw);
                dAttributes.setLocation(getX() + getWidth() + diff, getY());
                dAttributes.setOwner(((ClassView)tpClassViews.getSelectedComponent()).getClassDef());
                dAttributes.setVisible(true);
            }
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_HIDE_ERROR_MARK)) {
            if(lastErrorMark != null) {
                lastErrorMark.cv.markLine(lastErrorMark.sigId, lastErrorMark.l, false);
                lastErrorMark = null;
            }
        }
        else if(e.getActionCommand().equals(PROGRAM_MENU_SHOW_CLIPBOARD)) {
            if(cmd == null) cmd = new ClipboardMonitorDialog(mainFrame, rb);
            cmd.show(null, cm);
        }
    }

    
    /**
     * Only picks and remembers a .zip file; the archive is not opened here, and its path is
     * written into the header on the next save.
     */
    public void loadImageArchive()
    {
        if(fc == null) fc = new JFileChooser();

        fc.setDialogTitle(rb.getString(PROGRAM_MENU_LOAD_IMAGE_ARCHIVE));
        fc.setDialogType(JFileChooser.OPEN_DIALOG);
        fc.setFileFilter(new FileFilter()
        {
            @Override
            public String getDescription() 
            {
                return rb.getString(FILE_ZIP_DESCRIPTION);
            }

            @Override
            public boolean accept(File f)
            {
                if(!f.isDirectory() && !f.getPath().toLowerCase().endsWith(ZIP_EXT)) return false;
                return true;
            }                        
        });
        fc.setMultiSelectionEnabled(false);

        // The chooser opens on the current archive if there is one, otherwise with no file
        // selected.
        if(imageArchive != null)
            fc.setSelectedFile(imageArchive);
        else
            fc.setSelectedFile(new File(""));

        if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            imageArchive = fc.getSelectedFile();
            System.out.println("ImageArchive="+imageArchive);
        }
    }
    
    /**
     * The prompt is a yes/no/cancel dialog, and OK_OPTION has the same value as YES_OPTION, so Yes
     * deletes. The selected tab is deleted, and evt is not consulted; its listener is removed
     * before the view deletes its class.
     */
    @Override
    public void deleteClass(ClassDeleteEvent evt)
    {
        if(JOptionPane.showConfirmDialog(this, rb.getString("PROGRAM.MESSAGE.DELETE_CLASS")) == JOptionPane.OK_OPTION)
        {
            ClassView cv = (ClassView)tpClassViews.getSelectedComponent();
            cv.removeClassDeleteListener(this);
            cv.deleteClass();
            tpClassViews.remove(cv);
        }
    }

    @Override
    public void windowActivated(WindowEvent e) {
        
    }

    @Override
    public void windowClosed(WindowEvent e) {
        
    }

    /**
     * Offers to save a modified project; once this returns, EXIT_ON_CLOSE ends the program
     * whatever the user chose.
     */
    @Override
    public void windowClosing(WindowEvent e) {
        if(isProbjectModified() && JOptionPane.showConfirmDialog(this, rb.getString("PROGRAM.MESSAGE.PROJECT_MODIFIED"), rb.getString("PROGRAM.TITLE.PROJECT_MODIFIED"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
        {
            if(projectFile == null)
                saveAs();
            else
                save();
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
        
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
        
    }

    @Override
    public void windowIconified(WindowEvent e) {
        
    }

    @Override
    public void windowOpened(WindowEvent e) {
        
    }

    /**
     * Nothing is done when another application replaces the exported text on the system clipboard.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        
    }

    /**
     * Holds exactly the view, signature id and line passed to markLine, so the highlight can be
     * removed later by calling markLine with the same values and false.
     */
    class ErrorMark {
        public ClassView cv;
        public String sigId;
        public int l;
        
        public ErrorMark(ClassView cv, String sigId, int l) {
            this.cv = cv;
            this.sigId = sigId;
            this.l = l;
        }
    }

    /**
     * Keeps the visible attribute dialog on the class of the selected tab; this also fires when
     * tabs are added or removed.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        System.out.println("Change to "+e);
        
        if(dAttributes.isVisible())
            dAttributes.setOwner(((ClassView)tpClassViews.getSelectedComponent()).getClassDef());
    }
}
