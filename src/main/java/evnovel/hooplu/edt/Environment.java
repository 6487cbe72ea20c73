/*
 * Keeps the object instances available to the editor in two views: objs maps each instance name to
 * the ClassAPI of its class, and types maps a class name to the instance names of that class.
 * addObject updates both views. getTypeToObjectMap and getObjectsOfType hand out array snapshots
 * of the second view, while getObjectToTypeMap returns the live table.
 */
package evnovel.hooplu.edt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Dieses Objekt merkt sich verfügbare Objekt Instanzen und deren Typ
 */

public class Environment {
  
  Hashtable<String, ClassAPI> objs;
  Hashtable<String, Vector<String>> types; // mehrere Objekte vom selben Typ

  public Environment() {
    objs = new Hashtable<String, ClassAPI>();
    types = new Hashtable<String, Vector<String>>();
  }
  
  /**
   * A name that is already present keeps its first ClassAPI but is still listed under api's class
   * name, so re-adding it with another api lists it under two classes.
   */
  public void addObject(String name, ClassAPI api) {
    if (objs.get(name) == null) {
      objs.put(name, api);
    }
    Vector<String> os = types.get(api.getClassName());
    if (os == null) {
      os = new Vector<String>();
      types.put(api.getClassName(), os);
    }
    if (os.indexOf(name)<0) {
      os.add(name);
    }
  }
  
  public Hashtable<String, ClassAPI> getObjectToTypeMap() {
    return objs;
  }
  
  /**
   * Builds a fresh table of arrays on each call, so changes to the result do not reach types.
   */
  public Hashtable<String, String[]> getTypeToObjectMap() {
    Hashtable<String, String[]> r = new Hashtable<String, String[]>();
    Enumeration<String> e = types.keys();
    while (e.hasMoreElements()) {
      String type = e.nextElement();
      Vector<String> v = types.get(type);
      String[] s = new String[v.size()];
      v.toArray(s);
      r.put(type, s);
    }
    return r;
  }
  
  /**
   * Returns null, not an empty array, when no object of that class name was added.
   */
  public String[] getObjectsOfType(String type) {
    String[] r = null;
    Vector<String> os = types.get(type);
    if (os != null) {
      r = new String[os.size()];
      os.toArray(r);
    }
    return r;
  }
}
