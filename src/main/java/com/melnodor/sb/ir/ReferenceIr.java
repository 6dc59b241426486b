package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.ReferenceListener;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * A reference to named objects.
 * <p>
 * A reference can be resolved in one of three ways:
 * <ol>
 * <li>By a name, which is resolved on request from the owner based on the
 * current set of named objects.
 * <li>By an embedded object.
 * <li>By an already resolved and cached reference.
 * </ol>
 * 
 * This implementation supports all three methods and can switch between them.
 * Use the <code>getReferenced</code> method to get the current referenced object.
 * 
 * @param Ir The type of IR object that is being referenced. This type constrains
 * the type of object that can be associated with this reference type
 * @param P The type of the external data provider that provides the
 * context under which this reference is being resolved
 */
public abstract class ReferenceIr<Ir extends NamedIrObj, P> extends BaseIr {
    /**
     * At most one of refName and privateObj is set at a time; boundObj caches a resolved object
     * and may be set alongside either, or alone.
     */
    private final AttrString refName;
    private final ObjPtrIr<Ir> privateObj;
    private final ObjPtrIr<Ir> boundObj;


    protected ReferenceIr(Desc<String> refNameDesc, LocatedItem location, Class<Ir> refClass) {
        super(location);
        refName = new AttrString(refNameDesc, location);
        privateObj = ObjPtrIr.<Ir> create(location, refClass);
        boundObj = ObjPtrIr.<Ir> create(location, refClass);
        assertValid();
    }


    @Override
    public List<? extends IrObj> getChildren() {
        // boundObj is left out of the children, so traversal reaches the name and the private
        // object but never the cached bound object.
        return children(refName, privateObj);
    }


    @Override
    public <Ex extends Exception> void visit(IrVisitor<Ex> visitor) throws Ex {
        visitor.acceptReference(this);
    }

    
    public void bind(P provider) {
        // Resolution follows getReferenced, so an already bound reference simply rebinds to its
        // current bound object.
        setBound(getReferenced(provider));
    }


    public void setBound(Ir obj) {
        boundObj.setReference(obj);
        assertValid();
    }
    
    
    /** Unbind this reference and move the bound object into a private reference. */
    public void unbindToPrivate() {
        assert isBound();
        Ir ir = boundObj.get();
        // boundObj must be cleared first, because setPrivate asserts that the reference is not
        // bound.
        boundObj.clear();
        setPrivate(ir);
        assertValid();
    }

    /** Unbind this reference and move the bound object into either a private reference or named reference. */
    public void unbind() {
        assert isBound();
        Ir ir = boundObj.get();
        boundObj.clear();
        // A nameless object could not be found again by name, so it is kept as the private object;
        // a named one is reduced to its name and is looked up again later.
        if (ir.name().isEmpty()) {
            setPrivate(ir);
        } else {
            setRefName(ir.name().getLocated());
        }
        assertValid();
    }

    public Ir getBound() {
        return boundObj.get();
    }

    
    @Override
    @SuppressWarnings("unchecked")
    protected void setImpl(
        final IrObj other, final LocatedItem location,
        final DeepOrShallowCopy deepOrShallow) throws CloneNotSupportedException {

        // The named, private or empty form is copied first, and a binding is then layered on top.
        // With assertions enabled, this reference must be unbound unless other is named, since
        // setPrivate and clear assert that.
        if (other instanceof ReferenceIr) {
            final ReferenceIr<Ir, P> otherRef = (ReferenceIr<Ir, P>)other;
            if (otherRef.isNamed()) {
                setRefName(otherRef.getRefName());
            }
            else if (otherRef.isPrivate()) {
                if (deepOrShallow == DeepOrShallowCopy.SHALLOW) {
                    setPrivate(otherRef.getPrivate());
                }
                else {
                    setPrivate((Ir)Util.clone(otherRef.getPrivate()));
                }
            }
            else {
                clear();
            }

            // If other is bound, make us bound:
            if (otherRef.isBound()) {
                if (deepOrShallow == DeepOrShallowCopy.SHALLOW) {
                    boundObj.set(otherRef.getBound());
                }
                else {
                    boundObj.set((Ir)Util.clone(otherRef.getBound()));
                }
            }
        }
        else {
            // Anything other than a reference is taken as the target object itself and stored by
            // name or as private.
            final Ir obj = (Ir)other;
            setReferenced(obj);
        }

        assertValid();
    }


    /**
     * Get the object that this reference refers to.
     * 
     * @return the referenced object.
     */
    public Ir getReferenced(final P provider) {
        // A binding takes precedence over both the private object and the name, so a bound
        // reference never consults the provider.
        if (isBound()) {
            return boundObj.get();
        }
        else if (isPrivate()) {
            return getPrivate();
        }
        else if (isNamed()) {
            return lookupByName(provider, getRefName());
        }
        else /* isEmpty() */{
            return null;
        }
    }


    /**
     * Implemented in a subclass to resolve a reference by name.
     * 
     * @param provider external state
     * @param refName name string to resolve
     * @return the result of resolving a reference against its current <b>containing scope</b>.
     * Return null if this scope doesn't contain a definition for that name.
     */
    protected abstract Ir lookupByName(final P provider, final String refName);


    /**
     * Set a reference to a new object or clear this reference if the
     * object is <b>null</b>.
     * 
     * @param namedObj An object or <code>null</code>.
     */
    protected void setReferenced(final Ir namedObj) {
        // Callers must unbind first; a bound object would otherwise keep shadowing the new value
        // in getReferenced.
        assert !isBound();

        if (namedObj == null) {
            clear();
        }
        else if (namedObj.getName() == null) {
            setPrivate(namedObj);
        }
        else {
            setRefName(namedObj.name().getLocated());
        }
        assertValid();
    }


    /**
     *
     * @return the private IR object, or null if the reference isn't private.
     */
    public Ir getPrivate() {
        return privateObj.get();
    }


    public boolean isPrivate() {
        return !privateObj.isEmpty();
    }


    public boolean isNamed() {
        return !refName().isEmpty();
    }


    public boolean isBound() {
        return !boundObj.isEmpty();
    }


    public boolean isParameterized() {
        return refName().isModuleParam();
    }


    public boolean isEmpty() {
        return privateObj().isEmpty() && refName().isEmpty() && boundObj.isEmpty();
    }

    public void setPrivate(Ir privateObj) {
        assert !isBound();
        firePreSet(null);
        // The previous value is captured before overwriting, in whichever form was active, so that
        // fireChanged can report it.
        LocatedItem oldVal = isPrivate() ? (LocatedItem) privateObj().get() : refName().getLocated();
        privateObj().set(privateObj);
        // The stored object's own name is cleared, so a private object is always nameless. The
        // parameter shadows the field, which is why the accessors are used and why fireChanged
        // below reports the new object.
        getPrivate().name().set((Loc)(LocatedString)null);
        refName().set((Loc)(LocatedString)null);
        assertValid();        
        firePostSet(null);
        fireChanged(privateObj, oldVal );
    }
    
    
    public void setRefName(LocatedString name) {
        firePreSet(null);
        LocatedItem oldVal = isPrivate() ? (LocatedItem) privateObj().get() : refName().getLocated(); 
        refName().set((Loc) name);
        // Setting a name drops both the private object and any binding, so the next getReferenced
        // resolves through lookupByName.
        privateObj().clear();
        this.boundObj.clear();
        assertValid();        
        firePostSet(null);
        fireChanged( name, oldVal);
    }


    public void setRefName(String name) {
        setRefName(LocatedString.wrap(name, refName));
    }


    public String getRefName() {
        return refName.get();
    }


    public void clear() {
        // Unlike setPrivate and setRefName, no pre/post set or change events are fired here, and
        // validity is checked only before the change.
        assert !isBound();
        assertValid();
        refName().set((Loc)(LocatedString)null);
        privateObj().set(null);
    }
    
    private AttrString refName() {
        return refName;
    }


    private ObjPtrIr<Ir> privateObj() {
        return privateObj;
    }

    @Override
    public String toString() {
        String ret = "";
        if (isBound()) {
            ret = "BOUND: ";
        }
        if (isPrivate()) {
            ret += "(" + getPrivate() + ")";
        }
        else if (isNamed()) {
            ret += "(" + refName().get() + ")";
        }
        else {
            ret += "<empty>";
        }
        return ret;
    }


    /**
     * Private and named are mutually exclusive. Bound may hold together with either one, or on its
     * own.
     */
    private void assertValid() {
        if (isPrivate()) {
            assert getPrivate() != null;
            assert !isNamed();
            assert !isEmpty();
        }
        else if (isNamed()) {
            assert !refName.isEmpty();
            assert !isPrivate();
            assert !isEmpty();
        }
        else if (isBound()) {
            assert !isEmpty();
        }
        else if (isEmpty()) {
            assert !isNamed();
            assert !isPrivate();
            assert !isBound();
        }
        else {
            assert false;
        }
    }


    public Desc<String> getDesc() {
        return refName().getDesc();
    }


    public void addListeners(ReferenceListener<Ir, P> listener, P provider) {
        // Only the name and the private object are observed; changes to the binding notify no
        // listener.
        refName().addListener(listener.getNameChangeListener());
        privateObj().addListener(listener.getPrivateObjListener());
    }


    public void removeListeners(ReferenceListener<Ir, P> listener, P provider) {
        refName().removeListener(listener.getNameChangeListener());
        privateObj().removeListener(listener.getPrivateObjListener());
    }

}
