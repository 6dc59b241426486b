/*
 * Turns the older JDBC operator settings into calls on a target-list proxy, always in the same
 * order. First comes the result-set qualifier, if its schema is known. In delta mode the input
 * qualifier follows. Last comes one SET expression per output field.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the target list of a JDBC operator from its older settings: all the columns of the
 * result set, in delta mode also all the input fields (named with the delta input prefix), then
 * the named output expressions.
 *
 * @param <Ex> the errors the proxy throws
 */
public class PreRugglesLegacyJDBCTargetListBuilder<Ex extends Exception> extends TargetListBuilder<Ex> {

    private static final String INPUT_QUALIFIER = "input";

    private final Loc<Boolean> deltaMode;
    private final LocatedString deltaInputPrefix;
    private final ParamMap outputFields;
    private final Schema resultSetSchema;

    /**
     * @param deltaMode whether the input fields go to the output too
     * @param deltaInputPrefix the prefix of the input fields in the output (may be empty)
     * @param outputFields output field names and their expressions
     * @param resultSetSchema the columns of the result set (null: unknown)
     */
    public PreRugglesLegacyJDBCTargetListBuilder(Loc<Boolean> deltaMode, LocatedString deltaInputPrefix,
            ParamMap outputFields, Schema resultSetSchema) {
        this.deltaMode = deltaMode;
        this.deltaInputPrefix = deltaInputPrefix;
        this.outputFields = outputFields;
        this.resultSetSchema = resultSetSchema;
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<Ex> result) throws Ex {
        List<TypecheckException> errors = new ArrayList<TypecheckException>();
        // The qualifier name takes its location from the deltaMode setting.
        LocatedString table = LocatedString.wrap(JDBCTypecheckInfo.RESULT_SET_QUALIFIER, deltaMode);
        // Without a known result-set schema, no result-set columns are added, but delta-mode input
        // fields and output expressions still are.
        if (resultSetSchema != null) {
            result.addQualifier(table, null, null, Selection.ALL, Collections.<QualifierModifier>emptyList());
        }
        // Boolean.TRUE.equals treats a missing or null delta-mode value as off.
        if (Boolean.TRUE.equals(Loc.unwrap(deltaMode))) {
            // An empty prefix is turned into null, the same as having no prefix at all.
            LocatedString prefix = deltaInputPrefix == null || deltaInputPrefix.length() == 0 ? null : deltaInputPrefix;
            result.addQualifier(LocatedString.wrap(INPUT_QUALIFIER, deltaMode), prefix, null, Selection.ALL,
                    Collections.<QualifierModifier>emptyList());
        }
        if (outputFields != null) {
            // Output fields are added by index in the map's order; each becomes a SET action with
            // the field name and its expression.
            for (int i = 0; i < outputFields.size(); i++) {
                result.addExtraExpression(Action.SET, outputFields.getKey(i), outputFields.getValue(i));
            }
        }
        return errors;
    }
}
