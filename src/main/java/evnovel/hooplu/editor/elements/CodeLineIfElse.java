/*
 * Builds the Swing editor view for an if / else-if / else instruction. The header row shows the
 * "if" keyword, the first condition rendered as coloured HTML on a clickable button, and a button
 * that opens the branch manager. The footer stacks one panel per branch. refreshCodeLine rebuilds
 * the whole footer from the InstrIfElse, creating an AltIfBlock for each else-if and one for the
 * else. It records the else-if panels under their button's action command, so actionPerformed can
 * route condition edits back to the right block index. markLine searches the header, then block
 * 0's statements, then the else-if panels, then the else panel, stopping at the first one that
 * reports a match.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.FilteredContext;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.Block;
import evnovel.hooplu.interpreter.instructions.Condition;
import evnovel.hooplu.interpreter.instructions.InstrBlock;
import evnovel.hooplu.interpreter.instructions.InstrIfElse;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
  * Represents an if-else block.
  */
public class CodeLineIfElse extends CodeLineBlock {
	/**
	 * Action command and resource key for the first condition button. Else-if buttons use this
	 * string plus "_" and their block number, which is why actionPerformed tests equals before
	 * startsWith.
	 */
	static final String DEFINE_CONDITIONS = "CODELINE_IF_ELSE.DEFINE_CONDITIONS";
	/**
	 * Used both as the resource key for the optional-blocks button label and as that button's
	 * action command.
	 */
	static final String OPTIONAL_BLOCKS = "CODELINE_OPTIONAL_CONDITIONS";
	JLabel lbIfKeyword;
	HiddenMultilineButton btCondition;
	HiddenButton btOptionalBlocks;
	/**
	 * Both dialogs are created on first use in actionPerformed and reused for every later click.
	 */
	ConditionEditorDialog ced=null;
	IfElseManagerDialog iemd=null;
	/**
	 * Maps an else-if button's action command to its panel. For example, block 2 is stored under
	 * DEFINE_CONDITIONS + "_2". refreshCodeLine clears and refills this map on every rebuild.
	 */
	Hashtable<String,AltIfBlock> altIfBlocks;
	/**
	 * Holds the else branch panel, or null when the instruction has no else block.
	 */
	AltIfBlock elseBlock;
	
	public CodeLineIfElse(ClassView cv, 
			InstructionBlock parent, 
			LineIndent li,
			ClassManager classes, 
			Context context, 
			String currClass, 
			InstrIfElse instr, 
			ClassDef owner, 
			MethodDef methodDef, 
			MethodDef.Signature signature, 
			ResourceBundle rb) {
		// Passes if block 0 as the block argument. The remaining branches are added to the footer
		// by refreshCodeLine.
		super(cv,parent,li,classes,context,currClass,instr,owner,methodDef,signature,instr.getIfBlock(0), rb);
		// The header's inactive field is editable, while the per-branch AltIfBlock fields are all
		// made read-only.
		cfInactiv.setEditable(true);
		altIfBlocks=new Hashtable<String,AltIfBlock>();
		
		JPanel cp=getCodePanel();
		lbIfKeyword=new JLabel("if");
		lbIfKeyword.setForeground(ColorTable.getStdColorTable().getKeywordColor());
		btCondition=new HiddenMultilineButton();
		btCondition.setHTMLStyle();
		btCondition.setStaticButtonText(rb.getString(DEFINE_CONDITIONS));
		btCondition.getEditableComp().setActionCommand(DEFINE_CONDITIONS);
		btCondition.getEditableComp().addActionListener(this);
		btOptionalBlocks=new HiddenButton(false);
		btOptionalBlocks.setStaticButtonText(rb.getString(OPTIONAL_BLOCKS));
		btOptionalBlocks.getEditableComp().setActionCommand(OPTIONAL_BLOCKS);
		btOptionalBlocks.getEditableComp().addActionListener(this);
		
		registerHiddenElement(btCondition);
		registerHiddenElement(btOptionalBlocks);
		
		makePopupSensible(lbIfKeyword);
		makePopupSensible(btCondition);
		makePopupSensible(btOptionalBlocks);
		
		// Header grid: the keyword sits at (0,0) above an empty filler label. The condition button
		// spans both rows in column 1. The optional-blocks button at (2,0) takes all horizontal
		// weight, with a second filler below it.
		GridBagLayout l=new GridBagLayout();
		cp.setLayout(l);
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
		c.weightx=0.0;c.weighty=0.0;
		c.fill=GridBagConstraints.NONE;
		c.anchor=GridBagConstraints.CENTER;
		l.addLayoutComponent(lbIfKeyword,c);
		cp.add(lbIfKeyword);
		
		c.gridx=0;c.gridy=1;c.gridwidth=1;c.gridheight=0;
		c.weightx=0.0;c.weighty=1.0;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.CENTER;
		JLabel lb=new JLabel();
		makePopupSensible(lb);
		l.addLayoutComponent(lb,c);
		cp.add(lb);
		
		c.gridx=1;c.gridy=0;c.gridwidth=GridBagConstraints.RELATIVE;c.gridheight=2;
		c.weightx=0.0;c.weighty=1.0;
		c.fill=GridBagConstraints.NONE;
		c.anchor=GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(btCondition,c);
		cp.add(btCondition);
		
		c.gridx=2;c.gridy=0;c.gridwidth=GridBagConstraints.REMAINDER;c.gridheight=GridBagConstraints.RELATIVE;
		c.weightx=1.0;c.weighty=0.0;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(btOptionalBlocks,c);
		cp.add(btOptionalBlocks);
		
		c.gridx=2;c.gridy=1;c.gridwidth=GridBagConstraints.REMAINDER;c.gridheight=0;
		c.weightx=1.0;c.weighty=1.0;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.NORTHWEST;
		lb=new JLabel();
		makePopupSensible(lb);
		l.addLayoutComponent(lb,c);
		cp.add(lb);
		
		// Expects footer's layout to be a GridBagLayout, as installed by fillBlock, because
		// refreshCodeLine casts it.
		refreshCodeLine();
	}
	
	/**
	 * Routes button clicks. An exact DEFINE_CONDITIONS match edits block 0, a prefixed command
	 * edits an else-if block, OPTIONAL_BLOCKS opens the branch manager, and anything else goes to
	 * the superclass.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals(DEFINE_CONDITIONS)) {
			if (ced==null) ced=new ConditionEditorDialog(Hooplu.mainFrame,
					context,
					currClass,
					rb,
					instr.getSignatureId(),
					instr);
			System.out.println("Start condition editing");
			// The dialog receives block 0 itself. The button text is rebuilt only when the dialog
			// returns APPROVED, so a cancelled edit leaves the display unchanged.
			if (ced.showDialog(((InstrIfElse)instr).getIfBlock(0))==ConditionEditorDialog.APPROVED) {
				System.out.println("End condition editing -> refresh conditions");
				refreshConditions(((InstrIfElse)instr).getIfBlock(0),btCondition);
			}
			System.out.println("End condition editing done.");
		}
		else if (e.getActionCommand().startsWith(DEFINE_CONDITIONS)) {
			if (ced==null) ced=new ConditionEditorDialog(Hooplu.mainFrame,
					context,
					currClass,
					rb,
					instr.getSignatureId(),
					instr);
			System.out.println("Start condition editing");
			AltIfBlock aib=altIfBlocks.get(e.getActionCommand());
			if (ced.showDialog(((InstrIfElse)instr).getIfBlock(aib.getBlockNumber()))==ConditionEditorDialog.APPROVED) {
				System.out.println("End condition editing -> refresh conditions");
				refreshConditions(((InstrIfElse)instr).getIfBlock(aib.getBlockNumber()),aib.getButton());
				// Marks the else-if button for layout again, since its HTML may now span a
				// different number of lines.
				aib.getButton().invalidate();
			}
			System.out.println("End condition editing done.");
		}
		else if (e.getActionCommand().equals(OPTIONAL_BLOCKS)) {
			if (iemd==null) iemd=new IfElseManagerDialog(Hooplu.mainFrame, 
					new FilteredContext(context,"Boolean"),
					rb);
			System.out.println("Optional Blocks");
			// On approval the whole footer is rebuilt, because the manager dialog can change the
			// number of else-if blocks or the presence of an else block.
			if (iemd.showDialog((InstrIfElse)instr)==IfElseManagerDialog.APPROVED) {
				System.out.println("Optional Blocks moodified");
				refreshCodeLine();
				footer.validate();
			}
		}
		else super.actionPerformed(e);
	}
	
	/**
	 * Renders a block's conditions as HTML into the given button. Conditions are joined by the
	 * block's operator, with a line break before each operator. For example, two AND-ed conditions
	 * give "(" obj1.m(x, 5) <br>&& obj2 ")". An empty enumeration yields just "()".
	 */
	protected void refreshConditions(Block b, HiddenMultilineButton f) {
		// The ampersands are written as HTML entities because the button renders its text as HTML.
		String op=(b.isAndOp()) ? "&amp;&amp;" : "||";
		Enumeration<Condition> cs=b.getConditions();
		ColorTable ct=ColorTable.getStdColorTable();
		StringBuffer sb=new StringBuffer();
		sb.append("<b><font face=\"sans-serif\" size=\"-1\">");
		sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">(</font>");
		// Set after the first condition, so an operator is emitted only between conditions, never
		// before the first.
		boolean insertOp=false;
		while (cs.hasMoreElements()) {
			if (insertOp) {
				sb.append("<br><font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">");sb.append(op);sb.append("</font>&nbsp;");
			}
			else insertOp=true;
			Condition c=cs.nextElement();
			sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getObjectColor()));sb.append("\">");
			sb.append(elementText(c.getObject()));
			sb.append("</font>");
			// A condition without a method shows only its object, with no parentheses.
			if (c.getMethod()!=null) {
				sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));
				sb.append("\">.</font><font color=\"");sb.append(ColorTable.colorToHTML(ct.getMethodColor()));
				sb.append("\">");sb.append(c.getMethod());sb.append("</font><font color=\"");
				sb.append(ColorTable.colorToHTML(ct.getSignColor()));
				sb.append("\">(</font>");
				String[] ps=c.getParameters();
				// A parameter known to the literal pool is shown as its literal value in literal
				// colour. Any other parameter is shown through elementText in object colour.
				LiteralPool lp=context.getClassManager().getLiteralPool();
				for (int i=0;i<ps.length;i++) {
					// Adds a comma before every parameter except the first.
					if (i>0) {
						sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">,</font>&nbsp;");
					}
					if (lp.isLiteral(ps[i])) {
						sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getLiteralColor()));sb.append("\">");sb.append(lp.getLiteral(ps[i]));sb.append("</font>");
					}
					else {
						sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getObjectColor()));sb.append("\">");sb.append(elementText(ps[i]));sb.append("</font>");
					}
				}
				sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">)</font>");
			}
		}
		sb.append("<font color=\"");sb.append(ColorTable.colorToHTML(ct.getSignColor()));sb.append("\">)</font></font></b>");
		// revalidate follows setText so the button's size is recomputed for the new number of
		// lines.
		f.setText(sb.toString());
		f.revalidate();
	}
	
	/**
	 * Switches to the alternative if-block colour when the parent panel already uses the standard
	 * one, so an if nested directly in another if gets a different shade.
	 */
	protected Color getBGColor() {
		Color c=ColorTable.getStdColorTable().getIfBlockColor();
		if (((this.parent) instanceof JPanel)&&c.equals(((JPanel)this.parent).getBackground())) c=ColorTable.getStdColorTable().getIfBlockAlternativeColor();
		return c;
	}
	
	/**
	 * Only installs a GridBagLayout on the footer; the parameters are not used here. The branch
	 * panels are added later by refreshCodeLine.
	 */
	protected void fillBlock(ClassView cv, LineIndent li, ClassDef owner, MethodDef methodDef, InstrBlock instrBlock) {
		GridBagLayout l=new GridBagLayout();
		footer.setLayout(l);
	}
	
	/**
	 * Rebuilds the footer from scratch: the stored else-if panels and all footer children are
	 * discarded and recreated from the current instruction, and the header condition text is
	 * refreshed too.
	 */
	protected void refreshCodeLine() {
		System.out.println("Refresh CodeLineIfElse");
		altIfBlocks.clear();
		footer.removeAll();
		// nob counts every branch row: all if blocks plus one for an else block, if present.
		int nob=((InstrIfElse)instr).getIfBlockCount();
		if (((InstrIfElse)instr).getElseBlock()!=null) nob++;
		GridBagLayout l=(GridBagLayout)footer.getLayout();
		GridBagConstraints c=new GridBagConstraints();
		Block b=((InstrIfElse)instr).getIfBlock(0);
		refreshConditions(b,btCondition);
		StatementBlock sb=new StatementBlock(cv,owner,methodDef,signature,context,b,rb,li,getBGColor());
		c.gridx=0;c.gridy=0;c.gridwidth=GridBagConstraints.REMAINDER;
		// The first row's gridheight depends on how many rows follow. With one row it is 0 (the
		// last row). With two it is RELATIVE (next to last). Otherwise it is 1. For example, with
		// if, else-if and else, nob is 3, so row 0 gets 1, row 1 gets RELATIVE, and the else gets
		// 0.
		if (nob==1) c.gridheight=0;
		else if (nob==2) c.gridheight=GridBagConstraints.RELATIVE;
		else c.gridheight=1;
		// Block 0 gets vertical weight only when it is the only branch.
		c.weightx=1.0;c.weighty=(nob==1) ? 1.0 : 0.0;
		c.fill=GridBagConstraints.BOTH;
		c.anchor=GridBagConstraints.NORTHWEST;
		l.setConstraints(sb,c);
		this.footer.add(sb);
		int bc=((InstrIfElse)instr).getIfBlockCount();
		System.out.println("# of if Blocks: "+bc);
		for (int i=1;i<bc;i++) {
			System.out.println("--> Show additional if block");
			b=((InstrIfElse)instr).getIfBlock(i);
			sb=new StatementBlock(cv,owner,methodDef,signature,context,b,rb,li,getBGColor());
			// Passing this as listener sends the else-if button's clicks to actionPerformed, where
			// the prefixed command is resolved through altIfBlocks.
			AltIfBlock aib=new AltIfBlock(i,this,sb);
			aib.setBackground(getBackground());
			// Registered under the button's command so actionPerformed can find this panel and its
			// block number.
			altIfBlocks.put(aib.getButton().getEditableComp().getActionCommand(),aib);
			refreshConditions(b,aib.getButton());
			c.gridx=0;c.gridy=i;c.gridwidth=GridBagConstraints.REMAINDER;
			// Same row-height rule as block 0, measured from the end: the last row gets 0 and the
			// one before it gets RELATIVE. Inside this loop nob is at least 2, so else-if rows
			// never get vertical weight.
			if (i==nob-1) c.gridheight=0;
			else if (i==nob-2) c.gridheight=GridBagConstraints.RELATIVE;
			else c.gridheight=1;
			c.weightx=1.0;c.weighty=(nob==1) ? 1.0 : 0.0;
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.NORTHWEST;
			l.setConstraints(aib,c);
			this.footer.add(aib);
		}
		if (((InstrIfElse)instr).getElseBlock()!=null) {
			b=((InstrIfElse)instr).getElseBlock();
			sb=new StatementBlock(cv,owner,methodDef,signature,context,b,rb,li,getBGColor());
			elseBlock=new AltIfBlock(-1,sb);
			elseBlock.setBackground(getBackground());
			// The else panel always goes in the last row, nob-1, takes the remaining height, and
			// carries the vertical weight.
			c.gridx=0;c.gridy=nob-1;c.gridwidth=GridBagConstraints.REMAINDER;
			c.gridheight=0;
			c.weightx=1.0;c.weighty=1.0;
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.NORTHWEST;
			l.setConstraints(elseBlock,c);
			this.footer.add(elseBlock);
		}
		else elseBlock=null;
		footer.revalidate();
	}
	
	/**
	 * Highlights or clears the part of this view that shows the given instruction, and returns
	 * whether any part matched. A match on block 0 itself marks the header indent and code panel,
	 * and scrolls into view when marking.
	 */
	public boolean markLine(Object instr, boolean mark) {
		boolean done=false;
		if (instr==((InstrIfElse)this.instr).getIfBlock(0)) {
			li.markIndent(mark);
			jpCode.markCodePanel(mark);
			if (mark)  CodeLine.scrollToVisible(this);
			done=true;
		}
		else {
			// Component 0 is block 0's StatementBlock, because refreshCodeLine always adds it
			// first.
			StatementBlock sb=(StatementBlock)footer.getComponent(0);
			done=sb.markLine(instr,mark);
			if (!done) {
				Enumeration<AltIfBlock> aifs=altIfBlocks.elements();
				// The else-if panels are searched in the Hashtable's order, which is unspecified.
				// The search stops at the first panel that reports a match.
				while (aifs.hasMoreElements()&&!done) {
					AltIfBlock aif=aifs.nextElement();  
					done=aif.markLine(instr,mark);
				}
			}
		}
		// The else panel is tried last, and only when nothing earlier matched and an else block
		// exists.
		if (!done&&elseBlock!=null) done=elseBlock.markLine(instr,mark);
		return done;
	}
	
	/**
	 * Panel for one extra branch. Its top row holds three read-only control fields, a copy of the
	 * outer indent, and the keyword/condition panel. The branch's statement block fills the row
	 * below.
	 */
	class AltIfBlock extends JPanel {
		JLabel lbKeyword;
		HiddenMultilineButton btCondition;
		ConditionPanel cp;
		ControlField cfInactiv;
		ControlField cfBreakPoint;
		ControlField cfNewThread;
		/**
		 * Index passed to getIfBlock for an else-if. It is -1 for the else panel.
		 */
		int num;
		StatementBlock stmtBlock;
		/**
		 * A separate copy of the outer indent, so this branch can be marked without marking the
		 * header's indent.
		 */
		LineIndent lic;
		
		/**
		 * Else-if constructor: the condition button gets the command DEFINE_CONDITIONS + "_" +
		 * bNum and reports clicks to owner.
		 */
		public AltIfBlock(int bNum, ActionListener owner, StatementBlock b) {
			num=bNum;
			stmtBlock=b;
			
			cfInactiv=ControlField.create(ControlField.INACTIVE);
			cfBreakPoint=ControlField.create(ControlField.BREAK_POINT);
			cfNewThread=ControlField.create(ControlField.NEW_THREAD);

			cfInactiv.setEditable(false);
			cfBreakPoint.setEditable(false);
			cfNewThread.setEditable(false);
			
			lbKeyword=new JLabel("else if");
			lbKeyword.setForeground(ColorTable.getStdColorTable().getKeywordColor());
			btCondition=new HiddenMultilineButton();
			btCondition.setHTMLStyle();
			btCondition.setStaticButtonText(rb.getString(DEFINE_CONDITIONS));
			btCondition.getEditableComp().setActionCommand(DEFINE_CONDITIONS+"_"+bNum);
			btCondition.getEditableComp().addActionListener(owner);
			
			cp=new ConditionPanel();
			GridBagLayout l=new GridBagLayout();
			cp.setLayout(l);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			// A top inset of 5 is applied to the keyword only. It is reset to zero below because
			// the same constraints object is reused for every component.
			c.insets=new Insets(5,0,0,0);
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.NORTH;
			l.addLayoutComponent(lbKeyword,c);
			cp.add(lbKeyword);
			
			c.gridx=0;c.gridy=1;c.gridwidth=1;c.gridheight=0;
			c.weightx=0.0;c.weighty=1.0;
			c.insets=new Insets(0,0,0,0);
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.CENTER;
			JLabel lb=new JLabel();
			l.addLayoutComponent(lb,c);
			cp.add(lb);
			
			c.gridx=1;c.gridy=0;c.gridwidth=GridBagConstraints.RELATIVE;c.gridheight=2;
			c.weightx=0.0;c.weighty=1.0;
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.NORTHWEST;
			l.addLayoutComponent(btCondition,c);
			cp.add(btCondition);
			
			c.gridx=2;c.gridy=0;c.gridwidth=GridBagConstraints.REMAINDER;c.gridheight=2;
			c.weightx=1.0;c.weighty=1.0;
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.NORTHWEST;
			lb=new JLabel();
			l.addLayoutComponent(lb,c);
			cp.add(lb);

			l=new GridBagLayout();
			this.setLayout(l);
			
			c.gridx=0;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(cfInactiv,c);
			this.add(cfInactiv);

			c.gridx=1;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(cfBreakPoint,c);
			this.add(cfBreakPoint);

			c.gridx=2;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(cfNewThread,c);
			this.add(cfNewThread);

			c.gridx=3;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			lic=CodeLineIfElse.this.li.getCopy();
			l.addLayoutComponent(lic,c);
			this.add(lic);
			
			c.gridx=4;c.gridy=0;c.gridwidth=GridBagConstraints.REMAINDER;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.anchor=GridBagConstraints.WEST;
			l.addLayoutComponent(cp,c);
			this.add(cp);
			
			c.gridx=0;c.gridy=1;c.gridwidth=5;c.gridheight=0;
			c.weightx=1.0;c.weighty=1.0;
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.NORTHWEST;
			l.addLayoutComponent(b,c);
			this.add(b);
		}
		
		/**
		 * Else constructor: no condition button is created, so getButton returns null for an else
		 * panel.
		 */
		public AltIfBlock(int bNum, StatementBlock b) {
			num=bNum;
			stmtBlock=b;
			
			cfInactiv=ControlField.create(ControlField.INACTIVE);
			cfBreakPoint=ControlField.create(ControlField.BREAK_POINT);
			cfNewThread=ControlField.create(ControlField.NEW_THREAD);

			cfInactiv.setEditable(false);
			cfBreakPoint.setEditable(false);
			cfNewThread.setEditable(false);
			
			lbKeyword=new JLabel("else");
			lbKeyword.setForeground(ColorTable.getStdColorTable().getKeywordColor());

			cp=new ConditionPanel();
			GridBagLayout l=new GridBagLayout();
			cp.setLayout(l);
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=1;c.gridy=0;c.gridwidth=GridBagConstraints.RELATIVE;c.gridheight=0;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(lbKeyword,c);
			cp.add(lbKeyword);
			
			c.gridx=2;c.gridy=0;c.gridwidth=GridBagConstraints.REMAINDER;c.gridheight=0;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.WEST;
			JLabel lb=new JLabel();
			l.addLayoutComponent(lb,c);
			cp.add(lb);
			
			l=new GridBagLayout();
			this.setLayout(l);
			
			c.gridx=0;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(cfInactiv,c);
			this.add(cfInactiv);

			c.gridx=1;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(cfBreakPoint,c);
			this.add(cfBreakPoint);

			c.gridx=2;c.gridy=0;c.gridwidth=1;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			l.addLayoutComponent(cfNewThread,c);
			this.add(cfNewThread);

			c.gridx=3;c.gridy=0;c.gridwidth=GridBagConstraints.RELATIVE;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.CENTER;
			lic=CodeLineIfElse.this.li.getCopy();
			l.addLayoutComponent(lic,c);
			this.add(lic);
			
			c.gridx=4;c.gridy=0;c.gridwidth=GridBagConstraints.REMAINDER;c.gridheight=GridBagConstraints.RELATIVE;
			c.weightx=0.0;c.weighty=0.0;
			c.fill=GridBagConstraints.VERTICAL;
			c.anchor=GridBagConstraints.WEST;
			l.addLayoutComponent(cp,c);
			this.add(cp);
			
			c.gridx=0;c.gridy=1;c.gridwidth=5;c.gridheight=0;
			c.weightx=1.0;c.weighty=1.0;
			c.fill=GridBagConstraints.BOTH;
			c.anchor=GridBagConstraints.NORTHWEST;
			l.addLayoutComponent(b,c);
			this.add(b);
		}
		
		/**
		 * Fills the whole panel with its background colour, so the branch matches the colour set
		 * by refreshCodeLine.
		 */
		public void paintComponent(Graphics g) {
			if (this.getBackground()!=null) {
				g.setColor(this.getBackground());
				g.fillRect(0,0,this.getWidth(),this.getHeight());
			}
			else super.paintComponents(g);
		}
		
		public HiddenMultilineButton getButton() {
			return btCondition;
		}
		
		public int getBlockNumber() {
			return num;
		}
		
		public boolean markLine(Object i, boolean mark) {
			boolean done=false;
			// The -1<num guard keeps the else panel from calling getIfBlock(-1). Only an else-if's
			// own block marks its header; anything else is passed to its statement block.
			if ((-1<num)&&((InstrIfElse)CodeLineIfElse.this.instr).getIfBlock(num)==i) {
				lic.markIndent(mark);
				cp.markCodePanel(mark);
				if (mark) CodeLine.scrollToVisible(this);
				done=true;
			}
			else done=stmtBlock.markLine(i,mark);
			return done;
		}
		
		/**
		 * cp is checked for null because it is not yet assigned while the JPanel constructor runs,
		 * and Swing's UI installation can set the background at that point.
		 */
		public void setBackground(Color bg) {
			super.setBackground(bg);
			if (this.cp!=null) this.cp.setBackground(bg);
		}		
	}
	
	/**
	 * Header strip that paints its parent's background normally, and the error colour while
	 * marked.
	 */
	protected class ConditionPanel extends JPanel {
		boolean mark=false;
		Color bg;
		
		public void paintComponent(Graphics g) {
			if (this.getBackground()!=null&&!mark) {
				// Paints with the parent's background rather than its own, so an unmarked strip
				// blends with the enclosing branch panel.
				g.setColor((this.getParent()).getBackground());
				g.fillRect(0,0,this.getWidth(),this.getHeight());
			}
			else if (mark) {
				g.setColor(ColorTable.getStdColorTable().getErrorColor());
				g.fillRect(0,0,this.getWidth(),this.getHeight());
			}
			else super.paintComponents(g);
		}
		
		/**
		 * When marking, saves the current background before switching to the error colour.
		 * Unmarking restores the saved colour, then the panel repaints.
		 */
		public void markCodePanel(boolean mark) {
			this.mark=mark;
			if (mark) {
				bg=this.getBackground();
				this.setBackground(ColorTable.getStdColorTable().getErrorColor());
			}
			else this.setBackground(bg);
			repaint();
		}
	}
}
