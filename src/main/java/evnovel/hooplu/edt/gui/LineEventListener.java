/*
 * Receives a line's requests to insert a method call or assignment before or after it, to move it,
 * or to delete it.
 */
package evnovel.hooplu.edt.gui;

public interface LineEventListener {
  
  public void insertMCBefore(LineEvent evt);
  
  public void insertMCBehind(LineEvent evt);
  
  public void insertASBefore(LineEvent evt);
  
  public void insertASBehind(LineEvent evt);
  
  public void moveUp(LineEvent evt);
  
  public void moveDown(LineEvent evt);
  
  public void delete(LineEvent evt);
}
