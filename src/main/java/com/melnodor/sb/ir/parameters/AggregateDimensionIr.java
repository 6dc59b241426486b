/*
 * Holds one <dimension> element of an Aggregate operator as fourteen typed attribute holders, each
 * built from a static descriptor that marks it as an XML attribute of the element. The descriptors
 * are shared by all instances, while the holders, created in the constructor, carry the values.
 * Most settings are exposed as LocatedString getters and String setters. The last three holders
 * are returned directly, so callers use the holders' own accessors. getChildren lists every
 * holder, so code walking the IR sees them all.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A window dimension of the Aggregate operator: its name, its type (tuple, field, time or predicate) and
 * the settings that type reads.
 */
@ElementDescriptor(name = "dimension")
public class AggregateDimensionIr extends BaseIr {
    /**
     * Every descriptor here is xmlAttr, so all values are attributes of <dimension>, not param
     * children; NAME is also flagged as an identifier.
     */
    private static final Desc<String> NAME = new Desc<String>("name").identifier().xmlAttr();
    private static final Desc<String> TYPE = new Desc<String>("type").xmlAttr();
    /**
     * VALUE, the three predicates and the two all-windows settings are flagged as expressions;
     * SIZE, ADVANCE, EMIT, OFFSET and PARTIAL are plain strings.
     */
    private static final Desc<String> VALUE = new Desc<String>("value").expr().xmlAttr();
    private static final Desc<String> SIZE = new Desc<String>("size").xmlAttr();
    private static final Desc<String> ADVANCE = new Desc<String>("advance").xmlAttr();
    private static final Desc<String> EMIT = new Desc<String>("emit").xmlAttr();
    private static final Desc<String> OFFSET = new Desc<String>("offset").xmlAttr();
    private static final Desc<String> OPEN_PRED = new Desc<String>("open-predicate").expr().xmlAttr();
    private static final Desc<String> EMIT_PRED = new Desc<String>("emit-predicate").expr().xmlAttr();
    private static final Desc<String> CLOSE_PRED = new Desc<String>("close-predicate").expr().xmlAttr();
    private static final Desc<String> PARTIAL = new Desc<String>("partial").xmlAttr();
    private static final Desc<String> EMIT_ALL = new Desc<String>("emit-all-windows").expr().xmlAttr();
    private static final Desc<String> CLOSE_ALL = new Desc<String>("close-all-windows").expr().xmlAttr();
    /**
     * The only non-string setting: it defaults to false and, with noSerializeDefault, is left out
     * of the XML unless set to true.
     */
    private static final Desc<Boolean> EMIT_CLOSE_FIRST = new Desc<Boolean>("emit-close-first", false).xmlAttr().noSerializeDefault();

    private final AttrString name;
    private final AttrString type;
    private final AttrString value;
    private final AttrString size;
    private final AttrString advance;
    private final AttrString emit;
    private final AttrString offset;
    private final AttrString openPred;
    private final AttrString emitPred;
    private final AttrString closePred;
    /**
     * Named partialWin here but stored under the attribute name partial.
     */
    private final AttrString partialWin;
    private final AttrString emitAllWindowsExpr;
    private final AttrString closeAllWindowsExpr;
    private final AttrBool emitCloseFirst;

    /**
     * Every holder shares the element's location, and all are created here, so no field is null
     * after construction.
     */
    public AggregateDimensionIr(LocatedItem location) {
        super(location);
        name = new AttrString(NAME, location);
        type = new AttrString(TYPE, location);
        value = new AttrString(VALUE, location);
        size = new AttrString(SIZE, location);
        advance = new AttrString(ADVANCE, location);
        emit = new AttrString(EMIT, location);
        offset = new AttrString(OFFSET, location);
        openPred = new AttrString(OPEN_PRED, location);
        emitPred = new AttrString(EMIT_PRED, location);
        closePred = new AttrString(CLOSE_PRED, location);
        partialWin = new AttrString(PARTIAL, location);
        emitAllWindowsExpr = new AttrString(EMIT_ALL, location);
        closeAllWindowsExpr = new AttrString(CLOSE_ALL, location);
        emitCloseFirst = new AttrBool(EMIT_CLOSE_FIRST, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Dimensions are visited as plain elements, not as operator parameters.
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // A new attribute field must also be added here, or code that walks the children will not
        // see it.
        return children(name, type, value, size, advance, emit, offset, openPred, emitPred,
                                 closePred, partialWin, emitAllWindowsExpr, closeAllWindowsExpr, emitCloseFirst);
    }

    public LocatedString getName() {
        // Returns the value together with its source location, through the holder's getLocated.
        return name.getLocated();
    }

    public void setName(String v) {
        name.set(v);
    }

    public LocatedString getType() {
        return type.getLocated();
    }

    public void setType(String v) {
        type.set(v);
    }

    public LocatedString getValue() {
        return value.getLocated();
    }

    public void setValue(String v) {
        value.set(v);
    }

    public LocatedString getSize() {
        return size.getLocated();
    }

    public void setSize(String v) {
        size.set(v);
    }

    public LocatedString getAdvance() {
        return advance.getLocated();
    }

    public LocatedString getEmit() {
        return emit.getLocated();
    }

    public void setEmit(String v) {
        emit.set(v);
    }

    public LocatedString getOffset() {
        return offset.getLocated();
    }

    public void setOffset(String v) {
        offset.set(v);
    }

    public LocatedString getOpenPred() {
        return openPred.getLocated();
    }

    public void setOpenPred(String v) {
        openPred.set(v);
    }

    public LocatedString getEmitPred() {
        return emitPred.getLocated();
    }

    public void setEmitPred(String v) {
        emitPred.set(v);
    }

    public LocatedString getClosePred() {
        return closePred.getLocated();
    }

    public void setClosePred(String v) {
        closePred.set(v);
    }

    public LocatedString getPartialWin() {
        return partialWin.getLocated();
    }

    public void setPartialWin(String v) {
        partialWin.set(v);
    }

    /**
     * These three return the holder itself, so callers read and set values through AttrString or
     * AttrBool rather than through wrapper methods.
     */
    public AttrString emitAllWindowsExpr() {
        return emitAllWindowsExpr;
    }

    public AttrString closeAllWindowsExpr() {
        return closeAllWindowsExpr;
    }

    public AttrBool emitCloseFirst() {
        return emitCloseFirst;
    }
}
