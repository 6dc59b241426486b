/*
 * Holds the Union operator's strict flag and optional schema reference as its two children,
 * exposing both objects directly for reading and editing.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of the Union operator: whether the input schemas must be identical, and an optional
 * schema the inputs must match.
 */
public class UnionParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "union";

    /**
     * Off unless set.
     */
    private static final Desc<Boolean> STRICT = new Desc<Boolean>("strict", false);
    /**
     * Not required, so the schema reference may stay empty; when given, it is checked as an
     * identifier.
     */
    private static final Desc<String> SCHEMA = new Desc<String>("schema").identifier();

    private final AttrBool strict;
    private final SchemaReferenceIr schemaRef;

    public UnionParamsIr(LocatedItem location) {
        super(location);
        strict = new AttrBool(STRICT, location);
        schemaRef = new SchemaReferenceIr(SCHEMA, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(strict, schemaRef);
    }

    public AttrBool strict() {
        return strict;
    }

    public void setStrict(boolean value) {
        strict.set(value);
    }

    public SchemaReferenceIr schemaRef() {
        return schemaRef;
    }
}
