/*
 * Describes a JDBC table data item by one required attribute, data-source. The attribute object
 * itself is exposed, so readers and writers share the same instance.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Parameters of a JDBC table: the name of the server's data source that JDBC operators referring
 * to the table run against.
 */
public class JdbcTableDataParamsIr extends DataParamsIr {
    public static final String TYPE = "jdbctable";

    private static final Desc<String> DATA_SOURCE = new Desc<String>("data-source").required();

    private final AttrString dataSource;

    public JdbcTableDataParamsIr(LocatedItem location) {
        super(location);
        dataSource = new AttrString(DATA_SOURCE, location);
    }

    @Override
    public String getDataRefId() {
        // The data reference id is the type string itself, jdbctable.
        return TYPE;
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The data source is the only child.
        return children(dataSource);
    }

    public AttrString dataSource() {
        return dataSource;
    }
}
