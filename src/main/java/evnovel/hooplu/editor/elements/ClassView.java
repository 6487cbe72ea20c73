/*
 * A tabbed-pane page that edits one class definition: a header on top, a scrollable body with a
 * constructor column above a method column, and a footer. The constructor registers the view for
 * inherited-class events, builds the layout, fills both columns from the ClassDef through
 * setCDData, and records the view in a static name-to-view map. Each block added to a column is
 * wired to this view as its delete listener and to the header as a superclass-change listener, and
 * the removal paths unwire both. Menu actions add constructors or methods through dialogs, and
 * signature and inheritance events are forwarded to the blocks.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.Counter;
import evnovel.hooplu.interpreter.InheritedClassChanged;
import evnovel.hooplu.interpreter.InheritedClassEvent;
import evnovel.hooplu.interpreter.MethodDef;
import evnovel.hooplu.interpreter.SignatureChangeEvent;
import evnovel.hooplu.interpreter.SignatureChangeListener;
import evnovel.hooplu.interpreter.VarDecl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * クラス識別部や初期化子、変数定義、メソッドといったクラスのすべての要素を実装したクラスです。
 */
public class ClassView extends JPanel implements
		MethodDeleteListener, ActionListener, SignatureChangeListener,
		InheritedClassChanged {
	/**
	 * クラス名から ClassView を引くためのマップです。
	 */
	static Hashtable<String, ClassView> classViewMap =
		new Hashtable<String, ClassView>();

	/**
	 * クラス・マップをリセットします。
	 */
	public static void resetClassViewMap() {
		// Views put themselves into the map when constructed, and no method of this class removes
		// an entry, so clearing is the only way to drop them.
		ClassView.classViewMap.clear();
	}

	/**
	 * 名前を与えて、このクラスのクラスビューを返します。
	 */
	public static ClassView getClassView(String clName) {
		// Returns null when no view is registered under that name; the key is the class name at
		// construction time.
		return ClassView.classViewMap.get(clName);
	}

	/**
	 * このインスタンスが保持するクラス定義です。
	 */
	ClassDef cd;

	/**
	 * このクラスが収録されるJTabbedPaneです。
	 */
	JTabbedPane parent;

	/**
	 * ClassHeaderです。
	 */
	ClassHeader ch;

	/**
	 * ClassBody を格納したスクロールペインです。
	 */
	JScrollPane sc;

	/**
	 * コンストラクター領域とメソッド領域を収めた領域です。
	 */
	JComponent body;

	/**
	 * コンストラクター・ブロックを列挙した領域です。
	 */
	JComponent cb;

	/**
	 * メソッド・ブロックを列挙した領域です。
	 */
	JComponent mb;

	/**
	 * ClassFootです。
	 */
	ClassFoot cf;

	/**
	 * 変数定義ダイアログです。
	 */
	VariableDefinitionDialog vdd = null;

	/**
	 * メソッド名定義ダイアログです。
	 */
	IdentifierInputDialog iidMethodName = null;

	/**
	 * リソースバンドルです。
	 */
	ResourceBundle rb;

	/**
	 * ClassView を新たに作成・初期化します。
	 */
	public ClassView(JTabbedPane parent, ClassDef cd, ResourceBundle rb) {
		this.parent = parent;
		this.cd = cd;
		this.rb = rb;

		// この ClassView を inheritedClassChanged イベントのリスナーとして登録する。
		cd.getContext().getClassManager().addInheritedClassChangeListener(this);

		// ClassHeader を初期化する。
		ch = new ClassHeader(this, cd.getContext(), cd, rb);

		/*
		 * ここではClassBodyのセットアップが行われます。
		 */

		GridBagConstraints c;
		GridBagLayout l = new GridBagLayout();

		this.body = new JPanel(l);
		this.body.setBackground(ColorTable.getStdColorTable()
				.getMethodBackground());

		// cb and mb behave the same way: a ClassBodyLayout panel that paints its clip area with
		// its background and reports a preferred height equal to the sum of its children's
		// preferred heights, while keeping the width from the superclass. For example, blocks of
		// 120 and 80 px give a height of 200.
		this.cb = new JPanel(new ClassBodyLayout()) {
			/**
			 * 背景を描画します。
			 */
			protected void paintComponent(Graphics g) {
				if (this.getBackground() != null) {
					g.setColor(this.getBackground());
					g.fillRect(g.getClipBounds().x, g.getClipBounds().y,
							g.getClipBounds().width, g.getClipBounds().height);
				}

				super.paintComponent(g);
			}

			/**
			 * 子コンポーネントの高さの合計を高さとする優先サイズです。
			 */
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = 0;

				for (int i = 0; i < getComponentCount(); i++) {
					d.height += getComponent(i).getPreferredSize().height;
				}

				return d;
			}

		};

		this.cb
				.setBackground(ColorTable.getStdColorTable()
						.getMethodBackground());

		// Same painting and sizing rules as cb, used for the method column.
		this.mb = new JPanel(new ClassBodyLayout()) {
			/**
			 * 背景を描画します。
			 */
			protected void paintComponent(Graphics g) {
				if (this.getBackground() != null) {
					g.setColor(this.getBackground());
					g.fillRect(g.getClipBounds().x, g.getClipBounds().y,
							g.getClipBounds().width, g.getClipBounds().height);
				}

				super.paintComponent(g);
			}

			/**
			 * 子コンポーネントの高さの合計を高さとする優先サイズです。
			 */
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = 0;

				for (int i = 0; i < getComponentCount(); i++) {
					d.height += getComponent(i).getPreferredSize().height;
				}

				return d;
			}

		};

		this.mb
				.setBackground(ColorTable.getStdColorTable()
						.getMethodBackground());

		// コンストラクター・パネルを body に追加する。
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// RELATIVE height makes the constructor panel the next-to-last row, and weighty 0 gives it
		// no extra vertical space, so the method panel below takes all of it with weighty 1.
		c.gridheight = GridBagConstraints.RELATIVE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		// Constraints are registered directly on the layout before each plain add, and the add
		// keeps them.
		l.addLayoutComponent(this.cb, c);
		this.body.add(this.cb);

		// メソッド・パネルを body に追加する。
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(this.mb, c);
		this.body.add(this.mb);

		// Only body scrolls, so the header and footer stay fixed around it.
		this.sc = new JScrollPane(this.body);
		this.sc.setBorder(BorderFactory.createEmptyBorder());
		this.sc.getViewport().setBackground(
				ColorTable.getStdColorTable().getMethodBackground());
		this.sc.setBackground(ColorTable.getStdColorTable()
				.getMethodBackground());
		this.sc.setViewportBorder(BorderFactory.createEmptyBorder());
		// Moves 16 px per arrow click or wheel step.
		this.sc.getVerticalScrollBar().setUnitIncrement(16);

		this.cf = new ClassFoot();
		this.cf.setBackground(ColorTable.getStdColorTable()
				.getMethodBackground());

		// この ClassView の下地色を設定する。
		this.setBackground(ColorTable.getStdColorTable().getMethodBackground());

		// マージンを設定する。
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// GridBagLayout を使うように設定する。
		l = new GridBagLayout();
		this.setLayout(l);

		// ClassHeaderを追加する。
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		l.addLayoutComponent(this.ch, c);
		this.add(this.ch);

		// body をレイアウトし、クラス・ビューに追加する。
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		// weighty 1 lets the scroll pane take all height the header and footer rows leave over.
		l.addLayoutComponent(this.sc, c);
		this.add(this.sc);

		// ClassFoot をレイアウトし、クラス・ビューに追加する。
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		l.addLayoutComponent(this.cf, c);
		this.add(this.cf);

		// cd からクラスを追加する。
		setCDData();

		// クラス・ビューを、名前を付けてマップに登録する。
		ClassView.classViewMap.put(cd.getClassName(), this);
	}

	/**
	 * cd のコンストラクターとメソッドからブロックを作成し、表示領域に加えます。
	 */
	void setCDData() {
		Enumeration<MethodDef.Signature> sigs = null;
		ConstructorBlock cblock;
		MethodBlock mblock;
		MethodDef md;

		// コンストラクターのシグネチャごとにブロックを作成する。
		sigs = this.cd.getConstructors().getSignatures();

		while (sigs.hasMoreElements()) {
			cblock = new ConstructorBlock(this, this.cd, sigs.nextElement(), this.rb);
			cblock.addMethodDeleteListener(this);
			// The header notifies the block of superclass changes; deleteMethod, refresh and
			// deleteClass unregister it again.
			this.ch.addSuperClassChangedListener(cblock);
			this.cb.add(cblock);
		}

		// コンストラクターが 1 つしかない場合は削除を無効にする。
		if (this.cd.getConstructors().getSignatureCount() < 2) {
			// With fewer than two signatures, the first constructor block cannot be deleted; this
			// relies on the class having at least one constructor, since getComponent(0) needs a
			// block in cb.
			System.out.println(this.cd.getClassName());
			((ConstructorBlock) this.cb.getComponent(0)).setDeleteEnabled(false);
		}

		// 自クラスのメソッドのシグネチャごとにブロックを作成する。
		Enumeration<MethodDef> ms = this.cd.getOwnMethods();

		// One method name may carry several signatures, and each becomes its own block in
		// enumeration order.
		while (ms.hasMoreElements()) {
			md = ms.nextElement();
			sigs = md.getSignatures();

			while (sigs.hasMoreElements()) {
				mblock = new MethodBlock(this, this.cd, md, sigs.nextElement(), this.rb);
				mblock.addMethodDeleteListener(this);
				this.ch.addSuperClassChangedListener(mblock);
				this.mb.add(mblock);
			}
		}
	}

	/**
	 * ヘッダー上の属性ボタンを有効化／無効化します。
	 */
	public void setAttributeButtonEnabled(boolean b) {
		this.ch.setAttributeButtonEnabled(b);
	}

	/**
	 * ClassDeleteListenerをこのクラスに登録します。
	 */
	public synchronized void addClassDeleteListener(ClassDeleteListener l) {
		// Delete listeners are held by the header, not by this view.
		this.ch.addClassDeleteListener(l);
	}

	/**
	 * removeClassDeleteListenerを登録から削除します。
	 */
	public synchronized void removeClassDeleteListener(ClassDeleteListener l) {
		this.ch.removeClassDeleteListener(l);
	}

	/**
	 * 背景色で背景を塗りつぶします。
	 */
	protected void paintComponent(Graphics g) {
		// Fills only the clip rectangle, and only when a background colour is set.
		if (this.getBackground() != null) {
			g.setColor(this.getBackground());
			g.fillRect(g.getClipBounds().x, g.getClipBounds().y, g
					.getClipBounds().width, g.getClipBounds().height);
		}

		super.paintComponent(g);
	}

	/**
	 * 指定されたシグネチャのブロックで、指定された行のマークを切り替えます。
	 */
	public void markLine(String sigId, int line, boolean mark) {
		// Chooses the constructor column when sigId contains "." followed by this class name at an
		// index above zero, and the method column otherwise; an id that starts with that text goes
		// to the method side.
		if (sigId.indexOf(new StringBuilder(".").append(this.cd.getClassName()).toString()) > 0) {
			int nom = this.cb.getComponentCount(), i = 0;
			ConstructorBlock b = null;

			// Linear search: b is reset to null and i advances until a block's signature id equals
			// sigId or the column runs out.
			while (i < nom && b == null) {
				b = (ConstructorBlock) this.cb.getComponent(i);

				if (!b.signature.getId().equals(sigId)) {
					b = null;
					i++;
				}
			}

			if (b != null) {
				// The signature turns the line number into an instruction object, using a fresh
				// Counter; if it finds nothing at that line, nothing is marked.
				Object instr = b.signature.getInstruction(new Counter(), line);

				if (instr != null) {
					b.markLine(instr, mark);
				}
			}
		} else {
			int nom = this.mb.getComponentCount(), i = 0;
			MethodBlock b = null;

			while (i < nom && b == null) {
				b = (MethodBlock) this.mb.getComponent(i);

				if (!b.signature.getId().equals(sigId)) {
					b = null;
					i++;
				}
			}

			if (b != null) {
				Object instr = b.signature.getInstruction(new Counter(), line);

				if (instr != null) {
					b.markLine(instr, mark);
				}
			}
		}
	}

	public Dimension getPreferredSize() {
		System.out.println("ClassView: " + super.getPreferredSize());
		return (super.getPreferredSize());
	}

	/**
	 * このインスタンスが表すクラスを定義するClassDefを返します。
	 */
	public ClassDef getClassDef() {
		return this.cd;
	}

	public void deleteMethod(MethodDeleteEvent evt) {
		// A delete event whose method name equals the class name is a constructor deletion.
		// Listener links are dropped only when the ClassDef reports that it actually removed the
		// signature.
		if (evt.getMethodName().equals(this.cd.getClassName())) {
			if (this.cd.removeConstructor(evt.getSignature().getParams())) {
				((ConstructorBlock) evt.target)
						.removeMethodDeleteListener(this);
				this.ch
						.removeSuperClassChangedListener((SuperAndSubclassChangedListener) evt.target);

				// Keeps the remaining constructor undeletable once only one signature is left.
				if (this.cd.getConstructors().getSignatureCount() < 2) {
					((ConstructorBlock) this.cb.getComponent(0))
							.setDeleteEnabled(false);
				}
			}
		} else if (this.cd.removeMethod(evt.getMethodName(), evt.getSignature().getParams())) {
			((MethodBlock) evt.target).removeMethodDeleteListener(this);
			this.ch
					.removeSuperClassChangedListener((SuperAndSubclassChangedListener) evt.target);
		}
	}

	/**
	 * ClassView がメニューアクションを受け取ったときの呼び出しです。
	 */
	public void actionPerformed(ActionEvent e) {
		// コンストラクターを追加します。
		if (e.getActionCommand().equals(ClassPopupMenu.INSERT_C)) {
			// 変数定義ダイアログの初回呼び出し時のみ、ダイアログを
			// 新たに生成する。
			if (this.vdd == null) {
				// vdd is shared by both menu branches and created by whichever runs first, so its
				// owner is null here or Hooplu.mainFrame in the method branch.
				this.vdd = new VariableDefinitionDialog(
					null, "", this.cd.getContext(), this.rb, VariableDefinitionDialog.PARAMETER_DIALOG);
			}

			// Opens with an empty parameter list for the class's constructor set.
			this.vdd.setVariables(this.cd, this.cd.getConstructors(), VarDecl.EMPTY_VARDECL_LIST);

			if (this.vdd.showDialog() == VariableDefinitionDialog.APPROVED) {
				VarDecl[] ps = this.vdd.getVariables();

				// The signature is added to the ClassDef first, so the new block is built around a
				// signature the model already holds.
				MethodDef.Signature s = this.cd.getConstructors().addSignature(ps);

				// コンストラクター・ブロックを作成し、ClassView に加える。
				ConstructorBlock cblock = new ConstructorBlock(this, this.cd, s, this.rb);
				cblock.addMethodDeleteListener(this);
				this.ch.addSuperClassChangedListener(cblock);
				this.cb.add(cblock);

				// With two or more signatures, every constructor block whose header is not locked
				// becomes deletable, and locked ones keep their state; otherwise the first block
				// stays undeletable.
				if (this.cd.getConstructors().getSignatureCount() >= 2) {
					/*
					 * ロックされていないすべてのコンストラクターの削除を許可する。
					 */
					Component[] cs = this.cb.getComponents();

					for (int i = 0; i < cs.length; i++) {
						if (cs[i] instanceof ConstructorBlock
								&& !((ConstructorBlock) cs[i]).header.isLocked) {
							((ConstructorBlock) cs[i]).setDeleteEnabled(true);
						}
					}
				} else {
					((ConstructorBlock) this.cb.getComponent(0)).setDeleteEnabled(false);
				}

				// ClassBodyを再検証し描画する。
				this.revalidate();
			}

			// メソッドを追加します。
		} else if (e.getActionCommand().equals(ClassPopupMenu.INSERT_M)) {
			System.out.println(this.mb.getSize());

			// The name dialog is created once and reused, and its value is cleared before each
			// showing.
			if (this.iidMethodName == null) {
				this.iidMethodName = new IdentifierInputDialog(Hooplu.mainFrame, this.cd.getContext().getClassManager(), IdentifierInputDialog.METHOD_NAME, this.rb);
			}

			// 変数定義ダイアログの初回呼び出し時のみ、ダイアログを
			// 新たに生成する。
			if (this.vdd == null) {
				this.vdd = new VariableDefinitionDialog(
					Hooplu.mainFrame, "", this.cd.getContext(), this.rb, VariableDefinitionDialog.PARAMETER_DIALOG);
			}

			// メソッド名を入力させる。
			this.iidMethodName.setValue("");

			if (this.iidMethodName.showDialog() == IdentifierInputDialog.APPROVED) {

				String name = this.iidMethodName.getValue();

				// The parameter dialog gets the method found under the entered name before the new
				// signature is added.
				this.vdd.setVariables(this.cd, this.cd.getMethod(name), VarDecl.EMPTY_VARDECL_LIST);

				if (this.vdd.showDialog() == VariableDefinitionDialog.APPROVED) {
					VarDecl[] ps = this.vdd.getVariables();

					// 末尾に一個 Signature が追加される。
					MethodDef.Signature s = this.cd.addMethod(name, ps);

					// 指定された名前のメソッドを取得する。
					MethodDef md = this.cd.getMethod(name);

					// メソッド・ブロックを作成し、ClassView に加える。
					MethodBlock mblock = new MethodBlock(this, this.cd, md, s, this.rb);
					mblock.addMethodDeleteListener(this);
					this.ch.addSuperClassChangedListener(mblock);
					this.mb.add(mblock);

					// ClassBodyを再検証し描画する。
					this.revalidate();
				}
			}
		}
	}

	public void deleteSignature(SignatureChangeEvent evt) {
		// The casts assume cb holds only ConstructorBlocks and mb only MethodBlocks; the event
		// goes to every block in both columns.
		Component[] cs = this.cb.getComponents();

		for (int i = 0; i < cs.length; i++) {
			((ConstructorBlock) cs[i]).deleteSignature(evt);
		}

		cs = this.mb.getComponents();

		for (int i = 0; i < cs.length; i++) {
			((MethodBlock) cs[i]).deleteSignature(evt);
		}
	}

	public void changeSignature(SignatureChangeEvent evt) {
		// A change is handled as a delete followed by a new signature, in that order, on every
		// block.
		deleteSignature(evt);
		newSignature(evt);
	}

	public void newSignature(SignatureChangeEvent evt) {
		Component[] cs = this.cb.getComponents();

		for (int i = 0; i < cs.length; i++) {
			((ConstructorBlock) cs[i]).newSignature(evt);
		}

		cs = this.mb.getComponents();

		for (int i = 0; i < cs.length; i++) {
			((MethodBlock) cs[i]).newSignature(evt);
		}
	}

	/**
	 * 親クラスに変化があったとき呼び出されます。
	 */
	public void inheritedClassChanged(InheritedClassEvent evt) {
		System.out.println("Inherited class changed: " + evt.getName() + " <- ");

		// Events for other classes are ignored, and only this class's method blocks are told, not
		// its constructor blocks.
		if (!this.cd.getClassName().equals(evt.getName())) {
			return;
		}

		for (int i = 0; i < this.mb.getComponentCount(); i++) {
			((MethodBlock) this.mb.getComponent(i)).inheritedClassChanged();
		}
	}

	/**
	 * スーパークラスの変化をクラスヘッダへ通知します。
	 */
	public void notifySuperClassChanged(ClassDef superClass) {
		this.ch.notifySuperClassChanged(superClass);
	}

	/**
	 * サブクラスの変化をクラスヘッダへ通知します。
	 */
	public void notifySubClassChanged(ClassDef subClass) {
		this.ch.notifySubClassChanged(subClass);
	}

	/**
	 * このClassViewに表示される内容を、与えられたクラス定義に合わせます。
	 */
	public void refresh() {
		// Every current block is unwired from this view and the header before removeAll, so no
		// listener links to discarded blocks remain; then both columns are rebuilt from cd.
		Component[] cbs = this.cb.getComponents();

		for (int i = 0; i < cbs.length; i++) {
			ConstructorBlock cBlock = (ConstructorBlock) cbs[i];
			cBlock.removeMethodDeleteListener(this);
			this.ch.removeSuperClassChangedListener(cBlock);
			if (this.cd.getConstructors().getSignatureCount() < 2) {
				((ConstructorBlock) this.cb.getComponent(0)).setDeleteEnabled(false);
			}
		}

		Component[] mbs = this.mb.getComponents();

		for (int i = 0; i < mbs.length; i++) {
			MethodBlock mBlock = (MethodBlock) mbs[i];
			mBlock.removeMethodDeleteListener(this);
			this.ch.removeSuperClassChangedListener(mBlock);
		}

		this.cb.removeAll();
		this.mb.removeAll();

		// setCDData also sets the first constructor's delete state again for the new blocks.
		this.setCDData();

		int i;

		// Finds this view's tab by identity; if it is not a tab, i ends at the component count and
		// no title is changed.
		for (i = 0; i < this.parent.getComponentCount(); i++) {
			if (this.parent.getComponentAt(i) == this) {
				break;
			}
		}

		if (i < this.parent.getComponentCount()) {
			// Makes the tab title follow the class's current name.
			this.parent.setTitleAt(i, this.cd.getClassName());
		}
	}

	/**
	 * このインスタンスのクラスを delete メソッドで削除します。
	 */
	public void deleteClass() {
		Component[] cbs = this.cb.getComponents();

		for (int i = 0; i < cbs.length; i++) {
			ConstructorBlock cBlock = (ConstructorBlock) cbs[i];

			// Only blocks whose signature the ClassDef agrees to remove are unwired.
			if (this.cd.removeConstructor(cBlock.signature.getParams())) {
				cBlock.removeMethodDeleteListener(this);
				this.ch.removeSuperClassChangedListener(cBlock);
				if (this.cd.getConstructors().getSignatureCount() < 2) {
					((ConstructorBlock) this.cb.getComponent(0)).setDeleteEnabled(false);
				}
			}
		}

		Component[] mbs = this.mb.getComponents();

		for (int i = 0; i < mbs.length; i++) {
			MethodBlock mBlock = (MethodBlock) mbs[i];

			if (this.cd.removeConstructor(mBlock.signature.getParams())) {
				mBlock.removeMethodDeleteListener(this);
				this.ch.removeSuperClassChangedListener(mBlock);
			}
		}

		// The ClassDef is deleted and then removed from its class manager under its name; this
		// view's entry in classViewMap stays.
		this.cd.delete();
		this.cd.getContext().getClassManager().removeClassDef(this.cd.getClassName());
	}

	/**
	 * ソースコードの y 座標が与えられ、できるだけその位置の中央に来るように
	 * スクロールペインをスクロールさせます。
	 */
	public void scrollToMarkedLine(int y) {
		// The rectangle keeps the viewport's size and is moved so y sits in its middle. For
		// example, a 400 px high area and y = 1000 give r.y = 800, so 800 to 1200 is shown; y =
		// 100 gives -100, which is clamped to 0.
		Rectangle r = this.sc.getViewportBorderBounds();
		r.y = (int) Math.max(y - r.getHeight() / 2d, 0d);
		this.body.scrollRectToVisible(r);
	}

}
