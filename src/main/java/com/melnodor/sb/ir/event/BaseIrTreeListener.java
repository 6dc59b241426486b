/*
 * Keeps one listener informed about a whole subtree. When the listener is attached to a root,
 * addSubListeners walks the tree and puts a Forwarder on every descendant. Each Forwarder passes
 * events back to this listener. Its child-added and child-removed handlers then attach to or
 * detach from the affected subtree. Forwarders are matched by the identity of their target, so
 * several tree listeners can watch the same objects independently.
 */
package com.melnodor.sb.ir.event;

import com.melnodor.sb.ir.IrObj;

/**
 * A listener that attaches itself to every object of the tree below the object it is added to,
 * and follows children as they are added and removed.
 */
public abstract class BaseIrTreeListener extends BaseIrHierarchicalListener {

    @Override
    public void irChildAdded(IrObj parent, IrObj added) {
        // Covers the new child and everything already below it, so a whole subtree inserted at
        // once is watched at once.
        addSubListener(added, parent);
    }

    @Override
    public void irChildRemoved(IrObj parent, IrObj removed) {
        removeSubListener(removed);
    }

    @Override
    public void addSubListeners(IrObj root) {
        for (IrObj child : root.getChildren()) {
            addSubListener(child, root);
        }
    }

    @Override
    public void removeSubListeners(IrObj root) {
        for (IrObj child : root.getChildren()) {
            removeSubListener(child);
        }
    }

    /** Listens to irObj, a child of parent, and to everything below it. */
    protected void addSubListener(IrObj irObj, IrObj parent) {
        // Skips an object that already forwards to this listener, so adding a subtree again does
        // not double its events. It still descends, because new descendants may sit below an
        // object that is already watched.
        if (!isListening(irObj)) {
            irObj.addListener(new Forwarder(this));
        }
        for (IrObj child : irObj.getChildren()) {
            addSubListener(child, irObj);
        }
    }

    private boolean isListening(IrObj irObj) {
        for (IrListener l : irObj.getListeners()) {
            if (l instanceof Forwarder && ((Forwarder) l).target == this) {
                return true;
            }
        }
        return false;
    }

    /** Stops listening to irObj and to everything below it. */
    protected void removeSubListener(IrObj irObj) {
        // Removes only the Forwarders aimed at this listener and leaves other listeners'
        // forwarders on the same object in place.
        for (IrListener l : irObj.getListeners()) {
            if (l instanceof Forwarder && ((Forwarder) l).target == this) {
                irObj.removeListener(l);
            }
        }
        for (IrObj child : irObj.getChildren()) {
            removeSubListener(child);
        }
    }

    /**
     * Attached to each object below the root; passes its events on. It is not hierarchical
     * itself, so attaching it does not recurse a second time.
     */
    private static final class Forwarder implements IrListener {
        /**
         * Compared by identity in isListening and removeSubListener to find this listener's own
         * forwarders.
         */
        private final BaseIrTreeListener target;

        Forwarder(BaseIrTreeListener target) {
            this.target = target;
        }

        /**
         * Only the three core events are passed on. irPreSet and irPostSet of descendants keep the
         * empty defaults and never reach the target.
         */
        @Override
        public void irChanged(IrObj changed, com.melnodor.sb.util.LocatedItem newValue,
                              com.melnodor.sb.util.LocatedItem oldValue) {
            target.irChanged(changed, newValue, oldValue);
        }

        @Override
        public void irChildAdded(IrObj parent, IrObj added) {
            target.irChildAdded(parent, added);
        }

        @Override
        public void irChildRemoved(IrObj parent, IrObj removed) {
            target.irChildRemoved(parent, removed);
        }
    }
}
