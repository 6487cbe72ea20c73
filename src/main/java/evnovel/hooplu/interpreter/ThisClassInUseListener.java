/*
 * Callback that receives ThisClassInUseEvent notifications about whether a class is in use.
 */
package evnovel.hooplu.interpreter;

public interface ThisClassInUseListener {

	public void thisClassInUse(ThisClassInUseEvent tcie);
}
