/*
 * Implements `_rewrite_case_insensitive`, which rewrites the text of a predicate so that
 * comparisons touching chosen fields of a table run on lowercased values. The expression is parsed
 * against a tuple's schema, and the tree is walked. At each comparison, regex match or whitelisted
 * function, the node's children are rated with the three-valued Rewrite, and the ratings are
 * folded with combine. A YES verdict wraps string children in Lower and list children in
 * LOWER_LIST, or turns RegexMatch into RegexMatchIgnoreCase; the tree is then printed back to a
 * string. The operator and node classes delegate through a Java call to rewritePredicate, much as
 * in the replace function. rewriteAggPredicate parses the text as an aggregate, and
 * ReuseableRewriteCaseIns applies the same decisions, by field name only, to a tree that is
 * already built.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.CCoercedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.functions.StringFunctions.RegexMatch;
import com.melnodor.sb.functions.StringFunctions.RegexMatchIgnoreCase;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RewritePredicateCaseInsensitive {

    public static final String NAME = "_rewrite_case_insensitive";

    /**
     * The function takes four arguments: the expression text, a list of field names to treat as
     * case-insensitive, a tuple whose schema defines the fields, and the table name under which
     * those fields are referenced.
     */
    private static final DataType[] ARGUMENT_TYPES = new DataType[] {
        DataType.STRING, DataType.LIST, DataType.TUPLE, DataType.STRING };

    /*
     * Operator for _rewrite_case_insensitive; its expression evaluates
     * through the java rewritePredicate method.
     */
    public static class CRewritePredCaseInsOp extends CFunctionOp {
        public CRewritePredCaseInsOp() {
            super(NAME);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException {
            // This holds because score rejects any other argument count.
            assert args.length == 4;
            return new CRewritePredCaseInsExpr(loc, args[0], args[1], args[2], args[3]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Once checkTypes has confirmed that the second argument is a LIST, the cast below is
            // valid. The call is also refused if the list's elements cannot be coerced to STRING.
            if (!checkTypes(ARGUMENT_TYPES, args)) {
                return Long.MAX_VALUE;
            }
            CListType listType = (CListType) args[1].getType();
            if (!Coercer.canCoerce(listType.getElementType(), CType.STRING)) {
                return Long.MAX_VALUE;
            }
            return 0;
        }
    }
    private static class
    CRewritePredCaseInsExpr extends InstanceNamedCFunction {
        protected CRewritePredCaseInsExpr(LocatedItem loc,
                AggregateExpr exprString, AggregateExpr caseInsensitiveFieldNames,
                AggregateExpr tableSchema, AggregateExpr tableName) {
            super(NAME, loc.getLocation(), CType.STRING,
                    exprString, caseInsensitiveFieldNames, tableSchema, tableName);
        }

        @Override
        public CValue calculateImpl(GenerationContext genCtxt) {
            try {
                // The list and tuple parameter types are taken from the actual children, because
                // their element type and schema vary from call to call.
                CompleteDataType[] dts = new CompleteDataType[]{
                        CompleteDataType.forString(),
                        getChild(1).getType().createCompleteDataType(), 
                        getChild(2).getType().createCompleteDataType(),
                        CompleteDataType.forString() };
                CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(),
                        RewritePredicateCaseInsensitive.class, "rewritePredicate",
                        dts, CompleteDataType.forString(), false);

                // Runs rewritePredicate with the node's children as arguments; any ExprException
                // is rethrown wrapped in a RuntimeException.
                return callJavaVersion.instantiate(getLocation(), 
                        new ExprContext(new TypecheckEnv()),getChildrenArray()).
                        calculate(genCtxt);
            } catch (ExprException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(
                List<AggregateExpr> children) throws ExprException {
            // Children are read by position and must follow the constructor's four-argument order.
            return new CRewritePredCaseInsExpr(getLocation(), children.get(0),
                    children.get(1), children.get(2), children.get(3));
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

    }

    /**
     * YES means the node's arguments should be lowercased, NO means they must not be, and MAYBE
     * means this part of the tree does not decide.
     */
    private static enum Rewrite {
        YES,NO,MAYBE;

        /**
         * NO always wins, YES replaces only MAYBE, and MAYBE changes nothing. Folding from MAYBE
         * therefore gives NO if any input is NO, otherwise YES if any input is YES, and otherwise
         * MAYBE, in any order. For example, MAYBE then YES then NO gives NO, and NO then YES stays
         * NO.
         */
        Rewrite combine(Rewrite other) {
            Rewrite ret = this;
            switch(other) {
                case YES:
                    if (ret == MAYBE) {
                        ret = other;
                    }
                    break;
                case NO:
                    ret = other;
                    break;
                default:
                    //keep the original
                    break;

            }
            return ret;
        }
    }

    private static class RewriteCaseIns {
        /**
         * The result of these functions counts as case-insensitive when at least one argument
         * leads back to a case-insensitive field; for example, substr(name, 0, 3).
         */
        private static final Set<String> WHITE_LIST_FUNCTION_RETURN =
                new HashSet<String>(Arrays.asList(
                        new String[] {"substr", "replace", "trim", "ltrim", "rtrim",
                                "strresize", "strresizetrunc", "+", "list"}));
        /**
         * These functions get the same all-or-nothing decision on their arguments as comparisons
         * do.
         */
        private static final Set<String> WHITE_LIST_FUNCTION_ARGS =
                new HashSet<String>(Arrays.asList(
                        new String[] {"contains", "indexof", "lastindexof"}));
        private final String exprString;
        private final Set<String> caseInsensitiveFields;
        private final Tuple tableSchema;
        private final String tableName;
        /**
         * A handle made per instance. rewrite and rewriteAgg register the schema's fields under
         * it, so shouldLowerExpr can tell this table's field references apart from any others that
         * have the same name.
         */
        private final TupleHandle th;

        public RewriteCaseIns(String exprString, Set<String> caseInsensitiveFields,
                Tuple tableSchema, String tableName) {
            this.exprString = exprString;
            // The caller's set is stored as is, not copied.
            this.caseInsensitiveFields = caseInsensitiveFields;
            this.tableSchema = tableSchema;
            this.tableName = tableName;
            this.th = new TupleHandle("RewritePredicateCaseIns");
        }

        public RewriteCaseIns(String exprString, List<String> caseInsensitiveFields,
                Tuple tableSchema, String tableName) {
            this.exprString = exprString;
            // The list is copied into a set, so duplicates do not matter and lookups are by name.
            this.caseInsensitiveFields = new HashSet<String>(caseInsensitiveFields);
            this.tableSchema = tableSchema;
            this.tableName = tableName;
            this.th = new TupleHandle("RewritePredicateCaseIns");
        }

        private String rewrite() throws ExprException {
            // Fields are registered under tableName before parsing, so names in the text resolve
            // to TupleFieldRef nodes bound to th. Parse and type errors surface as ExprException.
            ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
            ctxt.addFieldReferences(th, tableSchema.getSchema(), tableName);
            CExpr expr = ctxt.parse(LocatedString.wrap(exprString));
            return transformExpr(expr).getStringRep();
        }

        private String rewriteAgg() throws ExprException {
            // Does the same as rewrite, but parses the text as an aggregate expression; each
            // schema field is typed with CUtil.toCType when it is marked constant.
            ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
            AggregateContext aggCtxt = new AggregateContext(ctxt);
            aggCtxt.addFieldReferences(th, tableSchema.getSchema(), tableName);

            // mark all of the tuple fields as constants
            for (Field field : tableSchema.getSchema().getFields()) {
                CType type = CUtil.toCType(field);
                aggCtxt.markVariableConstant(new TupleFieldRef(type, th, field.getName()));
            }

            AggregateExpr aggExpr = aggCtxt.parseAggregate(LocatedString.wrap(exprString));

            return transformExpr(aggExpr).getStringRep();
        }

        /**
         * Decides per node with shouldLowerAllArguments. For example, with name case-insensitive,
         * name == 'Bob' rates YES, because the field is YES and the constant is MAYBE, so both
         * string children are wrapped in Lower. In name == f(x), with f not whitelisted, the call
         * rates NO, so the comparison is left alone.
         */
        private AggregateExpr transformExpr(AggregateExpr expr) throws ExprException {
            AggregateExpr ret = expr;
            Rewrite rewrite = shouldLowerAllArguments(expr);
            switch (rewrite) {
                case YES:
                    // A regex match is switched to its case-ignoring form rather than lowercased;
                    // only children 0 and 1 are carried over, each transformed recursively.
                    if (expr instanceof RegexMatch) {
                        ret = new RegexMatchIgnoreCase(expr.getLocation(),
                                transformExpr(expr.getChild(0)), transformExpr(expr.getChild(1)));
                        break;
                    }
                    List<AggregateExpr> children =
                    new ArrayList<AggregateExpr>(expr.getChildCount());
                    for (AggregateExpr child : expr.getChildren()) {
                        // Children that are neither STRING nor LIST are kept exactly as they were,
                        // without being searched further.
                        switch (child.getType().getDataType()) {
                            case STRING:
                                child = new Lower(child.getLocation(), transformExpr(child));
                                break;
                            case LIST:
                                // Each list child gets its own throwaway context for instantiating
                                // LOWER_LIST.
                                ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
                                child = CAnyListOp.LOWER_LIST.instantiate(child.getLocation(), 
                                        ctxt, new AggregateExpr[] {transformExpr(child)});
                                break;
                            default:
                                // keep the original
                        }
                        children.add(child);
                    }
                    ret = expr.copyWithDifferentChildren(children);
                    break;
                case NO:
                case MAYBE:
                    // Leaf nodes have nothing to search, so they are returned unchanged.
                    if (expr.getChildCount() > 0) {
                        children = new ArrayList<AggregateExpr>(expr.getChildCount());
                        boolean somethingRewritten = false;
                        for (AggregateExpr child : expr.getChildren()) {
                            AggregateExpr transformExpr = transformExpr(child);
                            // Changes are detected by object identity, which holds because
                            // transformExpr returns the same instance when nothing below it
                            // changed. A parent is copied only when one of its children really
                            // changed.
                            somethingRewritten = somethingRewritten 
                            || transformExpr != child;
                            children.add(transformExpr);
                        }
                        if (somethingRewritten) {
                            ret = expr.copyWithDifferentChildren(children);
                        }
                    }
            }
            return ret;
        }

        // For some operations, it's all or nothing, such as contains(string, list)
        private Rewrite shouldLowerAllArguments(AggregateExpr expr) {
            // Only comparisons, regex matches and functions in WHITE_LIST_FUNCTION_ARGS are rated;
            // all other nodes stay MAYBE, so transformExpr just searches inside them. Because the
            // children are folded with combine, one NO child blocks lowercasing for all of them.
            Rewrite rewrite = Rewrite.MAYBE;
            boolean considerForLower = false;
            if (expr instanceof CRelExpr || expr instanceof RegexMatch) {
                considerForLower = true;
            } else if (expr instanceof CFunction) {
                CFunction function = (CFunction)expr;
                considerForLower = WHITE_LIST_FUNCTION_ARGS.contains(
                        function.getFunctionName());
            }

            if (considerForLower) {
                for (AggregateExpr child : expr.getChildren()) {
                    rewrite = rewrite.combine(shouldLowerExpr(child));
                }
            }
            return rewrite;
        }

        private Rewrite shouldLowerExpr(AggregateExpr child) {
            // The unwrapped form is tested, so a field reference inside a wrapper is still
            // recognised.
            child = child.getUnwrappedVersion();
            if (child instanceof TupleFieldRef) {
                TupleFieldRef tupleRef = (TupleFieldRef) child;
                // The field must be registered under this instance's handle and also be listed as
                // case-insensitive.
                if (tupleRef.getTupleHandle().equals(th) && 
                        caseInsensitiveFields.contains(tupleRef.getFieldName())) {
                    return Rewrite.YES;
                }
                // This can allow multiple field refs (such as string concat) to 
                // eventually be qualified as lowered.
                return Rewrite.MAYBE;
            } else if (child instanceof CFunction) {
                CFunction func = (CFunction) child;
                String functionName = func.getFunctionName();
                // Returns YES when any argument, searched recursively, is YES, and MAYBE
                // otherwise. A NO argument does not pass upward, so trim(f(x)) rates MAYBE even
                // though f(x) rates NO.
                if (WHITE_LIST_FUNCTION_RETURN.contains(functionName)) {
                    Rewrite rewrite = Rewrite.MAYBE;
                    for (AggregateExpr arg : child.getChildren()) {
                        if (shouldLowerExpr(arg) == Rewrite.YES) {
                            rewrite = Rewrite.YES;
                            break;
                        }
                    }
                    return rewrite;
                }
            } else if (!child.getType().equals(CType.STRING)) {
                return Rewrite.MAYBE;
            } else if (child instanceof CValue || child instanceof CCoercedExpr) {
                // constant strings and coerced expressions don't decide the rewrite
                return Rewrite.MAYBE;
            }
            // Any other string-valued expression, such as a call to a function that is not
            // whitelisted, blocks lowercasing of its enclosing comparison.
            return Rewrite.NO;
        }

    }

    /**
     * Rewrites expressions by field name alone, without a tuple schema or handle.
     */
    public static class ReuseableRewriteCaseIns {
        /**
         * The decision rules match RewriteCaseIns, except that a field reference counts by its
         * name alone, whatever tuple handle it is bound to. The caller supplies an already-parsed
         * tree, and the set is held by reference.
         */
        private static final Set<String> WHITE_LIST_FUNCTION_RETURN =
                new HashSet<String>(Arrays.asList(
                        new String[] {"substr", "replace", "trim", "ltrim", "rtrim",
                                "strresize", "strresizetrunc", "+", "list"}));
        private static final Set<String> WHITE_LIST_FUNCTION_ARGS =
                new HashSet<String>(Arrays.asList(
                        new String[] {"contains", "indexof", "lastindexof"}));
        private final Set<String> caseInsensitiveFields;

        public ReuseableRewriteCaseIns(Set<String> caseInsensitiveFields) {
            this.caseInsensitiveFields = caseInsensitiveFields;
        }

        /**
         * Returns the same instance when nothing needed lowering, so callers can test for a change
         * with ==.
         */
        public AggregateExpr transformExpr(AggregateExpr expr) throws ExprException {
            AggregateExpr ret = expr;
            Rewrite rewrite = shouldLowerAllArguments(expr);
            switch (rewrite) {
                case YES:
                    if (expr instanceof RegexMatch) {
                        ret = new RegexMatchIgnoreCase(expr.getLocation(),
                                transformExpr(expr.getChild(0)), transformExpr(expr.getChild(1)));
                        break;
                    }
                    List<AggregateExpr> children =
                    new ArrayList<AggregateExpr>(expr.getChildCount());
                    for (AggregateExpr child : expr.getChildren()) {
                        switch (child.getType().getDataType()) {
                            case STRING:
                                child = new Lower(child.getLocation(), transformExpr(child));
                                break;
                            case LIST:
                                ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
                                child = CAnyListOp.LOWER_LIST.instantiate(child.getLocation(),
                                        ctxt, new AggregateExpr[] {transformExpr(child)});
                                break;
                            default:
                                // keep the original
                        }
                        children.add(child);
                    }
                    ret = expr.copyWithDifferentChildren(children);
                    break;
                case NO:
                case MAYBE:
                    if (expr.getChildCount() > 0) {
                        children = new ArrayList<AggregateExpr>(expr.getChildCount());
                        boolean somethingRewritten = false;
                        for (AggregateExpr child : expr.getChildren()) {
                            AggregateExpr transformExpr = transformExpr(child);
                            somethingRewritten = somethingRewritten 
                            || transformExpr != child;
                            children.add(transformExpr);
                        }
                        if (somethingRewritten) {
                            ret = expr.copyWithDifferentChildren(children);
                        }
                    }
            }
            return ret;
        }

        // For some operations, it's all or nothing, such as contains(string, list)
        private Rewrite shouldLowerAllArguments(AggregateExpr expr) {
            Rewrite rewrite = Rewrite.MAYBE;
            boolean considerForLower = false;
            if (expr instanceof CRelExpr || expr instanceof RegexMatch) {
                considerForLower = true;
            } else if (expr instanceof CFunction) {
                CFunction function = (CFunction)expr;
                considerForLower = WHITE_LIST_FUNCTION_ARGS.contains(
                        function.getFunctionName());
            }

            if (considerForLower) {
                for (AggregateExpr child : expr.getChildren()) {
                    rewrite = rewrite.combine(shouldLowerExpr(child));
                }
            }
            return rewrite;
        }

        private Rewrite shouldLowerExpr(AggregateExpr child) {
            child = child.getUnwrappedVersion();
            if (child instanceof TupleFieldRef) {
                TupleFieldRef tupleRef = (TupleFieldRef) child;
                // Only the name is checked here, so a field with this name from any tuple is
                // lowered.
                if (caseInsensitiveFields.contains(tupleRef.getFieldName())) {
                    return Rewrite.YES;
                }
                // This can allow multiple field refs (such as string concat) to 
                // eventually be qualified as lowered.
                return Rewrite.MAYBE;
            } else if (child instanceof CFunction) {
                CFunction func = (CFunction) child;
                String functionName = func.getFunctionName();
                if (WHITE_LIST_FUNCTION_RETURN.contains(functionName)) {
                    Rewrite rewrite = Rewrite.MAYBE;
                    for (AggregateExpr arg : child.getChildren()) {
                        if (shouldLowerExpr(arg) == Rewrite.YES) {
                            rewrite = Rewrite.YES;
                            break;
                        }
                    }
                    return rewrite;
                }
            } else if (!child.getType().equals(CType.STRING)) {
                return Rewrite.MAYBE;
            } else if (child instanceof CValue || child instanceof CCoercedExpr) {
                // constant strings and coerced expressions don't decide the rewrite
                return Rewrite.MAYBE;
            }
            return Rewrite.NO;
        }
    }

    @CustomFunctionResolver("rewritePredicateResolver")
    public static String rewritePredicate(String exprString, List<String> caseInsensitiveFields, 
            Tuple tableSchema, String tableName)
                    throws ExprException {
        RewriteCaseIns rci = new RewriteCaseIns(
                exprString, caseInsensitiveFields, tableSchema, tableName);
        return rci.rewrite();
    }

    /**
     * Accepts a set directly, which RewriteCaseIns stores without copying.
     */
    public static String rewritePredicate(String exprString, Set<String> caseInsensitiveFields, 
            Tuple tableSchema, String tableName)
                    throws ExprException {
        RewriteCaseIns rci = new RewriteCaseIns(
                exprString, caseInsensitiveFields, tableSchema, tableName);
        return rci.rewrite();
    }

    /**
     * Parses the text as an aggregate expression through rewriteAgg instead of rewrite.
     */
    public static String rewriteAggPredicate(String exprString, List<String> caseInsensitiveFields, 
            Tuple tableSchema, String tableName)
                    throws ExprException {
        RewriteCaseIns rci = new RewriteCaseIns(
                exprString, caseInsensitiveFields, tableSchema, tableName);
        return rci.rewriteAgg();
    }

    public static String rewriteAggPredicate(String exprString, Set<String> caseInsensitiveFields, 
            Tuple tableSchema, String tableName)
                    throws ExprException {
        RewriteCaseIns rci = new RewriteCaseIns(
                exprString, caseInsensitiveFields, tableSchema, tableName);
        return rci.rewriteAgg();
    }

    /**
     * Checks only the four top-level DataTypes. Unlike score, it does not look at the list's
     * element type.
     */
    public static CompleteDataType rewritePredicateResolver(
            CompleteDataType exprString,
            CompleteDataType insensitiveFields,
            CompleteDataType tableSchema,
            CompleteDataType tableName) {

        if (!checkTypes(ARGUMENT_TYPES, exprString, insensitiveFields, 
                tableSchema, tableName)) {
            return null;
        }
        return CompleteDataType.forString();
    }

    // Argument type checks.

    // For the resolver.
    private static boolean checkTypes(DataType[] expected, CompleteDataType... args) {
        // Reduces each CompleteDataType to its DataType so that the shared array comparison can be
        // used.
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getDataType();
        }
        return checkTypes(expected, types);
    }

    // For operator score
    private static boolean checkTypes(DataType[] expected, TypedExpr[] args) {
        // Reads each argument's static type and reduces it to a DataType for the shared
        // comparison.
        DataType[] types = new DataType[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getType().getDataType();
        }
        return checkTypes(expected, types);
    }

    private static boolean checkTypes(DataType[] expected, DataType[] types) {
        // The argument count must equal the number of expected types, and then each DataType must
        // be identical at each position.
        if (types.length != expected.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (types[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
