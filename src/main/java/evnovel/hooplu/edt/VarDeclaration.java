/*
 * Holds a parameter's name and type name; only the type takes part in Method equality.
 */
package evnovel.hooplu.edt;

public class VarDeclaration {

  String pName;
  String pType;
  
  public VarDeclaration(String name, String type) {
    pName = name;
    pType = type;
  }
  
  public String getName() {
    return pName;
  }
  
  public String getType() {
    return pType;
  }
}
