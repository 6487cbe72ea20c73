package evnovel.hooplu.editor;

/**
 * When a long running process is dividable to several task then the called process in the 
 * corresponding object - which is implementing this interface - will be notified, when
 * the task is finished and the object will be able to update a status bar etc. for a
 * proceeded progress.
 */
public interface ProgressNextStep {
	/**
	 * Called once for each finished task; the message describes the step just completed.
	 */
	public void notifyNextStep(String message);
}
