/*
 * Callback that a table model calls when a parameter signature changes.
 */
package evnovel.hooplu.editor.elements.MSTable;

/** 
 * テーブルに変更があった時にこのリスナーを通して通知を受け取る
 */
public interface SignatureChangedListener {
	public void signatureChanged(SignatureChangedEvent evt);
}
