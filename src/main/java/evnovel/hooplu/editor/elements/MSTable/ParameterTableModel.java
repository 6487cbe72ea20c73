/*
 * Holds the rows of a parameter table as five-cell arrays (a ClassDef, an ArrayType, an
 * Identifier, a Boolean lock flag and an Integer) and gives them to Swing through the
 * AbstractTableModel methods. Adding, removing and replacing rows keeps the IdentifierPolice pool
 * in step with the identifiers in column 2. The same pool is handed to the
 * IdentifierEditorRenderer at construction, so the renderer and the model share it. Adding or
 * removing a row, or editing column 0 or 1, notifies each registered SignatureChangedListener.
 * getParameters turns the current rows, in row order, into VarDecl declarations.
 */
package evnovel.hooplu.editor.elements.MSTable;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.Context;
import evnovel.hooplu.interpreter.VarDecl;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * MethodSignatureTable に表示するテーブルデータを管理するモデルクラス.
 */
@SuppressWarnings("rawtypes")
public class ParameterTableModel extends AbstractTableModel {
    /** プログラムソースコードの文脈 */
    Context                    context;
    /** ClassManager / コンテキストから取り出し */
    ClassManager               cm;
    /** 表示するテーブルのデータ */
    Vector<Object[]>           data;
    /** テーブルカラム名 */
    String[]                   colNames;
    /** 自動生成パラメータ名の接頭辞 */
    String                     pPrefix;
    /** 自動生成パラメータ名のシーケンス・カウンタ */
    int                        count;
    /** テーブルモデルに変化があった時に通知を受け取るレンダラーオブジェクト */
    IdentifierEditorRenderer   ier;
    /** 識別子 単一性保証機構 */
    IdentifierPolice           ip;
    /** シグネチャー変更通知を受け取るリスナー */
    Vector<SignatureChangedListener> sigChgListener;

    /**
     * @param colNames
     *      テーブルカラムヘッダーを表す文字列配列
     * @param context
     *      プログラムのソースコードが記述された文脈
     * @param pPrefix
     *      自動生成パラメータID用接頭辞
     * @param ier
     *      テーブルモデルへの変化を通知するレンダラーオブジェクト
     */
    public ParameterTableModel(String[] colNames, Context context, String pPrefix, IdentifierEditorRenderer ier) {
        this.ier = ier;
        data = new Vector<Object[]>();
        this.colNames = colNames;
        this.context = context;
        // The context must be non-null; its class manager is read once here and later supplies the
        // default type for new rows.
        this.cm = context.getClassManager();
        this.pPrefix = pPrefix;
        ip = new IdentifierPolice();
        // Sequence counter for genId; starting at zero makes the first candidate name the prefix
        // followed by 0.
        count = 0;
        sigChgListener = new Vector<SignatureChangedListener>();
        // Gives the renderer this model's pool, so both check identifiers against the same set;
        // ier must be non-null at this point.
        this.ier.setIdentifierPolice(ip);
    }

    /**
     * シグネチャー変更リスナーを登録する.
     */
    public synchronized void addSignatureChangedListener(SignatureChangedListener l) {
        // Null is ignored; a listener added twice is stored twice and then notified twice per
        // change.
        if (l != null) sigChgListener.add(l);
    }

    /**
     * シグネチャー変更リスナーを削除する.
     */
    public synchronized void removeSignatureChangedListener(SignatureChangedListener l) {
        // Vector.remove drops only the first matching entry, so a listener added twice needs two
        // removals.
        if (l != null) sigChgListener.remove(l);
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        return data.size();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return colNames.length;
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Returns the stored cell object itself, not a copy; a row index out of range makes
        // Vector.elementAt throw.
        return data.elementAt(rowIndex)[columnIndex];
    }

    /**
     * 4番目のカラム(インデックス3)の値が true の行は編集不可とする.
     *
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The lock flag covers the whole row: when column 3 holds true, no column of that row can
        // be edited.
        return !((Boolean)data.elementAt(rowIndex)[3]);
    }

    /**
     * テーブル指定セルの実際のデータタイプを返す.<br>
     *
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    @Override
    public Class getColumnClass(int c) {
        // Looks the column up by its header text and maps the header's position: 0 to ClassDef, 1
        // to ArrayType, 2 to Identifier, 3 to Boolean, 4 to Integer, and any later position to
        // Object.
        String name = getColumnName(c);
        for (int i=0; i<colNames.length; i++) {
            if (name.equals(colNames[i])) {
                switch (i) {
                case 0:
                    return ClassDef.class;

                case 1:
                    return ArrayType.class;

                case 2:
                    return Identifier.class;

                case 3:
                    return Boolean.class;

                case 4:
                    return Integer.class;

                default:
                    return Object.class;
                }
            }
        }
        // Not reached for an in-range c, since the loop finds colNames[c] at i == c at the latest.
        return Object.class;
    }

    /**
     * @see javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Stores the value without a type check, directly in the row array, so an array that was
        // passed to setData changes as well.
        data.elementAt(rowIndex)[columnIndex] = aValue;
        // 先頭の2列 (型と配列フラグ) が変更された場合は SignatureChangedEvent を送る
        if (columnIndex == 0 || columnIndex == 1) {
            // Holds the listener vector's own monitor while iterating, the same lock Vector's
            // methods use, so an add or remove waits until every listener has been called.
            synchronized(sigChgListener) {
                SignatureChangedEvent evt = new SignatureChangedEvent(this);
                for (int i=0; i<sigChgListener.size(); i++) {
                    sigChgListener.elementAt(i).signatureChanged(evt);
                }
            }
        }
    }

    /**
     * データ行を追加して、テーブルデータの変化を通知する.<br>
     * 初期値は {型= 先頭のクラス定義, 配列タイプ=新規ArrayType, 識別子= 自動生成, 編集不可フラグ=false, Integer.MIN_VALUE}
     */
    public void addRow() {
        // 自動識別子の生成
        Identifier id = Identifier.createIdentifier();
        // Registers the new identifier in the shared pool so later uniqueness checks see it.
        ip.addIdentifier(id);
        // The default type is whatever ClassManager reports first; column 3 starts false, so the
        // new row is editable, and column 4 starts at Integer.MIN_VALUE.
        data.add(new Object[] {cm.getFirstClassDef(), new ArrayType(), id, new Boolean(false), Integer.valueOf(Integer.MIN_VALUE)});
        // A structure change rather than a row insert, so a JTable listening to this model
        // rebuilds its columns as well as its rows.
        this.fireTableStructureChanged();
        synchronized(sigChgListener) {
            SignatureChangedEvent evt = new SignatureChangedEvent(this);
            for (int i=0; i<sigChgListener.size(); i++) {
                sigChgListener.elementAt(i).signatureChanged(evt);
            }
        }
    }

    /**
     * 指定した行を削除して、テーブルデータの変化を通知する.<br>
     *
     * @param rowIndex
     *      テーブルのモデルで指定された行インデックス
     */
    public void removeRow(int rowIndex) {
        // Order matters: the identifier is read and released, and the renderer told of the
        // deletion, while the row is still at rowIndex; removing it first would shift the next row
        // into that index.
        ip.removeIdentifier((Identifier)getValueAt(rowIndex, 2));
        // レンダラーに行の削除を通知
        ier.fireDeleteEvent(rowIndex);
        data.remove(rowIndex);
        this.fireTableStructureChanged();
        synchronized(sigChgListener) {
            SignatureChangedEvent evt = new SignatureChangedEvent(this);
            for (int i=0; i<sigChgListener.size(); i++) {
                sigChgListener.elementAt(i).signatureChanged(evt);
            }
        }
    }

    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int column) {
        // A column index out of range throws ArrayIndexOutOfBoundsException.
        return colNames[column];
    }

    /**
     * テーブルデータの変更.<br>
     * テーブルカラムに照会して、識別子プールの変更を行う.<br>
     *
     * @param data
     *      表示するテーブルデータ
     */
    public void setData(Object[][] data) {
        // Empties both the rows and the identifier pool before refilling them, so no identifier
        // from earlier rows stays registered. Each incoming row needs an Identifier at index 2,
        // and the row arrays are stored as given. No SignatureChangedEvent is sent here.
        this.data.setSize(0);
        ip.clear();
        for (int i=0; i<data.length; i++) {
            ip.addIdentifier((Identifier)data[i][2]);
            this.data.addElement(data[i]);
        }
        this.fireTableStructureChanged();
    }

    /**
     * テーブルカラムの選択データ行を1つ前に移行する.<br>
     *
     * @param i
     *      選択行の位置
     */
    public void up(int i) {
        // Moves row i up by removing it and reinserting it at i-1; i must be at least 1, since
        // up(0) ends in add(-1, o), which throws.
        Object[] o = data.elementAt(i);
        data.remove(i);
        data.add(i-1, o);
        this.fireTableStructureChanged();
    }

    /**
     * テーブルカラムの選択データ行を1つ後ろに移行する.<br>
     *
     * @param i
     *      選択行の位置
     */
    public void down(int i) {
        // Moves row i down by removing it and reinserting it at i+1; i must be below the last
        // index. For example, with 3 rows, down(2) leaves 2 rows and then add(3, o) throws.
        Object[] o = data.elementAt(i);
        data.remove(i);
        data.add(i+1, o);
        this.fireTableStructureChanged();
    }

    /**
     * 自動採番される識別子の命名処理.<br>
     *
     * @return
     *      自動採番された識別子名
     */
    protected String genId() {
        // Tries prefix plus count in sequence until context.isObject no longer reports the name.
        // For example, with prefix "p" and names p0 and p1 taken, it returns p2 and leaves count
        // at 3. The counter carries over between calls, and the loop also ends once count reaches
        // Integer.MAX_VALUE, even if that name is taken.
        String id = pPrefix+count;
        count++;
        while (context.isObject(id) && count<Integer.MAX_VALUE) {
            id = pPrefix+count;
            count++;
        }
        return id;
    }

    /**
     * 識別子 単一性保証機構を返す.
     *
     * @return
     *      識別子 単一性保証機構クラスIdentifierPolice
     */
    public IdentifierPolice getIdentifierPolice() {
        return ip;
    }

    /**
     * テーブルの各行からパラメータ宣言を生成して返す.<br>
     * @return
     *      識別子名と型(配列の場合は配列型)から作った VarDecl の配列
     */
     public VarDecl[] getParameters() {
         // Builds one VarDecl per row in display order, so moving rows with up or down changes the
         // parameter order. The type name comes from column 0 and goes through VarDecl.toArrayType
         // when column 1 reports isArray. The name comes from column 2, and columns 3 and 4 are
         // not read.
         VarDecl[] ps = new VarDecl[data.size()];
         for (int i=0; i<ps.length; i++) {
             String name = ((Identifier)(data.elementAt(i)[2])).getName();
             String type = ((ClassDef)(data.elementAt(i)[0])).getClassName();
             if (((ArrayType)((data.elementAt(i))[1])).isArray()) type = VarDecl.toArrayType(type);
             ps[i] = new VarDecl(name, type);
             }
         return ps;
     }

}
