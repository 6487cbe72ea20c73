/*
 * Edits one term of a condition as a row of controls: an operator label, an object chooser built
 * over a FilteredContext for "Boolean", a dot, a method combo box, a parameter button and a delete
 * button. Choosing an object refills the method list with that class's methods whose first
 * signature returns Boolean. Choosing a method sets its MethodDef and first signature and resets
 * the Condition's parameters to "null" placeholders. The parameter button opens a reused
 * ParameterEditor and redraws its label from the Condition. Setup loads an existing Condition
 * without writing to it, and the delete button only notifies ConditionDeleteListeners.
 */
package evnovel.hooplu.editor.elements.conditiondialog;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.editor.elements.ColorTable;
import evnovel.hooplu.editor.elements.ConditionDeleteListener;
import evnovel.hooplu.editor.elements.HiddenButton;
import evnovel.hooplu.editor.elements.HiddenComboBox;
import evnovel.hooplu.editor.elements.HiddenIconButton;
import evnovel.hooplu.editor.elements.HiddenObjectSelection;
import evnovel.hooplu.editor.elements.ParameterEditor;
import evnovel.hooplu.editor.elements.icons.IconDelete;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.FilteredContext;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.Condition;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SingleCondition extends JPanel implements ActionListener, 
ItemListener {
	/**
	 * Logical operator texts; setLogicOp puts such a string into the leading label, and the empty
	 * NO_OP leaves it blank.
	 */
	public static final String AND = "&&";
	public static final String OR  = "||";
	public static final String NO_OP = "";

    /**
     * Commands that actionPerformed compares to tell the source control apart; METHOD is set on
     * the method box, but that box reports only through itemStateChanged.
     */
    static final String OBJECT     = "OBJECT";
    static final String METHOD     = "METHOD";
    static final String PARAMETERS = "PARAMETERS";
    static final String DELETE     = "DELETE";
    
    JLabel            lbOP;
    HiddenObjectSelection cbObjects;
    JLabel            lbDot;
    HiddenComboBox     cbMethods;
    HiddenButton       btParameters;
    HiddenIconButton   btDelete;
    
    /**
     * Parameter dialog, created on the first click of the parameter button and reused afterwards.
     */
    ParameterEditor pe;

    Condition  cond;
    /**
     * Class, method and signature for the current choices; s can also come straight from the
     * Condition in the constructor or after the dialog, and is null when no method is chosen.
     */
    ClassDef        so;
    MethodDef       sm;
    MethodDef.Signature s;

    /**
     * Symbol last accepted from the object chooser; the OBJECT handler compares against it, so
     * choosing the same object again does nothing.
     */
    String    object;
    String    currClass;
    ClassManager    classes;
    Context     context;
    LiteralPool  literalPool;
    ResourceBundle rb;

    /**
     * True while the constructor loads the controls, so change handlers fired by that setup update
     * the display but leave the Condition untouched.
     */
    boolean   dontModifyInstr;

    /**
     * Shared by all instances and loaded by the first constructor call that finds it null.
     */
    static ImageIcon icDelete;
    
    Vector<ConditionDeleteListener> listeners;
    
    /**
     * @param context
     *      コンテキスト（文脈）のインスタンス
     * @param literalPool
     *      リテラル・プールのインスタンス
     * @param cond
     *      条件処理コード（ジェネレータ）
     * @param currClass
     *      現在のクラス名
     * @param rb
     *      国際化リソース・バンドル
     */
    public SingleCondition(Context context, LiteralPool literalPool, 
            Condition cond, String currClass, ResourceBundle rb) {
        this.cond       = cond;
        this.currClass  = currClass;
        classes     = context.getClassManager();
        this.context    = context;
        this.literalPool = literalPool;
        this.rb         = rb;

        listeners = new Vector<ConditionDeleteListener>();
        
        lbOP = new JLabel();
        cbObjects = new HiddenObjectSelection(
        		new FilteredContext(context, "Boolean"), literalPool);
        lbDot = new JLabel(".");
        cbMethods = new HiddenComboBox();
        btParameters = new HiddenButton();
        if(icDelete == null)
        	icDelete = new ImageIcon(IconDelete.Delete16x16Image);
        btDelete = new HiddenIconButton(icDelete, 
        		icDelete, icDelete, icDelete);
        pe = null;
        
        cbObjects.setHorizontalAlignment(SwingConstants.RIGHT);
        btParameters.setText("(...)");

        ColorTable ct = ColorTable.getStdColorTable();
        cbObjects.setFontColor(ct.getObjectColor());
        lbDot.setForeground(ct.getSignColor());
        cbMethods.setFontColor(ct.getMethodColor());
        btParameters.setFontColor(ct.getSignColor());
        
        // Each control gets a command string so the single actionPerformed can dispatch on it; the
        // method box gets an item listener instead and so goes to itemStateChanged.
        cbObjects.setActionCommand(OBJECT);
        cbMethods.getEditableComp().setActionCommand(METHOD);
        btParameters.getEditableComp().setActionCommand(PARAMETERS);
        btDelete.getEditableComp().setActionCommand(DELETE);

        cbObjects.addActionListener(this);
        cbMethods.getEditableComp().addItemListener(this);
        btParameters.getEditableComp().addActionListener(this);
        btDelete.getEditableComp().addActionListener(this);
        
        JPanel cp = this;
        // One-row GridBag layout with cells 0 to 5: operator, object, dot, method, parameters,
        // delete. Only the parameter button has horizontal weight, so its cell takes the spare
        // width with the button held left, and the delete button sits at the right edge.
        GridBagLayout layout = new GridBagLayout();
        cp.setLayout(layout);
        GridBagConstraints c = new GridBagConstraints(); //constraints
        c.gridx      = 0;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx    = 0;
        c.weighty    = 0;
        c.fill       = GridBagConstraints.BOTH;
        c.anchor     = GridBagConstraints.CENTER;
        layout.addLayoutComponent(lbOP, c);
        cp.add(lbOP);
        
        c.gridx      = 1;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx    = 0;
        c.weighty    = 0;
        c.fill       = GridBagConstraints.BOTH;
        c.anchor     = GridBagConstraints.CENTER;
        layout.addLayoutComponent(cbObjects, c);
        cp.add(cbObjects);
        
        c.gridx      = 2;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx    = 0;
        c.weighty    = 0;
        c.fill       = GridBagConstraints.BOTH;
        c.anchor     = GridBagConstraints.CENTER;
        layout.addLayoutComponent(lbDot, c);
        cp.add(lbDot);
        
        c.gridx      = 3;
        c.gridy      = 0;
        c.gridwidth  = 1;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx    = 0;
        c.weighty    = 0;
        c.fill       = GridBagConstraints.BOTH;
        c.anchor     = GridBagConstraints.CENTER;
        layout.addLayoutComponent(cbMethods, c);
        cp.add(cbMethods);
        
        c.gridx      = 4;
        c.gridy      = 0;
        // RELATIVE makes the parameter cell the next-to-last one, and REMAINDER on the delete
        // button ends the row.
        c.gridwidth  = GridBagConstraints.RELATIVE;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx    = 1;
        c.weighty    = 0;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = GridBagConstraints.WEST;
        layout.addLayoutComponent(btParameters, c);
        cp.add(btParameters);
        
        c.gridx      = 5;
        c.gridy      = 0;
        c.gridwidth  = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        c.weightx    = 0;
        c.weighty    = 0;
        c.fill       = GridBagConstraints.NONE;
        c.anchor     = GridBagConstraints.EAST;
        layout.addLayoutComponent(btDelete, c);
        cp.add(btDelete);
        
        // Guards the initial selections below from writing back to cond.
        dontModifyInstr = true;

        System.out.println("currClass="+currClass);
        System.out.println("currClass (CD)="+classes.getClassDef(currClass));
        // Fills the object chooser using the current class's definition.
        cbObjects.setItems(classes.getClassDef(currClass));
        
        // An existing Condition with an object is shown as it stands, and object is set so that
        // the OBJECT handler treats that selection as unchanged later.
        if (cond.getObject() != null) {
        	cbObjects.setSelectedObject(cond.getObject());
        	String m = cond.getMethod();
        	// メソッドが無い場合、cbMethods は空文字列のままでよい
        	if (m != null) {
                cbMethods.getEditableComp().setSelectedItem(cond.getMethod());
                // Assigned after setSelectedItem, whose itemStateChanged run sets s to the
                // method's first signature, so the signature stored in the Condition takes its
                // place.
                s = cond.getMethodSignature();
        	}
            object = cond.getObject();
        	dontModifyInstr = false;
        } else {
        	// Cleared before the default selections, so handlers those selections trigger may
        	// write the chosen object and method into cond.
        	dontModifyInstr = false;
            // 先頭のオブジェクトを自動的に選択する
            cbMethods.getEditableComp().setSelectedIndex(0);
            cbObjects.selectFirstObject();
            object = cbObjects.getSelectedObject();
        }
        // Draws the parameter label from the final s, which gives empty text when no method is
        // chosen.
        refreshParametersButton();
    }
    
    /**
     * 条件削除リスナーを登録する.
     */
    public synchronized void addConditionDeleteListener(ConditionDeleteListener l) {
    	if (l != null)
    		listeners.add(l);
    }
    
    /**
     * 条件削除リスナーを削除する.
     */
    public synchronized void removeConditionDeleteListener(ConditionDeleteListener l) {
    	if (l != null)
    		listeners.remove(l);
    }
    
    /**
     * Sets the leading operator text, for example AND, OR or the empty NO_OP.
     */
    public void setLogicOp(String op) {
    	lbOP.setText(op);
    }
    
    /**
     * 処理コードを返す.
     * @return 処理コード(単一表現)
     */
    public Condition getCondition() {
    	// Returns the same Condition instance this panel edits.
    	return cond;
    }
    
    /**
     * オブジェクト選択を表示に反映.
     * @param o 文字列形式のシンボル名
     */
    protected void selectObject(String o) {
        // Picks the class to list methods from: "this" is the current class, "super" its
        // superclass, and anything else the declared type of that symbol in context, passed
        // through VarDecl.arrayType first when it is an array type.
        if (o.equals("this")) {
            so = classes.getClassDef(currClass);
        } else if (o.equals("super")) {
            so = classes.getClassDef(currClass).getSuperClass();
        } else {
        	String t = context.getType(o);
        	if (VarDecl.isArrayType(t)) t = VarDecl.arrayType(t);
            so = classes.getClassDef(t);
        }
        
        // Boolean を返すメソッドのみを候補とする
        JComboBox cb = cbMethods.getEditableComp();
        cb.removeAllItems();
        // A Boolean object gets an empty first entry, which stands for the object alone with no
        // method call.
        if(so.getClassName().equals("Boolean")) cb.addItem("");
        Enumeration<MethodDef> ms = so.getMethods();
        while (ms.hasMoreElements()) {
            MethodDef md = ms.nextElement();
            // Only the first signature's return type is checked, so an overloaded method is listed
            // only when that signature returns Boolean.
            if(md.getFirstSignature().getReturnType().equals("Boolean"))
            	cb.addItem(md.getName());
        }
        // Selects the first entry: the empty entry hides the dot, and a method name sets sm and s
        // through selectMethod.
        cb.setSelectedIndex(0);
        if (cb.getItemAt(0).toString().length() == 0) {
        	lbDot.setText("");
        } else {
        	selectMethod(cb.getItemAt(0).toString());
        	lbDot.setText(".");
        }
    }

    /**
     * メソッド選択を表示に反映.
     * @param m 文字列形式のシンボル名
     */
    protected void selectMethod(String m) {
        // Always starts from the method's first signature; another signature is set only from
        // cond, in the constructor or after the dialog is approved.
        sm = so.getMethod(m);
        selectSignature(sm.getFirstSignature());
    }
    
    /**
     * 選択中のシグネチャーを設定する.
     */
    protected void selectSignature(MethodDef.Signature s) {
    	if (this.s != s) this.s = s;
    }
    
    /**
     * Renders the parameter label from cond's parameters: literal keys show as their literal
     * values and array accesses as name[index]. With a signature but no stored parameters, it
     * shows one "null" per declared parameter, for example (null,null) for two.
     */
    protected void refreshParametersButton() {
        if (s != null) {
            String[] ps = cond.getParameters();
            if (ps == null) {
            	ps = new String[s.getParams().length];
            	for (int i=0; i<ps.length; i++) {
            		ps[i] = "null";
            	}
            }
            String delim = "";
            StringBuffer psList = new StringBuffer();
            for (int i=0; i<ps.length; i++) {
                psList.append(delim);
                String p = ps[i];
                                
                // ArrayAccess への対応
                if (context.isArray(ps[i])) {
                	p = Context.getObject(ps[i]);
                    String idx = Context.getIndex(ps[i]);
                    if (idx != null) {
                    	if (literalPool.isLiteral(idx)) {
                    		p += "["+literalPool.getLiteral(idx)+"]";
                    	} else {
                    		p += "["+idx+"]";
                    	}
                    }
                }
                // A literal key wins over the array-access text built above.
                psList.append(literalPool.isLiteral(ps[i])?
                        literalPool.getLiteral(ps[i]):p);
                delim = ",";
            }
                btParameters.setText("("+psList.toString()+")");
        } else {
            btParameters.setText("");
        }
    }
    
    /**
     * パラメータ設定ボタン押下でダイアログ表示.<br>
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
    	// Creates the dialog on first use with Hooplu.mainFrame, then loads it with the current
    	// class, method, signature and Condition; only on approval are the signature re-read from
    	// cond and the label redrawn.
    	if (e.getActionCommand().equals(PARAMETERS)) {
            if (pe == null)
            	pe = new ParameterEditor(Hooplu.mainFrame, rb);
            pe.setParameters(so.getClassName(), sm, s, cond, context, literalPool);
            if (pe.showDialog() == ParameterEditor.APPROVED) {
            	selectSignature(cond.getMethodSignature());
                refreshParametersButton();
            }
    	} else if (e.getActionCommand().equals(OBJECT)) {
    		//フィルタされているので、Boolean 型以外はないはず。
            String sObject = cbObjects.getSelectedObject();
        	// Runs only when the chosen symbol differs from the last one, including the first
        	// time, when object is null; selectObject resolves the object part returned by
        	// Context.getObject.
        	if ((object == null) || (!object.equals(sObject))) {
                selectObject(Context.getObject(sObject));
                // When the refilled list starts with a method, that method and its first signature
                // become current.
                if (cbMethods.getEditableComp().getItemAt(0).toString().length() > 0) {
                	selectMethod(cbMethods.getEditableComp().getItemAt(0).toString());
                	selectSignature(s);
                }
            	// A new object resets the Condition. With a method, it stores the method, the
            	// signature and one "null" per parameter, so three parameters give
            	// {"null","null","null"}. With only the empty entry, method, signature and
            	// parameters are all set to null.
            	if (!dontModifyInstr) {
                	object = sObject;
                	cond.setObject(object);
                    if (cbMethods.getEditableComp().getItemAt(0).toString().length() > 0) {
                        String[] params = new String[s.getParams().length];
                        for (int i=0; i<params.length; i++) {
                        	params[i]="null";
                        }
                    	cond.setMethod(sm.getName());
                    	cond.setMethodSignature(s);
                    	cond.setParamters(params);
                    } else {
                    	cond.setMethod(null);
                    	cond.setMethodSignature(null);
                    	cond.setParamters(null);
                    }
            	}
        	}
    	} else if (e.getActionCommand().equals(DELETE)) {
    		// Each listener receives this panel; the panel does nothing else on delete.
    		synchronized(listeners) {
    			for (int i=0; i<listeners.size(); i++) {
    				listeners.elementAt(i).deleteCondition(this);
    			}
    		}
		}
    }

    /**
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
        // Runs for every item event of the method box, so one change runs it for both the deselect
        // and the select event, each reading the box's current selection.
        if (e.getSource().equals(cbMethods.getEditableComp())) {
            Object item = cbMethods.getEditableComp().getSelectedItem();
            if (item != null) {//no selected item: nothing to do
                String m = item.toString();
                // A blank or whitespace-only name means no method call.
                if (m.trim().length() > 0) {
                    selectMethod(m);
                	selectSignature(s);
                    // Each method change resets the stored parameters to "null" placeholders, one
                    // per parameter of the first signature.
                    if (!dontModifyInstr) {
                        String[] params = new String[s.getParams().length];
                        for (int i=0; i<params.length; i++) {
                        	params[i]="null";
                        }
                    	cond.setMethod(sm.getName());
                    	cond.setMethodSignature(s);
                        cond.setParamters(params);
                    }
                    lbDot.setText(".");
                } else {
                    if (!dontModifyInstr) {
                        cond.setMethod(null);
                    	cond.setMethodSignature(null);
                        cond.setParamters(null);
                    }
                    // Cleared even while dontModifyInstr is set, so the parameter button then
                    // shows empty text.
                    sm = null;
                    s = null;
                    lbDot.setText("");
                }
                // Redrawn after every change so the label matches the current s and cond.
                refreshParametersButton();
            }        
        }
    }
}
