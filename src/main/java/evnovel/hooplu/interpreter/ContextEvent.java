/*
 * An AWT Event that passes a context change to a ContextListener.
 */
package evnovel.hooplu.interpreter;

import java.awt.Event;

public class ContextEvent extends Event {

  public ContextEvent(Object target, int id, Object arg) {
    super(target, id, arg);
  }

}
