/*
 * Models the Query operator's settings as enum and string attributes, a list of field specs and
 * four target lists, all built against the operator's location. Each attribute takes its name,
 * default and flags from a static descriptor, and getOperatorParams returns every one of them as a
 * child in a fixed order. Enum settings come back either as the attribute itself or as a located
 * value, and the target lists as live objects that callers edit in place. The nested Field pairs a
 * table field with an expression and is collected in the field-spec list.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Parameters of the Query operator: the operation on the table, how rows are selected, the values
 * written and the target lists of the output, of inserted and updated rows and of the no-match
 * output.
 */
public class QueryOperatorParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "query";

    /** A field of the table and the value an index lookup gives it. */
    @ElementDescriptor(name = "field-spec")
    public static class Field extends BaseIr {
        /**
         * Both parts are XML attributes of the field-spec element; the field is checked as an
         * identifier and the value as an expression.
         */
        private static final Desc<String> FIELD = new Desc<String>("field").identifier().xmlAttr();
        private static final Desc<String> VALUE = new Desc<String>("value").expr().xmlAttr();

        private final AttrString fieldName;
        private final AttrString fieldValue;

        public Field(LocatedItem location) {
            super(location);
            fieldName = new AttrString(FIELD, location);
            fieldValue = new AttrString(VALUE, location);
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptElement(this);
        }

        @Override
        public List<? extends IrObj> getChildren() {
            // Name comes before value; these are the element's only children.
            return children(fieldName, fieldValue);
        }

        public AttrString fieldName() {
            return fieldName;
        }

        public AttrString fieldValue() {
            return fieldValue;
        }

        public void setFieldName(LocatedString value) {
            // The cast picks the set overload that takes a located value, so the field keeps the
            // location of the string passed in.
            fieldName.set((Loc<String>) value);
        }

        public void setFieldValue(LocatedString value) {
            fieldValue.set((Loc<String>) value);
        }
    }

    /**
     * Defaults to READ when no operation is given.
     */
    private static final EnumDesc<QueryTypecheckInfo.QueryOperation> OPERATION =
        EnumDesc.create("operation", QueryTypecheckInfo.QueryOperation.READ);
    /**
     * Built from the enum class with no default, unlike OPERATION.
     */
    private static final EnumDesc<QueryTypecheckInfo.WhereMode> WHERE =
        EnumDesc.create("where", QueryTypecheckInfo.WhereMode.class);
    /**
     * An expression, defaulting to the empty string.
     */
    private static final Desc<String> WHERE_EXPRESSION = new Desc<String>("where-expression", "").expr();
    /**
     * One Field per field-spec element, in order.
     */
    private static final ListDesc<Field> FIELD_SPEC = ListDesc.create(Field.class);
    /**
     * Defaults to INSERT.
     */
    private static final EnumDesc<QueryTypecheckInfo.WriteType> WRITE_TYPE =
        EnumDesc.create("write-type", QueryTypecheckInfo.WriteType.INSERT);
    /**
     * Like WHERE, this setting and the no-match mode below have no default value.
     */
    private static final EnumDesc<QueryTypecheckInfo.WriteFailMode> WRITE_FAIL_ACTION =
        EnumDesc.create("if-write-fails", QueryTypecheckInfo.WriteFailMode.class);
    private static final EnumDesc<QueryTypecheckInfo.NoMatchMode> FALLBACK_MODE =
        EnumDesc.create("no-match-mode", QueryTypecheckInfo.NoMatchMode.class);
    /**
     * Defaults to NONE, and it is the only enum descriptor here that carries the
     * noSerializeDefault flag.
     */
    private static final EnumDesc<QueryTypecheckInfo.OrderByDirection> ORDER_BY_DIRECTION =
        EnumDesc.create("order-by-direction", QueryTypecheckInfo.OrderByDirection.NONE).noSerializeDefault();

    private final AttrEnum<QueryTypecheckInfo.QueryOperation> operation;
    private final AttrEnum<QueryTypecheckInfo.WhereMode> where;
    private final AttrString whereExpression;
    private final ListIrObjs<Field> fieldSpec;
    private final AttrEnum<QueryTypecheckInfo.WriteType> writeType;
    private final AttrEnum<QueryTypecheckInfo.WriteFailMode> writeFailAction;
    private final AttrEnum<QueryTypecheckInfo.NoMatchMode> fallbackMode;
    private final AttrEnum<QueryTypecheckInfo.OrderByDirection> orderByDirection;
    private final TargetListIr targetList;
    private final TargetListIr insertTargetList;
    private final TargetListIr updateTargetList;
    private final TargetListIr fallbackTargetList;

    public QueryOperatorParamsIr(LocatedItem location) {
        super(location);
        // Every attribute and list is bound to the same location as the parameters themselves.
        operation = new AttrEnum<QueryTypecheckInfo.QueryOperation>(OPERATION, location);
        where = new AttrEnum<QueryTypecheckInfo.WhereMode>(WHERE, location);
        whereExpression = new AttrString(WHERE_EXPRESSION, location);
        fieldSpec = new ListIrObjs<Field>(FIELD_SPEC, location);
        writeType = new AttrEnum<QueryTypecheckInfo.WriteType>(WRITE_TYPE, location);
        writeFailAction = new AttrEnum<QueryTypecheckInfo.WriteFailMode>(WRITE_FAIL_ACTION, location);
        fallbackMode = new AttrEnum<QueryTypecheckInfo.NoMatchMode>(FALLBACK_MODE, location);
        orderByDirection = new AttrEnum<QueryTypecheckInfo.OrderByDirection>(ORDER_BY_DIRECTION, location);
        // The output target list is unnamed and sees input and current; the other three are named
        // insert, update and no-match, and only the update list also sees old.
        targetList = new TargetListIr(location, new String[] {"input", "current"});
        insertTargetList = new TargetListIr(location, "insert", new String[] {"input"});
        updateTargetList = new TargetListIr(location, "update", new String[] {"input", "old"});
        fallbackTargetList = new TargetListIr(location, "no-match", new String[] {"input"});
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // Children follow declaration order: the settings first, then the output, insert, update
        // and no-match target lists.
        return children(operation, where, whereExpression, fieldSpec, writeType, writeFailAction, fallbackMode,
                        orderByDirection, targetList, insertTargetList, updateTargetList, fallbackTargetList);
    }

    /**
     * Returns the attribute itself, so callers can read its value and location or change it.
     */
    public AttrEnum<QueryTypecheckInfo.QueryOperation> operation() {
        return operation;
    }

    public void setOperation(QueryTypecheckInfo.QueryOperation value) {
        operation.set(value);
    }

    public AttrEnum<QueryTypecheckInfo.WhereMode> where() {
        return where;
    }

    public void setWhere(QueryTypecheckInfo.WhereMode value) {
        where.set(value);
    }

    public AttrString whereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(String value) {
        whereExpression.set(value);
    }

    /**
     * The live list; adding or removing Field objects changes the parameters.
     */
    public ListIrObjs<Field> getFieldSpec() {
        return fieldSpec;
    }

    /**
     * Returns the located value rather than the attribute.
     */
    public Loc<QueryTypecheckInfo.WriteType> getWriteType() {
        return writeType.getLocated();
    }

    public void setWriteType(QueryTypecheckInfo.WriteType value) {
        writeType.set(value);
    }

    public Loc<QueryTypecheckInfo.WriteFailMode> getWriteFailAction() {
        return writeFailAction.getLocated();
    }

    public void setWriteFailAction(QueryTypecheckInfo.WriteFailMode value) {
        writeFailAction.set(value);
    }

    public Loc<QueryTypecheckInfo.NoMatchMode> getFallbackMode() {
        return fallbackMode.getLocated();
    }

    public void setFallbackMode(QueryTypecheckInfo.NoMatchMode value) {
        fallbackMode.set(value);
    }

    public Loc<QueryTypecheckInfo.OrderByDirection> getOrderByDirection() {
        return orderByDirection.getLocated();
    }

    public void setOrderByDirection(QueryTypecheckInfo.OrderByDirection value) {
        orderByDirection.set(value);
    }

    /**
     * @return the target list of the output
     */
    public TargetListIr getTargetList() {
        return targetList;
    }

    /**
     * The live target list for inserted rows; its expressions see only input.
     */
    public TargetListIr getInsertTargetList() {
        return insertTargetList;
    }

    /**
     * The live target list for updated rows; its expressions see input and old.
     */
    public TargetListIr getUpdateTargetList() {
        return updateTargetList;
    }

    /**
     * @return the target list of the no-match output
     */
    public TargetListIr getFallbackTargetList() {
        return fallbackTargetList;
    }
}
