package evnovel.hooplu.editor.elements;

/**
 * Implemented by instruction block views that can be redrawn on request.
 */
public interface RefreshInstructionBlock {
	
	
	/**
	 * Refreshes the instance.
	 */
	public void refresh ();
}
