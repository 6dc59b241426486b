/*
 * Builds the table of named functions that expressions can call, keyed by function name, with one
 * shared instance created when the class is initialized. The string-description constructor does
 * all the registration in one pass, through add, addMethodCallOp, addPureMethodCallOp, addMathFunc
 * and addMathFunc2. These bind a name and an argument type signature to a function class, a
 * ready-made op instance, or a static method. Many names, such as length, round, bool or bitand,
 * are registered several times with different signatures, so one name carries a family of
 * overloads told apart by argument types. Two inner ops supply typed nulls and named constants for
 * zero-argument calls. The static helpers at the end back the sequence counter, NaN and infinity
 * values, and the factorial, choose and permute functions, which are bound by method name through
 * addMethodCallOp.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.functions.QueryPlanFunction;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.AddBSON;
import com.melnodor.sb.functions.Append;
import com.melnodor.sb.functions.BlackScholes;
import com.melnodor.sb.functions.BlobSize;
import com.melnodor.sb.functions.Bool;
import com.melnodor.sb.functions.CallJava;
import com.melnodor.sb.functions.ClearCachedExprEvaluators;
import com.melnodor.sb.functions.Coalesce;
import com.melnodor.sb.functions.Compile;
import com.melnodor.sb.functions.CompileError;
import com.melnodor.sb.functions.CompilerProperty;
import com.melnodor.sb.functions.CompoundInterest;
import com.melnodor.sb.functions.EmptyList;
import com.melnodor.sb.functions.EmptyTuple;
import com.melnodor.sb.functions.Eval;
import com.melnodor.sb.functions.FilterList;
import com.melnodor.sb.functions.FirstElement;
import com.melnodor.sb.functions.FoldList;
import com.melnodor.sb.functions.FormatTime;
import com.melnodor.sb.functions.FromBSON;
import com.melnodor.sb.functions.FromCodePoint;
import com.melnodor.sb.functions.GetAllHostIPs;
import com.melnodor.sb.functions.GetBooleanConfParameter;
import com.melnodor.sb.functions.GetCachedExprEvaluators;
import com.melnodor.sb.functions.GetClientIp;
import com.melnodor.sb.functions.GetConfParameter;
import com.melnodor.sb.functions.GetContainer;
import com.melnodor.sb.functions.GetDoubleConfParameter;
import com.melnodor.sb.functions.GetErrorAction;
import com.melnodor.sb.functions.GetErrorType;
import com.melnodor.sb.functions.GetHostName;
import com.melnodor.sb.functions.GetIntConfParameter;
import com.melnodor.sb.functions.GetLeadershipStatus;
import com.melnodor.sb.functions.GetLongConfParameter;
import com.melnodor.sb.functions.GetModuleClassName;
import com.melnodor.sb.functions.GetNodeName;
import com.melnodor.sb.functions.GetParallelRoot;
import com.melnodor.sb.functions.GetPath;
import com.melnodor.sb.functions.GetResourceAbsolutePath;
import com.melnodor.sb.functions.GetServerURI;
import com.melnodor.sb.functions.GetStorageMethod;
import com.melnodor.sb.functions.GetTableSize;
import com.melnodor.sb.functions.GetTupleId;
import com.melnodor.sb.functions.GetTxnIsolationLevel;
import com.melnodor.sb.functions.GreatCircleDistance;
import com.melnodor.sb.functions.Hash;
import com.melnodor.sb.functions.Identity;
import com.melnodor.sb.functions.IndexOf;
import com.melnodor.sb.functions.InetAton;
import com.melnodor.sb.functions.InetNtoa;
import com.melnodor.sb.functions.IsEmpty;
import com.melnodor.sb.functions.IsErrorOp;
import com.melnodor.sb.functions.IsNull;
import com.melnodor.sb.functions.Join;
import com.melnodor.sb.functions.JsonPath;
import com.melnodor.sb.functions.LTrim;
import com.melnodor.sb.functions.LastElement;
import com.melnodor.sb.functions.LastIndexOf;
import com.melnodor.sb.functions.Length;
import com.melnodor.sb.functions.List;
import com.melnodor.sb.functions.ListBSON;
import com.melnodor.sb.functions.Lower;
import com.melnodor.sb.functions.MapList;
import com.melnodor.sb.functions.MergeList;
import com.melnodor.sb.functions.NotNull;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.functions.NullIF;
import com.melnodor.sb.functions.NullList;
import com.melnodor.sb.functions.NullTuple;
import com.melnodor.sb.functions.Num;
import com.melnodor.sb.functions.NumNotNull;
import com.melnodor.sb.functions.ParseCSV;
import com.melnodor.sb.functions.ParseJSON;
import com.melnodor.sb.functions.ParseJSONLoose;
import com.melnodor.sb.functions.ParseTime;
import com.melnodor.sb.functions.PutBSON;
import com.melnodor.sb.functions.QueryHint;
import com.melnodor.sb.functions.RTrim;
import com.melnodor.sb.functions.Random;
import com.melnodor.sb.functions.RandomString;
import com.melnodor.sb.functions.RandomTuple;
import com.melnodor.sb.functions.Range;
import com.melnodor.sb.functions.RemoveBSON;
import com.melnodor.sb.functions.Replace;
import com.melnodor.sb.functions.ReplaceElement;
import com.melnodor.sb.functions.RewriteExpressionReplace;
import com.melnodor.sb.functions.RewritePredicateCaseInsensitive;
import com.melnodor.sb.functions.RoundTo;
import com.melnodor.sb.functions.SetDynvar;
import com.melnodor.sb.functions.Shuffle;
import com.melnodor.sb.functions.Sort;
import com.melnodor.sb.functions.Split;
import com.melnodor.sb.functions.StrFTime;
import com.melnodor.sb.functions.StrLen;
import com.melnodor.sb.functions.StrPTimeExpr;
import com.melnodor.sb.functions.StrResize;
import com.melnodor.sb.functions.StrResizeTrunc;
import com.melnodor.sb.functions.StrVarLen;
import com.melnodor.sb.functions.StringFunctions;
import com.melnodor.sb.functions.StringTypeConversion;
import com.melnodor.sb.functions.SubList;
import com.melnodor.sb.functions.SubStr;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.functions.TimeControllingFunctions;
import com.melnodor.sb.functions.ToBSON;
import com.melnodor.sb.functions.ToCodePoint;
import com.melnodor.sb.functions.ToJSON;
import com.melnodor.sb.functions.Trim;
import com.melnodor.sb.functions.Tuple;
import com.melnodor.sb.functions.TupleBSON;
import com.melnodor.sb.functions.Unzip;
import com.melnodor.sb.functions.Upper;
import com.melnodor.sb.functions.Uuid;
import com.melnodor.sb.functions.Version;
import com.melnodor.sb.functions.Zip;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.dynagg.function.HasCacheOverflowed;
import com.melnodor.sb.runtime.dynagg.function.ThrowUnderflow;
import com.melnodor.sb.util.Location;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Function table whose keys are function names; it also implements ExprTokenTypes.
 */
public class CStandardFunctions extends COpTable<String> implements ExprTokenTypes {
    /**
     * Description handed to the parent table by the shared instance's constructor.
     */
    public static final String TABLE_NAME = "simple function";

    /**
     * Resolves the result type of both strftime overloads to STRING, ignoring the argument
     * expressions it is given.
     */
    private static class StrFTimeTypeResolver implements TypeResolver {
        @Override
        public CType resolve(AggregateExpr[] args) {
            return CType.STRING;
        }
    }

    /**
     * Returns the single shared table, which the static initializer builds before any caller can
     * reach this method.
     */
    public static COpTable<String> get() {
        return _FUNCTION_TABLE;
    }

    /**
     * Used by createChild; a child table starts empty and keeps this table as its parent, rather
     * than re-running the registrations.
     */
    protected CStandardFunctions(COpTable<String> parent) {
        super(parent);
    }

    /**
     * Child tables are CStandardFunctions too, so they keep this class's overrides, such as
     * canCoerceAllArguments returning true.
     */
    @Override
    protected COpTable<String> createChild() {
        return new CStandardFunctions(this);
    }

    /**
     * Backing counter for the _sequence functions, starting at 0; it is static, so it is shared by
     * every table and every caller in the process.
     */
    private static final AtomicInteger _SEED = new AtomicInteger(0);

    /**
     * Built during class initialization after _SEED, so the whole registration pass runs once, in
     * the constructor below.
     */
    private static final CStandardFunctions _FUNCTION_TABLE = new CStandardFunctions(TABLE_NAME);

    /**
     * Read from compiler properties as each instance is constructed; it decides whether the
     * BrokenOps instances are added at the end of the constructor.
     */
    private final boolean IS_TEST_ENV = CompilerProperties.getInstance().BENCHMARK.ENABLE_ASSERTIONS;

    protected CStandardFunctions(String description) {
        super(description, "argument");
        // Zero-length signature used for functions called with no arguments, such as today, uuid
        // and getHostName.
        final CType[] EMPTY = new CType[0];

        // List wrappers are installed before any other registration in this constructor.
        UnaryAggregateHolder.HOLDER.addListWrappersToTable(this);

        // md5 is bound to the static CGUtil.getMD5, taking and returning STRING, and is flagged
        // PURE explicitly.
        addMethodCallOp("md5", CGUtil.class, "getMD5", CType.STRING, Purity.PURE, CType.STRING);

        // String operators:
        add("strlen", StrLen.class, CType.STRING);
        // length is registered here for STRING, again for BLOB with BlobSize and again for lists
        // with Length, so the argument type selects among the three.
        add("length", StrLen.class, CType.STRING);
        add("isempty", IsEmpty.class, CType.STRING);
        add("fromCodePoint", FromCodePoint.OP);
        add("toCodePoint", ToCodePoint.OP);
        // Each scalar correlation type supplies both its function name and its op, so this loop
        // adds one function per scalar type without naming them here.
        for (CorrelationType type : CorrelationType.getScalars()) {
            add(type.getFunctionName(), type.getScalarOp());
        }
        add("contains", StringFunctions.ContainsFunction.class,
                new CType[][] {
                        new CType[] { CType.STRING, CType.STRING }
                });
        add("startswith", StringFunctions.StartsWithFunction.class, new CType[][] {
                        new CType[] { CType.STRING, CType.STRING }
                });
        add("endswith", StringFunctions.EndsWithFunction.class, new CType[][] {
                        new CType[] { CType.STRING, CType.STRING }
                });
        // indexof and lastindexof accept an optional third INT argument alongside the two strings.
        add("indexof", IndexOf.class, new CType[][] {
                new CType[] { CType.STRING, CType.STRING },
                new CType[] { CType.STRING, CType.STRING, CType.INT }
                });
        add("lastindexof", LastIndexOf.class, new CType[][] {
                new CType[] { CType.STRING, CType.STRING },
                new CType[] { CType.STRING, CType.STRING, CType.INT }
                });

        // Null test operators:
        add("isnull", IsNull.class, UNARY_ANY_TYPES);
        // isnull and notnull take UNARY_ANY_TYPES rather than a concrete type, so a single
        // registration serves arguments of every type that signature covers.
        add("notnull", NotNull.class, UNARY_ANY_TYPES);

        // Math operators:
        addMathFunc("floor", "floor", CType.DOUBLE);
        addMathFunc("ceil", "ceil", CType.DOUBLE);
        // abs is registered once per numeric type, INT, LONG and DOUBLE, so an int argument keeps
        // an INT result instead of being widened.
        addMathFunc("abs", "abs", CType.INT);
        addMathFunc("abs", "abs", CType.LONG);
        addMathFunc("abs", "abs", CType.DOUBLE);
        addMathFunc("sin", "sin", CType.DOUBLE);
        addMathFunc("cos", "cos", CType.DOUBLE);
        addMathFunc("tan", "tan", CType.DOUBLE);
        addMathFunc("asin", "asin", CType.DOUBLE);
        addMathFunc("acos", "acos", CType.DOUBLE);
        addMathFunc("atan", "atan", CType.DOUBLE);
        addMathFunc("exp", "exp", CType.DOUBLE);
        addMathFunc2("pow", "pow", CType.DOUBLE);
        // factorial, choose and permute bind to static helpers defined at the end of this class;
        // each takes INT arguments and returns DOUBLE so large results do not overflow an integer
        // type.
        addMethodCallOp("factorial", CStandardFunctions.class, "getFactorial", CType.DOUBLE, CType.INT);
        addMethodCallOp("choose", CStandardFunctions.class, "getBinomialCoefficient", CType.DOUBLE, CType.INT, CType.INT);
        addMethodCallOp("permute", CStandardFunctions.class, "getPermutation", CType.DOUBLE, CType.INT, CType.INT);
        addMathFunc("ln", "log", CType.DOUBLE);
        // isnan on a DOUBLE calls Double.isNaN; a second isnan for TIMESTAMP is registered with
        // the time functions.
        addMethodCallOp("isnan", Double.class, "isNaN", CType.BOOL, CType.DOUBLE);

        addPureMethodCallOp("notnan", EvalUtil.class, "isNotNaN", CType.BOOL, CType.DOUBLE);
        addMethodCallOp("log10", EvalUtil.class, "log10", CType.DOUBLE, CType.DOUBLE);
        addMethodCallOp("sign", EvalUtil.class, "sign", CType.INT, CType.DOUBLE);

        addMathFunc2("atan2", "atan2", CType.DOUBLE);

        addMathFunc("sqrt", "sqrt", CType.DOUBLE);
        addMethodCallOp("sqr", EvalUtil.class, "sqr", CType.DOUBLE, CType.DOUBLE);
        addMethodCallOp("cbrt", EvalUtil.class, "cbrt", CType.DOUBLE, CType.DOUBLE);

        // Zero-argument forms return a typed null
        add("blob", new NullOp("blob", CType.BLOB));
        // Each of these names is registered again later with argument signatures, for example bool
        // with STRING or INT, so a call with arguments reaches a conversion and only an empty call
        // reaches NullOp.
        add("bool", new NullOp("bool", CType.BOOL));
        add("double", new NullOp("double", CType.DOUBLE));
        add("int", new NullOp("int", CType.INT));
        add("long", new NullOp("long", CType.LONG));
        add("timestamp", new NullOp("timestamp", CType.TIMESTAMP));
        add("string", new NullOp("string", CType.STRING));


        // eval is registered as a single op instance, which handles its own argument matching.
        add("eval", new Eval());

        // System calls:
        add("_find_equality_indexes", new QueryPlanFunction.CQueryPlanOp());
        add("_rewrite_case_insensitive", new RewritePredicateCaseInsensitive.CRewritePredCaseInsOp());
        add("_rewrite_expr_replace", new RewriteExpressionReplace.CRewriteExpressionOp());
        // compile and compile_unsafe share the Compile class and differ only in the boolean passed
        // to it.
        add("compile", new Compile(false));
        add("compile_unsafe", new Compile(true));

        // increment and decrement use two preset GetAndCrement instances.
        add("increment", GetAndCrement.INCR);
        add("decrement", GetAndCrement.DECR);

        // One-argument functions
        addMathFunc("sinh", "sinh", CType.DOUBLE);
        addMathFunc("cosh", "cosh", CType.DOUBLE);
        addMathFunc("tanh", "tanh", CType.DOUBLE);
        addMathFunc("to_radians", "toRadians", CType.DOUBLE);
        addMathFunc("to_degrees", "toDegrees", CType.DOUBLE);
        addMathFunc("expm1", "expm1", CType.DOUBLE);
        addMathFunc("log1p", "log1p", CType.DOUBLE);

        // round double to long maps directly to Math.round
        addMethodCallOp("round", Math.class, "round", CType.LONG, Purity.PURE, CType.DOUBLE);
        // Two-argument round goes to RoundTo with an INT second argument, and is registered once
        // for each of DOUBLE, LONG and INT as the first argument.
        add("round", RoundTo.class, CType.DOUBLE, CType.INT);
        add("round", RoundTo.class, CType.LONG, CType.INT);
        add("round", RoundTo.class, CType.INT, CType.INT);

        // These preset Random ops carry their own function names, which the single-argument add
        // helper reads.
        add(Random.RANDOM);
        add(Random.SECURE_RANDOM);
        add(Random.GAUSSIAN_RANDOM);
        add(Random.RANDOM_INT);

        // Boolean:
        addMethodCallOp("bool", EvalUtil.class, "castToBool", CType.BOOL, CType.STRING);

        add("bool", Bool.class, CType.INT);
        add("bool", Bool.class, CType.LONG);
        add("bool", Bool.class, CType.DOUBLE);
        add("bool", Identity.class, CType.BOOL);
        add("bool", Bool.class, CType.NULL);
        add("bool", FromBSON.FROM_BOOL);

        // Three Coalesce instances share one class and differ by their Type value: COALESCE,
        // COALESCE_RECURSIVE and CATCH_EXCEPTION.
        add("coalesce", new Coalesce("coalesce", Coalesce.Type.COALESCE));
        add("coalesce_tuples", new Coalesce("coalesce_tuples", Coalesce.Type.COALESCE_RECURSIVE));
        add("catchexception", new Coalesce("catchexception", Coalesce.Type.CATCH_EXCEPTION));

        add(new NullIF());
        add("compile_error", CompileError.OP);

        // Doubles:
        addMethodCallOp("double", EvalUtil.class, "castToDouble", CType.DOUBLE, CType.STRING);
        add("double", Num.DoubleNum.class, CType.INT);
        add("double", Num.DoubleNum.class, CType.LONG);
        add("double", Identity.class, CType.DOUBLE);
        add("double", Num.DoubleNum.class, CType.BOOL);
        add("double", Num.DoubleNum.class, CType.NULL);
        add("double", FromBSON.FROM_DOUBLE);
        // double_notnull accepts only a DOUBLE or a NULL argument; int_notnull and long_notnull
        // below do the same for their own types.
        add("double_notnull", NumNotNull.DoubleNotNull.class, CType.DOUBLE);
        add("double_notnull", NumNotNull.DoubleNotNull.class, CType.NULL);

        // Integers:
        addMethodCallOp("int", EvalUtil.class, "castToInt", CType.INT, CType.STRING);
        add("int", Identity.class, CType.INT);
        add("int", Num.IntNum.class, CType.DOUBLE);
        add("int", Num.IntNum.class, CType.LONG);
        add("int", Num.IntNum.class, CType.BOOL);
        add("int", Num.IntNum.class, CType.NULL);
        add("int", FromBSON.FROM_INT);
        add("int_notnull", NumNotNull.IntNotNull.class, CType.INT);
        add("int_notnull", NumNotNull.IntNotNull.class, CType.NULL);

        // Longs:
        addMethodCallOp("long", EvalUtil.class, "castToLong", CType.LONG, CType.STRING);
        add("long", Num.LongNum.class, CType.INT);
        add("long", Num.LongNum.class, CType.DOUBLE);
        add("long", Num.LongNum.class, CType.BOOL);
        add("long", Num.LongNum.class, CType.NULL);
        add("long", Identity.class, CType.LONG);
        add("long", FromBSON.FROM_LONG);
        add("long_notnull", NumNotNull.LongNotNull.class, CType.LONG);
        add("long_notnull", NumNotNull.LongNotNull.class, CType.NULL);

        // String conversions
        add("string", StringTypeConversion.class, new CType[] { null });
        add("stringbson", FromBSON.FROM_STRING);


        // throw operator
        add("throw", ThrowFunc.class, new CType[] { null });

        add("replace", Replace.class, CType.STRING, CType.STRING, CType.STRING);
        // substr takes a start index and an optional second INT.
        add("substr", SubStr.class, new CType[][] {
                new CType[] { CType.STRING, CType.INT, CType.INT },
                new CType[] { CType.STRING, CType.INT } });
        // strresize and strresizetrunc take the same STRING and INT arguments but are implemented
        // by separate classes.
        add("strresize", StrResize.class, CType.STRING, CType.INT);
        add("strresizetrunc", StrResizeTrunc.class, CType.STRING, CType.INT);
        add("strvarlen", StrVarLen.class, CType.STRING);
        // trim, rtrim and ltrim each have a one-argument form and a form with a second STRING
        // argument.
        add("trim", Trim.class, CType.STRING);
        add("trim", Trim.class, CType.STRING, CType.STRING);
        add("rtrim", RTrim.class, CType.STRING);
        add("rtrim", RTrim.class, CType.STRING, CType.STRING);
        add("ltrim", LTrim.class, CType.STRING);
        add("ltrim", LTrim.class, CType.STRING, CType.STRING);
        add("upper", Upper.class, CType.STRING);
        add("lower", Lower.class, CType.STRING);
        add("randomstring", RandomString.class, CType.INT);
        // inet
        add("inet_aton", InetAton.class, CType.STRING);
        // inet_ntoa accepts either INT or LONG input; inet_aton takes only STRING.
        add("inet_ntoa", InetNtoa.class, CType.INT);
        add("inet_ntoa", InetNtoa.class, CType.LONG);

        // Aggregate-like functions
        add("min", new CMinMaxOp.Min());
        add("max", new CMinMaxOp.Max());

        // Tuple functions:
        add("tuple", new Tuple());
        add("emptytuple", new EmptyTuple());
        add("nulltuple", new NullTuple());
        // _throwunderflow accepts one or two arguments, each slot using the null type entry.
        add("_throwunderflow", ThrowUnderflow.class, new CType[][] { new CType[] { null }, new CType[] { null, null } });
        add("_hasCacheOverflowed", HasCacheOverflowed.class);
        // The three tuple-update variants differ only in their option set: ALLOW_MISSING alone,
        // ALLOW_EXTRA alone, or both together.
        add(new CTupleUpdateOp("new_tuple", EnumSet.of(CTupleUpdateOp.Options.ALLOW_MISSING)));
        add(new CTupleUpdateOp("new_tuple_subset", EnumSet.of(CTupleUpdateOp.Options.ALLOW_EXTRA)));
        add(new CTupleUpdateOp("new_tuple_subset_loose",
                EnumSet.of(CTupleUpdateOp.Options.ALLOW_EXTRA, CTupleUpdateOp.Options.ALLOW_MISSING)));
        add(new RandomTuple());
        // andall, orall and xorall map to the three preset CAndOrOp instances.
        add("andall", CAndOrOp.AND);
        add("orall", CAndOrOp.OR);
        add("xorall", CAndOrOp.XOR);

        // Blob functions:
        add("length", BlobSize.class, CType.BLOB);
        addMethodCallOp("blob", EvalUtil.class, "toBlob", CType.BLOB, CType.STRING);

        // List functions:
        add(ListIntersectionFunctions.INTERSECT_OP.getFunctionName(), ListIntersectionFunctions.INTERSECT_OP);
        add(ListIntersectionFunctions.HAS_INTERSECTION_OP.getFunctionName(), ListIntersectionFunctions.HAS_INTERSECTION_OP);

        // Time functions:
        add("now", new Now());

        // timestamp has three argument forms: a STRING to parse, a BOOL with three INTs, and a
        // BOOL with five INTs and a DOUBLE.
        addPureMethodCallOp("timestamp", TimestampOps.class, "parse", CType.TIMESTAMP, CType.STRING);
        addPureMethodCallOp("timestamp", TimestampOps.class, "timestamp", CType.TIMESTAMP, CType.BOOL, CType.INT, CType.INT, CType.INT);
        addPureMethodCallOp("timestamp", TimestampOps.class, "timestamp", CType.TIMESTAMP,
                CType.BOOL, CType.INT, CType.INT, CType.INT, CType.INT, CType.INT, CType.DOUBLE);

        addPureMethodCallOp("from_unixtime", TimestampOps.class, "fromUnixtime", CType.TIMESTAMP, CType.DOUBLE);

        // milliseconds accepts INT, LONG or DOUBLE; the seconds to weeks functions below accept
        // only INT or DOUBLE.
        addPureMethodCallOp("milliseconds", TimestampOps.class, "milliseconds", CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("milliseconds", TimestampOps.class, "milliseconds", CType.TIMESTAMP, CType.LONG);
        addPureMethodCallOp("milliseconds", TimestampOps.class, "milliseconds", CType.TIMESTAMP, CType.DOUBLE);


        addPureMethodCallOp("seconds", TimestampOps.class, "seconds", CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("seconds", TimestampOps.class, "seconds", CType.TIMESTAMP, CType.DOUBLE);
        addPureMethodCallOp("minutes", TimestampOps.class, "minutes", CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("minutes", TimestampOps.class, "minutes", CType.TIMESTAMP, CType.DOUBLE);
        addPureMethodCallOp("hours", TimestampOps.class, "hours", CType.TIMESTAMP, CType.DOUBLE);
        addPureMethodCallOp("hours", TimestampOps.class, "hours", CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("days", TimestampOps.class, "days", CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("days", TimestampOps.class, "days", CType.TIMESTAMP, CType.DOUBLE);
        addPureMethodCallOp("weeks", TimestampOps.class, "weeks", CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("weeks", TimestampOps.class, "weeks", CType.TIMESTAMP, CType.DOUBLE);

        // TIMESTAMP versions of isnan and notnan, overloading the DOUBLE forms registered with the
        // math functions.
        addPureMethodCallOp("isnan", TimestampOps.class, "isNaN", CType.BOOL, CType.TIMESTAMP);
        addPureMethodCallOp("notnan", TimestampOps.class, "isNotNaN", CType.BOOL, CType.TIMESTAMP);

        // Each get_ function has a one-argument TIMESTAMP form bound with addMethodCallOp and a
        // TIMESTAMP plus STRING form bound with addPureMethodCallOp.
        addMethodCallOp("get_second", TimestampOps.class, "getSecond", CType.DOUBLE, CType.TIMESTAMP);
        addPureMethodCallOp("get_second", TimestampOps.class, "getSecond", CType.DOUBLE, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_millisecond", TimestampOps.class, "getMilliSecond", CType.DOUBLE, CType.TIMESTAMP);
        addPureMethodCallOp("get_millisecond", TimestampOps.class, "getMilliSecond", CType.DOUBLE, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_minute", TimestampOps.class, "getMinute", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_minute", TimestampOps.class, "getMinute", CType.INT, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_hour", TimestampOps.class, "getHour", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_hour", TimestampOps.class, "getHour", CType.INT, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_day_of_week", TimestampOps.class, "getDayOfWeek", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_day_of_week", TimestampOps.class, "getDayOfWeek", CType.INT, CType.TIMESTAMP, CType.STRING);
        // get_day_of_week, like get_day_of_year below, also takes three INT arguments in place of
        // a timestamp.
        addMethodCallOp("get_day_of_week", TimestampOps.class, "getDayOfWeek", CType.INT, CType.INT, CType.INT, CType.INT);
        addMethodCallOp("get_month", TimestampOps.class, "getMonth", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_month", TimestampOps.class, "getMonth", CType.INT, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_day_of_month", TimestampOps.class, "getDayOfMonth", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_day_of_month", TimestampOps.class, "getDayOfMonth", CType.INT, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP);
        // get_quarter has four forms, built from the TIMESTAMP with optional STRING and optional
        // INT arguments.
        addMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP, CType.STRING);
        addPureMethodCallOp("get_quarter", TimestampOps.class, "getQuarter", CType.INT, CType.TIMESTAMP, CType.STRING, CType.INT);
        addMethodCallOp("get_year", TimestampOps.class, "getYear", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_year", TimestampOps.class, "getYear", CType.INT, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, CType.TIMESTAMP);
        addPureMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, CType.TIMESTAMP, CType.STRING);
        addMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, CType.INT, CType.INT, CType.INT);
        // get_day_of_year is also callable with no arguments, using the EMPTY signature.
        addMethodCallOp("get_day_of_year", TimestampOps.class, "getDayOfYear", CType.INT, EMPTY);

        // Every set_ function takes a TIMESTAMP plus the new field value and returns a TIMESTAMP;
        // only set_second takes its value as a DOUBLE.
        addPureMethodCallOp("set_second", TimestampOps.class, "setSecond", CType.TIMESTAMP, CType.TIMESTAMP, CType.DOUBLE);
        addPureMethodCallOp("set_minute", TimestampOps.class, "setMinute", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("set_hour", TimestampOps.class, "setHour", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("set_day_of_week", TimestampOps.class, "setDayOfWeek", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("set_month", TimestampOps.class, "setMonth", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("set_day_of_month", TimestampOps.class, "setDayOfMonth", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);
        addPureMethodCallOp("set_year", TimestampOps.class, "setYear", CType.TIMESTAMP, CType.TIMESTAMP, CType.INT);

        addPureMethodCallOp("to_seconds", TimestampOps.class, "toSeconds", CType.DOUBLE, CType.TIMESTAMP);
        // to_milliseconds binds to the method named Timestamp_toMsecs and returns LONG, while
        // to_seconds returns DOUBLE.
        addPureMethodCallOp("to_milliseconds", TimestampOps.class, "Timestamp_toMsecs", CType.LONG, CType.TIMESTAMP);

        // today, today_utc and the zero-argument timezoneoffset are registered with EMPTY
        // signatures and take no input.
        addMethodCallOp("today", TimestampOps.class, "today", CType.TIMESTAMP, EMPTY);
        addMethodCallOp("today_utc", TimestampOps.class, "todayUTC", CType.TIMESTAMP, EMPTY);
        addMethodCallOp("timezoneoffset", TimestampOps.class, "timezoneOffset", CType.TIMESTAMP, EMPTY);
        addMethodCallOp("timezoneoffset", TimestampOps.class, "timezoneOffset", CType.TIMESTAMP, CType.TIMESTAMP);
        addPureMethodCallOp("isinterval", TimestampOps.class, "isInterval", CType.BOOL, CType.TIMESTAMP);

        // strptime and both parse_time forms take STRING inputs; format_time takes a TIMESTAMP
        // plus one or two STRING arguments.
        add("strptime", StrPTimeExpr.class, CType.STRING, CType.STRING);
        add("format_time", FormatTime.class, CType.TIMESTAMP, CType.STRING);
        add("format_time", FormatTime.class, CType.TIMESTAMP, CType.STRING, CType.STRING);
        add("parse_time", ParseTime.class, CType.STRING, CType.STRING);
        add("parse_time", ParseTime.class, CType.STRING, CType.STRING, CType.STRING, CType.STRING, CType.STRING);

        addPureMethodCallOp("strpinterval", TimestampOps.class, "strpinterval", CType.TIMESTAMP, CType.STRING, CType.STRING);
        addPureMethodCallOp("interval", TimestampOps.class, "interval", CType.TIMESTAMP, CType.STRING);

        // The resolver passed here fixes the result type at STRING for both the one- and
        // two-argument strftime forms.
        addMethodCallOp("strftime", StrFTime.class, "compute", new StrFTimeTypeResolver(), CType.STRING, CType.TIMESTAMP);
        addMethodCallOp("strftime", StrFTime.class, "compute", new StrFTimeTypeResolver(), CType.STRING, CType.TIMESTAMP, CType.STRING);

        addMethodCallOp("date", TimestampOps.class, "date", CType.TIMESTAMP, CType.TIMESTAMP);
        addMethodCallOp("time", TimestampOps.class, "time", CType.TIMESTAMP, CType.TIMESTAMP);

        addMethodCallOp("sleep", TimestampOps.class, "sleep", CType.TIMESTAMP, CType.TIMESTAMP);
        addMethodCallOp("nanotime", TimestampOps.class, "nanotime", CType.LONG, EMPTY);

        // from_gmtime and from_localtime share the argument signature defined as
        // TimestampOps.FROMTIME_ARGS.
        addMethodCallOp("from_gmtime", TimestampOps.class, "fromGMTime", CType.TIMESTAMP, TimestampOps.FROMTIME_ARGS);
        addMethodCallOp("from_localtime", TimestampOps.class, "fromLocalTime", CType.TIMESTAMP, TimestampOps.FROMTIME_ARGS);

        // Error flow functions:
        addMethodCallOp("error", EvalUtil.class, "error", CType.BOOL, CType.STRING);

        add("calljava", new CallJava());

        // finance
        addMethodCallOp("black_scholes", BlackScholes.class, "compute", CType.DOUBLE,
                new CType[][] {
                        new CType[] { CType.STRING, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.TIMESTAMP },
                        new CType[] { CType.STRING, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.TIMESTAMP, CType.TIMESTAMP }
                });
        addMethodCallOp("compound_interest", CompoundInterest.class, "compute", CType.DOUBLE,
                new CType[][] {
                        new CType[] {CType.DOUBLE, CType.DOUBLE, CType.DOUBLE},
                        new CType[] {CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE}
                });

        // bitwise functions with ints
        add("bitand", CBitOp.And.class, CBitOp.INT2);
        add("bitor", CBitOp.Or.class, CBitOp.INT2);
        add("bitxor", CBitOp.Xor.class, CBitOp.INT2);
        add("bitnot", CBitOp.Not.class, CType.INT);
        add("lshift", CBitOp.LShift.class, CBitOp.INT2);
        add("rshift", CBitOp.RShift.class, CBitOp.INT2);
        add("unsignedrshift", CBitOp.UnsignedRShift.class, CBitOp.INT2);

        // Bitwise functions with longs
        add("bitand", CBitOp.And.class, CBitOp.LONG2);
        add("bitor", CBitOp.Or.class, CBitOp.LONG2);
        add("bitxor", CBitOp.Xor.class, CBitOp.LONG2);
        add("bitnot", CBitOp.Not.class, CType.LONG);
        add("lshift", CBitOp.LShift.class, CBitOp.LONG2);
        add("rshift", CBitOp.RShift.class, CBitOp.LONG2);
        add("unsignedrshift", CBitOp.UnsignedRShift.class, CBitOp.LONG2);

        // hint_re takes a single STRING through QueryHint.
        add("hint_re", QueryHint.class, CType.STRING);

        add("hash", new Hash());

        // node config
        add("_setDynvar", SetDynvar.class,
                new CType[][] {
                        new CType[] { CType.STRING, CType.BOOL },
                        new CType[] { CType.STRING, CType.INT },
                        new CType[] { CType.STRING, CType.DOUBLE },
                        new CType[] { CType.STRING, CType.STRING },
                        new CType[] { CType.STRING, CType.LONG }
                });

        // These node and environment getters mostly take no arguments; getErrorType,
        // getErrorAction, getTableSize, getClientIP and getResourceAbsolutePath take a STRING.
        add("getNodeName", GetNodeName.class, EMPTY);
        add("getErrorType", GetErrorType.class, CType.STRING);
        add("getErrorAction", GetErrorAction.class, CType.STRING);
        add("getTableSize", GetTableSize.class, CType.STRING);
        add("getParallelRoot", GetParallelRoot.class, NO_ARGS);

        // getPath accepts no arguments, a STRING, or a STRING and a BOOL.
        add("getPath", GetPath.class,
                new CType[][] {
                        new CType[] { },
                        new CType[] { CType.STRING },
                        new CType[] { CType.STRING, CType.BOOL }
                });
        add("getContainer", GetContainer.class, EMPTY);
        add("getHostName", GetHostName.class, EMPTY);
        add("getAllHostIPs", GetAllHostIPs.class, EMPTY);
        add("getLeadershipStatus", GetLeadershipStatus.class, EMPTY);
        add("getServerURI", GetServerURI.class, EMPTY);
        add("getTupleId", GetTupleId.class, EMPTY);
        add("getClientIP", GetClientIp.class, CType.STRING);
        add("getResourceAbsolutePath", GetResourceAbsolutePath.class, CType.STRING);

        // caching
        add("clearCachedExprEvaluators", ClearCachedExprEvaluators.class);
        add("getCachedExprEvaluatorsStringRep", GetCachedExprEvaluators.class);

        // Time Control
        add("advanceTimeBy", TimeControllingFunctions.AdvanceBy.class, CType.LONG);
        add("advanceTimeTo", TimeControllingFunctions.AdvanceTo.class, CType.TIMESTAMP);
        add("getTargetTime", TimeControllingFunctions.GetTargetTime.class, EMPTY);
        add("getModuleGeneratedClassName", GetModuleClassName.class, EMPTY);
        add("getStorageMethod", GetStorageMethod.class, EMPTY);
        add("getTransactionIsolationLevel", GetTxnIsolationLevel.class, EMPTY);

        // Both compiler-property functions take and return STRING and are flagged PURE.
        addMethodCallOp("getSetCompilerProperty", CompilerProperty.class, "getSetCompilerProperty", CType.STRING, Purity.PURE, CType.STRING);
        addMethodCallOp("getCompilerProperty", CompilerProperty.class, "getCompilerProperty", CType.STRING, Purity.PURE, CType.STRING);

        // IDs
        add("uuid", Uuid.class, EMPTY);

        // regex
        add("regexmatch", StringFunctions.RegexMatch.class, CType.STRING, CType.STRING );
        add("regexmatch_ignorecase", StringFunctions.RegexMatchIgnoreCase.class, CType.STRING, CType.STRING);

        add("regextuple", new StringFunctions.RegexTuple());

        // format
        add("format", new StringFunctions.MsgFormatOp());

        // system
        add(SystemStringOp.PROPERTY.getFunctionName(), SystemStringOp.PROPERTY);
        add(SystemStringOp.ENVIRONMENT.getFunctionName(), SystemStringOp.ENVIRONMENT);

        add("isError", new IsErrorOp());

        // list-manipulation functions
        // List construction functions:
        add("maplist", new MapList());
        add("maplist_loose", new MapList(true));
        add("foldleft", new FoldList("foldleft", true));
        add("foldright", new FoldList("foldright", false));
        add("list", new List());
        add("nulllist", new NullList());
        add("emptylist", new EmptyList());

        // list op functions:
        add("length", new Length());
        add("firstelement", new FirstElement());
        add("lastelement", new LastElement());
        add("concat", new com.melnodor.sb.functions.Concat());
        add("mergelist", new MergeList());
        add("filterlist", new FilterList());
        add("sublist", new SubList());
        add("append", new Append());
        add("prepend", CAnyListOp.ModifyListOp.PREPEND);
        add("insertelement", CAnyListOp.ModifyListOp.INSERT);
        add("removeelement", CAnyListOp.ModifyListOp.REMOVE);
        add("replaceelement", CAnyListOp.ModifyListOp.SET);
        add("replaceelement", new ReplaceElement());
        add("reverse", CAnyListOp.UnaryListOp.REVERSE);
        add("filternull", CAnyListOp.UnaryListOp.FILTER_NULL);
        add("sort", CAnyListOp.UnaryListOp.SORT);
        add("sort", new Sort());
        add("shuffle", new Shuffle());
        add("unique", CAnyListOp.UnaryListOp.UNIQUE);
        add("zip", new Zip());
        add("unzip", new Unzip());
        // A list form of lower, alongside the STRING lower registered earlier.
        add("lower", CAnyListOp.LOWER_LIST);
        add(new ListDotProductOp());

        // List Search Functions:
        add(new CAnyListOp.FirstIndexFunc());
        add(new CAnyListOp.LastIndexFunc());
        add(new CAnyListOp.ContainsFunc());

        // name epoch time
        add(new LiteralOp("epoch", CValue.literal(Timestamp.msecs(0, 0))));

        // Primitive type values
        add(new LiteralOp("maxint", CValue.literal(Integer.MAX_VALUE)));
        add(new LiteralOp("minint", CValue.literal(Integer.MIN_VALUE)));

        add(new LiteralOp("maxlong", CValue.literal(Long.MAX_VALUE)));
        add(new LiteralOp("minlong", CValue.literal(Long.MIN_VALUE)));

        add(new LiteralOp("maxdouble", CValue.literal(Double.MAX_VALUE)));
        // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, so mindouble is a
        // value just above zero, not the most negative double.
        add(new LiteralOp("mindouble", CValue.literal(Double.MIN_VALUE)));

        // JSON
        add("jsonpath", new JsonPath());

        // tojson uses a preset op; the parse functions and the BSON functions below are fresh
        // instances.
        add("tojson", ToJSON.TO_JSON_OP);
        add("parsejson", new ParseJSON());
        add("parsecsv", new ParseCSV());
        add("parsejson_loose", new ParseJSONLoose());

        add("tobson", new ToBSON());
        add("frombson", new FromBSON());
        add("listbson", new ListBSON());
        add("tuplebson", new TupleBSON());
        add("putbson", new PutBSON());
        add("addbson", new AddBSON());
        add("removebson", new RemoveBSON());

        addMethodCallOp("bsontojson", BSONUtil.class, "toJSON", CType.STRING, CType.BLOB);
        addMethodCallOp("jsontobson", BSONUtil.class, "fromJSON", CType.BLOB, CType.STRING);
        // findbson has two overloads, looking a field up by STRING name or by INT position.
        addMethodCallOp("findbson", BSONUtil.class, "indexFieldByName", CType.BLOB, CType.BLOB, CType.STRING);
        addMethodCallOp("findbson", BSONUtil.class, "indexFieldByPosition", CType.BLOB, CType.BLOB, CType.INT);
        addMethodCallOp("lenbson", BSONUtil.class, "length", CType.INT, CType.BLOB);
        // splitbson returns a list of BLOBs and joinbson takes such a list back to one BLOB.
        addMethodCallOp("splitbson", BSONUtil.class, "split", CListType.forType(CType.BLOB), CType.BLOB);
        addMethodCallOp("joinbson", BSONUtil.class, "join", CType.BLOB, CListType.forType(CType.BLOB));
        addMethodCallOp("namebson", BSONUtil.class, "name", CType.STRING, CType.BLOB);

        add("version", new Version());

        // Both _sequence forms are IMPURE, since each call changes the shared _SEED counter; the
        // INT form binds to the one-argument getSeq.
        addMethodCallOp("_sequence", CStandardFunctions.class, "getSeq", CType.INT, Purity.IMPURE);
        addMethodCallOp("_sequence", CStandardFunctions.class, "getSeq", CType.INT, Purity.IMPURE, CType.INT);

        // These three are zero-argument functions bound to the constant getters defined at the end
        // of this class.
        addMethodCallOp("nan", CStandardFunctions.class, "getNan", CType.DOUBLE);
        addMethodCallOp("positive_infinity", CStandardFunctions.class, "getPositiveInfinity", CType.DOUBLE);
        addMethodCallOp("negative_infinity", CStandardFunctions.class, "getNegativeInfinity", CType.DOUBLE);

        // range accepts one, two or three INT arguments.
        add("range", Range.class,
                new CType[][] {
                        new CType[] { CType.INT },
                        new CType[] { CType.INT, CType.INT },
                        new CType[] { CType.INT, CType.INT, CType.INT }
                });

        // Each configuration-parameter op supplies its own function name.
        add(new GetConfParameter());
        add(new GetBooleanConfParameter());
        add(new GetIntConfParameter());
        add(new GetLongConfParameter());
        add(new GetDoubleConfParameter());

        // split and regexsplit share the Split class; the boolean is true only for regexsplit.
        add(new Split("split", false));
        add(new Split("regexsplit", true));
        add(new StringFunctions.RegexReplaceOp());
        // Join is registered under its own name and again as joinlist, each with its own instance.
        add(new Join());
        add("joinlist", new Join());

        // great_circle_distance takes four DOUBLE arguments and returns DOUBLE.
        addPureMethodCallOp("great_circle_distance", GreatCircleDistance.class, "greatCircleDistance", CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.DOUBLE);

        // BrokenOps instances are added last and only when the benchmark ENABLE_ASSERTIONS
        // property is set.
        if (IS_TEST_ENV) {
            for (COp op : BrokenOps.INSTANCES) {
                add(op.getFunctionName(), op);
            }
        }
    }

    /**
     * Returns true for this table and for any child made by createChild.
     */
    @Override
    protected boolean canCoerceAllArguments() {
        return true;
    }

    /**
     * Registers an op under the name it reports itself, so the name is not repeated at the call
     * site.
     */
    private void add(COp op) {
        add(op.getFunctionName(), op);
    }

    /**
     * Backs the typed-null functions such as int() or string(); the result type is fixed when the
     * op is built.
     */
    private class NullOp extends CFunctionOp {

        private final CType type;

        public NullOp(String functionName, CType type) {
            super(functionName);
            this.type = type;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Returns 0 for an empty argument list and Long.MAX_VALUE for any other, so, as the
            // typed-null comment in the constructor says, this op is meant only for calls without
            // arguments.
            return (0 == args.length) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The location, context and arguments are ignored; each call yields a fresh null of
            // the stored type from createNullValue.
            return type.createNullValue();
        }
    }

    /**
     * Named constant such as epoch or maxint; it scores like NullOp, so only a zero-argument call
     * fits it.
     */
    private class LiteralOp extends COp {
        private final String name;

        private final CValue literal;

        public LiteralOp(String name, CValue literal) {
            this.literal = literal;
            this.name = name;
        }

        @Override
        protected String getFunctionName() {
            return name;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            return (0 == args.length) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // Returns the same stored CValue object on every instantiation rather than a copy.
            return literal;
        }
    }

    /**
     * Builds a MethodCall on the given module expression with the given method name.
     */
    public static MethodCall callGetter(Expr module, String name) {
        return new MethodCall(module, name);
    }

    /**
     * Replaces the counter and returns its previous value atomically; with the counter at 5,
     * getSeq(10) returns 5 and the next getSeq() returns 10.
     */
    public static int getSeq(int newVal) {
        return _SEED.getAndSet(newVal);
    }

    public static int getSeq() {
        // Returns the current value and then adds one; after Integer.MAX_VALUE the counter wraps
        // to Integer.MIN_VALUE, as AtomicInteger arithmetic does.
        return _SEED.getAndIncrement();
    }

    @PureFunction
    public static double getNan() {
        return Double.NaN;
    }

    @PureFunction
    public static double getPositiveInfinity() {
        return Double.POSITIVE_INFINITY;
    }

    @PureFunction
    public static double getNegativeInfinity() {
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Negative input gives NaN; 0 leaves the loop unrun and gives 1.0, and 5 gives 120.0, while
     * from 171 upward the product exceeds the double range and becomes Infinity.
     */
    @PureFunction
    public static double getFactorial(int n) {
        if (n < 0)
            return Double.NaN;
        double ret = 1.0;
        for (int i=1; i<=n; i++)
            ret *= i;
        return ret;
    }

    /**
     * Out-of-range k, including any k when n is negative, gives 0.0, and k of 0 or n gives 1.0
     * without looping.
     */
    @PureFunction
    public static double getBinomialCoefficient(int n, int k) {
        if (k < 0 || k > n)
            return 0.0;
        if (k == 0 || k == n)
            return 1.0;
        // Take advantage of symmetry
        if (k > n - k)
            k = n - k;
        double ret = 1.0;
        for (int i = 0; i < k; i++) {
            // Multiplying then dividing each step keeps ret at C(n,i+1) after step i: for n=5, k=2
            // it goes 5, 5, 20, 10, giving 10.
            ret *= n - i; // numerator
            ret /= i + 1; // denominator
            // Handle overflow
            if (Double.compare(ret, Double.POSITIVE_INFINITY) == 0)
                break;
        }
        return ret;
    }

    /**
     * Multiplies the k falling terms n, n-1, down to n-k+1, stopping early once the product
     * reaches Infinity; k of 0 gives 1.0 and P(5,2) gives 5 times 4, which is 20.0.
     */
    @PureFunction
    public static double getPermutation(int n, int k) {
        // Out-of-range k, including any k when n is negative, returns 0.0 before the loop.
        if (k < 0 || k > n)
            return 0.0;
        double ret = 1.0;
        for (int i = n; i > (n - k); i--) { 
            ret *= i;
            if (Double.compare(ret, Double.POSITIVE_INFINITY) == 0)
                break;
        }
        return ret;
    }

}
