/*
 * Describes a lock set by one schema reference, key-schema, which is its only child and which
 * keySchemaRef returns as the live object.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of a lock set: the schema of its keys.
 */
public class LockSetDataParamsIr extends DataParamsIr {
    public static final String TYPE = "lockset";

    /**
     * Written as an XML attribute of the element and checked as an identifier.
     */
    private static final Desc<String> KEY_SCHEMA = new Desc<String>("key-schema").identifier().xmlAttr();

    private final SchemaReferenceIr keySchemaRef;

    public LockSetDataParamsIr(LocatedItem location) {
        super(location);
        keySchemaRef = new SchemaReferenceIr(KEY_SCHEMA, location);
    }

    @Override
    public String getDataRefId() {
        return TYPE;
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return children(keySchemaRef);
    }

    public SchemaReferenceIr keySchemaRef() {
        return keySchemaRef;
    }
}
