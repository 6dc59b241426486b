/*
 * Keeps a data construct's parameter object in step with its type string. A listener on the type
 * attribute calls matchParamsToType after every change, and that method creates, replaces or
 * clears the parameters. Callers set the type and then read dataParams.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.event.BaseIrListener;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.DataParamsIr;
import com.melnodor.sb.ir.parameters.DataRefIdentified;
import com.melnodor.sb.ir.parameters.JdbcTableDataParamsIr;
import com.melnodor.sb.ir.parameters.LockSetDataParamsIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * A data construct of an application, such as a query table or a lock set. As for operators, the
 * class of the parameters follows the type and they are written into the construct's element.
 */
@ElementDescriptor(name = "data")
public class DataConstructIr extends NamedIrObj implements DataRefIdentified {
    private static final Desc<String> NAME = new Desc<String>("name").identifier().xmlAttr().required();
    private static final Desc<String> TYPE = new Desc<String>("type").xmlAttr().required();

    private final AttrString type;
    private final ObjPtrIr<DataParamsIr> dataParams;

    public DataConstructIr(LocatedItem location) {
        super(location, NAME);
        type = new AttrString(TYPE, location);
        dataParams = ObjPtrIr.create(location, DataParamsIr.class);
        // Registered only after dataParams exists, because the listener writes to it.
        type.addListener(new BaseIrListener() {
            @Override
            public void irChanged(IrObj changed, LocatedItem newValue, LocatedItem oldValue) {
                matchParamsToType();
            }
        });
    }

    /** A construct of the given type with fresh parameters, located at its name. */
    public DataConstructIr(LocatedString name, String type) {
        // The name doubles as the location, so the construct points at where its name was written;
        // setting the type afterwards fires the listener and creates the matching parameters.
        this(name);
        name().set((Loc<String>) name);
        this.type.set(type);
    }

    private void matchParamsToType() {
        // Picks the parameter class by comparing the type with each known TYPE constant in turn;
        // an unknown or null type gives null.
        String t = type.get();
        Class<? extends DataParamsIr> cls = QueryDataParamsIr.TYPE.equals(t) ? QueryDataParamsIr.class
            : LockSetDataParamsIr.TYPE.equals(t) ? LockSetDataParamsIr.class
            : JdbcTableDataParamsIr.TYPE.equals(t) ? JdbcTableDataParamsIr.class : null;
        // An unknown type drops any parameters.
        if (cls == null) {
            dataParams.clear();
        } else if (dataParams.get() == null || dataParams.get().getClass() != cls) {
            try {
                dataParams.set(newInstance(cls, getLocation()));
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptElement(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), type, dataParams);
    }

    public AttrString type() {
        return type;
    }

    /**
     * @return the parameters; empty for a type without any
     */
    public ObjPtrIr<DataParamsIr> dataParams() {
        return dataParams;
    }

    @Override
    public String getDataRefId() {
        // Returns the type, not the name, matching the kind that DataRefIr's id holds.
        return type.get();
    }
}
