/*
 * An AWT event that names the line in target and the requested action in arg.
 */
package evnovel.hooplu.edt.gui;

import java.awt.Event;

public class LineEvent extends Event {
  
  public LineEvent(Object target, int id, Object arg) {
    super(target, id, arg);
  }
  
  public int getLineNr() {
    return id;
  }
}
