package evnovel.hooplu.interpreter;

/**
 * This interface receive events that Signature is changed.
 */
public interface SignatureChangeListener {
	/**
	 * Delete signature.
	 * @param e SignatureChangeEvent.
	 */
	void deleteSignature(SignatureChangeEvent e);
	/**
	 * Changed signature.
	 * @param e SignatureChangeEvent.
	 */
	void changeSignature(SignatureChangeEvent e);
	/**
	 * New signature.
	 * @param e SignatureChangeEvent.
	 */
	void newSignature(SignatureChangeEvent e);
}
