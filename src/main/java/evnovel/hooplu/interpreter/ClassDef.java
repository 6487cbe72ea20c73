/*
 * Holds the definition of one class of the interpreted program: its name, its superclass link, its
 * attributes and their owning class, its constructor signatures, its methods and its direct
 * subclasses. A ClassDef is built either from a saved XML "class" element, where superclass and
 * subclass names are handed to References instead of being linked here, or directly by name, where
 * the superclass link is made at once. The shared Context receives "this", "super" and every
 * attribute, and each parsed constructor signature gets its own copy of it. The ClassManager keeps
 * class locks and per-signature lock counters, and the rename and remove methods check them before
 * changing anything. toXML writes the form the XML constructor reads back, and toJava emits Java
 * source.
 */
package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import evnovel.hooplu.interpreter.MethodDef.Signature;

public class ClassDef {
    /**
     * Tag and attribute names shared by the XML constructor and toXML, so what is written is read
     * back under the same names.
     */
    public static final String TAG_CLASS = "class";
    static final String ATTR_CLASS_NAME = "name";
    static final String TAG_ATTRIBUTES = "attributes";
    static final String ATTR_EXTENDS = "extends";
    static final String ATTR_OWNER = "owner";
    static final String TAG_SUBCLASS = "subclass";
    static final String TAG_CONSTRUCTOR = "constructor";
    static final String ATTR_COUNTER = "counter";
    static final String TAG_METHOD = "method";
    /**
     * Direct superclass or null; setSuperClass and the by-name constructor keep it in step with
     * the superclass's subclasses table and with the ClassManager class lock.
     */
    ClassDef extendsClass;
    String name;
    /**
     * Attributes keyed by name, including ones added under another owner through
     * addAttribute(owner, ...).
     */
    Hashtable<String, VarDecl> attributes;
    // The Key is the name of attribute and the value is the class name
    // where the attribute belongs
    Hashtable<String, String> attrOwner;
    /**
     * One ConstructorDef holds every constructor signature of this class only; inherited
     * constructors are reached through extendsClass.
     */
    ConstructorDef constructors;
    /**
     * Only the methods declared in this class, keyed by name; each MethodDef can hold several
     * overloaded signatures.
     */
    Hashtable<String, MethodDef> methods;
    ClassManager cm;
    Context context;
    /**
     * Direct subclasses keyed by their class name; setClassName re-keys the entry in the
     * superclass's table when a subclass is renamed.
     */
    Hashtable<String, ClassDef> subclasses;

    /**
     * Merges constructor signatures of the whole superclass chain, keyed by parameter types, so a
     * subclass signature with the same parameter types replaces the inherited one; count holds how
     * many are left to read.
     */
    public class ConstructorSignaturesEnum implements Enumeration<Signature>{
        Enumeration<Signature> sList;
        int count;
        public ConstructorSignaturesEnum(ClassDef cd) {
            Hashtable<String, Signature> map = new Hashtable<String, Signature>();
            create(map, cd);
            this.sList = map.elements();
            this.count = map.size();
        }

        /**
         * Recurses to the root class first, so that signatures nearer to cd are put later and
         * overwrite ancestor entries with the same key.
         */
        protected void create(Hashtable<String, Signature> map, ClassDef cd) {
            if (cd.getSuperClass() != null) {
                create(map, cd.getSuperClass());
            } 
            Enumeration<Signature> sigs = cd.getConstructors().getSignatures();
            while (sigs.hasMoreElements()) {
                Signature s = sigs.nextElement();
                map.put(this.getSigId(s), s);
            }
        }
        /**
         * Joins the parameter types with "#": parameters (int, String) give "int#String", and no
         * parameters give "", so parameterless constructors from all levels collapse into one
         * entry.
         */
        protected String getSigId(Signature s) {
            String id = "";
            VarDecl[] ps = s.getParams();
            String delim = "";
            for (int i = 0; i < ps.length; i++) {
                id = new StringBuilder(String.valueOf(id)).append(delim).append(
                        ps[i].getVarType()).toString();
                delim = "#";
            }
            return id;
        }
        public boolean hasMoreElements() {
            return this.sList.hasMoreElements();
        }

        public Signature nextElement() {
            // count never goes below zero, so getCount reports the remaining signatures while
            // iterating.
            if (this.count > 0) this.count--;
            return this.sList.nextElement();
        }
        public int getCount() {
            return count;
        }
    }

    /**
     * Merges methods of the superclass chain by name, so a subclass MethodDef replaces the whole
     * ancestor MethodDef of that name, including overloads the subclass does not redeclare.
     */
    class MethodsEnum implements Enumeration<MethodDef> {
        Enumeration<MethodDef> mList;
        public MethodsEnum(ClassDef cd) {
            Hashtable<String, MethodDef> ms = new Hashtable<String, MethodDef>();
            create(ms, cd);
            mList = ms.elements();
        }

        protected void create(Hashtable<String, MethodDef> ms, ClassDef cd) {
            if (cd.getSuperClass() != null) {
                create(ms, cd.getSuperClass());
            }
            Enumeration<MethodDef> mds = cd.methods.elements();
            while (mds.hasMoreElements()) {
                MethodDef md = mds.nextElement();
                ms.put(md.getName(), md);
            }
        }
        public boolean hasMoreElements() {
            return mList.hasMoreElements();
        }

        public MethodDef nextElement() {
            return mList.nextElement();
        }
    }

    /**
     * Reads a saved class element: the name and extends attributes first, then the subclass,
     * attributes, constructor and method children. The extends value is only registered with
     * references and typed into "super", so extendsClass stays null here.
     */
    protected ClassDef(ClassManager cm, LiteralPool literalPool, Node node,
            References references) {
        this.cm = cm;
        this.context = new Context(cm);
        if (node.hasAttributes()) {
            NamedNodeMap nnm = node.getAttributes();
            Node n = nnm.getNamedItem(ATTR_CLASS_NAME);
            if (n != null) {
                this.name = n.getNodeValue();
            }
            n = nnm.getNamedItem(ATTR_EXTENDS);
            if (n != null) {
                references.addRef(this, n.getNodeValue());
                this.context.addAttribute(new VarDecl("super", n.getNodeValue()));
            } else {
                this.extendsClass = null;
            }
        }
        // Added after the name attribute is read, so "this" is typed with the class name; without
        // a name attribute the type is null.
        this.context.addAttribute(new VarDecl("this", this.name));

        this.attributes = new Hashtable<String, VarDecl>();
        this.attrOwner = new Hashtable<String, String>();
        // Created before the child loop, because constructor children add their signatures to it.
        this.constructors = new ConstructorDef(this.context, this, this.name);
        this.methods = new Hashtable<String, MethodDef>();
        this.subclasses = new Hashtable<String, ClassDef>();
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node sn = nl.item(i);
            if (sn.getNodeName().equals(TAG_SUBCLASS)) {
                references.addSCRef(this, sn.getTextContent());
            } else if (sn.getNodeName().equals(TAG_ATTRIBUTES)) {
                NodeList as = sn.getChildNodes();
                for (int j = 0; j < as.getLength(); j++) {
                    Node attrNode = as.item(j);
                    // Only variable_declaration children are parsed; whitespace text nodes and
                    // other children are skipped.
                    if (attrNode.getNodeName().equals("variable_declaration")) {
                        VarDecl vd = new VarDecl(literalPool, attrNode, references);
                        this.context.addAttribute(vd);
                        this.attributes.put(vd.getVarName(), vd);
                        if (attrNode.hasAttributes()) {
                            NamedNodeMap nnm = attrNode.getAttributes();
                            Node ownerNode = nnm.getNamedItem(ATTR_OWNER);
                            // The owner attribute is optional; without it no attrOwner entry is
                            // made for the attribute.
                            if (ownerNode != null) {
                                this.attrOwner.put(vd.getVarName(), ownerNode.getNodeValue());
                            }
                        }
                    }
                }
            } else if (sn.getNodeName().equals(TAG_CONSTRUCTOR)) {
                if (sn.hasAttributes()) {
                    NamedNodeMap nnm = sn.getAttributes();
                    Node counterNode = nnm.getNamedItem(ATTR_COUNTER);
                    if (counterNode != null) {
                        // Restores the counter that toXML saves from currId, so the constructor
                        // counter continues from the saved value after loading.
                        this.constructors.currId = Integer.parseInt(counterNode.getNodeValue());
                    }
                }
                NodeList cs = sn.getChildNodes();
                for(int j = 0; j < cs.getLength(); j++) {
                    Node cn = cs.item(j);
                    if (cn.getNodeName().equals("signature")) {
                        // Each signature gets its own copy of the class context, so variables it
                        // adds do not reach the class context.
                        this.constructors.addSignature(this.constructors.new Signature(this.context.getCopy(), literalPool, cn,
                                references));
                    }
                }
            } else if (sn.getNodeName().equals(TAG_METHOD)) {
                // Goes through addMethod so that a name already defined is merged and lock
                // counters are registered for the signatures.
                this.addMethod(new MethodDef(this.context, literalPool, this, sn, references));
            }
        }
    }
    public Context getContext() {
        return this.context;
    }

    /**
     * Builds a class by name. With a superclass it joins that class's subclasses table, locks that
     * class in the ClassManager and sends an ADD InheritedClassEvent, so the superclass cannot be
     * renamed while this subclass points at it.
     */
    protected ClassDef(ClassManager cm, String name, ClassDef extendsClass) {
        this.name = name;
        this.extendsClass = extendsClass;
        this.context = new Context(cm);
        this.attributes = new Hashtable<String, VarDecl>();
        this.constructors = new ConstructorDef(this.context, this, name);
        this.methods = new Hashtable<String, MethodDef>();
        this.attrOwner = new Hashtable<String, String>();
        this.cm = cm;
        this.subclasses = new Hashtable<String, ClassDef>();
        if (extendsClass != null) {
            extendsClass.subclasses.put(name, this);
            this.context.getClassManager().lockClass(extendsClass.getClassName(), ClassManager.LOCK);
            this.context.getClassManager().notifyInheritedClassChanged(
                    new InheritedClassEvent(this, 
                            InheritedClassEvent.ADD, 
                            extendsClass.getClassName()));
        }
        this.context.addAttribute(new VarDecl("this", this.name));
        if (extendsClass != null) {
            this.context.addAttribute(new VarDecl("super", extendsClass.getClassName()));
        }
    }

    protected ClassDef(ClassManager cm, String name) {
        // Creates a class without a superclass, so no lock or event is involved.
        this(cm, name, null);
    }

    /**
     * Drops the old link first (leaves its subclasses table, UNLOCK, REMOVE event) and then makes
     * the new one (ADD, LOCK), so each LOCK is paired with one UNLOCK. Passing null only detaches.
     */
    public void setSuperClass(ClassDef cd) {
        if (this.extendsClass != null) {
            this.extendsClass.subclasses.remove(this.name);
            this.context.getClassManager().lockClass(this.extendsClass.getClassName(), ClassManager.UNLOCK);
            this.context.getClassManager().notifyInheritedClassChanged(
                    new InheritedClassEvent(this, 
                            InheritedClassEvent.REMOVE,
                            this.extendsClass.getClassName()));
        }
        this.extendsClass = cd;
        if (this.extendsClass != null) {
            this.extendsClass.subclasses.put(this.name, this);
            this.context.getClassManager().lockClass(this.extendsClass.getClassName(), ClassManager.LOCK);
            this.context.getClassManager().notifyInheritedClassChanged(
                    new InheritedClassEvent(this, 
                            InheritedClassEvent.ADD, 
                            this.extendsClass.getClassName()));
        }
    }
    /**
     * Renames only while no other class holds a lock on this one. Returns false and leaves the
     * name as it is otherwise. Constructors and the methods of this class are told of the new
     * name.
     */
    public boolean setClassName(String name) {
        boolean r = false;
        // The lock is checked by the current name; any subclass linked by the by-name constructor
        // or setSuperClass holds such a lock.
        if (!this.cm.isClassLocked(this.name)) {
            if (this.extendsClass != null) {
                // Re-keys this class in its superclass's subclasses table, so lookups by the new
                // name still find it.
                this.extendsClass.subclasses.put(name, this.extendsClass.subclasses.remove(this.name));
            }
            this.name = name;
            this.constructors.name = name;
            this.constructors.classNameChanged(name);
            Enumeration<MethodDef> mds = this.getOwnMethods();
            while (mds.hasMoreElements()) {
                MethodDef md = mds.nextElement();
                md.classNameChanged(name);
            }
            // Sent after the constructors and all own methods have taken the new name.
            cm.notifyClassNameChanged(this);
            r = true;
        }
        return r;
    }

    public String getClassName() {
        return this.name;
    }

    public void addAttribute(String name, String type) {
        // The owner defaults to this class's name; removeAttribute removes only attributes owned
        // this way.
        this.addAttribute(this.name, name, type);
    }

    public void addAttribute(VarDecl vd) {
        this.addAttribute(this.name, vd);
    }

    public void addAttribute(String owner, String name, String type) {
        this.addAttribute(owner, new VarDecl(name, type));
    }

    public void addAttribute(String owner, VarDecl vd) {
        // Null names or types and names already present are ignored without a signal; the first
        // declaration of a name is kept.
        if (vd.getVarName() != null && vd.getVarType() != null
                && !this.attributes.containsKey(vd.getVarName())) {
            this.attributes.put(vd.getVarName(), vd);
            this.attrOwner.put(vd.getVarName(), owner);
            this.context.addAttribute(vd);
        }
    }

    /**
     * Returns false only when the context reports the attribute locked. Otherwise true even if
     * nothing is removed, as for an unknown name or an attribute owned by another class, e.g.
     * owner "Base" in class "Derived".
     */
    public boolean removeAttribute(String name) {
        boolean r = false;
        if (!this.context.isAttributeLocked(name)) {
            r = true;
            if (name != null && this.attributes.containsKey(name)
                    && this.attrOwner.get(name).equals(this.name)) {
                this.attributes.remove(name);
                this.attrOwner.remove(name);
                this.context.removeAttribute(name);
            }
        }
        return r;
    }

    /**
     * Returns the new signature, or null when a constructor with these parameters already exists;
     * each new signature gets a lock counter under its id.
     */
    public Signature addConstructor(VarDecl[] params) {
        Signature s = this.constructors.getSignature(params);
        if (s == null) {
            s = this.constructors.addSignature(params);
            this.cm.addMethodLockCounter(s.getId());
        } else {
            s = null;
        }
        return s;
    }

    /**
     * Returns true when no constructor has these parameters or when it was removed, and false only
     * when its signature is locked.
     */
    public boolean removeConstructor(VarDecl[] params) {
        boolean r = true;
        Signature s = this.constructors.getSignature(params);
        if (s != null) {
            r = false;
            if (!this.cm.isMethodLocked(s.getId())) {
                this.constructors.removeSignature(s.getId());
                this.cm.removeMthodLockCounter(s.getId());
                r = true;
            }
        }
        return r;
    }

    /**
     * getMethod also searches superclasses, so if an ancestor already has this name, the
     * signatures are added to that ancestor's MethodDef and nothing is put into this class's
     * table. Lock counters are then registered for every signature of the merged MethodDef,
     * including ones it already held.
     */
    public void addMethod(MethodDef md) {
        MethodDef mdTmp = this.getMethod(md.getName());
        if (mdTmp == null) {
            mdTmp = md;
            this.methods.put(md.getName(), mdTmp);
        }
        Enumeration<Signature> es = md.getSignatures();
        while (es.hasMoreElements()) {
            mdTmp.addSignature(es.nextElement());
        }
        es = mdTmp.getSignatures();
        while (es.hasMoreElements()) {
            this.cm.addMethodLockCounter(es.nextElement().getId());
        }
    }

    /**
     * Looks only in this class's own table and creates the MethodDef there when the name is new.
     */
    public Signature addMethod(String name, VarDecl[] params, String retType) {
        MethodDef md = this.methods.get(name);
        if (md == null) {
            md = new MethodDef(this.context, this, name);
            this.methods.put(name, md);
        }
        Signature s = md.addSignature(params, retType);
        this.cm.addMethodLockCounter(s.getId());
        return s;
    }

    /**
     * Takes the return type from a matching ancestor signature, else "void". For example, if Base
     * has int size() and Derived adds size with no parameters, the new signature returns int.
     */
    public Signature addMethod(String name, VarDecl[] params) {
        String retType = "void";
        if (this.extendsClass != null) {
            MethodDef md = this.extendsClass.getMethod(name);
            if (md != null) {
                Signature s = md.getSignature(params);
                if (s != null) {
                    retType = s.getReturnType();
                }
            }
        }
        return this.addMethod(name, params, retType);
    }

    /**
     * Returns false only when the matching signature is locked. The MethodDef is dropped once its
     * last signature is gone, so getMethod can fall back to an ancestor's method.
     */
    public boolean removeMethod(String name, VarDecl[] params) {
        boolean r = true;
        MethodDef md = this.methods.get(name);
        if (md != null) {
            Signature s = md.getSignature(params);
            r = s == null;
            // If no signature has these parameters, nothing is removed and true is returned.
            if (s != null && !this.cm.isMethodLocked(s.getId())) {
                r = true;
                md.removeSignature(s.getId());
                if (md.getSignatureCount() <= 0) {
                    this.methods.remove(name);
                }
                this.cm.removeMthodLockCounter(s.getId());
            }
        }
        return r;
    }
    /**
     * Moves a signature from method "from" to method "to" and returns the target MethodDef, or
     * null when the source method or signature is missing or locked. The id changes on the move,
     * so the lock counter is removed under the old id and added under the new one.
     */
    public MethodDef moveSignature(Signature s, String from, String to) {
        MethodDef mdTo = null;
        MethodDef mdFrom = this.methods.get(from);
        if (mdFrom != null) {
            Signature sFrom = mdFrom.getSignature(s.getId());
            if (sFrom != null && !this.cm.isMethodLocked(sFrom.getId())) {
                this.cm.removeMthodLockCounter(sFrom.getId());
                // The signature is removed from both the id map and the ordered list; leaving
                // either would keep it listed under the old method.
                mdFrom.signatures.remove(sFrom.getId());
                mdFrom.oSignatures.remove(mdFrom.new SigEntry(sFrom.getId(), sFrom));
                if (mdFrom.getSignatureCount() <= 0) {
                    methods.remove(mdFrom.getName());
                }
                mdTo = this.methods.get(to);
                if (mdTo == null) {
                    mdTo = new MethodDef(this.context, this, to);
                    this.methods.put(to, mdTo);
                }
                // The new id is built from the target name and its counter, and must be set before
                // the lock counter and map entries that are keyed by it.
                s.genId(to, mdTo.currId);
                this.cm.addMethodLockCounter(s.getId());
                mdTo.signatures.put(s.getId(), s);
                mdTo.oSignatures.add(mdTo.new SigEntry(s.getId(), s));
                // Advanced after use, so the next signature added to the target gets another
                // counter value.
                mdTo.currId++;
            }
        }
        return mdTo;
    }

    /**
     * Collects signatures in the direct subclasses that match the parameters of s under the given
     * method name.
     */
    public Vector<Signature> isOverwritten(String method, Signature s) {
        return this.isOverwritten(new Vector<Signature>(), method, s);
    }

    protected Vector<Signature> isOverwritten(Vector<Signature> v, String method, Signature s) {
        Vector<Signature> sigs = v;
        Enumeration<ClassDef> cds = this.subclasses.elements();
        while (cds.hasMoreElements()) {
            Signature sig;
            ClassDef cd = cds.nextElement();
            MethodDef md = cd.getMethod(method);
            // Skips subclasses whose lookup falls back to this class's own MethodDef, so only
            // redefinitions outside this class are collected.
            if (md != null
                    && !md.owner.getClassName().equals(this.getClassName())) {
                sig = md.getSignature(s.getParams());
                if (sig != null) {
                    sigs.add(sig);
                }
            }
        }
        return sigs;
    }

    /**
     * Returns the nearest ancestor signature with the same parameters, or null. The recursion is
     * needed because getMethod stops at the nearest class with that name, which may lack these
     * parameters while a higher ancestor has them.
     */
    public Signature overridesMethod(String method, Signature s) {
        Signature sig = null;
        if (this.extendsClass != null) {
            MethodDef md = this.extendsClass.getMethod(method);
            if (md != null) {
                sig = md.getSignature(s.getParams());
            }
            if (sig == null) {
                sig = this.extendsClass.overridesMethod(method, s);
            }
        }
        return sig;
    }

    /**
     * Constructors are not looked up through the chain by getConstructors, so each ancestor is
     * checked in turn, nearest first.
     */
    public Signature overridesConstructor(Signature s) {
        Signature sig = null;
        if (this.extendsClass != null) {
            ConstructorDef cd = this.extendsClass.getConstructors();
            if (cd != null) {
                sig = cd.getSignature(s.getParams());
            }
            if (sig == null) {
                sig = this.extendsClass.overridesConstructor(s);
            }
        }
        return sig;
    }

    public ClassDef getSuperClass() {
        return this.extendsClass;
    }

    /**
     * Returns the nearest ancestor named type, or null; this class itself is never matched.
     */
    public ClassDef getSuperClass(String type){
        ClassDef superCD = null;
        if(this.extendsClass != null) {
            if (this.extendsClass.getClassName().equals(type)) {
                superCD = this.extendsClass;
            } else {
                superCD = this.extendsClass.getSuperClass(type);
            }
        }
        return superCD;
    }

    /**
     * Compares by name: true when cd is this class or any of its ancestors.
     */
    public boolean isInherited(ClassDef cd) {
        boolean r = this.getClassName().equals(cd.getClassName());
        if (!r && this.getSuperClass() != null) {
            r = this.getSuperClass().isInherited(cd);
        }
        return r;
    }

    /**
     * Looks only in this class's attributes table, returning null for unknown names.
     */
    public String getAttributeType(String name) {
        VarDecl vd = this.attributes.get(name);
        if (vd == null) {
            return null;
        }
        return vd.getVarType();
    }

    public int getAttributeCount() {
        return this.attributes.size();
    }

    public Enumeration<VarDecl> getAttributes() {
        return this.attributes.elements();
    }

    public ConstructorDef getConstructors() {
        return this.constructors;
    }

    /**
     * Counts own signatures only; getConstructorSignatures gives the merged set over the chain.
     */
    public int getOwnConstructorCount() {
        return this.constructors.getSignatureCount();
    }

    public ConstructorSignaturesEnum getConstructorSignatures() {
        return new ConstructorSignaturesEnum(this);
    }

    public MethodDef getMethodOfCurrClass(String name) {
        return this.methods.get(name);
    }

    /**
     * Returns the nearest definition of the name up the chain, or null.
     */
    public MethodDef getMethod(String name) {
        MethodDef md = this.methods.get(name);
        if (md == null && this.getSuperClass() != null) {
            md = this.getSuperClass().getMethod(name);
        }
        return md;
    }

    public Enumeration<MethodDef> getOwnMethods() {
        return this.methods.elements();
    }

    public Enumeration<MethodDef> getMethods() {
        return new MethodsEnum(this);
    }

    /**
     * Counts merged names, so a method declared both here and in an ancestor counts once.
     */
    public int getMethodsCount() {
        Enumeration<MethodDef> md = this.getMethods();
        int c = 0;
        while (md.hasMoreElements()) {
            md.nextElement();
            c++;
        }
        return c;
    }

    /**
     * Searches the subclass tree depth-first and stops at the first match.
     */
    public boolean isSubClass(String name) {
        boolean b = this.subclasses.containsKey(name);
        if (!b) {
            Enumeration<ClassDef> cds = this.subclasses.elements();
            while (!b && cds.hasMoreElements()) {
                b = cds.nextElement().isSubClass(name);
            }
        }
        return b;
    }

    public Enumeration<String> getSubClasses() {
        return this.subclasses.keys();
    }

    public boolean hasSubClasses() {
        if (this.subclasses.size() > 0) return true;
        return false;
    }

    /**
     * Builds a class with a name and no ClassManager or superclass.
     */
    public static ClassDef createLightClassDef(String className) {
        return new ClassDef(null, className);
    }
    /**
     * Detaches from the superclass, which unlocks it and sends the REMOVE event, then removes each
     * attribute from the context. The attribute, method and constructor tables keep their entries.
     */
    public void delete() {
        System.out.println(new StringBuilder("....Remove class: ").append(this.getClassName()).toString());
        this.setSuperClass(null);

        Enumeration<VarDecl> attrs = this.getAttributes();
        while(attrs.hasMoreElements()) {
            VarDecl attr = attrs.nextElement();
            System.out.println(new StringBuilder("....Remove Attribute: ").append(attr.getVarName()).append(":").append(attr.getVarType()).toString());
            this.context.removeAttribute(attr.getVarName());
        }
        
    }
    /**
     * Writes the element the XML constructor reads: name, extends, subclass names, attributes with
     * their owner, the constructor counter and signatures, and only the methods declared in this
     * class.
     */
    public Element toXML(Document doc) {
        Element root = doc.createElement("class");

        root.setAttribute(ATTR_CLASS_NAME, this.getClassName());
        if (this.extendsClass != null) {
            root.setAttribute(ATTR_EXTENDS, this.extendsClass.getClassName());
        }
        Enumeration<String> sc = this.subclasses.keys();
        while (sc.hasMoreElements()) {
            String subclass = sc.nextElement();
            // Subclass names that the ClassManager no longer knows are not written.
            if(this.cm.getClassDef(subclass) != null) {
                Element e = doc.createElement(TAG_SUBCLASS);
                e.setTextContent(subclass);
                root.appendChild(e);
            }
        }
        Element as = doc.createElement(TAG_ATTRIBUTES);
        Enumeration<VarDecl> vds = this.attributes.elements();
        while (vds.hasMoreElements()) {
            VarDecl v = vds.nextElement();
            Element vd = v.toXML(doc);
            vd.setAttribute(ATTR_OWNER, this.attrOwner.get(v.getVarName()));
            as.appendChild(vd);
        }
        root.appendChild(as);
        Element ecs = doc.createElement(TAG_CONSTRUCTOR);
        ecs.setAttribute(ATTR_COUNTER, new StringBuilder().append(this.constructors.currId).toString());
        Enumeration<Signature> cs = this.constructors.getSignatures();
        while (cs.hasMoreElements()) {
            Signature c = cs.nextElement();
            ecs.appendChild(c.toXML(doc));
        }
        root.appendChild(ecs);
        Enumeration<MethodDef> ms = this.methods.elements();
        while (ms.hasMoreElements()) {
            root.appendChild(ms.nextElement().toXML(doc));
        }
        return root;
    }

    /**
     * nextInd is currInd followed by ind and indents the members one level deeper than the class
     * header.
     */
    public void toJava(String ind, String currInd, StringBuffer code, ResourceBundle rb) {
        String nextInd = new StringBuilder(String.valueOf(currInd)).append(ind).toString();
        code.append(currInd);
        code.append(currInd);
        code.append("public class ");
        code.append(this.getClassName());
        ClassDef sc = this.getSuperClass();
        if (sc != null) {
            code.append(" extends ");
            code.append(sc.getClassName());
        }
        code.append(currInd);
        code.append("{");
        code.append(nextInd);
        code.append("// ");
        code.append(rb.getString("ATTRIBUTE_BLOCK.BEGIN"));
        Enumeration<VarDecl> as = this.getAttributes();
        while (as.hasMoreElements()) {
            code.append(nextInd);
            VarDecl attr = as.nextElement();
            attr.toJava(code);
            code.append(";");
        }
        code.append(nextInd);
        code.append("// ");
        code.append(rb.getString("ATTRIBUTE_BLOCK.END"));
        code.append(nextInd);
        Enumeration<Signature> sigs = this.getConstructors().getSignatures();
        while (sigs.hasMoreElements()) {
            Signature s = sigs.nextElement();
            // Only signatures whose id begins with this class's name are emitted.
            if (s.getId().startsWith(this.getClassName())) {
                s.toJava(ind, nextInd, this.getClassName(), code, rb);
            }
        }
        // getMethods merges the superclass chain, so inherited methods are also written into this
        // class's source under this class's name.
        Enumeration<MethodDef> mds = this.getMethods();
        while (mds.hasMoreElements()) {
            MethodDef md = mds.nextElement();
            md.toJava(ind, nextInd, code, this.getClassName(), rb);
        }
        code.append(currInd);
        code.append("}");
    }
}
