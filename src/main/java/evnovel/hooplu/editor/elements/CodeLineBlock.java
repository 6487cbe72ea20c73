package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.instructions.InstrBlock;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * This class represents a block of code
 */
public abstract class CodeLineBlock extends CodeLine
{
	protected ClassView				cv;			// Main view
	protected InstructionBlock		parent;		// Parent instruction block
	protected ClassDef 				owner; 		// Owner of the methode definition
	protected MethodDef 			methodDef;	// The code of the methode
	protected MethodDef.Signature	signature;	// The current signature
	
	// Constructor
	public CodeLineBlock( ClassView 	  cv, InstructionBlock parent, LineIndent li,
						  ClassManager 	  classes, Context context, String currClass, Instruction instr,
						  ClassDef       owner, MethodDef methodDef, MethodDef.Signature signature, InstrBlock instrBlock,
						  ResourceBundle rb		  													)
	{ 
		super(parent, li, classes, context, currClass, instr, rb);
		
		this.cv			= cv;
		this.parent 	= parent;
		this.owner		= owner;
		this.methodDef  = methodDef;
		this.signature	= signature;
		
		// Calls the super version directly, because the override below ignores all calls.
		super.setBackground( getBGColor() );
		
		// Subclasses fill the block while the superclass is still being built, so they must not
		// rely on their own fields having been set.
		fillBlock(cv, li, owner, methodDef, instrBlock);
		
		// Setting the line spacing
		setlineDist();
	}
	
	/**
	 * Deliberately does nothing, so error highlighting and other callers cannot change the block's
	 * background.
	 */
	@Override
	public void setBackground(Color b)
	{
	} // Ignored, the block keeps the background color set in the constructor
	
	protected abstract void fillBlock(ClassView 	  cv, LineIndent li,
									  ClassDef       owner, MethodDef methodDef,
									  InstrBlock instrBlock										);
	
    /**
     * Returns the background color
     */
    protected abstract Color getBGColor();
    
    /**
     * Text of a condition's object or argument: an element shows its index in brackets, by its
     * literal value when the index is a literal-pool id; anything else stands as it is.
     */
    protected String elementText(String e)
    {
        String idx = Context.getIndex(e);
        if(idx == null)
            return e;
        LiteralPool lp = context.getClassManager().getLiteralPool();
        return Context.getObject(e) + "[" + (lp.isLiteral(idx) ? lp.getLiteral(idx) : idx) + "]";
    }

    // The code blocks have their own footer
    @Override
    protected JPanel createFooter()
    {
    	JPanel p = new JPanel() {};
    	p.setBorder(BorderFactory.createEmptyBorder());
    	return p;
    }
}
