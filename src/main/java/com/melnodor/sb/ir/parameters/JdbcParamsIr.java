/*
 * Holds the JDBC Query operator's parameters as attribute objects built against the operator's
 * location. Each attribute is bound to a static descriptor that gives its name, default and
 * checks. getOperatorParams hands the attributes, the schema reference and the target list to the
 * base class as children, while dataSourceName sits beside them and is filled in later through its
 * setter. Getters return located values for the scalar settings but the live objects for the
 * schema reference and target list, so edits through those two change the parameters directly.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Parameters of the JDBC Query operator: the SQL, where the schema of the result
 * set comes from, and a target list over the input and the result set.
 */
public class JdbcParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "jdbc";

    /** Where the schema of the result set comes from. */
    public enum ResultSet {
        /** from the query itself */
        QUERY,
        /** from the given schema */
        EXPLICIT
    }

    /**
     * Required, with the empty string as its default.
     */
    private static final Desc<String> SQL = new Desc<String>("sql", "").required();
    private static final Desc<String> QUERY_TIMEOUT_MS = new Desc<String>("query-timeout-ms");
    /**
     * Defaults to QUERY; RESULT_SET_SCHEMA names the schema that the EXPLICIT choice refers to.
     */
    private static final EnumDesc<ResultSet> RESULT_SET = EnumDesc.create("result-set", ResultSet.QUERY);
    private static final Desc<String> RESULT_SET_SCHEMA = new Desc<String>("result-set-schema").identifier();
    /**
     * Defaults to false.
     */
    private static final Desc<Boolean> SEND_NULL_OUTPUT = new Desc<Boolean>("send-null-output", false).noSerializeDefault();

    /** The data source of the JDBC table the operator refers to, set by the typechecker; not in the XML. */
    private String dataSourceName;
    private final AttrString sql;
    private final AttrString queryTimeoutMs;
    private final AttrEnum<ResultSet> resultSetSpecification;
    private final SchemaReferenceIr resultSetSchemaRef;
    private final AttrBool sendNullOutput;
    private final TargetListIr targetList;

    public JdbcParamsIr(LocatedItem location) {
        super(location);
        sql = new AttrString(SQL, location);
        queryTimeoutMs = new AttrString(QUERY_TIMEOUT_MS, location);
        resultSetSpecification = new AttrEnum<ResultSet>(RESULT_SET, location);
        resultSetSchemaRef = new SchemaReferenceIr(RESULT_SET_SCHEMA, location);
        sendNullOutput = new AttrBool(SEND_NULL_OUTPUT, location);
        // The target list sees two named sources, input and table, for the operator's input tuple
        // and the result-set row.
        targetList = new TargetListIr(location, new String[] {"input", "table"});
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // dataSourceName is left out of the children, so anything that walks the children never
        // reaches it.
        return children(sql, queryTimeoutMs, resultSetSpecification, resultSetSchemaRef,
                        sendNullOutput, targetList);
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String value) {
        dataSourceName = value;
    }

    public void setSql(String value) {
        sql.set(value);
    }

    public LocatedString getSql() {
        return sql.getLocated();
    }

    public LocatedString getQueryTimeoutMs() {
        return queryTimeoutMs.getLocated();
    }

    public Loc<ResultSet> getResultSetSpecification() {
        return resultSetSpecification.getLocated();
    }

    public SchemaReferenceIr getResultSetSchemaRef() {
        return resultSetSchemaRef;
    }

    public Loc<Boolean> getSendNullOutput() {
        return sendNullOutput.getLocated();
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * @return true if the target list was not read from the document or built since, so it must
     *         be built from the legacy parameters
     */
    public boolean doesTargetListNeedUpgrade(TargetListIr list) {
        // Works on whatever list is passed in, which need not be this operator's own target list.
        return list.needsUpgrade();
    }
}
