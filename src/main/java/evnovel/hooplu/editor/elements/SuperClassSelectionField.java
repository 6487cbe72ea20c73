/*
 * Fills a combo box with the class names that may become the superclass of the class cd, led by a
 * blank entry. refresh takes every class name from the ClassManager and drops "Array", cd itself
 * and cd's subclasses. It then drops any class that has a method with the same name and parameters
 * as one of cd's but a different return type. The kept names are sorted and added, and
 * realSelection is false meanwhile, so isRealSelection tells selection changes caused by the
 * rebuild apart from others.
 */
package evnovel.hooplu.editor.elements;

import evnovel.hooplu.interpreter.ClassDef;
import evnovel.hooplu.interpreter.ClassManager;
import evnovel.hooplu.interpreter.MethodDef;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

@SuppressWarnings("serial")
public class SuperClassSelectionField extends ClassSelectionField {

    /**
     * Stays null with the one-argument constructor until setClass is called, and refresh then
     * offers only the blank entry.
     */
    ClassDef cd;

    Vector<String> list1;
    Comparator<String> cmp1;

    boolean realSelection = true;

    public SuperClassSelectionField(ClassManager cm, ClassDef cd) {
        super(cm, true);

        this.cd = cd;
    }

    public SuperClassSelectionField(ClassManager cm) {
        super(cm, true);
    }

    public void setClass(ClassDef cd) {
        this.cd = cd;
        refresh();
    }

    public void selectClass(ClassDef cd) {
        if (cd == null) {
            // Index 0 is the blank entry, since the empty string sorts before every other name.
            setSelectedIndex(0);
        } else {
            setSelectedItem(cd.getClassName());
        }
    }

    @Override
    public void refresh() {
        realSelection = false;
        removeAllItems();

        if (list1 == null) {
            list1 = new Vector<String>();
            cmp1 = new Comparator<String>() {
                @Override
                public int compare(String first, String second) {
                    return first.compareTo(second);
                }
            };
        }

        list1.setSize(0);
        list1.add("");

        if ((cm != null) && (cd != null)) {
            Enumeration<String> names = cm.getClassNames();

            while (names.hasMoreElements()) {
                boolean ok = true;

                String n = names.nextElement();
                if (!n.equals("Array") && !n.equals(cd.getClassName())
                        && !cd.isSubClass(n)) {
                    ClassDef scd = cm.getClassDef(n);

                    Enumeration<MethodDef> mds = cd.getMethods();

                    while (mds.hasMoreElements() && ok) {
                        MethodDef md = mds.nextElement();
                        MethodDef smd = scd.getMethod(md.getName());

                        if (smd != null) {
                            Enumeration<MethodDef.Signature> sigs = md.getSignatures();

                            while (sigs.hasMoreElements() && ok) {
                                MethodDef.Signature s = sigs.nextElement();

                                // Only an overload with the same parameters can conflict; for
                                // example, cd's size() returning Int against the candidate's
                                // size() returning String excludes the candidate.
                                MethodDef.Signature superSig = smd.getSignature(s.getParams());

                                if (superSig != null) {
                                    if (!superSig.getReturnType().equals(
                                            s.getReturnType())) {
                                        ok = false;
                                    }
                                }
                            }
                        }
                    }

                    if (ok) {
                        list1.add(n);
                    }
                }
            }
        }

        list1.sort(cmp1);
        for (int i = 0; i < list1.size(); i++) {
            this.addItem(list1.elementAt(i));
        }

        realSelection = true;
    }

    public boolean isRealSelection() {
        return realSelection;
    }
}
