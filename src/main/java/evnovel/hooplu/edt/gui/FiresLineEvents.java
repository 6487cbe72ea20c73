/*
 * Lets a code line register listeners for its insert, move and delete requests.
 */
package evnovel.hooplu.edt.gui;

public interface FiresLineEvents {
  
  public void addLineEventListener(LineEventListener l);
  
  public void removeLineEventListener(LineEventListener l);

}
