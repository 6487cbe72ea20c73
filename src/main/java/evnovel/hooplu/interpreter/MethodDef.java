/*
 * Holds every overload of one method name within one class. Each overload is an inner Signature
 * with its parameters, local variables and instruction body. The overloads live in two
 * collections: a Hashtable keyed by signature id for lookup, and a Vector of SigEntry that keeps
 * insertion order. Signatures come either from a parsed XML method element or from addSignature,
 * which numbers them with a running counter and, outside the class manager's creation mode,
 * notifies the manager and the superclass. Lookups test each signature's parameter types in
 * insertion order and return the first fit; methods and signatures write themselves back to XML
 * and render as Java source.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.editor.Hooplu;
import evnovel.hooplu.interpreter.instructions.InstrReturn;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for organizing available method signatures
 */
public class MethodDef {

    /**
     * Element and attribute names shared by the XML-reading constructors and by the toXML writers
     * of both MethodDef and Signature, so renaming one changes the stored format for reading and
     * writing alike.
     */
    static final String TAG_METHOD = "method";
    static final String ATTR_NAME = "name";
    static final String ATTR_COUNTER = "counter";

    static final String TAG_SIGNATURE = "signature";

    static final String TAG_PARAMTERS = "parameters";
    static final String TAG_VARIABLES = "variables";
    static final String TAG_BODY = "body";

    static final String ATTR_ID = "id";
    /**
     * Written on both the method and the signature element, but only the Signature reader uses it
     * when loading.
     */
    static final String ATTR_OWNER = "owner";
    static final String ATTR_RETURN_TYPE = "return_type";

    String name; //method name
    Hashtable<String, Signature> signatures; // List of signatures of the methods
    /**
     * Holds the same signatures as signatures but in insertion order; getSignatures,
     * getFirstSignature and every lookup walk this list, so its order decides which overload wins
     * when several fit.
     */
    Vector<SigEntry> oSignatures;
    /**
     * Counter appended to each id that addSignature creates and then incremented; it is saved as
     * the counter attribute, so numbering resumes from it after a reload.
     */
    int currId;
    ClassDef owner;
    /**
     * Each new Signature is given context.getCopy(), while class manager notices go through this
     * instance.
     */
    Context context;

    public MethodDef(Context context, LiteralPool literalPool, ClassDef owner,
                     Node node, References references) {
        this.context = context;
        this.owner = owner;
        // Both attributes are optional: a missing counter leaves currId at 0, and a counter that
        // is not a number makes parseInt throw NumberFormatException.
        if (node.hasAttributes()) {
            NamedNodeMap nnm = node.getAttributes();
            Node n = nnm.getNamedItem(ATTR_COUNTER);
            if (n != null) {
                currId = Integer.parseInt(n.getNodeValue());
            }
            n = nnm.getNamedItem(ATTR_NAME);
            if (n != null) {
                name = n.getNodeValue();
            }
        }
        this.signatures = new Hashtable<String, Signature>();
        this.oSignatures = new Vector<SigEntry>();
        // Only signature children are read, and text nodes or other elements are skipped. Document
        // order becomes the order in oSignatures, and unlike addSignature nothing is reported to
        // the class manager here.
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeName().equals(TAG_SIGNATURE)) {
                Signature s = new Signature(context.getCopy(), literalPool, n, references);
                this.signatures.put(s.getId(), s);
                this.oSignatures.add(new SigEntry(s.getId(), s));
            }
        }
    }

    /**
     * Starts a method with no signatures and its counter at 0.
     */
    public MethodDef(Context context, ClassDef owner, String name) {
        this.name = name;
        this.signatures = new Hashtable<String, Signature>();
        this.oSignatures = new Vector<SigEntry>();
        this.currId = 0;
        this.owner = owner;
        this.context = context;
    }

    public String getName() {
        return this.name;
    }

    public ClassDef getOwner() {
        return this.owner;
    }

    /**
     * Defaults the return type to void, so the result is an ordinary method; a null return type
     * would mark a constructor instead.
     */
    public Signature addSignature(VarDecl[] params) {
        return addSignature(params, "void");
    }

    public Signature addSignature(VarDecl[] params, String retType) {
        // The new signature is built first, with id owner.method:currId (Car.drive:3 when the
        // owner is Car, the method drive and currId 3), and its constructor registers the
        // parameters in its context.
        Signature s = new Signature(
                context.getCopy(),
                owner,
                this.name,
                this.currId,
                params, retType);

        // An existing signature whose parameters match by type (see getSignature(VarDecl[])) is
        // replaced: it leaves both collections, and the new one goes to the end of the order
        // rather than into the old slot.
        Signature sTmp = getSignature(params);
        if (sTmp != null) {
            this.signatures.remove(sTmp.getId());
            // SigEntry equality looks at the id alone, so this fresh entry finds and removes the
            // stored one.
            this.oSignatures.remove(new SigEntry(sTmp.getId(), sTmp));
        }

        this.signatures.put(s.getId(), s);
        this.oSignatures.add(new SigEntry(s.getId(), s));
        // Incremented even when a signature was replaced, so the next call gets a counter value
        // not yet used by this method.
        this.currId++;
        //Inform class manager of the new signature
        if (!context.getClassManager().inCreationMode()) {
            context.getClassManager().
                    notifyNewSignature(owner.getClassName(), name, s);
            ClassDef sc = this.getOwner().getSuperClass();
            if (sc != null) {
                context.getClassManager().notifyInheritedClassChanged(
                        new InheritedClassEvent(this,
                                InheritedClassEvent.SIGNATURE_CHANGED, sc.getClassName()));
            }
        }
        return s;
    }

    /**
     * Adds a ready-built signature under its own id; the counter is left unchanged, and the
     * replace and notify steps are the same as in addSignature(VarDecl[], String).
     */
    public void addSignature(Signature s) {
        Signature sTmp = getSignature(s.params);
        if (sTmp != null) {
            this.signatures.remove(sTmp.getId());
            this.oSignatures.remove(new SigEntry(sTmp.getId(), sTmp));
        }
        this.signatures.put(s.getId(), s);
        this.oSignatures.add(new SigEntry(s.getId(), s));
        //Inform class manager of the new signature
        if (!context.getClassManager().inCreationMode()) {
            context.getClassManager().
                    notifyNewSignature(owner.getClassName(), name, s);
            ClassDef sc = this.getOwner().getSuperClass();
            if (sc != null) {
                context.getClassManager().notifyInheritedClassChanged(
                        new InheritedClassEvent(this,
                                InheritedClassEvent.SIGNATURE_CHANGED, sc.getClassName()));
            }
        }
    }

    /**
     * Rewrites the class part of every id and keeps the method and counter: with newName Truck,
     * Car.drive:3 becomes Truck.drive:3. setId also retags each instruction, the Hashtable is
     * rebuilt because its keys are the old ids, and each SigEntry id is refreshed so later
     * removals by id still match.
     */
    public void classNameChanged(String newName) {
        Hashtable<String, Signature> tmpSignatures = 
                new Hashtable<String, Signature>();

        Enumeration<Signature> sigs = getSignatures();

        while (sigs.hasMoreElements()) {
            Signature s = sigs.nextElement();
            // Each id must contain '.', since indexOf returning -1 would make substring throw.
            s.setId(newName + s.id.substring(s.id.indexOf('.')));
            tmpSignatures.put(s.id, s);
        }

        this.signatures = tmpSignatures;
        for (SigEntry e : this.oSignatures) {
            e.id = e.signature.id;
        }
    }

    /**
     * id must be present, or s is null and the loop throws. Each instruction is deleted, then the
     * classes of the parameters and variables are released, before the manager and superclass are
     * told, and the maps are updated last.
     */
    public void removeSignature(String id) {
        Signature s = this.signatures.get(id);
        Enumeration<Instruction> is = s.getInstructions();
        while (is.hasMoreElements()) {
            is.nextElement().deleteInstruction();
        }
        // Parameters are released by name alone, while variables are released by name within this
        // signature's id.
        for (VarDecl p : s.params) {
            s.context.removeParameter(p.getVarName());
        }
        for (VarDecl v : s.vars.values()) {
            s.context.removeVariable(v.getVarName(), id);
        }

        context.getClassManager().
                notifyDeleteSignature(owner.getClassName(), name, s);
        ClassDef sc = this.getOwner().getSuperClass();
        if (sc != null) {
            context.getClassManager().notifyInheritedClassChanged(
                    new InheritedClassEvent(this,
                            InheritedClassEvent.SIGNATURE_CHANGED, sc.getClassName()));
        }

        this.signatures.remove(id);
        this.oSignatures.remove(new SigEntry(id, s));
    }

    /**
     * Removes the signature without deleting its instructions or sending notices. For a subclass,
     * the superclass method of the same name is asked for a signature with the same parameter
     * types, and that inherited one is put back under its own id, which names the superclass. It
     * goes into the Hashtable only, so getSignatures and getFirstSignature do not yield it, while
     * getSignature(String), getSignatureCount and toXML see it.
     */
    public void removeSignature_(String id) {
        Signature sTmp = this.signatures.get(id);
        if (sTmp != null) {
            // The parameters are kept before sTmp is reused, so the superclass lookup can still
            // match on them.
            VarDecl[] ps = sTmp.getParams();
            this.signatures.remove(id);
            this.oSignatures.remove(new SigEntry(id, sTmp));

            //Check if class is sub class
            if (owner.getSuperClass() != null) {
                //Find inherited super signature which need to be added
                sTmp = ((owner.getSuperClass()).getMethod(name)).getSignature(ps);
                if (sTmp != null) {
                    this.signatures.put(sTmp.getId() + "", sTmp);
                }
            }
        }
    }


    /**
     * Builds a throwaway probe with counter 0 so that equals can compare against it. A match needs
     * the same class.method part before ':' and the same parameter types, and the counter is
     * ignored: params (int, String) match Car.drive:5 when that signature has those types.
     */
    public void removeSignature(VarDecl[] params) {
        Signature s = new Signature(
                context.getCopy(),
                owner,
                this.name,
                0, params, "void");
        Enumeration<Signature> es = this.signatures.elements();
        while (es.hasMoreElements()) {
            Signature sTmp = es.nextElement();
            if (sTmp.equals(s)) {
                Signature sig = this.signatures.get(sTmp.getId());

                // Unlike removeSignature(String), this path does not delete the instructions or
                // release the parameters and variables of the removed signature.
                context.getClassManager().
                        notifyDeleteSignature(owner.getClassName(), name, sig);
                this.signatures.remove(sTmp.getId());
                this.oSignatures.remove(new SigEntry(sTmp.getId(), sTmp));

                ClassDef sc = this.getOwner().getSuperClass();
                if (sc != null) {
                    context.getClassManager().notifyInheritedClassChanged(
                            new InheritedClassEvent(this,
                                    InheritedClassEvent.SIGNATURE_CHANGED, sc.getClassName()));
                }
                // Only the first match is removed and reported; the loop stops there.
                break;
            }
        }
    }

    /**
     * Matches like removeSignature(VarDecl[]) but removes like removeSignature_(String): quietly,
     * with the superclass signature of the same parameter types put back for a subclass.
     */
    public void removeSignature_(VarDecl[] params) {
        Signature s = new Signature(context.getCopy(), owner, this.name, 0, params, "void");
        Enumeration<Signature> es = this.signatures.elements();
        while (es.hasMoreElements()) {
            Signature sTmp = es.nextElement();
            if (sTmp.equals(s)) {
                VarDecl[] ps = sTmp.getParams();
                this.signatures.remove(sTmp.getId() + "");
                this.oSignatures.remove(new SigEntry(sTmp.getId(), sTmp));

                //Check if class is sub class
                if (owner.getSuperClass() != null) {
                    //Find inherited super signature which need to be added
                    sTmp = ((owner.getSuperClass()).getMethod(name)).getSignature(ps);
                    if (sTmp != null) {
                        this.signatures.put(sTmp.getId() + "", sTmp);
                    }
                }
                break;
            }
        }
    }

    /**
     * Counts the Hashtable, which can hold inherited signatures added by removeSignature_, so the
     * result can differ from the number of entries getSignatures yields.
     */
    public int getSignatureCount() {
        return this.signatures.size();
    }

    //For inherited overloaded methods check if any of the methods where called using the base class type
    public Signature getSignature(String id) {
        // id must contain '.'; its class part is taken, so Car.drive:3 gives Car. If that names
        // another class whose definition reports isInherited(owner), the class part is replaced by
        // the owner's, so with owner SportsCar the key becomes SportsCar.drive:3 and the local
        // overload with that counter is returned.
        String clName = id.substring(0, id.indexOf("."));
        if (!owner.getClassName().equals(clName)) {
            if (owner.getContext().getClassManager().getClassDef(clName).isInherited(owner)) {
                id = owner.getClassName() + id.substring(id.indexOf("."));
            }
        }
        return this.signatures.get(id);
    }


    /**
     * Returns the first signature in insertion order, or null when the method has none.
     */
    public Signature getFirstSignature() {
        if (oSignatures.size() > 0) {
            return oSignatures.elementAt(0).signature;
        } else {
            return null;
        }
    }

    /**
     * Picks the first signature, in insertion order, that accepts these arguments. Only signatures
     * with the same parameter count are tried. Any argument that fails every check breaks the
     * inner loop early, which leaves i below params.length and rejects that signature.
     */
    public Signature getSignature(ObjectInstance[] params) {
        Signature s = null;
        Enumeration<Signature> es = getSignatures();
        boolean notFound = true;
        while (es.hasMoreElements() && notFound) {
            Signature sTmp = es.nextElement();
            VarDecl[] vd = sTmp.getParams();
            if (vd.length == params.length) {
                int i;
                for (i = 0; i < params.length; i++) {
                    try {
                        // An argument passes when it is ObjectInstance.NULL, has exactly the
                        // parameter's type, or meets a generic <T> parameter. It also passes when
                        // both are arrays and the parameter's element type is <T> or equals the
                        // argument's element type, or when the parameter type's class reports the
                        // argument type as its subclass.
                        if (!(params[i] == ObjectInstance.NULL
                                || params[i].getType().equals(vd[i].getVarType())
                                || vd[i].getVarType().equals("<T>")
                                || (VarDecl.isArrayType(params[i].getType())
                                && VarDecl.isArrayType(vd[i].getVarType())
                                && (vd[i].getArrayType().equals("<T>")
                                || vd[i].getArrayType().equals(
                                VarDecl.arrayType(params[i].getType()))))
                                || this.context.getClassManager().getClassDef(
                                vd[i].getVarType()).isSubClass(params[i].getType()))) {
                            break;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // i reaches params.length only when every argument passed; with no arguments the
                // loop is skipped and the first parameterless signature is chosen.
                if (params.length <= i) {
                    s = sTmp;
                    notFound = false;
                }
            }
        }
        return s;
    }

    /**
     * The same first-fit search over declared parameters. A position matches when the types are
     * equal, when the signature's type is <T>, or when the given parameter is named null.
     * addSignature uses it to find the overload to replace.
     */
    public Signature getSignature(VarDecl[] params) {
        Signature s = null;
        Enumeration<Signature> es = getSignatures();
        boolean notFound = true;
        while (es.hasMoreElements() && notFound) {
            Signature sTmp = es.nextElement();
            VarDecl[] vd = sTmp.getParams();
            if (vd.length == params.length) {
                int i = 0;
                try {
                    while (i < params.length
                            && (vd[i].getVarType().equals(params[i].getVarType())
                            || vd[i].getVarType().equals("<T>")
                            || (params[i].getVarName().equals("null")))) {
                        i++;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (params.length <= i) {
                    s = sTmp;
                    notFound = false;
                }
            }
        }
        return s;
    }

    //Gives enumration of only local signatures
    public Enumeration<Signature> getSignatures() {
        // Reads oSignatures live by index without copying it, so entries added during a walk are
        // seen and a removal shifts later entries down. Past the end, nextElement returns null
        // instead of throwing.
        Enumeration<Signature> es = new Enumeration<Signature>() {
            int i = 0;

            @Override
            public boolean hasMoreElements() {
                if (i < oSignatures.size()) {
                    return true;
                }
                return false;
            }

            @Override
            public Signature nextElement() {
                Signature s = null;
                if (i < oSignatures.size()) {
                    s = oSignatures.elementAt(i).signature;
                    i++;
                }
                return s;
            }
        };
        return es;
    }

    /**
     * Compares parameter types only and ignores the method name and counter; with zero parameters,
     * any parameterless signature counts. The inner loop stops at the first differing type,
     * leaving i short of the length.
     */
    public boolean containsSignatureWithSameParameters(Signature s) {
        boolean r = false;
        VarDecl[] ps = s.getParams();
        Enumeration<Signature> sl = getSignatures();
        while (!r && sl.hasMoreElements()) {
            Signature st = sl.nextElement();
            VarDecl[] pts = st.getParams();
            if (ps.length == pts.length) {
                int i = 0;
                boolean b = true;
                while (b && i < ps.length) {
                    b = ps[i].getVarType().equals(pts[i].getVarType());
                    if (b) {
                        i++;
                    }
                }
                r = (ps.length == i);
            }
        }
        return r;
    }

    /**
     * Relies on Signature.equals, which matches class.method and parameter types but not the
     * counter.
     */
    public boolean containsSignature(Signature s) {
        boolean r = false;
        Enumeration<Signature> sl = getSignatures();
        while (!r && sl.hasMoreElements()) {
            Signature st = sl.nextElement();
            r = st.equals(s);
        }
        return r;
    }

    /**
     * Splits an id of the form Class.method:counter: Car.drive:3 gives Car, and an id without '.'
     * gives null.
     */
    public static String getClassFromSI(String sigId) {
        if (sigId.indexOf('.') < 0) {
            return null;
        }
        return sigId.substring(0, sigId.indexOf('.'));
    }

    /**
     * Car.drive:3 gives drive; the result is null when '.' or ':' is missing or when ':' comes
     * before '.'.
     */
    public static String getMethodFromSI(String sigId) {
        int i = sigId.indexOf('.');
        int j = sigId.indexOf(':');
        if (i < 0 || j < 0 || j <= i) {
            return null;
        }
        return sigId.substring(i + 1, j);
    }

    /**
     * Car.drive:3 gives 3, the text after the first ':'; the result is null when there is no ':'.
     */
    public static String getIdFromSI(String sigId) {
        if (sigId.indexOf(':') < 0) {
            return null;
        }
        return sigId.substring(sigId.indexOf(':') + 1);
    }

    public boolean delete() {
        return true;
    }

    /**
     * Writes the counter so that a reload continues numbering from it. Signatures are taken from
     * the Hashtable, so their order in the output need not match insertion order, and reloading
     * sets a new insertion order from the document.
     */
    public Element toXML(Document doc) {
        Element root = doc.createElement(TAG_METHOD);
        root.setAttribute(ATTR_NAME, this.name);
        root.setAttribute(ATTR_OWNER, this.owner.getClassName());
        root.setAttribute(ATTR_COUNTER, currId + "");
        Enumeration<Signature> es = this.signatures.elements();
        while (es.hasMoreElements()) {
            root.appendChild(es.nextElement().toXML(doc));
        }
        return root;
    }

    //Generates Java code for the signatures belonging to the given class
    public void toJava(String ind, String currInd, StringBuffer code, String className, ResourceBundle rb) {
        // Signatures are selected by id prefix, and the matching ones are rendered in insertion
        // order.
        Enumeration<Signature> sigs = getSignatures();
        while (sigs.hasMoreElements()) {
            Signature s = sigs.nextElement();
            if (s.getId().startsWith(className)) {
                System.out.println("Sig ID: " + s.getId() + " className=" + className);
                s.toJava(ind, currInd, getName(), code, rb);
            }
        }
    }


    /**
     * One overload, holding an id of the form Class.method:counter, parameter declarations, local
     * variables by name and an ordered instruction body. A null return type marks a constructor,
     * and for any other non-void type the body is kept ending in an InstrReturn. Parameters and
     * variables are also registered with the signature's context under its id.
     */
    public class Signature {
        String id;
        VarDecl[] params;
        String methodName;
        String retType;
        Hashtable<String, VarDecl> vars;
        Vector<Instruction> body;
        ClassDef owner;
        Context context;

        /**
         * The id attribute is read before the child elements because parameters, variables and
         * instructions are all registered under this id. The method name is the text between '.'
         * and ':', and the owner is a new ClassDef made from the owner attribute's name.
         */
        Signature(Context context,
                  LiteralPool literalPool,
                  Node node,
                  References references) {
            this.context = context;
            String ref = null;
            if (node.hasAttributes()) {
                NamedNodeMap nnm = node.getAttributes();
                Node n = nnm.getNamedItem(ATTR_ID);
                if (n != null) {
                    id = n.getNodeValue();
                    methodName = id.substring(id.indexOf(':') + 1);
                    methodName = id.substring(id.indexOf('.') + 1, id.indexOf(':'));
                }
                n = nnm.getNamedItem(ATTR_OWNER);
                if (n != null) {
                    ref = n.getNodeValue();
                    owner = new ClassDef(context.getClassManager(), ref);
                }
                n = nnm.getNamedItem(ATTR_RETURN_TYPE);
                if (n != null) {
                    retType = n.getNodeValue();
                    //normalize upper-case VOID:
                    if (retType.equals("VOID")) {
                        retType = "void";
                    }
                } else {
                    retType = null;
                }
            }
            vars = new Hashtable<String, VarDecl>();
            body = new Vector<Instruction>();
            NodeList nl = node.getChildNodes();
            // Children are dispatched by tag. Parameters keep document order in the array, while
            // variables are keyed by name, so a repeated name keeps the last declaration.
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeName().equals(TAG_PARAMTERS)) {
                    NodeList psl = n.getChildNodes();
                    Vector<VarDecl> paramsVec = new Vector<VarDecl>();
                    for (int j = 0; j < psl.getLength(); j++) {
                        if (psl.item(j).getNodeName().equals("variable_declaration")) {
                            VarDecl vd = new VarDecl(literalPool, psl.item(j), references);
                            context.addParameter(vd, getId());
                            paramsVec.add(vd);
                        }
                    }
                    params = new VarDecl[paramsVec.size()];
                    paramsVec.toArray(params);
                } else if (n.getNodeName().equals(TAG_VARIABLES)) {
                    NodeList psl = n.getChildNodes();
                    for (int j = 0; j < psl.getLength(); j++) {
                        Node vn = psl.item(j);
                        if (vn.getNodeName().equals("variable_declaration")) {
                            VarDecl vd = new VarDecl(literalPool, psl.item(j), references);
                            this.vars.put(vd.getVarName(), vd);
                            context.addVariable(vd, getId());
                        }
                    }
                } else if (n.getNodeName().equals(TAG_BODY)) {
                    NodeList is = n.getChildNodes();
                    for (int j = 0; j < is.getLength(); j++) {
                        Node in = is.item(j);
                        if (in.getNodeName().equals("instruction")) {
                            body.add(Instruction.createFomXML(
                                    context, literalPool, in, references, id));
                        }
                    }
                }
            }
            // Registers the signature, and the owner name read from the owner attribute, with
            // references.
            references.addSignature(this);
            references.addRef(this, ref);
        }

        /**
         * Delegates with a null return type, which yields a constructor signature.
         */
        Signature(Context context, ClassDef owner, String method, int id, VarDecl[] params) {
            this(context, owner, method, id, params, null);
        }

        Signature(Context context, ClassDef owner, String method,
                  int id, VarDecl[] params, String retType) {
            // owner must be assigned before genId, which reads its class name.
            this.context = context;
            this.params = params;
            this.retType = retType;
            this.vars = new Hashtable<String, VarDecl>();
            this.body = new Vector<Instruction>();
            this.owner = owner;

            genId(method, id);
            for (int i = 0; i < params.length; i++) {
                context.addParameter(params[i], getId());
            }
            // Called with the value already stored. The body is still empty, so for a non-void
            // type the first step finds nothing to remove and the second appends a fresh
            // InstrReturn; void or null leaves the body empty.
            setReturnType(retType);
        }

        /**
         * Owner Car, method drive and id 3 give Car.drive:3.
         */
        protected void genId(String method, int id) {
            this.id = owner.getClassName() + "." + method + ":" + id;
            this.methodName = method;
        }

        public String getMethodName() {
            return this.methodName;
        }

        public ClassDef getOwner() {
            return this.owner;
        }

        /**
         * True only when retType is null; a void return type still counts as a method.
         */
        public boolean isConstructor() {
            if (this.retType == null) {
                return true;
            }
            return false;
        }

        public String getId() {
            return this.id;
        }

        /**
         * Gives this signature and its instructions a new id, as after a class rename.
         */
        void setId(String id) {
            this.id = id;
            for (Instruction instr : body) {
                instr.setSignatureId(id);
            }
        }

        public VarDecl[] getParams() {
            return this.params;
        }

        public boolean isParameter(String name) {
            for (int i = 0; i < params.length; i++) {
                if (this.params[i].getVarName().equals(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Replaces the parameter list in two passes. First, every current parameter that is
         * dropped or changes type must not be locked in the context; if one is, false is returned
         * and nothing changes. Then those parameters leave the context, unchanged ones are kept,
         * the array is swapped and new ones are registered. Going from (a:int, b:String) to
         * (a:int, c:int) removes b, keeps a and adds c. Membership uses VarDecl.equals.
         */
        public boolean setParams(VarDecl[] params) {
            Vector<VarDecl> ps = new Vector<VarDecl>();
            for (int i = 0; i < params.length; i++) {
                ps.add(params[i]);
            }
            boolean b = true;
            for (int i = 0; i < this.params.length && b; i++) {
                if (!ps.contains(this.params[i])) {
                    b = b && !this.context.isVariableLocked(this.params[i].getVarName());
                } else if (!ps.elementAt(ps.indexOf(this.params[i])).getVarType().equals(
                        this.params[i].getVarType())) {
                    b = b && !this.context.isVariableLocked(this.params[i].getVarName());
                }
            }
            Vector<VarDecl> ps2 = new Vector<VarDecl>();
            if (b) {
                for (int i = 0; i < this.params.length && b; i++) {
                    if (!ps.contains(this.params[i])) {
                        this.context.removeParameter(this.params[i].getVarName());
                    } else if (!ps.elementAt(ps.indexOf(this.params[i])).getVarType().equals(
                            this.params[i].getVarType())) {
                        this.context.removeParameter(this.params[i].getVarName());
                    } else {
                        ps2.add(this.params[i]);
                    }
                }

                // b is known to be true here, so the && b guards in these loops do not stop them.
                this.params = params;

                for (int i = 0; i < params.length && b; i++) {
                    if (!ps2.contains(params[i])) {
                        this.context.addParameter(params[i], getId());
                    }
                }
            }
            return b;
        }

        /**
         * Keeps the trailing InstrReturn in step with the type: int to void removes and deletes
         * it, void to int appends one, and int to String replaces the old one with a new one. A
         * null type, a constructor, gets none.
         */
        public void setReturnType(String type) {
            if (retType != null && !retType.equals("void")) {
                if (body.size() > 0 && body.lastElement() instanceof InstrReturn) {
                    InstrReturn ir = (InstrReturn) body.lastElement();
                    body.remove(ir);
                    ir.deleteInstruction();
                }
            }
            retType = type;

            if (retType != null && !retType.equals("void")) {
                if (!(body.size() > 0 && body.lastElement() instanceof InstrReturn)) {
                    InstrReturn ir = new InstrReturn(
                            this.context,
                            this.context.getClassManager().getLiteralPool(),
                            this.getId());
                    body.add(ir);
                }
            }
        }

        public String getReturnType() {
            return this.retType;
        }

        public String typeToString() {
            // Gives retType followed by each parameter's toString, each preceded by ';'; a null
            // retType shows as the text null.
            String type = "" + retType;
            char sep = ';';
            for (int i = 0; i < params.length; i++) {
                type = type + sep + params[i];
            }
            return type;
        }

        public void addVariable(VarDecl vd) {
            // A variable the context refuses, such as one whose name is in use here with another
            // type, is not kept.
            if (vd != null && context.addVariable(vd, getId())) {
                this.vars.put(vd.getVarName(), vd);
            }
        }

        public VarDecl getVariableDelaration(String name) {
            return this.vars.get(name);
        }

        public boolean isVariable(String name) {
            return this.vars.containsKey(name);
        }

        public Enumeration<VarDecl> getVariableDelarations() {
            return this.vars.elements();
        }

        public int getVariableCount() {
            return this.vars.size();
        }

        /**
         * Refuses when the context has the name locked. Otherwise the name is removed from the
         * context under this id and from the local map, and the context's result is printed.
         */
        public boolean removeVariable(String name) {
            if (!this.context.isVariableLocked(name)) {
                System.out.println("Remove " + name + " " + this.context.removeVariable(name, getId()));
                this.vars.remove(name);
                return true;
            }
            return false;
        }

        public boolean isVariableLocked(String name) {
            return this.context.isVariableLocked(name);
        }

        public Context getContext() {
            return this.context;
        }

        public void addInstruction(Instruction cmd) {
            this.body.add(cmd);
        }

        public void insertInstruction(Instruction cmd, int line) {
            // line may equal the body size, which appends; any other out-of-range line is ignored
            // without an error.
            if (line >= 0 && line <= this.body.size()) {
                this.body.insertElementAt(cmd, line);
            }
        }

        public void removeInstruction(int line) {
            if (line >= 0 && line < this.body.size()) {
                // deleteInstruction runs before the entry leaves the body.
                this.body.elementAt(line).deleteInstruction();
                this.body.remove(line);
            }
        }

        public void moveInstruction(int fromLine, int toLine) {
            System.out.println("fromLine=" + fromLine + " toLine=" + toLine + " body.size()=" + body.size());
            // Both lines must index existing instructions. The instruction is taken out first, so
            // toLine refers to the shortened list: with four instructions, moving 0 to 3 puts it
            // last.
            if (fromLine >= 0 && fromLine < this.body.size()
                    && toLine >= 0 && toLine < this.body.size()) {
                Instruction cmd = this.body.elementAt(fromLine);
                this.body.remove(cmd);
                this.body.insertElementAt(cmd, toLine);
            }
        }

        public void copyInstruction(int fromLine, int count) {
            // The clipboard is cleared only when fromLine is valid. count is clipped at the body's
            // end, any InstrReturn is left out, and the rest go in as unlocked copies.
            if (fromLine >= 0 && fromLine < this.body.size()) {
                Hooplu.clipboard.clear();
                for (int i = fromLine; (i < fromLine + count) && (i < this.body.size()); i++) {
                    Instruction instr = this.body.elementAt(i);
                    if (instr instanceof InstrReturn) {
                        //do nothing:
                    } else {
                        instr = instr.getUnlockedCopy();
                        Hooplu.clipboard.addIntruction(instr);
                    }
                }
            }
        }

        public void cutInstruction(int fromLine, int count) {
            if (fromLine >= 0 && fromLine < this.body.size()) {
                Hooplu.clipboard.clear();
                // l clips count to what remains: a body of 5 with fromLine 3 and count 10 gives 2.
                // The loop always takes the element at fromLine, because later instructions shift
                // down after each removal.
                int l = Math.min(count, this.body.size() - fromLine);
                for (int i = 0; i < l; i++) {
                    Instruction instr = this.body.elementAt(fromLine);
                    // Cutting stops at the first InstrReturn, so a trailing return is never
                    // removed.
                    if (instr instanceof InstrReturn) {
                        break;
                    } else {
                        Hooplu.clipboard.addIntruction(instr.getUnlockedCopy());
                        instr.deleteInstruction();
                        body.remove(fromLine);
                    }
                }
            }
        }

        //Paste the copied instructions:
        //Fails if referenced classes, parameters, etc are not found!
        public Vector<Conflict> paste(int fromLine) {
            // References are checked before anything is inserted. With any conflict, or with
            // fromLine outside 0 to size, the body is left untouched and the conflicts are
            // returned. Otherwise each clipboard entry is copied again for this signature's id and
            // inserted at consecutive lines, leaving the clipboard filled for further pastes.
            Vector<Conflict> conflicts = Hooplu.clipboard.checkReferences(getContext(), getOwner().getClassName());
            if (fromLine >= 0 && fromLine <= this.body.size() && conflicts.size() <= 0) {
                Enumeration<Instruction> instrs = Hooplu.clipboard.getInstruction();
                while (instrs.hasMoreElements()) {
                    Instruction instr = instrs.nextElement();
                    instr = instr.getCopy(
                            context, context.getClassManager().
                            getLiteralPool(), getId(), null);
                    insertInstruction(instr, fromLine++);
                }
            }
            return conflicts;
        }

        public int getInstructionCount() {
            return this.body.size();
        }

        public Instruction getInstruction(int line) {
            // Returns null for any line outside the body.
            if (line >= 0 && line < this.body.size()) {
                return this.body.elementAt(line);
            }
            return null;
        }

        public Enumeration<Instruction> getInstructions() {
            return this.body.elements();
        }

        @Override
        public String toString() {
            // Produces text such as #Car.drive:3#int:String#void.
            return "#" + id + "#" + getSignatureId() + "#" + retType;
        }

        public String getSignatureId() {
            // Joins the parameter types with ':', as in int:String, and gives an empty string for
            // no parameters; equals compares this string.
            String str = "";
            String delim = "";
            for (int i = 0; i < params.length; i++) {
                str += delim + params[i].getVarType();
                delim = ":";
            }
            return str;
        }

        //Find out whether 2 signatures have identical parameters lists
        public boolean sameParameters(Signature s) {
            // Compares types in order and ignores parameter names.
            boolean r = true;
            VarDecl[] vd1 = this.getParams();
            VarDecl[] vd2 = s.getParams();
            if (vd1.length == vd2.length) {
                int i = 0;
                while (i < vd1.length && r) {
                    r = vd1[i].getVarType().equals(vd2[i].getVarType());
                    i++;
                }
            } else {
                r = false;
            }
            return r;
        }

        @Override
        public boolean equals(Object obj) {
            // Two signatures are equal when their ids agree up to ':' and their parameter type
            // lists match, so Car.drive:3 and Car.drive:7 with the same types are equal. Both ids
            // must contain ':'.
            if (this == obj) {
                return true;
            }
            if (obj instanceof Signature) {
                String id1 = getId();
                String id2 = ((Signature) obj).getId();
                id1 = id1.substring(0, id1.indexOf(':'));
                id2 = id2.substring(0, id2.indexOf(':'));
                if (id1.equals(id2) &&
                        getSignatureId().equals(((Signature) obj).getSignatureId())) {
                    return (true);
                }
                return (false);
            } else {
                return (false);
            }
        }

        public Element toXML(Document doc) {
            // The return_type attribute is left out for a constructor, which the reading
            // constructor turns back into null; variables are written in Hashtable order.
            Element root = doc.createElement(TAG_SIGNATURE);
            root.setAttribute(ATTR_ID, id);
            root.setAttribute(ATTR_OWNER, this.owner.getClassName());
            if (this.retType != null) {
                root.setAttribute(ATTR_RETURN_TYPE, this.retType);
            }
            Element ps = doc.createElement(TAG_PARAMTERS);
            for (int i = 0; i < params.length; i++) {
                ps.appendChild(params[i].toXML(doc));
            }
            root.appendChild(ps);
            Element vs = doc.createElement(TAG_VARIABLES);
            Enumeration<VarDecl> vds = this.vars.elements();
            while (vds.hasMoreElements()) {
                vs.appendChild(vds.nextElement().toXML(doc));
            }
            root.appendChild(vs);
            Element is = doc.createElement(TAG_BODY);
            for (int i = 0; i < this.body.size(); i++) {
                is.appendChild(this.body.elementAt(i).toXML(doc));
            }
            root.appendChild(is);
            return root;
        }

        public void toJava(String ind, String currInd, String methodName, StringBuffer code, ResourceBundle rb) {
            // An array return type is written as its element type followed by [], and a
            // constructor gets no type. Local variables go between two comment lines whose text
            // comes from rb, then each top-level instruction renders itself at the next indent.
            String nextInd = currInd + ind;

            code.append(currInd);
            code.append(currInd);
            code.append("public");
            if (this.getReturnType() != null) {
                code.append(" ");
                code.append(VarDecl.isArrayType(this.getReturnType()) ? VarDecl.arrayType(this.getReturnType()) + "[]" : this.getReturnType());
            }
            code.append(" ");
            code.append(methodName);
            code.append(" ");
            code.append("(");
            for (int i = 0; i < this.params.length; i++) {
                if (i > 0) {
                    code.append(",");
                }
                this.params[i].toJava(code);
            }
            code.append(")");

            code.append(currInd);
            code.append("{");

            code.append(nextInd);
            code.append("// ");
            code.append(rb.getString("VARIABLE_BLOCK.BEGIN"));
            Enumeration<VarDecl> vs = this.getVariableDelarations();
            while (vs.hasMoreElements()) {
                code.append(nextInd);
                vs.nextElement().toJava(code);
                code.append(";");
            }
            code.append(nextInd);
            code.append("// ");
            code.append(rb.getString("VARIABLE_BLOCK.END"));
            code.append(nextInd);

            Enumeration<Instruction> is = this.getInstructions();
            while (is.hasMoreElements()) {
                is.nextElement().toJava(ind, nextInd, code);
            }

            code.append(currInd);
            code.append("}");
        }

        public Object getInstruction(Counter currLine, int line) {
            // The same Counter is handed to each top-level instruction in turn; the first non-null
            // answer is returned, or null when none answers.
            Object instr = null;
            Enumeration<Instruction> is = body.elements();
            while (is.hasMoreElements() && instr == null) {
                instr = is.nextElement().getInstruction(currLine, line);
            }
            return instr;
        }

        public int getLineNumber(Counter currLine, Object instr) {
            // Returns the first non-negative line that any instruction reports, or -1 when none
            // does.
            int line = -1;
            Enumeration<Instruction> is = body.elements();
            while (is.hasMoreElements() && line < 0) {
                line = is.nextElement().getLineNumber(currLine, instr);
            }
            return line;
        }
    }

    /**
     * Pairs an id with its signature in oSignatures. equals looks only at the id, which
     * classNameChanged keeps current, so Vector.remove with a fresh entry finds the stored one
     * whatever signature the fresh entry carries.
     */
    protected class SigEntry {
        public String id;
        public Signature signature;

        public SigEntry(String i, Signature s) {
            this.id = i;
            this.signature = s;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SigEntry && ((SigEntry) o).id.equals(this.id)) {
                return true;
            }
            return false;
        }
    }
}
