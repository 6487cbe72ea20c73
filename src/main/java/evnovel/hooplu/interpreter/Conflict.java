/*
 * Describes one editing conflict by a negative error code. It also holds either a variable and its
 * expected type, or a method signature and its expected class, depending on the constructor used.
 * getErrorMessage reads the text stored under "CONFLICT." plus the code's constant name from the
 * given bundle. It then fills that text's "<???>" placeholders from left to right.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.editor.elements.InstructionClipboard;

import java.util.ResourceBundle;

public class Conflict {
  public static final int UNDECLARED_IDENTIFIER      = -1;
  public static final int WRONG_TYPE                 = -2;
  public static final int REFERENCE_TO_MISSING_SUPERCLASS = -3;
  public static final int REFERECE_TO_MISSING_CLASS  = -4;
  public static final int MISSING_CONSTRUCTOR = -5;
  public static final int MISSING_METHOD = -6;
  
  int error;
  VarDecl identifier;
  InstructionClipboard.MethodSignature ms;
  VarDecl expectedType;
  ClassDef expectedClass;
                                    
  public Conflict(int error, VarDecl identifier, VarDecl expectedType){
    this.error = error;
    this.identifier = identifier;
    this.expectedType = expectedType;
    ms = null;
    expectedClass = null;
  }

  /**
   * Used for missing constructors and methods, where ms and expectedClass fill the message.
   */
  public Conflict(int error, InstructionClipboard.MethodSignature ms, ClassDef expectedClass){
    this.error = error;
    identifier = null;
    expectedType = null;
    this.ms = ms;
    this.expectedClass = expectedClass;
  }

  /**
   * Fill order matters, since each replace takes the first remaining placeholder. For WRONG_TYPE
   * these are the name, the declared type and then the expected type, with "<?>" for a missing
   * identifier. UNDECLARED_IDENTIFIER without an identifier keeps its placeholders, and an unknown
   * code gives an empty string.
   */
  public String getErrorMessage(ResourceBundle rb, ClassManager cm){
    String msg = "";
    if (error == UNDECLARED_IDENTIFIER){
      msg = rb.getString("CONFLICT.UNDECLARED_IDENTIFIER");
      if (identifier != null){
        msg = replace(msg, identifier.getVarName());
        msg = replace(msg, identifier.getVarType());
      }
    }
    else if (error == WRONG_TYPE){
      msg = rb.getString("CONFLICT.WRONG_TYPE");
      if (identifier != null){
        msg = replace(msg, identifier.getVarName());
        msg = replace(msg, identifier.getVarType());
      }
      else {
        msg = replace(msg, "<?>");
        msg = replace(msg, "<?>");
      }
      if (expectedType != null){
        msg = replace(msg, expectedType.getVarType());
      }
    }
    else if (error == REFERENCE_TO_MISSING_SUPERCLASS){
      msg = rb.getString("CONFLICT.REFERENCE_TO_MISSING_SUPERCLASS");
    }
    else if (error == REFERECE_TO_MISSING_CLASS){
      msg = rb.getString("CONFLICT.REFERECE_TO_MISSING_CLASS");
      if (expectedClass != null)
        msg = replace(msg, expectedClass.getClassName());
    }
    else if (error == MISSING_CONSTRUCTOR){
      msg = rb.getString("CONFLICT.MISSING_CONSTRUCTOR");
      if (ms != null)
        msg = replace(msg, ms.toString());
      else
        msg = replace(msg, "<?>");
      if (expectedClass != null)
        msg = replace(msg, expectedClass.getClassName());
    }
    else if (error == MISSING_METHOD){
      msg = rb.getString("CONFLICT.MISSING_METHOD");
      if (expectedClass != null)
        msg = replace(msg, expectedClass.getClassName());
      else
        msg = replace(msg, "<?>");
      if (ms != null)
        msg = replace(msg, ms.toString());
      else
        msg = replace(msg, "<?>");
    }
    return msg;
  }
 
  // fills the next "<???>" placeholder of the message
  private String replace(String str1, String str2){
    return str1.replaceFirst("<\\?\\?\\?>", str2);
  }

}
