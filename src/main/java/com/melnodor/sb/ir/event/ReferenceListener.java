/*
 * Bundles two listeners for a reference, one for its name and one for its private object, and both
 * feed into referenceChanged. Callers attach each listener where it belongs and must later detach
 * the same instances.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.util.LocatedItem;

/**
 * Listens to a reference: to its name and to its private object. Both changes go to
 * {@link #referenceChanged}.
 *
 * @param <Ir> the type of the referenced object
 * @param <P> the type of the provider that resolves the reference
 */
public abstract class ReferenceListener<Ir extends NamedIrObj, P> {
    /**
     * Created once per ReferenceListener, so the getter always returns the same instance and
     * removal by identity works.
     */
    private final IrListener nameChangeListener = new BaseIrListener() {
        @Override
        public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
            referenceChanged(changed, newValue, oldValue);
        }
    };
    /**
     * Kept separate from the name listener, so either one can be detached without affecting the
     * other.
     */
    private final IrListener privateObjListener = new BaseIrListener() {
        @Override
        public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
            referenceChanged(changed, newValue, oldValue);
        }
    };

    /** Called when the name or the private object of the reference changes. */
    public abstract void referenceChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue);

    public IrListener getNameChangeListener() {
        return nameChangeListener;
    }

    public IrListener getPrivateObjListener() {
        return privateObjListener;
    }
}
