/*
 * Models an operator box whose parameter object follows its type attribute. A listener registered
 * in the constructor reruns matchParamsToType on every change of the type. That method looks the
 * type up in PARAM_CLASSES and swaps in a fresh parameter object only when the current one is
 * missing or of another class. createNew therefore yields an operator whose parameters already
 * exist, while one built by the plain constructor has none until a type is set. Visitors reach it
 * through acceptOperator.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.BaseIrListener;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BSortParamsIr;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.ir.parameters.FilterParamsIr;
import com.melnodor.sb.ir.parameters.HeartbeatParamsIr;
import com.melnodor.sb.ir.parameters.IterateParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.LockParamsIr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An operator: a box with a type, ports, references to data constructs and parameters. The class
 * of the parameters follows the type: setting the type replaces parameters of another class with
 * fresh ones. The parameters are written into the box element itself.
 */
@ElementDescriptor(name = "box")
public class OperatorIr extends BaseOperatorOrRefIr {
    /**
     * Required XML attribute; every change to it fires the listener added in the constructor.
     */
    private static final Desc<String> TYPE = new Desc<String>("type").xmlAttr().required();
    private static final ListDesc<DataRefIr> DATA_REFS = ListDesc.create(DataRefIr.class);

    /** Operator type to parameter class; types not listed take Java parameters. */
    private static final Map<String, Class<? extends OpParamsIr>> PARAM_CLASSES = new HashMap<>();
    static {
        PARAM_CLASSES.put(MapParamsIr.TYPE, MapParamsIr.class);
        PARAM_CLASSES.put(FilterParamsIr.TYPE, FilterParamsIr.class);
        PARAM_CLASSES.put(AggregateParamsIr.TYPE, AggregateParamsIr.class);
        PARAM_CLASSES.put(IterateParamsIr.TYPE, IterateParamsIr.class);
        PARAM_CLASSES.put(JoinParamsIr.TYPE, JoinParamsIr.class);
        PARAM_CLASSES.put(UnionParamsIr.TYPE, UnionParamsIr.class);
        PARAM_CLASSES.put(SplitParamsIr.TYPE, SplitParamsIr.class);
        PARAM_CLASSES.put(BSortParamsIr.TYPE, BSortParamsIr.class);
        PARAM_CLASSES.put(HeartbeatParamsIr.TYPE, HeartbeatParamsIr.class);
        PARAM_CLASSES.put(LockParamsIr.TYPE, LockParamsIr.class);
        // Both the lock and the unlock type map to LockParamsIr, so switching an operator between
        // them keeps its existing parameters and their contents.
        PARAM_CLASSES.put(LockParamsIr.UNLOCK_TYPE, LockParamsIr.class);
        PARAM_CLASSES.put(QueryOperatorParamsIr.TYPE, QueryOperatorParamsIr.class);
        PARAM_CLASSES.put(DecisionTableParamsIr.TYPE, DecisionTableParamsIr.class);
        PARAM_CLASSES.put(JdbcParamsIr.TYPE, JdbcParamsIr.class);
        // Listed explicitly even though JavaParamsIr is also the fallback for types with no entry.
        PARAM_CLASSES.put(JavaParamsIr.TYPE, JavaParamsIr.class);
    }

    private final AttrString type;
    private final ListIrObjs<DataRefIr> dataRefs;
    private final ObjPtrIr<OpParamsIr> opParams;

    public OperatorIr(LocatedItem location) {
        super(location);
        type = new AttrString(TYPE, location);
        dataRefs = new ListIrObjs<DataRefIr>(DATA_REFS, location);
        opParams = ObjPtrIr.create(location, OpParamsIr.class);
        // Registered last, after opParams exists, because the handler writes to it; without the
        // listener, setting the type would leave parameters of the old class in place.
        type.addListener(new BaseIrListener() {
            @Override
            public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
                matchParamsToType();
            }
        });
    }

    /**
     * Creates an operator of the given type, with empty parameters of the class for that type.
     *
     * @param location where the operator is
     */
    public static OperatorIr createNew(LocatedItem location, LocatedString name, LocatedString type) {
        // Setting the type through the attribute fires the listener, which creates the matching
        // parameters, so no separate step is needed here.
        OperatorIr op = new OperatorIr(location);
        op.name().set((Loc<String>) name);
        op.type().set((Loc<String>) type);
        return op;
    }

    /**
     * @return the parameter class for the given operator type
     */
    public static Class<? extends OpParamsIr> getParamsClass(String type) {
        Class<? extends OpParamsIr> cls = PARAM_CLASSES.get(type);
        // Never returns null: a type with no entry, such as "custom", yields JavaParamsIr.
        return cls == null ? JavaParamsIr.class : cls;
    }

    private void matchParamsToType() {
        String t = type.get();
        // With no type there is nothing to match, and any parameters already present are left as
        // they are.
        if (t == null) {
            return;
        }
        Class<? extends OpParamsIr> cls = getParamsClass(t);
        // The class comparison is exact. Parameters of the right class are kept with their
        // contents, so setting the same type again, or moving between two types that share a
        // class, loses nothing.
        if (opParams.get() == null || opParams.get().getClass() != cls) {
            try {
                opParams.set(newInstance(cls, getLocation()));
            } catch (CloneNotSupportedException e) {
                // The checked exception from newInstance is rethrown unchecked, so neither the
                // listener nor the code setting the type has to declare it.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptOperator(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        List<IrObj> ret = childrenWithSuper(super.getChildren(), dataRefs, opParams);
        // Inserted at index 1 so the type follows the first inherited child instead of trailing
        // after the parameters.
        ret.add(1, type);
        return ret;
    }

    public AttrString type() {
        return type;
    }

    public ListIrObjs<DataRefIr> dataRefs() {
        return dataRefs;
    }

    public ObjPtrIr<OpParamsIr> opParams() {
        return opParams;
    }

    /**
     * @return the parameters; null while the operator has no type
     */
    public OpParamsIr getOpParams() {
        return opParams.get();
    }
}
