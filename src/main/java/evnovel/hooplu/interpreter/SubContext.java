/*
 * Models a nested scope over a parent Context. It keeps its own local variable declarations and
 * the identifier references to them, while sharing the parent's variable, parameter and attribute
 * tables by reference. Adding a local moves references with the same signature id out of the
 * nearest enclosing scope that holds them, and removing it hands them back outward. Lookups and
 * lock calls walk outward through enclosing SubContexts until one declares the name, then fall
 * through to the outermost Context. The inner enumeration gathers visible names from all these
 * tables, and each local's type is locked on the ClassManager while it exists.
 */
package evnovel.hooplu.interpreter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SubContext extends Context{
	/**
	 * Enclosing scope; it may itself be a SubContext, forming the chain that lookups walk outward
	 * until they reach a context that is not a SubContext.
	 */
	Context c;

	/**
	 * Local declarations of this scope only; locals of enclosing scopes stay in their own
	 * SubContext.
	 */
	Hashtable<String,VarDecl> locVarToType;
	/**
	 * References to each local by name; addLocVariable takes them over from outer scopes and
	 * removeLocVariable hands them back.
	 */
	Hashtable<String, Vector<IdentifierReference>> locVarInUse;
	
	//#########################  Constructors  ##########################
	public SubContext(Context c) {
		super(c.cm);
		this.c=c;
		locVarToType=new Hashtable<String, VarDecl>();
		locVarInUse=new Hashtable<String, Vector<IdentifierReference>>();
		// These tables alias the parent's, so an entry added through either object is seen by
		// both.
		varToType=c.varToType;
		parToType=c.parToType;
		attToType=c.attToType;
		varInUse=c.varInUse;
		parInUse=c.parInUse;
		attInUse=c.attInUse;
	}
	
	protected SubContext(Context c,Hashtable<String,VarDecl> locVarToType, Hashtable<String, Vector<IdentifierReference>> locVarInUse) {
		super(c.cm);
		// The copy gets its own parent copy and shallow clones of the local tables, so adding or
		// removing names leaves the source scope alone, but the reference Vectors inside are still
		// shared. The aliased tables below come from the parent c, not from its copy.
		this.c=c.getCopy();
		this.locVarToType=(Hashtable<String, VarDecl>)locVarToType.clone();
		this.locVarInUse=(Hashtable<String, Vector<IdentifierReference>>)locVarInUse.clone();
		varToType=c.varToType;
		parToType=c.parToType;
		attToType=c.attToType;
		varInUse=c.varInUse;
		parInUse=c.parInUse;
		attInUse=c.attInUse;
	}

	//#############################  methods  #############################
	public boolean addLocVariable(VarDecl vd, String sigId) {
		// Only a name already local to this scope is rejected; shadowing a name of an outer scope
		// is allowed.
		if ( locVarInUse.containsKey(vd.getVarName()) )
			return false;
		
		// Entered before the search so that isLocVar, called on the contexts of outer references
		// below, already finds this declaration.
		locVarToType.put(vd.getVarName(), vd);
		
		// Collects the references the new local takes over; once it is non-empty, no further scope
		// is searched.
		Vector<IdentifierReference> tmpIrs=new Vector<IdentifierReference>();
		Context cTmp=this;
		
		// Walks from this scope outward; the first SubContext holding references with this
		// signature id gives them up.
		while(cTmp instanceof SubContext && tmpIrs.size()<=0) {
			if ( tmpIrs.size()>0 )
				break;
			
			Vector<IdentifierReference> irs=((SubContext)cTmp).locVarInUse.get(vd.getVarName());
			if ( irs!=null ) {
				for ( int i=0; i<irs.size(); i++ ) {
					IdentifierReference ir=irs.elementAt(i);
					// Only references made under the same signature id are moved.
					if ( ir.isEqual(sigId) ) {
						if ( !(vd.getVarType().equals( vd.getVarType() ) ) )
							return false;
						
						tmpIrs.add(ir);
					}
				}//end for
			
				// Removal happens after the scan so that index shifts do not disturb the loop over
				// irs.
				for ( int i=0; i<tmpIrs.size(); i++ )
					irs.remove(tmpIrs.elementAt(i));
			} //end if
			
			cTmp=((SubContext)cTmp).c;
		}
		
		// No local scope gave up references, so the parent's variable table is tried. A reference
		// moves only if the instruction that made it runs in a SubContext whose chain declares an
		// identical local, such as this scope after the put above.
		if ( tmpIrs.size()<=0 ) {

			Vector<IdentifierReference> irs=c.varInUse.get(vd.getVarName());
			if ( irs!=null ) {
				for ( int i=0; i<irs.size(); i++ ) {
					IdentifierReference ir=irs.elementAt(i);
					if ( ir.isEqual(sigId) ) {
						if ( !(vd.getVarType().equals( vd.getVarType() ) ) )
							return false;

						Context ic=ir.getInstruction().getContext();
						if ( ic instanceof SubContext && ((SubContext)ic).isLocVar(vd.getVarName(),vd) )
							tmpIrs.add(ir);
					}
				}//end for
			
				for ( int i=0; i<tmpIrs.size(); i++ )
					irs.remove(tmpIrs.elementAt(i));
			} //end if
			
		} //end if
		// Same transfer from the parent's parameter table when no variable references were moved.
		if ( tmpIrs.size()<=0 ) {
			Vector<IdentifierReference> irs=c.parInUse.get(vd.getVarName());
			if ( irs!=null ) {
				for ( int i=0; i<irs.size(); i++ ) {
					IdentifierReference ir=irs.elementAt(i);
					if ( ir.isEqual(sigId) ) {
						if ( !(vd.getVarType().equals( vd.getVarType() ) ) )
							return false;
						
						Context ic=ir.getInstruction().getContext();
						if ( ic instanceof SubContext && ((SubContext)ic).isLocVar(vd.getVarName(),vd) )
							tmpIrs.add(ir);
					}
				}//end for
			
				for ( int i=0; i<tmpIrs.size(); i++ )
					irs.remove(tmpIrs.elementAt(i));
			} //end if
		} //end if
		// Last, the parent's attribute table.
		if ( tmpIrs.size()<=0 ) {
			Vector<IdentifierReference> irs=c.attInUse.get(vd.getVarName());
			if ( irs!=null ) {
				for ( int i=0; i<irs.size(); i++ ) {
					IdentifierReference ir=irs.elementAt(i);
					if ( ir.isEqual(sigId) ) {
						if ( !(vd.getVarType().equals( vd.getVarType() ) ) )
							return false;
						
						Context ic=ir.getInstruction().getContext();
						if ( ic instanceof SubContext && ((SubContext)ic).isLocVar(vd.getVarName(),vd) )
							tmpIrs.add(ir);
					}
				}//end for
			
				for ( int i=0; i<tmpIrs.size(); i++ )
					irs.remove(tmpIrs.elementAt(i));
			} //end if			
		} //end if
	
		// Taken before the insert so listeners are told only when this change flips whether any
		// object is visible, for example from no names to one.
		boolean b=containsObject();
		locVarInUse.put(vd.getVarName(), tmpIrs );
  	locVarToType.put(vd.getVarName(), vd);
		// Locks the declared type; removeLocVariable releases it with UNLOCK.
		cm.lockClass(vd.getVarType(), ClassManager.LOCK);

		if ( b!=containsObject() )
			notifyListeners();
		
		return true;
	}

	public void addLocVariable(String name, String type, String sigId) {
		addLocVariable(new VarDecl(name, type), sigId);
	}
	
	/**
	 * Expects name to be a local of this scope. Its references go back to the nearest enclosing
	 * scope that declares the name, and then the local is dropped and its type unlocked. Returns
	 * false, with nothing removed, if that outer declaration is not identical.
	 */
	public boolean removeLocVariable(String name, String sigId) {
		boolean b=containsObject();
		
		Context cTmp=c;
		Vector<IdentifierReference> irs=locVarInUse.get(name);
		VarDecl vd=locVarToType.get(name);
		boolean done=false;

		// If no scope matches, the loop ends with cTmp at the first ancestor that is not a
		// SubContext, and the table checks below use it.
		while( cTmp instanceof SubContext && !done ) {
			// A local with no references has nothing to hand back, so no outer scope is matched.
			if ( irs.size()>0 && ((SubContext)cTmp).locVarInUse.containsKey(name) ) {
				if ( !(((SubContext)cTmp).locVarToType.get(name)).identical(vd) )
					return false;
				((SubContext)cTmp).locVarInUse.get(name).addAll(irs);
				done=true;
			}
			cTmp=((SubContext)cTmp).c;
		}
		
		// Otherwise references go to the first table that has the name, checked in the order
		// variables, parameters, attributes; if none has it, they are dropped along with the
		// local.
		if ( !done && irs.size()>0 ) {
			if (cTmp.varInUse.containsKey(name)) {
				if (!(c.varToType.get(name)).identical(vd))
					return false;
				cTmp.varInUse.get(name).addAll(irs);
			} else
			if (cTmp.parInUse.containsKey(name)) {
				if (!(c.parToType.get(name)).identical(vd))
					return false;
				cTmp.parInUse.get(name).addAll(irs);
			} else
			if (c.attInUse.containsKey(name)) {
				if (!(c.attToType.get(name)).identical(vd))
					return false;
				cTmp.attInUse.get(name).addAll(irs);
			}
		}
		
		// Type is read before removal so the matching class lock can be released.
		String type=locVarToType.get(name).getVarType();
		locVarToType.remove(name);
		locVarInUse.remove(name);
		cm.lockClass(type, ClassManager.UNLOCK);
		
		if ( b!=containsObject() )
			notifyListeners();

		return true;
	}

	/**
	 * Copies through the protected constructor, which clones the local tables and copies the
	 * parent.
	 */
	public Context getCopy() { return new SubContext(c,locVarToType,locVarInUse); }
	/**
	 * Listener calls are forwarded to the parent, and through nested SubContexts on to the
	 * outermost Context.
	 */
	public synchronized void addContextListener(ContextListener l) { c.addContextListener(l); }
	public synchronized void removeContextListener(ContextListener l) { c.removeContextListener(l); }
	public synchronized void addThisClassInUseListener(ThisClassInUseListener l) { c.addThisClassInUseListener(l); }
	public synchronized void removeThisClassaInUseListener(ThisClassInUseListener l) { c.removeThisClassaInUseListener(l); }
	public ClassManager getClassManager() { return c.getClassManager(); }
	
	/**
	 * Non-local names are declared and removed on the parent, never in this scope's local tables.
	 */
	public boolean addVariable(VarDecl vd, String sigId) { return c.addVariable(vd, sigId); }
	public void addVariable(String name, String type, String sigId) { c.addVariable(name, type, sigId); }
	public boolean removeVariable(String name, String sigId) { return c.removeVariable(name, sigId); }
	
	public boolean addAttribute(VarDecl vd) { return c.addAttribute(vd); }
	public boolean addAttribute(String name, String type) { return c.addAttribute(name, type); }
	public boolean removeAttribute(String name) { return c.removeAttribute(name); }
	
	public boolean addParameter(VarDecl vd, String sigId) { return c.addParameter(vd, sigId); }
	public boolean addParameter(String name, String type, String sigId) { return c.addParameter(name, type, sigId); }
	public boolean removeParameter(String name) { return c.removeParameter(name); }
	
	/**
	 * True when the parent side has any object or this scope has at least one local.
	 */
	public boolean containsObject() {
		if ( !c.containsObject() && locVarToType.size()<=0 )
			return false;

		return true;
	}
	/**
	 * Uses the subclass-aware enumeration, so a name whose type is a subclass of type also counts.
	 */
	public boolean containsObjectOfType(String type) {
		return getObjectsUseSubclasses(type).hasMoreElements();
	}
	
	public void renameSignatureId(String oldId, String newId) {
		super.renameSignatureId(oldId, newId);
		// Also renames the ids held in this scope's local references.
		renameSignatureId(locVarInUse, oldId, newId);
	}

	/**
	 * Records (mode true) or drops (mode false) a reference to name under sigId from instr, in the
	 * nearest scope that declares it as a local; otherwise the call passes to the parent.
	 */
	public void lock(String name, String sigId, Instruction instr, boolean mode) {
		String n=name;

		// Strips an index suffix, so "x[L:12]" locks "x". The parent still receives the unstripped
		// name.
		if ( name.matches("\\w*\\[L:\\d*\\]") )
			n=name.substring(0,name.indexOf('['));
		
		Context cTmp=this;
		boolean done=false;
		
		while ( cTmp instanceof SubContext && !done ) {
			if ( ((SubContext)cTmp).locVarInUse.containsKey(n) ) {
				IdentifierReference ir=new IdentifierReference(locVarToType.get(n), sigId, instr);
				Vector<IdentifierReference> irs= ((SubContext)cTmp).locVarInUse.get(n);
				if ( mode ) {
					irs.add(ir);
				}
				else if ( !mode ) {
				   // ir is a new object, so removal relies on IdentifierReference equality, which
				   // Vector.remove uses.
				   irs.remove(ir);
			  }
				done=true;
			} else {
			  cTmp=((SubContext)cTmp).c;
			}
		}
		
		if ( !done )
			c.lock(name, sigId, instr, mode);
	}

	/**
	 * True if this scope or any enclosing SubContext declares name; with a non-null vd the
	 * declaration must also be identical to it.
	 */
	protected boolean isLocVar(String name, VarDecl vd) {
		SubContext scTmp=this;
		
		while ( scTmp!=null ) {
			if ( scTmp.locVarToType.containsKey(name) ) {
				if ( vd==null )
					return true;
				else if ( scTmp.locVarToType.get(name).identical(vd) )
					return true;
			}
			if ( scTmp.c instanceof SubContext )
				scTmp=(SubContext)scTmp.c;
			else
				scTmp=null;
		}
		return false;
	}
	
	/**
	 * A local counts as locked only when no outer scope or parent table holds an identical
	 * declaration of the name and it has at least one reference in this scope.
	 */
	public boolean isLocVariableLocked(String name) {
		VarDecl vd=locVarToType.get(name);
		if ( vd==null )
			return false;
		
		Context cTmp=c;
		
		while ( cTmp instanceof SubContext ) {
			if ( ((SubContext)cTmp).locVarToType.containsKey(name) &&  ((SubContext)cTmp).locVarToType.get(name).identical(vd) )
				return false;

			cTmp=((SubContext)cTmp).c;
		}
		
		if ( c.varToType.containsKey(name) &&  c.varToType.get(name).identical(vd) )
			return false;

		if ( c.attToType.containsKey(name) &&  c.attToType.get(name).identical(vd) )
			return false;

		if ( c.parToType.containsKey(name) &&  c.parToType.get(name).identical(vd) )
			return false;

		// Checked only after the shadowing tests above, so an identical outer declaration always
		// wins and gives false.
		if ( locVarInUse.get(name).size()>0 )
			return true;
		else
			return false;
	}
	
	/**
	 * Works on the tables shared with the parent. A variable is locked when some reference to it
	 * comes from an instruction in a SubContext that has no identical local of that name, unless
	 * an identical attribute or parameter exists.
	 */
	public boolean isVariableLocked(String name) {
		VarDecl vd=varToType.get(name);

		if ( vd==null )
			return false;

		Vector<IdentifierReference> irs=varInUse.get(name);
		boolean locked=false;
		IdentifierReference ir;
		int i=0;

		while (i<irs.size()) {
			ir=irs.get(i++);
			Instruction instr= ir.getInstruction();
			// References with no instruction are ignored.
			if ( instr!=null ) {
				// This local c is the instruction's context and shadows the parent field.
				Context c=instr.getContext();
				if  ( c instanceof SubContext && !((SubContext)c).isLocVar(name,vd) )
					locked=true;
			}
		} //end while
		
		if ( attToType.containsKey(name) &&  attToType.get(name).identical(vd) )
			locked=false;

		if ( parToType.containsKey(name) &&  parToType.get(name).identical(vd) )
			locked=false;
		
		return locked;
	}
	
	public boolean isAttributeLocked(String name) { return c.isAttributeLocked(name); }
	public boolean isParameterLocked(String name) { return c.isParameterLocked(name); }

	/**
	 * Strips everything from the first '[', so "arr[2]" checks "arr"; a '[' at position 0 is left
	 * in place. Locals answer first, otherwise the parent decides; null gives false.
	 */
	public boolean isArray(String object) {
		boolean b=false;

		if ( object!=null ) {
		 int i=object.indexOf('[');
		 if ( i>0 )
			 object=object.substring(0,i);

		 VarDecl vd=locVarToType.get(object);
		 if ( vd!=null )
			 b=vd.isArrayType();
		 else
			 b=c.isArray(object);
		}
		return b;
	}

	public String getType(String object) {
		String type=null;
		// An array name or element is passed through getObject first; the result is looked up
		// among locals, then in the parent.
		if ( isArray(object) ) {
			object=getObject(object);
		}

		VarDecl vd=locVarToType.get(object);
		if ( vd!=null )
			type=vd.getVarType();
		else
			type=c.getType(object);
		
		return type;
	}
	
	public String getParameterType(String object) { return c.getParameterType(object); }
	public String getAttributeType(String object) { return c.getAttributeType(object); }

	/**
	 * Locals first, then the parent.
	 */
	public boolean isObject(String object) {
		if ( locVarToType.containsKey(object) || c.isObject(object) )
			return true;
		else
			return false;
	}
	
	/**
	 * Each getter builds a new enumeration whose names are collected at construction, so later
	 * changes to the scope do not show in it.
	 */
	public Enumeration<String> getObjects(String type) {
		return new EnumObjectsWithLocVar(type,false);
	}

	public Enumeration<String> getObjectsUseSubclasses(String type) {
		return new EnumObjectsWithLocVar(type,false,EnumObjectsWithLocVar.SUBCLASSES);
	}
	
	public Enumeration<String> getObjectsAndArraysUseSubclasses(String type) {
			return new EnumObjectsWithLocVar(type,true,EnumObjectsWithLocVar.SUBCLASSES);
	}

	public Enumeration<String> getObjectsAndArrays(String type) {
		return new EnumObjectsWithLocVar(type,true);
	}

	public Enumeration<String> getObjects() {
		return new EnumObjectsWithLocVar();
	}
	
	/**
	 * Fills from the outermost SubContext inward, so an inner local overwrites an outer one of the
	 * same name in set. A null type accepts every name; with arrays, an array whose element type
	 * equals type also matches.
	 */
	protected void fillHashtableWithLocVar(Hashtable<String,VarDecl> set, String type, boolean arrays) {
		if ( c instanceof SubContext )
			  ((SubContext)c).fillHashtableWithLocVar(set,type,arrays);

		VarDecl vd;
		Enumeration<String> es=locVarToType.keys();
		while (es.hasMoreElements()) {
			String o=es.nextElement();
			vd=locVarToType.get(o);
			if ( type==null )
				set.put(o,vd);
			else if ( vd.getVarType().equals(type) )
				set.put(o,vd);
			else if ( arrays ) {
				if (vd.isArrayType() && vd.getArrayType().equals(type) )
				  set.put(o,vd);
			}
		} //end while
	}

    /**
     * Gathers visible names into one Hashtable at construction, from the parent's attributes,
     * parameters and variables, then from all SubContext locals, and enumerates its keys. A later
     * source overwrites an earlier entry of the same name.
     */
    class EnumObjectsWithLocVar implements Enumeration<String> {
    	/**
    	 * Mode codes for the three-argument constructor; any other value leaves only the final
    	 * create call to fill the set.
    	 */
    	public static final int NO_OTHER_CLASSES=0;
    	public static final int SUBCLASSES=1;
    	public static final int SUPERCLASSES=2;
    	
        Enumeration<String> os;

        //####################### Constructor ######################
    	public EnumObjectsWithLocVar() {
    		this(null,false);
    	}

        public EnumObjectsWithLocVar(String type, boolean arrays) {
            Hashtable<String,VarDecl> set=new Hashtable<String,VarDecl>();
            create(set,type,arrays);
        }
        
        public EnumObjectsWithLocVar(String type, boolean arrays, int mode) {
          Hashtable<String,VarDecl> set=new Hashtable<String,VarDecl>();
          String t=type;
          
          // An array type is reduced to its element type before filtering.
          if ( VarDecl.isArrayType(t) )
          	t=VarDecl.arrayType(t);
          
          switch(mode) {
           case NO_OTHER_CLASSES: create(set,t,arrays); break;
           case SUBCLASSES: createWithSubClasses(set,t,arrays); break;
           case SUPERCLASSES: createWithSuperClasses(set,t,arrays); break;
          }
          
          // Runs after any mode fill on the same set, so the result is the union of both, and os
          // is reset from the full table.
          create(set,t,arrays);
        }

 //######################### internal methods #########################
        public void create(Hashtable<String,VarDecl> set, String type, boolean arrays) {
            VarDecl vd;
        	Enumeration<String> es=c.attToType.keys();
            while (es.hasMoreElements()) {
                String o= es.nextElement();
                vd=c.attToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                	if ( vd.isArrayType() && vd.getArrayType().equals(type) )
                	    set.put(o,vd);
                }
            } //end while

            es=c.parToType.keys();
            while(es.hasMoreElements()) {
                String o=es.nextElement();
                vd=c.parToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                	if ( vd.isArrayType() && vd.getArrayType().equals(type) )
                	    set.put(o,vd);
                }
            } //end while
 
            es=c.varToType.keys();
            while(es.hasMoreElements()) {
                String o=es.nextElement();
                vd=c.varToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                    if (vd.isArrayType() && vd.getArrayType().equals(type) )
                        set.put(o,vd);
                }
            } //end while

            fillHashtableWithLocVar(set,type,arrays);

            os=set.keys();
        }
        
        /**
         * Adds names of type and, by recursion, of each subclass its ClassDef lists. The type
         * "<T>" instead recurses into the subclasses of every class the manager knows.
         */
        public void createWithSubClasses(Hashtable<String,VarDecl> set, String type, boolean arrays) {
            VarDecl vd;
        	Enumeration<String> es=c.attToType.keys();
            while (es.hasMoreElements()) {
                String o= es.nextElement();
                vd=c.attToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                	if ( vd.isArrayType() && vd.getArrayType().equals(type) )
                	    set.put(o,vd);
                }
            } //end while

            if ( type!=null ) {
             if ( type.equals("<T>") ) {
              Enumeration<ClassDef> cs=getClassManager().getClassDefs();
              while ( cs.hasMoreElements() ) {
            	  ClassDef cd=cs.nextElement();
            	  System.out.println("********** class="+cd.getClassName());
            	  Enumeration<String> scs=cd.getSubClasses();
            	  while ( scs.hasMoreElements() ) {
            		  String sc=scs.nextElement();
            		  System.out.println("**********    subclass="+sc);
            		  createWithSubClasses(set,sc,arrays);
            	  }
              }
             }
             else {
              System.out.println("TYPE="+type);
              ClassDef cd=getClassManager().getClassDef(type);
              Enumeration<String> scs=cd.getSubClasses();
              while ( scs.hasMoreElements() ) {
            	  createWithSubClasses(set,scs.nextElement(),arrays);
              }
            }
            }
 
            es=c.parToType.keys();
            while(es.hasMoreElements()) {
                String o=es.nextElement();
                vd=c.parToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                	if ( vd.isArrayType() && vd.getArrayType().equals(type) )
                	    set.put(o,vd);
                }
            } //end while
 
            es=c.varToType.keys();
            while(es.hasMoreElements()) {
                String o=es.nextElement();
                vd=c.varToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                    if (vd.isArrayType() && vd.getArrayType().equals(type) )
                        set.put(o,vd);
                }
            } //end while

            fillHashtableWithLocVar(set,type,arrays);

            os=set.keys();
        }

        /**
         * Adds names of type, then moves up the superclass chain one class per recursive call
         * until a class has no superclass.
         */
        public void createWithSuperClasses(Hashtable<String,VarDecl> set, String type, boolean arrays) {
            VarDecl vd;
        	Enumeration<String> es=c.attToType.keys();
            while (es.hasMoreElements()) {
                String o= es.nextElement();
                vd=c.attToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                	if ( vd.isArrayType() && vd.getArrayType().equals(type) )
                	    set.put(o,vd);
                }
            } //end while

            if ( type!=null ) {
                 ClassDef cd=getClassManager().getClassDef(type);
                 ClassDef scd=cd.getSuperClass();
                 if ( scd!=null )
                	 createWithSuperClasses(set, scd.getClassName(), arrays);
            }

            es=c.parToType.keys();
            while(es.hasMoreElements()) {
                String o=es.nextElement();
                vd=c.parToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                	if ( vd.isArrayType() && vd.getArrayType().equals(type) )
                	    set.put(o,vd);
                }
            } //end while
 
            es=c.varToType.keys();
            while(es.hasMoreElements()) {
                String o=es.nextElement();
                vd=c.varToType.get(o);
                if ( type==null )
                	set.put(o,vd);
                else if ( vd.getVarType().equals(type) )
                    set.put(o,vd);
                else if ( arrays ) {
                    if (vd.isArrayType() && vd.getArrayType().equals(type) )
                        set.put(o,vd);
                }
            } //end while

            fillHashtableWithLocVar(set,type,arrays);

            os=set.keys();
        }

    	/**
    	 * Delegates to the key enumeration built by whichever create method ran last.
    	 */
    	public boolean hasMoreElements() {
            return os.hasMoreElements();
        }

        public String nextElement() {
            return os.nextElement();
        }
    }
}
