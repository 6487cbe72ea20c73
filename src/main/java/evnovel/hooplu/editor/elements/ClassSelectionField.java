/*
 * A combo box of class names taken from a class manager, filtered by an optional context and
 * sorted. Every constructor and setter stores its input and then calls refresh, which rebuilds all
 * items from scratch.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComboBox;

public class ClassSelectionField extends JComboBox {
	/**
	 * 利用可能なクラス名を検出するための context です。
	 */
	Context context;

	/**
	 * クラスマネージャーです。
	 */
	ClassManager cm;

	/**
	 * void 型を受け入れるかどうかです。
	 */
	boolean inclVoidType;

	Vector<String> list = new Vector<String>();

	/**
	 * Plain String.compareTo ordering is case-sensitive by character code, so lowercase "void"
	 * lands after names that start with an uppercase letter.
	 */
	Comparator<String> cmp = new Comparator<String>() {
		public int compare(String arg0, String arg1) {
			return arg0.compareTo(arg1);
		}
	};

	public ClassSelectionField(ClassManager cm, Context context) {
		this(cm, context, true);
	}

	public ClassSelectionField(ClassManager cm) {
		this(cm, null, true);
	}

	public ClassSelectionField(ClassManager cm, boolean inclVoidType) {
		this(cm, null, inclVoidType);
	}

	public ClassSelectionField(ClassManager cm, Context context, boolean inclVoidType) {
		this.cm = cm;
		this.context = context;
		this.inclVoidType = inclVoidType;
		refresh();
	}

	public void setClassManager(ClassManager cm) {
		this.cm = cm;
		refresh();
	}

	/**
	 * コンテキストをセットします。
	 */
	public void setContext(Context context) {
		this.context = context;
		refresh();
	}

	/**
	 * フィールドを更新します。 セットされたコンテキストに記載されたクラスのみ追加し、
	 * またそれを昇順に並べます。
	 */
	public void refresh() {
		removeAllItems();
		// list is reused across calls, so it is emptied along with the combo items before the
		// rebuild.
		list.setSize(0);

		if (inclVoidType)
			list.add("void");

		System.out.println("ClassSelectionField.refresh (): context=" + context);

		// With no class manager, only "void" is offered, and only when inclVoidType is set.
		if (cm != null) {
			Enumeration<String> names = cm.getClassNames();

			while (names.hasMoreElements()) {
				String n = names.nextElement();

				// 次の条件のうち両方が満たされる場合のみリストに加える。
				//
				// 1. コンテキストがnullであるか context が与えられたクラスを含む
				// 2. 配列型でない

				if ((context == null || context.containsObjectOfType(n)) &&
					!n.equals("Array")) {
					list.add(n);
				}
			}
		}

		list.sort(cmp);

		for (int i = 0; i < list.size(); i++) {
			addItem(list.elementAt(i));
		}
	}

}
