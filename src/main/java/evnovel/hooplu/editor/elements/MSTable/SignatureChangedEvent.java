/*
 * AWT event whose target is the table model that changed, with id 0.
 */
package evnovel.hooplu.editor.elements.MSTable;

import java.awt.Event;

/** 
 * テーブルに変更があった時に発行するイベントクラス
 */
public class SignatureChangedEvent extends Event {
	public SignatureChangedEvent(Object target) {
		super(target, 0, null);
	}
}
