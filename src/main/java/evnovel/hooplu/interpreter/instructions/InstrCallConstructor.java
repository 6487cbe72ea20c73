/*
 * Runs a call to a superclass constructor inside the script interpreter. It turns each parameter
 * name into an object, builds the instance with ObjectInstance.create, stores it as the local
 * "super" and links it to "this" as its super object. The same instruction is loaded from and
 * saved to XML, copied, rendered as a Java super(...) call and asked for the variables and method
 * it refers to. The constructors that receive a class, constructor or parameters, the setters and
 * getCopy take locks on them through the ClassManager or Context. The setters and
 * deleteInstruction release the old locks before dropping the values, so lock and unlock calls
 * stay paired.
 */
package evnovel.hooplu.interpreter.instructions;

import evnovel.hooplu.editor.elements.InstructionClipboard;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionBreakListener;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.Instruction;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.References;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InstrCallConstructor extends Instruction
{
  public static final String ATTR_NAME = "CallConstructor";
  
  static final String TAG_PARAMETER = "parameter";
  static final String TAG_CONSTRUCTOR = "constructor";

  static final String ATTR_CLASS = "class";
  
  ClassDef classDef;
  MethodDef.Signature constructor;
  /**
   * Parameter names in call order: each is a variable name, a literal id from the pool, the word
   * null, or an indexed form that Context.getIndex splits into an object part and an index.
   */
  String params[];
  
  /**
   * Passes the break, active, debug, thread and stop flags straight to Instruction and keeps the
   * given values as they are.
   */
  protected InstrCallConstructor( boolean breakPoint, boolean active, boolean debugMode, boolean newThread, boolean stoppExecution,
      ClassDef classDef, MethodDef.Signature constructor, String params[], Context context, LiteralPool literalPool, String sigId )
  {
    super( breakPoint, active, debugMode, newThread, stoppExecution, context, literalPool, sigId );
    this.classDef = classDef;
    this.constructor = constructor;
    this.params = params;
  }


	public InstrCallConstructor( Context context, LiteralPool literalPool, Node node, 
	    References references, String sigId )
	{
	  super( context, literalPool, node, references, sigId );

	  if( node.hasAttributes() )
	  {
	    NamedNodeMap nnm = node.getAttributes();
	    Node classAttr = nnm.getNamedItem( ATTR_CLASS );
	    // The class is not resolved here: its name is registered with references against this
	    // instruction, like the constructor id below, so classDef stays unset after this
	    // constructor.
	    if( classAttr != null ) references.addRef( this, classAttr.getNodeValue() );
	  }
	  
	  Vector<String> ps = new Vector<String>();
	  NodeList nl = node.getChildNodes();
		for( int i = 0; i < nl.getLength(); i++ )
		{
			Node child = nl.item( i );
			if( child.getNodeName().equals( "literal" ) )
			{
				NamedNodeMap nnm = child.getAttributes();
				Node idNode = nnm.getNamedItem( "id" );
				// Literal children put their id and text into the pool, so parameter names that
				// are literal ids can be resolved at run time.
				literalPool.setLiteral( idNode.getNodeValue(), child.getTextContent(), true );
			}
			else if( child.getNodeName().equals( TAG_PARAMETER ) )
			{
			  String p = child.getTextContent();
			  // stored files may spell the null reference in upper case
			  if( p.equals( "NULL" ) ) p = "null";
			  ps.add( p );
			  // Each parameter locks its name in the context for this instruction, as the other
			  // constructors do.
			  context.lock( p, sigId, this, true );
			}
			else if( child.getNodeName().equals( TAG_CONSTRUCTOR ) )
			{
        NamedNodeMap nnm = child.getAttributes();
        Node idNode = nnm.getNamedItem( "id" );
        // Only the id is read; the class attribute that toXML writes on this element is not used
        // on load.
        references.addRef( this, idNode.getNodeValue() );
      }
		}
		// With no parameter children the result is an empty array, not null.
		params = new String[ ps.size() ];
		ps.toArray( params );
	}
 
  public InstrCallConstructor( Context context, LiteralPool lp, String sigId )
  {
    // Builds an empty instruction whose class, constructor and parameters are null, so the
    // delegate constructor takes no locks and the setters fill the fields later.
    this( context, null, lp, sigId, null, null );
  }
  
  public InstrCallConstructor( Context context, ClassDef classDef, LiteralPool literalPool, String sigId,
      MethodDef.Signature constructor, String params[] )
  {
    super( context, literalPool, sigId );
    this.classDef = classDef;
    this.constructor = constructor;
    this.params = params;
    
    // Without a context nothing is locked; otherwise each part that is present takes its lock.
    if( context != null )
    {
      if( classDef != null ) context.getClassManager().lockClass( classDef.getClassName(), ClassManager.LOCK );
      if( constructor != null ) context.getClassManager().lockMethod( getOwnerClassName(), constructor.getId(), ClassManager.LOCK );
      if( params != null ) for( int i = 0; i < params.length; i++ ) context.lock( params[ i ], sigId, this, true );
    }
  }
  
  /**
   * Moves the class lock from the old class to the new one; passing null only releases the old
   * lock.
   */
  public void setClassDef( ClassDef cd )
  {
    if( classDef != null ) context.getClassManager().lockClass( classDef.getClassName(), ClassManager.UNLOCK );
    classDef = cd;
    if( classDef != null ) context.getClassManager().lockClass( classDef.getClassName(), ClassManager.LOCK );
  }
  
  /**
   * Same pattern for the constructor; the method lock is keyed by getOwnerClassName() and the
   * signature id.
   */
  public void setConstructorSignature( MethodDef.Signature sig )
  {
    if( constructor != null ) context.getClassManager().lockMethod( getOwnerClassName(), constructor.getId(), ClassManager.UNLOCK  );
    constructor = sig;
    if( constructor != null ) context.getClassManager().lockMethod( getOwnerClassName(), constructor.getId(), ClassManager.LOCK  );
  }
  
  /**
   * Unlocks every old parameter name before locking the new ones, so a name kept in both arrays is
   * released and then locked again.
   */
  public void setParemeters( String ps[] )
  {
    if( params != null ) for( int i = 0; i < params.length; i++ ) context.lock( params[ i ], sigId, this, false );
    params = ps;
    if( params != null ) for( int i = 0; i < params.length; i++ ) context.lock( params[ i ], sigId, this, true );
  }
  
  public ClassDef getClassDef()
  {
    return classDef;
  }
  
  public MethodDef.Signature getConstructor()
  {
    return constructor;
  }
  
  public String[] getParameters()
  {
    return params;
  }
  
  /**
   * Here context is the table of local variables and shadows the field; the field this.context is
   * used only to reach the class manager.
   */
  @Override
  public void implementation( ClassManager classManager, LiteralPool literalPool,
                             Hashtable<String, ObjectInstance> context, ObjectInstance object,
                             Vector<String> noAttr,
                             String method, MethodDef.Signature methodSig,
                             Counter line ) throws ExecutionException
  {
    ObjectInstance ps[] = new ObjectInstance[ params.length ];
    for( int i = 0; i < params.length; i++ )
    {
      String p = params[ i ];
      // For an indexed name, the object part is looked up in the locals and its get method is
      // called with the index, which is either a literal or a local variable.
      String idx = Context.getIndex( p );
      if( idx != null )
      {
        p = Context.getObject( p );
        ObjectInstance target = context.get( p );
        try
        {
          ps[ i ] = target.executeMethod( "get",
                                                         new ObjectInstance[]{
                                                         literalPool.isLiteral( idx ) ? literalPool.idToObject( idx, line ) : context.get( idx )
                                                         });
        }
        catch( ExecutionException e )
        {
          // A failure inside get is rethrown at this instruction's position, keeping only its
          // type.
          throw new ExecutionException( this, object, method, methodSig, line.getValue(), e.getType() );
        }
      }
      else if( literalPool.isLiteral( p ) )
          ps[ i ] = literalPool.idToObject( p, line );
      else if( p.equals( "null" ) )
        ps[ i ] = ObjectInstance.NULL;
      else
        ps[ i ] = context.get( p );
    }

    ObjectInstance oiSuper = null;
    try
    { 
      oiSuper = ObjectInstance.create( classDef, this.context.getClassManager(),
                                       literalPool, constructor.getId(), ps, line );
    }
    catch( ExecutionException e )
    {
      // An exception with a negative line has no position yet, so it is rethrown with this
      // instruction's line; one that already has a line passes through unchanged.
      if( e.getLine() < 0 ) throw new ExecutionException( this, object, method, methodSig, line.getValue(), e.getType() );
      else throw e;
    }
    
    // Storing the new instance under super lets later instructions in the same method name it;
    // setSuper links it to the current object only when this is present.
    context.put( "super", oiSuper );
    
    ObjectInstance oi = context.get( "this" );
    if( oi != null ) oi.setSuper( oiSuper );
  }

  @Override
  public Element toXML( Document doc )
  {
    Element root = super.toXML( doc );

    root.setAttribute( "name", ATTR_NAME );

    root.setAttribute( ATTR_CLASS, classDef.getClassName() );
    
    // Literals are written first, then parameter elements, then the constructor element, and the
    // loader reads children in document order. For an indexed parameter, only an index that is a
    // literal is written.
    for( int i = 0; i < params.length; i++ )
    {
      String idx = Context.getIndex( params[ i ] );
      if( literalPool.isLiteral( params[ i ] ) )
        root.appendChild( literalPool.toXML( doc, params[ i ] ) );
      else if( idx != null && literalPool.isLiteral( idx ) )
        root.appendChild( literalPool.toXML( doc, idx ) );
    }
    
    for( int i = 0; i < params.length; i++ )
    {
      Element p = doc.createElement( TAG_PARAMETER );
      // Names are written as plain text, so an indexed name comes back unchanged; the loader also
      // turns NULL into null.
      p.setTextContent( params[ i ] );
      root.appendChild( p );
    }
    
    Element ctor = doc.createElement( TAG_CONSTRUCTOR );
    // The owner of the signature is written here, not classDef.
    ctor.setAttribute( ATTR_CLASS, constructor.getOwner().getClassName() );
    ctor.setAttribute( "id", constructor.getId() );
    root.appendChild( ctor );
    
    return root;
  }

  @Override
  public Instruction getCopy()
  {
    return getCopy( context, literalPool, sigId, listeners );
  }
  
  @Override
  public Instruction getCopy( Context context, LiteralPool literalPool, String sigId, Vector<ExecutionBreakListener> listeners )
  {
    // The copy shares the class, constructor and parameter array with this instruction. The
    // protected constructor takes no locks, so they are taken here for the copy.
    InstrCallConstructor instr = new InstrCallConstructor( breakPoint, active, debugMode, newThread, stoppExecution,
                                                  classDef, constructor, params,
                                                  context, literalPool, sigId );
    if( context != null )
    {
      if( classDef != null ) context.getClassManager().lockClass( classDef.getClassName(), ClassManager.LOCK );
      // The method lock is keyed by the copy's own owner class name.
      if( constructor != null ) context.getClassManager().lockMethod( instr.getOwnerClassName(), constructor.getId(), ClassManager.LOCK );
      if( params != null )
        for( int i = 0; i < params.length; i++ )
          context.lock( params[ i ], sigId, instr, true );
    }
    // The listener vector is cloned, so adding or removing listeners on the copy leaves the passed
    // vector unchanged.
    if( listeners != null ) instr.listeners = (Vector<ExecutionBreakListener>)listeners.clone();
    return instr;
  }
  
  @Override
  public void deleteInstruction()
  {
    // Locks are released only when a constructor is set, and each released field is set to null so
    // that a second call finds nothing to release.
    if( constructor != null )
    {
      if( classDef != null )
      {
        context.getClassManager().lockClass( classDef.getClassName(), ClassManager.UNLOCK );
        classDef = null;
      }
      
      if( constructor != null )
      {
        context.getClassManager().lockMethod( getOwnerClassName(), constructor.getId(), ClassManager.UNLOCK  );
        constructor = null;
      }
      
      if( params != null )
      {
        for( int i = 0; i < params.length; i++ )
          context.lock( params[ i ], sigId, this, false );
        params = null;
      }
    }
  }

  @Override
  public void toJava( String indent, String currInd, StringBuffer code )
  {
    code.append( currInd );
    code.append( "super(" );
    // With two parameters the output is super(, the first name rendered by Context.toJava, a
    // comma, the second name, then );.
    for( int i = 0; i < params.length; i++ )
    {
      if( i > 0 ) code.append( "," );
      Context.toJava( literalPool, params[ i ], code );
    }
    code.append( ");" );
  }


  @Override
  public Object getInstruction( Counter currLine, int line )
  {
    currLine.increment();
    if( currLine.getValue() == line ) return this;
    else return null;
  }

  
  @Override
  public int getLineNumber( Counter currLine, Object instr )
  {
    currLine.increment();
    // With the counter at 4, the increment makes 5, which is returned if instr is this
    // instruction; otherwise -1 is returned and the counter stays advanced.
    if( this == instr ) return currLine.getValue();
    else return -1;
  }

  @Override
  public void appendVarRefs( Vector<VarDecl> varRefs )
  {
    super.appendVarRefs( varRefs );
    
    if( params != null )
    {
      for( int i = 0; i < params.length; i++ ) 
      {
        if( !literalPool.isLiteral( params[ i ] ) )
        {
          // this and super are recorded under @ and @S with the owner class as type; literals and
          // null add nothing.
          if( params[ i ].equals( "this" ) )
            varRefs.add( new VarDecl( "@", getOwnerClassName() ) );
          else if( params[ i ].equals( "super" ) )
            varRefs.add( new VarDecl( "@S", getOwnerClassName() ) );
          else if( !params[ i ].equals( "null" ) )
          {
            String obj = params[ i ];
            String idx = Context.getIndex( params[ i ] );
            // An indexed name adds its index variable unless the index is a literal, and then its
            // object part; a plain name adds itself with the type the context reports.
            if( idx != null )
            {
              obj = Context.getObject( params[ i ] );
              if( !literalPool.isLiteral( idx ) ) varRefs.add( new VarDecl( idx, context.getType( idx ) ) );
            }
            varRefs.add( new VarDecl( obj, context.getType( obj ) ) );
          }
        }
      }
    }
  }
  
  @Override
  public void appendMethRefs( Vector<InstructionClipboard.MethodSignature> methRefs )
  {
    super.appendMethRefs( methRefs );
    // The signature is built from the constructor id, and the declared type of each constructor
    // parameter is appended in order.
    InstructionClipboard.MethodSignature ms = InstructionClipboard.createMethodSignature( constructor.getId(), null );
    
    VarDecl ps[] = constructor.getParams();
    for( int i = 0; i < ps.length; i++ ) ms.addParameterType( ps[ i ].getVarType() );
    methRefs.add( ms );
  }
}
