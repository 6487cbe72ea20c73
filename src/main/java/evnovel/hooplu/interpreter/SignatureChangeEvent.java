package evnovel.hooplu.interpreter;

import java.awt.Event;

/**
 * クラスのメソッドのシグネチャが変更されたことを表すイベント。
 */
public class SignatureChangeEvent extends Event {
	/** 削除を表す。 */
	public static final int DELETE = -1;
	/** 既存のシグネチャの変更を表す。 */
	public static final int CHANGE = 0;
	/** 新規追加を表す。 */
	public static final int NEW = 1;
	/** シグネチャの旧名称。 */
	String oldName;
	/** 旧シグネチャ。 */
	MethodDef.Signature oldSignature;
	/** シグネチャの新名称。 */
	String newName;
	/** 新シグネチャ。 */
	MethodDef.Signature newSignature;
	/**
	 * Constructor.
	 * @param target target.
	 * @param mode mode.
	 * @param oldName old name.
	 * @param oldSignature old Signature.
	 * @param newName new method name.
	 * @param newSignature new Signature.
	 */
	public SignatureChangeEvent(Object target, int mode,
			String oldName, MethodDef.Signature oldSignature,
			String newName, MethodDef.Signature newSignature) {
		// The mode is stored in the AWT Event id field, which getMode returns.
		super(target, mode, null);
		this.oldName = oldName;
		this.oldSignature = oldSignature;
		this.newName = newName;
		this.newSignature = newSignature;
	}
	/**
	 * Get mode.
	 * @return mode. NEW, CHANGE or DELETE.
	 */
	public int getMode() {
		return id;
	}
	/**
	 * Get old name.
	 * @return old name.
	 */
	public String getOldName() {
		return oldName;
	}
	/**
	 * Get old Signature.
	 * @return old Signature
	 */
	public MethodDef.Signature getOldSignature() {
		return oldSignature;
	}
	/**
	 * Get new name.
	 * @return new name.
	 */
	public String getNewName() {
		return newName;
	}
	/**
	 * Get new Signature.
	 * @return Signature
	 */
	public MethodDef.Signature getNewSignature() {
		return newSignature;
	}
}
