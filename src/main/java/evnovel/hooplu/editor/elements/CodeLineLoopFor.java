package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.ConstructorDef;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.SubContext;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrBlock;
import evnovel.hooplu.interpreter.instructions.InstrLoopFor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CodeLineLoopFor extends CodeLineBlock implements ItemListener {

	static final String DEFINE_VARIABLE = "CODELINE_LOOP_FOR.DEFINE_VARIABLE";
	static final String CODELINE_LOOP_FOR_ERROR_TITLE = "CODELINE_LOOP_FOR.ERROR_TITLE";
	static final String CODELINE_LOOP_FOR_VAR_IN_USE = "CODELINE_LOOP_FOR.VAR_IN_USE";
	static final String VARIABLE = "VARIABLE";
	static final String PARAMETER_CREATE = "PARAMETER_CREATE";
	static final String METHODE_CONDITION = "METHODE_CONDITION";
	static final String PARAMETER_CONDITION = "PARAMETER_CONDITION";
	static final String METHODE_COUNTER = "METHODE_COUNTER";
	static final String PARAMETER_COUNTER = "PARAMETER_COUNTER";

	JLabel lbForKeyword;	//for
	JLabel lbSep0;	// (
	JLabel lbType;	// Integer
	HiddenButton btVariable;	// i
	JLabel lbAssign1;	// = 
	JLabel lbNew;	// new
	JLabel lbConstructor;	//Integer
	HiddenButton btParameters0;
	JLabel lbSep1;	// ;
	JLabel lbObj1;	// i
	JLabel lbDot1;	// .
	HiddenMethodSelection cbMethods1;
	HiddenButton btParameters1;
	JLabel lbSep2;	// ;
	JLabel lbObj2;	// i
	JLabel lbAssign2;	// =
	JLabel lbObj3;	// i
	JLabel lbDot2;	// .
	HiddenMethodSelection cbMethods2;
	HiddenButton btParameters2;
	JLabel lbEnd;	// )
	StatementBlock body;

	IdentifierInputDialog iid = null;
	ParameterEditor pe = null;
	
	boolean dontModify;

	public CodeLineLoopFor(
			ClassView cv,
			InstructionBlock parent,
			LineIndent li,
			ClassManager classes,
			Context context,
			String currClass,
			InstrLoopFor instr,
			ClassDef owner,
			MethodDef methodDef,
			MethodDef.Signature signature,
			ResourceBundle rb)
	{
		super(cv, parent, li, classes, context, currClass, instr, owner, methodDef, signature, instr.getBlock(), rb);

		cfInactiv.setEditable(true);

		lbForKeyword = new JLabel("for");
		lbForKeyword.setForeground(ColorTable.getStdColorTable().getKeywordColor());
		lbSep0 = new JLabel(" (");
		lbSep0.setForeground(ColorTable.getStdColorTable().getSignColor());
		lbType = new JLabel("Integer");
		lbType.setForeground(ColorTable.getStdColorTable().getClassColor());
		btVariable = new HiddenButton();
		btVariable.setStaticButtonText(rb.getString(DEFINE_VARIABLE));
		btVariable.getEditableComp().setActionCommand(DEFINE_VARIABLE);
		btVariable.getEditableComp().addActionListener(this);
		lbAssign1 = new JLabel(" = ");
		lbAssign1.setForeground(ColorTable.getStdColorTable().getSignColor());
		lbNew = new JLabel("new ");
		lbNew.setForeground(ColorTable.getStdColorTable().getKeywordColor());
		lbConstructor = new JLabel("Integer");
		lbConstructor.setForeground(ColorTable.getStdColorTable().getClassColor());
		btParameters0 = new HiddenButton();
		btParameters0.setFontColor(ColorTable.getStdColorTable().getSignColor());
		lbSep1 = new JLabel("; ");
		lbSep1.setForeground(ColorTable.getStdColorTable().getSignColor());
		lbObj1 = new JLabel();
		lbObj1.setForeground(ColorTable.getStdColorTable().getObjectColor());
		lbDot1 = new JLabel(".");
		lbDot1.setForeground(ColorTable.getStdColorTable().getSignColor());
		cbMethods1 = new HiddenMethodSelection(null);
		cbMethods1.setFontColor(ColorTable.getStdColorTable().getMethodColor());
		btParameters1 = new HiddenButton();
		btParameters1.setFontColor(ColorTable.getStdColorTable().getSignColor());
		lbSep2 = new JLabel("; ");
		lbSep2.setForeground(ColorTable.getStdColorTable().getSignColor());
		lbObj2 = new JLabel();
		lbObj2.setForeground(ColorTable.getStdColorTable().getObjectColor());
		lbAssign2 = new JLabel(" = ");
		lbAssign2.setForeground(ColorTable.getStdColorTable().getSignColor());
		lbObj3 = new JLabel();
		lbObj3.setForeground(ColorTable.getStdColorTable().getObjectColor());
		lbDot2 = new JLabel(".");
		lbDot2.setForeground(ColorTable.getStdColorTable().getSignColor());
		cbMethods2 = new HiddenMethodSelection(null);
		cbMethods2.setFontColor(ColorTable.getStdColorTable().getMethodColor());
		btParameters2 = new HiddenButton();
		btParameters2.setFontColor(ColorTable.getStdColorTable().getSignColor());
		lbEnd = new JLabel(") ");
		lbEnd.setForeground(ColorTable.getStdColorTable().getSignColor());

		// Add popup menu listener
		makePopupSensible(lbForKeyword);
		makePopupSensible(lbSep0);
		makePopupSensible(lbType);
		makePopupSensible(btVariable);
		makePopupSensible(lbAssign1);
		makePopupSensible(lbNew);
		makePopupSensible(lbConstructor);
		makePopupSensible(btParameters0);
		makePopupSensible(lbSep1);
		makePopupSensible(lbObj1);
		makePopupSensible(lbDot1);
		makePopupSensible(cbMethods1);
		makePopupSensible(btParameters1);
		makePopupSensible(lbSep2);
		makePopupSensible(lbObj2);
		makePopupSensible(lbAssign2);
		makePopupSensible(lbObj3);
		makePopupSensible(lbDot2);
		makePopupSensible(cbMethods2);
		makePopupSensible(btParameters2);
		makePopupSensible(lbEnd);

		// Add listener
		btParameters0.getEditableComp().setActionCommand(PARAMETER_CREATE);
		cbMethods1.getEditableComp().setActionCommand(METHODE_CONDITION);
		btParameters1.getEditableComp().setActionCommand(PARAMETER_CONDITION);
		cbMethods2.getEditableComp().setActionCommand(METHODE_COUNTER);
		btParameters2.getEditableComp().setActionCommand(PARAMETER_COUNTER);
		registerHiddenElement(btVariable);
		registerHiddenElement(btParameters0);
		registerHiddenElement(cbMethods1);
		registerHiddenElement(btParameters1);
		registerHiddenElement(cbMethods2);
		registerHiddenElement(btParameters2);
		btParameters0.getEditableComp().addActionListener(this);
		cbMethods1.addItemListener(this);
		btParameters1.getEditableComp().addActionListener(this);
		cbMethods2.addItemListener(this);
		btParameters2.getEditableComp().addActionListener(this);
		
		// Set the methods
		ClassDef intCD = classes.getClassDef("Integer");
		dontModify = true;
		cbMethods1.setClassDef(intCD, "Boolean");
		cbMethods2.setClassDef(intCD, "Integer");
		dontModify = false;

		JPanel cp = getCodePanel();
		GridBagLayout l = new GridBagLayout();
		cp.setLayout(l);
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbForKeyword, c);
		cp.add(lbForKeyword);

		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbSep0, c);
		cp.add(lbSep0);

		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbType, c);
		cp.add(lbType);

		c.gridx = 3;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(btVariable, c);
		cp.add(btVariable);

		c.gridx = 4;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbAssign1, c);
		cp.add(lbAssign1);

		c.gridx = 5;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbNew, c);
		cp.add(lbNew);

		c.gridx = 6;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbConstructor, c);
		cp.add(lbConstructor);

		c.gridx = 7;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(btParameters0, c);
		cp.add(btParameters0);

		c.gridx = 8;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbSep1, c);
		cp.add(lbSep1);

		c.gridx = 9;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbObj1, c);
		cp.add(lbObj1);

		c.gridx = 10;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbDot1, c);
		cp.add(lbDot1);

		c.gridx = 11;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(cbMethods1, c);
		cp.add(cbMethods1);

		c.gridx = 12;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(btParameters1, c);
		cp.add(btParameters1);

		c.gridx = 13;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbSep2, c);
		cp.add(lbSep2);

		c.gridx = 14;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbObj2, c);
		cp.add(lbObj2);

		c.gridx = 15;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbAssign2, c);
		cp.add(lbAssign2);

		c.gridx = 16;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbObj3, c);
		cp.add(lbObj3);

		c.gridx = 17;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbDot2, c);
		cp.add(lbDot2);

		c.gridx = 18;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(cbMethods2, c);
		cp.add(cbMethods2);

		c.gridx = 19;
		c.gridy = 0;
		c.gridwidth=1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(btParameters2, c);
		cp.add(btParameters2);

		c.gridx = 20;
		c.gridy = 0;
		c.gridwidth=-1;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		l.addLayoutComponent(lbEnd, c);
		cp.add(lbEnd);

		c.gridx = 21;
		c.gridy = 0;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		JLabel lb = new JLabel();
		l.addLayoutComponent(lb, c);
		cp.add(lb);

		refreshCodeLine();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals(DEFINE_VARIABLE))
		{
			if (iid == null)
			{
				iid = new IdentifierInputDialog(Hooplu.mainFrame, classes, IdentifierInputDialog.VARIABLE_NAME, rb);
			}
			System.out.println("SET VARIABLE");
			SubContext c = (SubContext)((InstrLoopFor)instr).getContext();
			if (c.isLocVariableLocked(((InstrLoopFor)instr).getVarName()))
				// Variable used by others, do not edit
			{
				JOptionPane.showMessageDialog(this,
					rb.getString(CODELINE_LOOP_FOR_VAR_IN_USE),
					rb.getString(CODELINE_LOOP_FOR_ERROR_TITLE),
					JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				iid.setContext(c, "Integer");
				if (iid.showDialog(((InstrLoopFor)instr).getVarName()) == IdentifierInputDialog.APPROVED)
				{
					String var = iid.getValue();
					((InstrLoopFor)instr).setVarName(var);
					refreshCodeLine();
				}
			}
		}
		else if (e.getActionCommand().startsWith(PARAMETER_CREATE))
		{
			if (pe == null)
			{
				pe = new ParameterEditor(Hooplu.mainFrame, rb);
			}
			ClassDef cd = context.getClassManager().getClassDef("Integer");
			ConstructorDef constrDef = cd.getConstructors();
			String[] ps = ((InstrLoopFor)instr).getConstrParam();
			VarDecl[] params = new VarDecl[ps.length];
			for (int i=0;i<ps.length;i++)
			{
				String p = ps[i];
				if (context.isArray(p))
				{
					p = Context.getObject(p);
				}
				String type;
				if (classes.getLiteralPool().isLiteral(p))
				{
					type = classes.getLiteralPool().idToType(p);
				}
				else
				{
					type = context.getType(p);
				}
				params[i] = new VarDecl(p, type);
			}
			MethodDef.Signature signature = constrDef.getSignature(params);
			pe.setParameters("Integer", constrDef, signature, instr, context,
				context.getClassManager().getLiteralPool());
			if (pe.showDialog() == ParameterEditor.APPROVED)
			{
				refreshCodeLine();
			}
		}
		else if (e.getActionCommand().startsWith(PARAMETER_CONDITION))
		{
			if (pe == null)
			{
				pe = new ParameterEditor(Hooplu.mainFrame, rb);
			}
			MethodDef.Signature s = ((InstrLoopFor)instr).getCondSignature();
			pe.setParameters("Integer", s.getOwner().getMethod(s.getMethodName()),
				s, instr, context, context.getClassManager().getLiteralPool());
			if (pe.showDialog() == ParameterEditor.APPROVED)
			{
				refreshCodeLine();
			}
		}
		else if (e.getActionCommand().startsWith(PARAMETER_COUNTER))
		{
			if (pe == null)
			{
				pe = new ParameterEditor(Hooplu.mainFrame, rb);
			}
			MethodDef.Signature s = ((InstrLoopFor)instr).getCounterSignature();
			pe.setParameters("Integer", s.getOwner().getMethod(s.getMethodName()),
				s, instr, context, context.getClassManager().getLiteralPool());
			if (pe.showDialog() == ParameterEditor.APPROVED)
			{
				refreshCodeLine();
			}
		}
		else
		{
			super.actionPerformed(e);
		}
	}

	protected Color getBGColor()
	{
		Color c =  ColorTable.getStdColorTable().getForBlockColor();

		if (parent instanceof JPanel)
			if (c.equals(((JPanel)parent).getBackground()))
		{
			c = ColorTable.getStdColorTable().getForBlockAlternativeColor();
		}

		return c;
	}

	protected void fillBlock(ClassView cv, LineIndent li, ClassDef owner, MethodDef methodDef, InstrBlock instrBlock)
	{
		body = new StatementBlock(cv, owner, methodDef, signature, instr.getContext(),
			instrBlock, rb, li, getBGColor());

		GridBagLayout l = new GridBagLayout();
		footer.setLayout(l);
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth=GridBagConstraints.REMAINDER;
		c.gridheight=GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		l.setConstraints(body, c);
		footer.add(body);
	}

	protected void refreshCodeLine()
	{
		System.out.println("Refresh CodeLineLoopFor");
		setBackground(getBGColor());
		btVariable.setText(((InstrLoopFor)instr).getVarName());
		lbObj1.setText(((InstrLoopFor)instr).getVarName());
		lbObj2.setText(((InstrLoopFor)instr).getVarName());
		lbObj3.setText(((InstrLoopFor)instr).getVarName());
		refreshParamConstr();
		refreshParamCond();
		refreshParamCounter();
		boolean wasDontModify = dontModify;
		dontModify = true;
		cbMethods1.getEditableComp().setSelectedItem(((InstrLoopFor)instr).getCondMethod());
		cbMethods2.getEditableComp().setSelectedItem(((InstrLoopFor)instr).getCounterMethod());
		dontModify = wasDontModify;

		footer.revalidate();
	}

	protected void refreshParamConstr()
	{
		btParameters0.setText(createParamList(((InstrLoopFor)instr).getConstrParam()));
	}

	protected void refreshParamCond()
	{
		btParameters1.setText(createParamList(((InstrLoopFor)instr).getCondParam()));
	}

	protected void refreshParamCounter()
	{
		btParameters2.setText(createParamList(((InstrLoopFor)instr).getCounterParam()));
	}

	protected String createParamList(String[] ps)
	{
		LiteralPool lp = context.getClassManager().getLiteralPool();
		String delim = "";
		StringBuffer psList = new StringBuffer();
		for (int i=0;i<ps.length;i++)
		{
			psList.append(delim);
			String p = ps[i];
			if (context.isArray(ps[i]))
			{
				p = Context.getObject(ps[i]);
				String idx = Context.getIndex(ps[i]);
				if (idx != null)
				{
					if (lp.isLiteral(idx))
					{
						p += "[" + lp.getLiteral(idx) + "]";
					}
					else
					{
						p += "[" + idx + "]";
					}
				}
			}
			psList.append((lp.isLiteral(ps[i])) ? lp.getLiteral(ps[i]) : p);
			delim = ",";
		}

		return "(" + psList + ")";
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource().equals(cbMethods1.getEditableComp()))
		{
			Object item = cbMethods1.getEditableComp().getSelectedItem();
			if ((item != null) && 
				(!((InstrLoopFor)instr).getCondMethod().equals(item.toString())))
			{
				MethodDef md = classes.getClassDef("Integer").getMethod(item.toString());
				if (!dontModify)
				{
					((InstrLoopFor)instr).setCondMethod(md.getName(), md.getFirstSignature());
				}
				refreshCodeLine();
			}
		}
		else if (e.getSource().equals(cbMethods2.getEditableComp()))
		{
			Object item = cbMethods2.getEditableComp().getSelectedItem();
			if ((item != null) && 
				(!((InstrLoopFor)instr).getCounterMethod().equals(item.toString())))
			{
				MethodDef md = classes.getClassDef("Integer").getMethod(item.toString());
				if (!dontModify)
				{
					((InstrLoopFor)instr).setCounterMethod(md.getName(), md.getFirstSignature());
				}
				refreshCodeLine();
			}
		}
	}

	/**
	 * Mark a codeline, defined by instr.
	 * 
	 * return true - marked codeline was found
	 */
	public boolean markLine(Object instr, boolean mark)
	{
		boolean done = false;
		if (instr == this.instr)
		{
			li.markIndent(mark);
			jpCode.markCodePanel(mark);
			if (mark)
			{
				CodeLine.scrollToVisible(this);
			}
			done = true;
		}
		else
		{
			done = body.markLine(instr, mark);
		}
		
		return done;
	}
}
