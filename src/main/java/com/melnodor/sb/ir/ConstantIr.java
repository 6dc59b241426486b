/*
 * Keeps a constant's three attributes and turns any change to any of them into a bare
 * constantChanged call. The constructor wires one relay listener onto the name, the expression and
 * the description. Callers register ConstantChangeListeners with addListener. Listeners get no
 * detail of what changed, so they must reread the values.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.BaseIrListener;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A constant of a module: a name, the expression giving its value and a description. Any change of
 * them is reported to the {@link ConstantChangeListener}s.
 */
@ElementDescriptor(name = "constant")
public class ConstantIr extends NamedIrObj {

    /** Told about every change of a constant. */
    public interface ConstantChangeListener {
        void constantChanged();
    }

    private static final Desc<String> NAME = new Desc<String>("name").identifier().xmlAttr().required();
    /**
     * Expression and description default to the empty string, so neither is required, unlike the
     * name.
     */
    private static final Desc<String> EXPR = new Desc<String>("expr", "").expr().xmlAttr();
    private static final Desc<String> DESCRIPTION = new Desc<String>("description", "").xmlAttr().noSerializeDefault();

    private final AttrString expr;
    private final AttrString description;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a notification without
     * disturbing the loop in progress.
     */
    private final List<ConstantChangeListener> changeListeners = new CopyOnWriteArrayList<ConstantChangeListener>();

    public ConstantIr(LocatedItem location) {
        super(location, NAME);
        expr = new AttrString(EXPR, location);
        description = new AttrString(DESCRIPTION, location);
        // One relay serves all three attributes and ignores which one changed and its values.
        BaseIrListener relay = new BaseIrListener() {
            @Override
            public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
                for (ConstantChangeListener l : changeListeners) {
                    l.constantChanged();
                }
            }
        };
        name().addListener(relay);
        expr.addListener(relay);
        description.addListener(relay);
    }

    public ConstantIr(String name, String expr, String description) {
        this(name, expr, description, Location.NOWHERE);
    }

    public ConstantIr(String name, String expr, String description, Location location) {
        // The relay is already in place, but no ConstantChangeListener can exist yet, so these
        // sets notify nobody.
        this(location);
        name().set(name);
        this.expr.set(expr);
        this.description.set(description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), expr, description);
    }

    public AttrString expr() {
        return expr;
    }

    public AttrString description() {
        return description;
    }

    public String getExpr() {
        return expr.get();
    }

    public String getDescription() {
        return description.get();
    }

    /** Takes the name, expression and description of other. */
    public void setValue(ConstantIr other) {
        // Copies with getLocated so the source locations of other's values come along; each of the
        // three sets may notify separately, so one call can produce up to three constantChanged
        // calls.
        name().set(other.name().getLocated());
        expr.set(other.expr.getLocated());
        description.set(other.description.getLocated());
    }

    public void addListener(ConstantChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeListener(ConstantChangeListener listener) {
        changeListeners.remove(listener);
    }

    @Override
    public String toString() {
        // Prints as name = expression; the description is left out.
        return getName() + " = " + getExpr();
    }
}
