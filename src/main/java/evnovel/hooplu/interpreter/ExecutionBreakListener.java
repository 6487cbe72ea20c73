/*
 * Callback that is told the Instruction at which execution stopped.
 */
package evnovel.hooplu.interpreter;

public interface ExecutionBreakListener {

  public void notifyExecutionBreak(Instruction i);

}
