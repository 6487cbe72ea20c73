/*
 * Wraps a Context and defers its lock requests. While delay is set, each lock call is recorded in
 * a list instead of reaching the wrapped context, and names that the context does not report as
 * objects are also collected as bad references. Calling the no-argument lock replays the recorded
 * requests in order against the wrapped context and switches to direct delegation. All variable,
 * attribute, parameter and type queries go straight to the wrapped context.
 */
package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class LockDelayContext extends Context {
	Context c;
	/**
	 * The recorded lock requests, in the order they arrived.
	 */
	Vector<LockStackEntry> lockStack;
	/**
	 * Keyed by name, so a later request for the same non-object name replaces the earlier entry.
	 */
	Hashtable<String, LockStackEntry> badReferences;
	boolean delay;
	public LockDelayContext(Context c) {
		// The base Context is built on the same class manager as the wrapped context, though
		// getClassManager still asks the wrapped one.
		super(c.cm);
		this.c = c;
		lockStack = new Vector<LockStackEntry>();
		badReferences = new Hashtable<String, LockStackEntry>();
		delay = true;
	}
	public Context getCopy() {
		// The copy wraps a copy of the inner context and starts with an empty request list and
		// delay set, so recorded requests are not carried over.
		return new LockDelayContext(c.getCopy());
	}
	public synchronized void addContextListener(ContextListener l) {
		c.addContextListener(l);
	}
	public synchronized void removeContextListener(ContextListener l) {
		c.removeContextListener(l);
	}
	public synchronized void addThisClassInUseListener(ThisClassInUseListener l) {
		c.addThisClassInUseListener(l);
	}
	public synchronized void removeThisClassaInUseListener(ThisClassInUseListener l) {
		c.removeThisClassaInUseListener(l);
	}
	public ClassManager getClassManager() {
		return c.getClassManager();
	}
	public boolean addVariable(VarDecl vd, String sigId) {
		return c.addVariable(vd, sigId);
	}
	public void addVariable(String name, String type, String sigId) {
		c.addVariable(name, type, sigId);
	}
	public boolean removeVariable(String name, String sigId) {
		return c.removeVariable(name, sigId);
	}
	public boolean addAttribute(VarDecl vd) {
		return c.addAttribute(vd);
	}
	public boolean addAttribute(String name, String type) {
		return c.addAttribute(name, type);
	}
	public boolean removeAttribute(String name) {
		return c.removeAttribute(name);
	}
	public Vector<VarDecl> getUsedAttributes() {
		return c.getUsedAttributes();
	}
	public Hashtable<String, ClassDef> getReferencedClasses() {
		return c.getReferencedClasses();
	}
	public boolean addParameter(VarDecl vd, String sigId) {
		return c.addParameter(vd, sigId);
	}
	public boolean addParameter(String name, String type, String sigId) {
		return c.addParameter(name, type, sigId);
	}
	public boolean containsObject() {
		return c.containsObject();
	}
	public boolean containsObjectOfType(String type) {
		return c.containsObjectOfType(type);
	}
	public boolean removeParameter(String name) {
		return c.removeParameter(name);
	}
	public void lock(String name, String sigId, Instruction instr, boolean mode) {
		if (delay) {
			LockStackEntry lse = new LockStackEntry(name, sigId, instr, mode);
			lockStack.add(lse);
			// Recording still happens for such names; they are only noted additionally, so the
			// replay forwards them too.
			if (!isObject(name))
				badReferences.put(name, lse);
		}
		else {
			c.lock(name, sigId, instr, mode);
		}
	}
	public Hashtable<String, LockStackEntry> getBadRferences() {
		// Returns the live table, not a copy.
		return badReferences;
	}
	public void lock() {
		Iterator<LockStackEntry> lses = lockStack.iterator();
		while (lses.hasNext()) {
			LockStackEntry lse = lses.next();
			// Entries are replayed in insertion order, with the arguments exactly as originally
			// given.
			c.lock(lse.name, lse.sigId, lse.instr, lse.mode);
		}
		// Clearing delay after the replay makes later lock calls go directly to the wrapped
		// context.
		delay = false;
	}
	public boolean isVariableLocked(String name) {
		return c.isVariableLocked(name);
	}
	public boolean isAttributeLocked(String name) {
		return c.isAttributeLocked(name);
	}
	public boolean isParameterLocked(String name) {
		return c.isParameterLocked(name);
	}
	public boolean isArray(String object) {
		return c.isArray(object);
	}
	public String getType(String object) {
		return c.getType(object);
	}
	public String getParameterType(String object) {
		return c.getParameterType(object);
	}
	public String getAttributeType(String object) {
		return c.getAttributeType(object);
	}
	public boolean isObject(String object) {
		return c.isObject(object);
	}
	public Enumeration<String> getObjects(String type) {
		return c.getObjects(type);
	}
	public Enumeration<String> getObjectsUseSubclasses(String type) {
		return c.getObjectsUseSubclasses(type);
	}
	public Enumeration<String> getObjectsAndArraysUseSubclasses(String type) {
		return c.getObjectsAndArraysUseSubclasses(type);
	}
	public Enumeration<String> getObjectsAndArrays(String type) {
		return c.getObjectsAndArrays(type);
	}
	public Enumeration<String> getObjects() {
		return c.getObjects();
	}
	/**
	 * Holds the arguments of one deferred lock call.
	 */
	class LockStackEntry implements Comparable<Object> {
		String name;
		String sigId;
		Instruction instr;
		boolean mode;
		public LockStackEntry(String name, String sigId, Instruction instr, boolean mode) {
			this.name = name;
			this.sigId = sigId;
			this.instr = instr;
			this.mode = mode;
		}
		public int compareTo(Object o) {
			if (o instanceof LockStackEntry) {
				// Entries compare equal when their names are equal, regardless of signature,
				// instruction or mode.
				return name.equals(((LockStackEntry)o).name) ? 0 : 1; 
			}
			return 1;
		}
		public boolean equals(Object obj) {
			// Equality likewise uses the name alone, so Vector searches would match any entry with
			// the same name.
			if (obj instanceof LockStackEntry) {
				return name.equals(((LockStackEntry)obj).name) ? true : false;
			}
			return false;
		}
	}
}
