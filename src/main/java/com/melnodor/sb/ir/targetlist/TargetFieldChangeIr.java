/*
 * Represents one change element of a target list: an action attribute, a field attribute and the
 * expression held as the element's character data. A change is either built empty for reading, or
 * built from an action, field name and expression, in which case the located field name lends its
 * location to the whole change. equals compares the three values, and toString gives a readable
 * one-line form.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Objects;

/**
 * One expression of a target list: an action on a field and the expression giving its value
 * (none for REMOVE), written as the element's text.
 */
@ElementDescriptor(name = "change")
public class TargetFieldChangeIr extends BaseIr {
    /**
     * Action and field are written as attributes, and both must be present.
     */
    private static final EnumDesc<Action> ACTION = EnumDesc.create("action", Action.class).xmlAttr().required();
    private static final Desc<String> FIELD = new Desc<String>("field").xmlAttr().required();
    /**
     * Stored as the element's CDATA text rather than as an attribute, and checked as an
     * expression.
     */
    private static final Desc<String> EXPRESSION = new Desc<String>("CDATA").expr().xmlCData();

    private final AttrEnum<Action> action;
    private final AttrString fieldName;
    private final AttrString expression;

    public TargetFieldChangeIr(LocatedItem location) {
        super(location);
        action = new AttrEnum<Action>(ACTION, null, location);
        fieldName = new AttrString(FIELD, location);
        expression = new AttrString(EXPRESSION, location);
    }

    public TargetFieldChangeIr(Action action, LocatedString fieldName, LocatedString expression) {
        // A null field name falls back to Location.NOWHERE, since there is no location to borrow;
        // otherwise the change sits where the field name does.
        this(fieldName == null ? Location.NOWHERE : fieldName.getLocation());
        // The action is wrapped with the field name's location, since it has none of its own.
        this.action.set(Loc.wrap(action, fieldName));
        // The casts choose the located set overloads, so each string keeps its own location.
        this.fieldName.set((Loc<String>) fieldName);
        this.expression.set((Loc<String>) expression);
    }

    public TargetFieldChangeIr(Action action, String fieldName, String expression) {
        // Plain strings are wrapped without a location and then go through the located
        // constructor.
        this(action, LocatedString.wrap(fieldName), LocatedString.wrap(expression));
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return children(action, fieldName, expression);
    }

    public AttrEnum<Action> action() {
        return action;
    }

    public AttrString fieldName() {
        return fieldName;
    }

    public AttrString expression() {
        return expression;
    }

    /** Equal when action, field and expression are. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TargetFieldChangeIr)) {
            return false;
        }
        TargetFieldChangeIr o = (TargetFieldChangeIr) obj;
        // The action is an enum, so == suffices and handles null; field and expression compare by
        // value through Objects.equals, and locations play no part.
        return action.get() == o.action.get()
            && Objects.equals(fieldName.get(), o.fieldName.get())
            && Objects.equals(expression.get(), o.expression.get());
    }

    /** The object's own hash, as for every IR object, so it can key maps while it changes. */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // A null action prints as the empty string; any other action prints in lower case.
        String a = action.get() == null ? "" : action.get().toString().toLowerCase();
        // Without an expression, as for REMOVE, only the action and field appear, as in remove
        // followed by the field; otherwise = and the expression follow, each using its attribute's
        // own string form.
        return expression.isEmpty() ? a + " " + fieldName : a + " " + fieldName + " = " + expression;
    }
}
