/*
 * Exposes a script-level class named Computer to the interpreter and backs it with Java code for
 * console output, modal input dialogs, random numbers, sleeping, a shared exit signal, a countdown
 * and a stopwatch. getClassDef registers each script method once on a cached ClassDef, and each
 * method gets one InstrBase whose implementation does the same steps. It reads the arguments from
 * the call context by parameter name, validates and unwraps them, and narrows the receiver to its
 * Computer part. It then calls the matching Java method and stores any result under
 * "__RETURN_VALUE__". Console output goes to one static text area shared by all instances, and the
 * exit flag is static too. Dialogs, countdown and timer state belong to each instance.
 */
package evnovel.hooplu.libs.std;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.ExecutionException;
import evnovel.hooplu.interpreter.LiteralPool;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.ObjectInstance;
import evnovel.hooplu.interpreter.VarDecl;
import evnovel.hooplu.interpreter.instructions.InstrBase;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 標準クラス「Computer」のインタプリタ向けラッパークラスです。
 */
public class ComputerWrapper extends ObjectInstance {

    /**
     * Cached class definition shared by every caller of getClassDef. It stays null until the first
     * call builds it, and a forced call replaces it.
     */
    static ClassDef cd = null;

    /**
     * The script-visible class name. getClassDef registers the class under it, and every
     * instruction passes it to getSuperObjectInstance to find the Computer part of the receiver,
     * so renaming it changes both at once.
     */
    public static final String TYPE = "Computer";

    /**
     * One console for all instances, installed through setConsole. While it is null, print and
     * println do nothing, and showMessageDialog passes null as the dialog parent.
     */
    static JTextArea taConsole;

    /**
     * This is static, so one signal is shared by every Computer instance; it is volatile because
     * the waiting thread reads it without a lock.
     */
    static volatile boolean exitSignal = false;

    /**
     * Seconds the countdown was started with. It is 0 until startCountdown runs, and getCountDown
     * returns it unchanged whenever it is not positive.
     */
    int countDown = 0;
    /**
     * Wall-clock milliseconds at the last startCountdown call, used as the base for the elapsed
     * time.
     */
    long startTime;
    /**
     * Wall-clock milliseconds at the last startTimer call. It is 0 until startTimer runs, so
     * getTimer only measures a meaningful interval after startTimer.
     */
    long timer = 0;

    /**
     * Label and text field of the single-line input dialog, created on the first read(String) and
     * then reused by later calls on this instance.
     */
    JLabel lbLabel;
    JTextField tfUserInput;
    JDialog userInputDialog;

    /**
     * Label and combo box of the single-choice dialog, created on the first read(String, String[])
     * and reused afterwards.
     */
    JLabel lbSelectionLabel;
    JComboBox cbSelectionInput;
    JDialog userSelectionDialog;

    /**
     * Label and check boxes of the multi-choice dialog. The check box array length always matches
     * the vals of the call that last rebuilt the dialog.
     */
    JLabel lbMultiSelectionLabel;
    JCheckBox[] cbsMultiSelectionInput;
    JDialog userMultiSelectionDialog;


    /**
     * Sets the shared console before scripts run. Output produced earlier is dropped, because the
     * print methods skip their work while the field is null.
     */
    public static void setConsole( JTextArea console ) {
        taConsole = console;
    }

    /**
     * Builds an instance bound to the cached Computer class definition, creating that definition
     * first if needed. getCopy relies on this constructor.
     */
    public ComputerWrapper( ClassManager classDefs, LiteralPool literalPool, Counter line ) throws ExecutionException {
        super( getClassDef( classDefs ), classDefs, literalPool );
    }

    /**
     * Passes the constructor id and parameters straight to the superclass, which handles
     * script-side construction with an explicit class definition.
     */
    public ComputerWrapper( ClassDef classDef, ClassManager classDefs, LiteralPool literalPool, String constructorId,
            ObjectInstance[] params, Counter line ) throws ExecutionException {
        super( classDef, classDefs, literalPool, constructorId, params, line );
    }

    /**
     * Appends the text without a newline and without moving the caret, so the console does not
     * scroll until a println. A Java null argument throws NullPointerException from toString when
     * a console is set.
     */
    public void print(Object o){
        if( taConsole != null ) {
            taConsole.append( o.toString() );
        }
    }

    /**
     * Moving the caret to the end of the text scrolls the console to the newest line after each
     * line break.
     */
    public void println(){
        if( taConsole != null ) {
            taConsole.append( "\n" );
            taConsole.setCaretPosition( taConsole.getText().length() );
        }
    }

    /**
     * Appends the text and a newline separately, then scrolls to the end the same way as
     * println().
     */
    public void println(String str){
        if( taConsole != null ) {
            taConsole.append(str);
            taConsole.append( "\n" );
            taConsole.setCaretPosition( taConsole.getText().length() );
        }
    }

    /**
     * JOptionPane.showMessageDialog is modal, so the calling script thread blocks here until the
     * user closes the message. The console serves only as the parent component for placement.
     */
    public void showMessageDialog(Object o) {
        JOptionPane.showMessageDialog( taConsole, o );
        
    }

    /**
     * Shows a modal dialog with a label and a text field and returns the text once the dialog
     * closes. The dialog is built on the first call only, and later calls change only the label
     * and clear the field.
     */
    public String read(String label) {
        if( userInputDialog == null ) {
            lbLabel = new JLabel();
            tfUserInput = new JTextField();
            // PLAIN_MESSAGE with DEFAULT_OPTION gives a dialog with no icon and a single OK
            // button. Its message holds both components, so they appear stacked.
            JOptionPane pane = new JOptionPane( new Object[]{ lbLabel, tfUserInput }, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION );
            // createDialog returns a modal dialog owned by the main frame, which is why setVisible
            // below blocks until the user closes it.
            userInputDialog = pane.createDialog( Hooplu.mainFrame, "" );
            userInputDialog.setIconImage( Hooplu.mainFrame.getIconImage() );
            // When the dialog gains focus, focus moves into the text field so the user can type at
            // once without clicking.
            userInputDialog.addWindowFocusListener( new WindowFocusListener() {
                @Override
                public void windowLostFocus( WindowEvent e ) {
                }
                @Override
                public void windowGainedFocus( WindowEvent e ) {
                    tfUserInput.requestFocus();
                }
            } );
        }

        lbLabel.setText( label );
        // Clearing the field stops text from the previous call from showing up again as a default
        // answer.
        tfUserInput.setText( "" );
        userInputDialog.setVisible( true );

        // The field is read after setVisible returns. Whatever was typed is returned whether the
        // user pressed OK or closed the window.
        return tfUserInput.getText();
        
    }

    /**
     * Shows a modal drop-down of vals and returns the chosen index. For vals {"a","b","c"} with
     * "b" picked, the result is 1. The dialog is built once and refilled on every call.
     */
    public int read( String label, String[] vals ) {
        if( userSelectionDialog == null ) {
            lbSelectionLabel = new JLabel();
            cbSelectionInput = new JComboBox();
            JOptionPane pane = new JOptionPane( new Object[]{ lbSelectionLabel, cbSelectionInput }, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION );
            userSelectionDialog = pane.createDialog( Hooplu.mainFrame, "" );
            userSelectionDialog.setIconImage( Hooplu.mainFrame.getIconImage() );
            userSelectionDialog.addWindowFocusListener( new WindowFocusListener() {
                @Override
                public void windowLostFocus( WindowEvent e ) {
                }
                @Override
                public void windowGainedFocus( WindowEvent e ) {
                    cbSelectionInput.requestFocus();
                }
            } );
        }

        lbSelectionLabel.setText( label );
        // The combo box is emptied before refilling, so items from an earlier call never linger.
        cbSelectionInput.removeAllItems();
        for( int i = 0; i < vals.length; i++ ) {
            cbSelectionInput.addItem( vals[i] );
        }

        // Preselects the first item so OK without a change returns 0. With empty vals nothing is
        // selected and JComboBox reports -1.
        if( cbSelectionInput.getItemCount() > 0 ) {
            cbSelectionInput.setSelectedIndex( 0 );
        }
        userSelectionDialog.setVisible( true );

        return cbSelectionInput.getSelectedIndex();
    }

    /**
     * Shows a modal list of check boxes and returns one flag per entry of vals, in the same order.
     * For vals {"x","y"} with only "y" ticked, the result is {false, true}.
     */
    public boolean[] readMultiSelection( String label, String[] vals ) {
        // The check boxes are fixed parts of the JOptionPane message, so the dialog is rebuilt
        // when the number of choices differs from the last build. With the same count, the old
        // dialog is reused and only its texts change.
        if( userMultiSelectionDialog == null || cbsMultiSelectionInput.length != vals.length ) {
            lbMultiSelectionLabel = new JLabel( label );
            cbsMultiSelectionInput = new JCheckBox[vals.length];
            // Slot 0 holds the label and slots 1..n hold the check boxes, so item i+1 is check box
            // i.
            Object[] items = new Object[cbsMultiSelectionInput.length + 1];
            items[0] = lbMultiSelectionLabel;
            for( int i = 0; i < cbsMultiSelectionInput.length; i++ ) {
                cbsMultiSelectionInput[i] = new JCheckBox( vals[i] );
                items[i+1] = cbsMultiSelectionInput[i];
            }

            JOptionPane pane = new JOptionPane( items, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION );
            userMultiSelectionDialog = pane.createDialog( Hooplu.mainFrame, "" );
            userMultiSelectionDialog.setIconImage( Hooplu.mainFrame.getIconImage() );
            userMultiSelectionDialog.addWindowFocusListener( new WindowFocusListener() {
                @Override
                public void windowLostFocus( WindowEvent e ) {
                }
                @Override
                public void windowGainedFocus( WindowEvent e ) {
                    cbsMultiSelectionInput[0].requestFocus();
                }
            } );
        }

        // The label was already set when the dialog was built, but must be set again here for
        // reuse with a new label.
        lbMultiSelectionLabel.setText( label );
        for( int i = 0; i < cbsMultiSelectionInput.length; i++ ) {
            // Every box is cleared before showing, so ticks from an earlier call never carry over,
            // and each box takes the text from the current vals.
            cbsMultiSelectionInput[i].setSelected( false );
            cbsMultiSelectionInput[i].setText( vals[i] );
        }
        userMultiSelectionDialog.setVisible( true );

        // The result is read only after the modal dialog closes, giving the ticked state at the
        // moment of closing.
        boolean[] inputs = new boolean[cbsMultiSelectionInput.length];
        for( int i = 0; i < cbsMultiSelectionInput.length; i++ ) {
            inputs[i] = cbsMultiSelectionInput[i].isSelected();
        }
        return inputs;
    }

    /**
     * Worked example for min 1 and max 6. Math.random() falls in [0,1), times 6 gives [0,6), the
     * int cast gives 0 to 5, and adding 1 gives 1 to 6.
     */
    public int rand( int min, int max ) {
        // The result lies in [min, max] inclusive, each value equally likely. If max equals min,
        // the result is always min.
        return (int) ( Math.random() * (max - min + 1) ) + min;
    }

    /**
     * Sleeps the calling thread for msec milliseconds. An interrupt prints its stack trace and
     * returns early rather than passing on the exception. Taking an int makes this an overload of
     * Object.wait(long), which is final, so the int argument from the script instruction resolves
     * here.
     */
    public void wait( int msec ) {
        try {
            Thread.sleep( msec );
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Because exitSignal is static, a call on any Computer instance releases a waiter on any other
     * instance.
     */
    public synchronized void sendExitSignal() {
        exitSignal = true;
    }

    /**
     * Blocks until sendExitSignal runs on another thread, checking every 200 ms, so the release
     * can lag by up to that long. The flag is reset on entry, so a signal sent before this call
     * starts is discarded. The sender must signal after the wait has begun.
     */
    public void waitForExitSignal() {
        exitSignal = false;
        while( !exitSignal ) {
            try {
                Thread.sleep( 200 );
            } catch( InterruptedException e ) {
                e.printStackTrace();
            }
        }
    }



    /**
     * The copy comes from the class-definition constructor, so its countdown, timer and dialog
     * fields start at their defaults instead of taking this instance's values.
     */
    @Override
    public ObjectInstance getCopy( Counter line ) throws ExecutionException {
        return new ComputerWrapper( classDefs, literalPool, line );
    }


    /**
     * Never forces a rebuild, so repeated calls return the cached definition.
     */
    public static ClassDef getClassDef(ClassManager cm) {
        return getClassDef( cm, false );
    }


    /**
     * Restarting overwrites both values, so only the latest countdown is tracked.
     */
    public void startCountdown( int sec ) {
        this.countDown = sec;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Worked example: started with 10, after 3500 ms elapsed 3500/1000 is 3 and the result is 7.
     * After 12 s the raw value is -2 and is clamped to 0. A zero or negative start value is
     * returned as it is.
     */
    public int getCountDown() {
        if( this.countDown > 0 ) {
            // Elapsed milliseconds are divided by 1000 to get whole seconds, which are taken from
            // the started count, clamped at 0.
            return (int)Math.max( this.countDown-((System.currentTimeMillis()-this.startTime)/1000), 0 );
        }
        return this.countDown;
    }

    public void startTimer() {
        this.timer = System.currentTimeMillis();
    }

    /**
     * Whole seconds since startTimer, with integer division dropping the remainder. After 2999 ms
     * the result is 2.
     */
    public int getTimer() {
        return (int)((System.currentTimeMillis()-this.timer)/1000);
    }


    /**
     * 標準クラスを構築する。
     */
    public static ClassDef getClassDef(ClassManager cm, boolean force) {
        // The definition is built once and then cached. When force is false and a definition
        // already exists, the given ClassManager is ignored and the definition created through the
        // first manager is returned.
        if( cd == null || force ) {
            cd = cm.createClassDef( TYPE );
            // The only constructor takes no arguments, so scripts create a Computer without
            // parameters.
            cd.addConstructor( VarDecl.EMPTY_VARDECL_LIST );
            // Reused for each method. addMethod returns the new signature, and each signature
            // receives exactly one instruction that does all the work of the call.
            MethodDef.Signature s;

            // Three print overloads are registered under the same name, distinguished only by a
            // String, Integer or Float parameter. All three end in the same Java print.
            s = cd.addMethod( "print", new VarDecl[] { new VarDecl( "str", "String" ) } );
            // The instruction is built with three nulls and does its work in implementation.
            // deleteInstruction is empty because it holds no resources to release.
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "str" );
                    // A Java null means no argument was bound under that name and gives
                    // MISSING_PARAMETER. The NULL instance is a script-level null value and gives
                    // NULL_POINTER instead.
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    // isInherited lets subclasses of String through. getSuperObjectInstance then
                    // pulls out the String part, which is what makes the StringWrapper cast below
                    // hold.
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "String" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "String" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).print( ((StringWrapper)oi).getValue() );


                }
                @Override
                public void deleteInstruction() { }
            } );


            // Same checks as the String overload, with Integer as the required base type.
            s = cd.addMethod( "print", new VarDecl[] { new VarDecl( "i", "Integer" ) } );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "i" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "Integer" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "Integer" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).print( String.valueOf( ((IntegerWrapper)oi).getValue() ) );

                }
                @Override
                public void deleteInstruction() { }
            } );


            // Same checks with Float as the required base type.
            s = cd.addMethod( "print", new VarDecl[] { new VarDecl( "f", "Float" ) } );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "f" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "Float" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "Float" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).print( String.valueOf( ((FloatWrapper)oi).getValue() ) );

                }
                @Override
                public void deleteInstruction() { }
            } );


            // Takes no arguments, so only the receiver is checked before writing a line break.
            s = cd.addMethod( "println", VarDecl.EMPTY_VARDECL_LIST );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).println( );

                }
                @Override
                public void deleteInstruction() { }
            } );


            // The text and the line break are written by one Java call, which then scrolls the
            // console.
            s = cd.addMethod( "println", new VarDecl[] { new VarDecl( "str", "String" ) } );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "str" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "String" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "String" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).println( ((StringWrapper)oi).getValue() );

                }
                @Override
                public void deleteInstruction() { }
            } );

            // Accepts only String. The Java side would take any object, but the script signature
            // narrows it.
            s = cd.addMethod( "showMessageDialog", new VarDecl[] { new VarDecl( "str", "String" ) } );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "str" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "String" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "String" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).showMessageDialog( ((StringWrapper)oi).getValue() );


                }
                @Override
                public void deleteInstruction() { }
            } );


            // The third addMethod argument declares a String result. It is returned by wrapping
            // the typed text in a new StringWrapper stored under "__RETURN_VALUE__".
            s = cd.addMethod( "read", new VarDecl[] { new VarDecl( "label", "String" ) }, "String" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "label" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "String" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "String" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    context.put( "__RETURN_VALUE__", new StringWrapper( classDefs, literalPool, line, ((ComputerWrapper)object).read( ((StringWrapper)oi).getValue() ) ) );

                }
                @Override
                public void deleteInstruction() { }
            } );

            //int read(String label, String[] vals)
            s = cd.addMethod( "read", new VarDecl[] { new VarDecl( "label", "String" ), new VarDecl( "vals", VarDecl.toArrayType( "String" ) ) }, "Integer" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi1 = context.get( "label" );
                    if( oi1 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi1 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi1.getType() ).isInherited( classDefs.getClassDef( "String" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi1 = oi1.getSuperObjectInstance( "String" );

                    ObjectInstance oi2 = context.get( "vals" );
                    if( oi2 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi2 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    // First checks that the argument is an array at all, then that its element
                    // type is String or a subclass.
                    if( !VarDecl.isArrayType( oi2.getType() ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    if( !classDefs.getClassDef( VarDecl.arrayType( oi2.getType() ) ).isInherited( classDefs.getClassDef( "String" ) ) ) {
                        throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    }
                    // Copies the script array into a plain Java array so the dialog code needs no
                    // interpreter types. Any NULL element stops the call with NULL_POINTER before
                    // a dialog opens.
                    String[] vals = new String[((ArrayWrapper)oi2).length()];
                    for( int i = 0; i < vals.length; i++ ) {
                        try {
                            ObjectInstance elem = ((ArrayWrapper)oi2).get( i );
                            if( elem == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                            vals[i] = ((StringWrapper)elem.getSuperObjectInstance( "String" )).getValue();
                        } catch( ArrayWrapper.ArrayException e ) {
                            // get is called only with indices below length(). An ArrayException
                            // here is reported to the script as INDEX_OUT_OF_RANGE.
                            throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.INDEX_OUT_OF_RANGE );
                        }
                    }

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    context.put( "__RETURN_VALUE__", new IntegerWrapper( classDefs, literalPool, line, ((ComputerWrapper)object).read( ((StringWrapper)oi1).getValue(), vals ) ) );

                }
                @Override
                public void deleteInstruction() { }
            } );

            // Same argument handling as the selection read, but the declared result is a Boolean
            // array with one entry per choice.
            s = cd.addMethod( "readMultiSelection", new VarDecl[] { new VarDecl( "label", "String" ), new VarDecl( "vals", VarDecl.toArrayType( "String" ) ) }, VarDecl.toArrayType( "Boolean" ) );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi1 = context.get( "label" );
                    if( oi1 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi1 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi1.getType() ).isInherited( classDefs.getClassDef( "String" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi1 = oi1.getSuperObjectInstance( "String" );

                    ObjectInstance oi2 = context.get( "vals" );
                    if( oi2 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi2 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !VarDecl.isArrayType( oi2.getType() ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    if( !classDefs.getClassDef( VarDecl.arrayType( oi2.getType() ) ).isInherited( classDefs.getClassDef( "String" ) ) ) {
                        throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    }
                    String[] vals = new String[((ArrayWrapper)oi2).length()];
                    for( int i = 0; i < vals.length; i++ ) {
                        try {
                            ObjectInstance elem = ((ArrayWrapper)oi2).get( i );
                            if( elem == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                            vals[i] = ((StringWrapper)elem.getSuperObjectInstance( "String" )).getValue();
                        } catch( ArrayWrapper.ArrayException e ) {
                            throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.INDEX_OUT_OF_RANGE );
                        }
                    }

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    boolean[] bs = ((ComputerWrapper)object).readMultiSelection( ((StringWrapper)oi1).getValue(), vals );
                    // Builds a script array of element type Boolean whose length matches the Java
                    // result, then fills it slot by slot.
                    ArrayWrapper obs = new ArrayWrapper( classDefs, literalPool, line, bs.length, "Boolean" );
                    for( int i = 0; i < bs.length; i++ ) {
                        try {
                            // Indices run from 0 to length-1 of the array just created. A failure
                            // here is only printed, and the array is returned anyway.
                            obs.set( i, new BooleanWrapper( classDefs, literalPool, line, bs[i] ) );
                        } catch( ArrayWrapper.ArrayException e ) {
                            e.printStackTrace();
                        }
                    }
                    context.put( "__RETURN_VALUE__", obs );

                }
                @Override
                public void deleteInstruction() { }
            } );

            // The argument is unwrapped to its Integer value and used as the sleep time in
            // milliseconds.
            s = cd.addMethod( "wait", new VarDecl[] { new VarDecl( "msec", "Integer" ) } );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "msec" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "Integer" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "Integer" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).wait( ((IntegerWrapper)oi).getValue() );


                }
                @Override
                public void deleteInstruction() { }
            } );


            // Both bounds must be Integer or a subclass. They are checked and unwrapped one after
            // another, so a bad min is reported before max is looked at.
            s = cd.addMethod( "rand", new VarDecl[] { new VarDecl( "min", "Integer" ), new VarDecl( "max", "Integer" ) }, "Integer" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi1 = context.get( "min" );
                    if( oi1 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi1 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( oi1 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    System.out.println( "oi1: " + oi1  );
                    // Same inheritance check as elsewhere. Only after it passes is the Integer
                    // part extracted for the cast in the final call.
                    if( !classDefs.getClassDef( oi1.getType() ).isInherited( classDefs.getClassDef( "Integer" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi1 = oi1.getSuperObjectInstance( "Integer" );

                    ObjectInstance oi2 = context.get( "max" );
                    if( oi2 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi2 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( oi2 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi2.getType() ).isInherited( classDefs.getClassDef( "Integer" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi2 = oi2.getSuperObjectInstance( "Integer" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    context.put( "__RETURN_VALUE__", new IntegerWrapper( classDefs, literalPool, line, ((ComputerWrapper)object).rand( ((IntegerWrapper)oi1).getValue(), ((IntegerWrapper)oi2).getValue() ) ) );


                }
                @Override
                public void deleteInstruction() { }
            } );




            // Needs only a valid receiver. The flag it sets is static, so it ends a
            // waitForExitSignal running on any Computer instance.
            s = cd.addMethod( "sendExitSignal", VarDecl.EMPTY_VARDECL_LIST );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).sendExitSignal( );

                }
                @Override
                public void deleteInstruction() { }
            } );

            // Blocks the script thread that calls it until another thread calls sendExitSignal.
            s = cd.addMethod( "waitForExitSignal", VarDecl.EMPTY_VARDECL_LIST );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).waitForExitSignal( );

                }
                @Override
                public void deleteInstruction() { }
            } );




            // The parameter type "<T>" accepts any type, so no type check is made. The result is
            // true only for the NULL instance.
            s = cd.addMethod( "isNull", new VarDecl[] { new VarDecl( "obj", "<T>" ) }, "Boolean" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    ObjectInstance oi1 = context.get( "obj" );
                    if( oi1 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );

                    context.put( "__RETURN_VALUE__", new BooleanWrapper( classDefs, literalPool, line, oi1 == NULL ) );


                }
                @Override
                public void deleteInstruction() { }
            } );

            // The exact opposite of isNull: true for any bound argument except the NULL instance.
            s = cd.addMethod( "notNull", new VarDecl[] { new VarDecl( "obj", "<T>" ) }, "Boolean" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    ObjectInstance oi1 = context.get( "obj" );
                    if( oi1 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );

                    context.put( "__RETURN_VALUE__", new BooleanWrapper( classDefs, literalPool, line, oi1 != NULL ) );


                }
                @Override
                public void deleteInstruction() { }
            } );


            // Accepts an array of any element type. Only the array-ness is checked, and the
            // element type is never inspected.
            s = cd.addMethod( "getArrayLength", new VarDecl[] { new VarDecl( "array", VarDecl.toArrayType( "<T>" ) ) }, "Integer" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    ObjectInstance oi1 = context.get( "array" );
                    if( oi1 == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi1 == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !VarDecl.isArrayType( oi1.getType() ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // length() is the element count of the script array, so an empty array gives
                    // 0.
                    context.put( "__RETURN_VALUE__", new IntegerWrapper( classDefs, literalPool, line, ((ArrayWrapper)oi1).length() ) );
                }
                @Override
                public void deleteInstruction() { }
            } );



            // The script name is spelled startCountDown, while the Java method it calls is
            // startCountdown, so a search for one spelling will not find the other.
            s = cd.addMethod( "startCountDown", new VarDecl[] { new VarDecl( "sec", "Integer" ) } );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // 引数を取得
                    ObjectInstance oi = context.get( "sec" );
                    if( oi == null )          throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.MISSING_PARAMETER );
                    if( oi == NULL ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.NULL_POINTER );
                    if( !classDefs.getClassDef( oi.getType() ).isInherited( classDefs.getClassDef( "Integer" ) ) )   throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );
                    oi = oi.getSuperObjectInstance( "Integer" );

                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).startCountdown( ((IntegerWrapper)oi).getValue() );


                }
                @Override
                public void deleteInstruction() { }
            } );


            // No arguments. It returns the remaining seconds, clamped at 0, as a new Integer.
            s = cd.addMethod( "getCountDown", VarDecl.EMPTY_VARDECL_LIST, "Integer" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    context.put( "__RETURN_VALUE__", new IntegerWrapper( classDefs, literalPool, line, ((ComputerWrapper)object).getCountDown() ) );
                }
                @Override
                public void deleteInstruction() { }
            } );


            // Records the current time on this instance. Other instances keep their own timers.
            s = cd.addMethod( "startTimer", VarDecl.EMPTY_VARDECL_LIST );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    ((ComputerWrapper)object).startTimer();
                }
                @Override
                public void deleteInstruction() { }
            } );


            // Returns whole seconds since this instance's last startTimer as a new Integer.
            s = cd.addMethod( "getTimer", VarDecl.EMPTY_VARDECL_LIST, "Integer" );
            s.addInstruction( new InstrBase( null, null, null ) {
                @Override
                public void implementation(ClassManager classDefs, LiteralPool literalPool, Hashtable<String, ObjectInstance> context, ObjectInstance object, Vector<String> noAttr, String method, MethodDef.Signature methodSig, Counter line) throws ExecutionException {
                    // Objectを取得
                    object = object.getSuperObjectInstance( TYPE );
                    if( object == null ) throw new ExecutionException( null, object, method, methodSig, line.getValue(), ExecutionException.WRONG_TYPE );

                    // Objectインスタンスの実際のメソッドを実行する。
                    context.put( "__RETURN_VALUE__", new IntegerWrapper( classDefs, literalPool, line, ((ComputerWrapper)object).getTimer() ) );
                }
                @Override
                public void deleteInstruction() { }
            } );



        }
        // Every path returns the cached field, so a forced rebuild replaces what all later callers
        // see.
        return cd;
    }
}
