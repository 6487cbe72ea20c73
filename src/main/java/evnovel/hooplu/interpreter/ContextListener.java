/*
 * Callback for objects that must be told when a context is cleared.
 */
package evnovel.hooplu.interpreter;

public interface ContextListener
{
  public void contextCleared(ContextEvent evt);
}
