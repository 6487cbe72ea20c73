/*
 * Holds a class's constructors as a MethodDef whose signatures never carry a return type. Their
 * ids use the class name in both name positions, and classNameChanged rebuilds these ids.
 */
package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;

public class ConstructorDef extends MethodDef {

  public ConstructorDef(Context context, ClassDef owner, String name) {
    super(context, owner, name);
  }

  public Signature addSignature(VarDecl[] params){
    return super.addSignature(params, null);
  }
  
  // constructors never have a return type
  public Signature addSignature(VarDecl[] params, String retType){
    return super.addSignature(params, null);
  }
  
  /**
   * Every id is rebuilt from the field name plus its part from ':' on, so each id must contain
   * ':'. The signatures are rekeyed into a new table, and each oSignatures entry takes its
   * signature's new id.
   */
  public void classNameChanged(String newName){
    Hashtable<String, Signature> tmpSignatures = new Hashtable<String, Signature>();
    Enumeration<Signature> sigs = getSignatures();
    while (sigs.hasMoreElements()){
      Signature s = sigs.nextElement();
      s.setId(name+"."+name+s.id.substring(s.id.indexOf(':')));
      tmpSignatures.put(s.id, s);
    }
    signatures = tmpSignatures;
    for (SigEntry e : oSignatures) {
      e.id = e.signature.id;
    }
  }



}
