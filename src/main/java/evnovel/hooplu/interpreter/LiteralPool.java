/*
 * Maps literal source text to generated ids of the form "L:<n>", and each id both to a wrapper
 * object and back to its text, keeping the three tables in step. addLiteral creates entries,
 * setLiteral restores them from saved XML while raising the counter, and idToObject hands out what
 * getCopy returns for the pooled wrapper.
 */
package evnovel.hooplu.interpreter;

import evnovel.hooplu.libs.std.BooleanWrapper;
import evnovel.hooplu.libs.std.FloatWrapper;
import evnovel.hooplu.libs.std.IntegerWrapper;
import evnovel.hooplu.libs.std.StringWrapper;

import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class LiteralPool {

    public static final String TAG_LITERAL = "literal";
    static final String ATTR_ID = "id";
    
    
    protected static final String idPrefix = "L:";
    Hashtable<String, ObjectInstance> idToObj = new Hashtable<String, ObjectInstance>();
    Hashtable<String, String> literalToId = new Hashtable<String, String>();
    Hashtable<String, String> idToliteral = new Hashtable<String, String>();
    /**
     * Last number handed out; genId increments first, so the first id is "L:1".
     */
    int idCounter = 0;

    ClassManager classDefs;

    public LiteralPool(ClassManager classDefs) {
        this.classDefs = classDefs;
    }

    public String addLiteral(String literal, Counter line) throws ExecutionException {
        // Identical text returns the existing id, so duplicates share one entry; "1" and "1.0" are
        // different texts and get separate ids.
        String id = literalToId.get(literal);
        if (id == null) {
            ObjectInstance oi = null;
            // Branch order decides the type: exact TRUE/FALSE, then quoted strings with the quotes
            // stripped, then integers, then decimals. The decimal pattern also matches integers,
            // but those are caught first, so "3" is an Integer while "3.5" and "3." are Floats.
            // Text matching nothing, such as "007", "-0" or "true", gets no id, and null is
            // returned.
            if (literal.equals("TRUE") || literal.equals("FALSE")) {
                oi = new BooleanWrapper(classDefs, this, line, literal.equals("TRUE"));
                id = genId();
            } else if (literal.startsWith("\"") && literal.endsWith("\"")) {
                oi = new StringWrapper(classDefs, this, line, literal.substring(1, literal.length() - 1));
                id = genId();
            } else if (literal.matches("0|[1-9][0-9]*|-[1-9][0-9]*")) {
                // An integer beyond int range still matches the pattern, and Integer.parseInt then
                // throws NumberFormatException.
                oi = new IntegerWrapper(classDefs, this, line, Integer.parseInt(literal));
                id = genId();
            } else if (literal.matches("0|[1-9][0-9]*|-[1-9][0-9]*|0\\.[0-9]*|-0\\.[0-9]*|[1-9][0-9]*\\.[0-9]*|-[1-9][0-9]*\\.[0-9]*")) {
                oi = new FloatWrapper(classDefs, this, line, Double.parseDouble(literal));
                id = genId();
            }

            if (id != null && oi != null) {
                this.idToObj.put(id, oi);
                this.literalToId.put(literal, id);
                this.idToliteral.put(id, literal);
            }
        }

        return id;
    }
    
    public void setLiteral(Node n){
        NamedNodeMap nnm = n.getAttributes();
        Node a = nnm.getNamedItem(ATTR_ID);
        
        // Prints each loaded id and text to standard output.
        System.out.println(a.getNodeValue()+" -> '"+n.getTextContent()+"'");
        setLiteral(a.getNodeValue(), n.getTextContent(), true);
    }
    
    
    public void setLiteral(String id, String literal) {
        setLiteral(id, literal, false);
    }
    
    /**
     * Same classification as addLiteral, but with a null line and a caller-chosen id; a wrapper
     * creation error is printed and leaves the tables unchanged. With b true the counter rises to
     * the id's number if that is larger: loading "L:7" with the counter at 3 makes the next genId
     * "L:8".
     */
    public void setLiteral(String id, String literal, boolean b) {
        ObjectInstance oi = null;
        try {
            if (literal.equals("TRUE") || literal.equals("FALSE")) {
                oi = new BooleanWrapper(classDefs, this, null, literal.equals("TRUE"));
            } else if (literal.startsWith("\"") && literal.endsWith("\"")) {
                oi = new StringWrapper(classDefs, this, null, literal.substring(1, literal.length() - 1));
            } else if (literal.matches("0|[1-9][0-9]*|-[1-9][0-9]*")) {
                oi = new IntegerWrapper(classDefs, this, null, Integer.parseInt(literal));
            } else if (literal.matches("0|[1-9][0-9]*|-[1-9][0-9]*|0\\.[0-9]*|-0\\.[0-9]*|[1-9][0-9]*\\.[0-9]*|-[1-9][0-9]*\\.[0-9]*")) {
                oi = new FloatWrapper(classDefs, this, null, Double.parseDouble(literal));
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (oi != null) {
            this.idToObj.put(id, oi);
            this.literalToId.put(literal, id);
            this.idToliteral.put(id, literal);
        }

        if (b) {
            // Requires id to be "L:" followed by an int; otherwise parseInt throws
            // NumberFormatException.
            this.idCounter = Math.max(this.idCounter, Integer.parseInt(id.substring(idPrefix.length())));
        }
    }

    public String idToType(String id) {
        ObjectInstance oi = this.idToObj.get(id);
        String type = null;

        if (oi != null) {
            type = oi.getType();
        }

        return type;
    }

    public ObjectInstance idToObject(String id, Counter line) throws ExecutionException {
        ObjectInstance oi = this.idToObj.get(id);
        if (oi != null) {
            oi = oi.getCopy(line);
        }

        return oi;
    }

    public String getLiteral(String id) {
        return this.idToliteral.get(id);
    }

    public boolean isLiteral(String id) {
        // Only checks the prefix; it does not test whether the id is in the pool.
        return id.startsWith(idPrefix);
    }

    protected String genId() {
        idCounter++;
        return idPrefix + idCounter;
    }
    
    /**
     * The literal parameter holds an id, written as the id attribute with its stored text as
     * content.
     */
    public Element toXML(Document doc, String literal){
        Element l = doc.createElement(TAG_LITERAL);
        l.setAttribute(ATTR_ID, literal);
        
        l.setTextContent(getLiteral(literal));
        return l;
    }
}
