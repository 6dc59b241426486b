package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.CTypedOp;
import com.melnodor.sb.expr.runtime.BSONReader;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * An implementation of COp representing the
 * EPL frombson() function.
 * <p/>
 * Given a blob argument blob and a type argument type, frombson reads the BSON encoded value in blob
 * and returns it as a value of the given type.
 */
public class FromBSON extends COp {

    /** Function name. */
    public static final String NAME = "frombson";


    /**
     * An implementation of the CTypedOp which supports frombson for all types that
     * have only a single blob argument (the type argument can be implied by the
     * return type).
     */
    private static class SingleArg extends CTypedOp {
        private final CType type;
        private final String utilMethodName;

        /**
         * The return type is fixed here, so the only argument is the blob; no type argument is
         * needed.
         */
        public SingleArg(String functionName, CType ret, String utilMethodName) {
            super(functionName, new CType[] { CType.BLOB });
            this.type = ret;
            this.utilMethodName = utilMethodName;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return new BasicFromBSON(loc, getFunctionName(), utilMethodName, args[0], type);
        }
    };


    /** Frombson function capable of taking bson as int. */
    public static COp FROM_INT = new SingleArg("int", CType.INT, "peekInt");
    /** Frombson function capable of taking bson as double. */
    public static COp FROM_DOUBLE = new SingleArg("double", CType.DOUBLE, "peekDouble");
    /** Frombson function capable of taking bson as long. */
    public static COp FROM_LONG = new SingleArg("long", CType.LONG, "peekLong");
    /** Frombson function capable of taking bson as boolean. */
    public static COp FROM_BOOL = new SingleArg("bool", CType.BOOL, "peekBool");
    /** Frombson function capable of taking bson as string. */
    public static final String FROM_STRING_NAME = "stringbson";
    /**
     * This one uses its own name constant instead of the bare type name the others use.
     */
    public static COp FROM_STRING = new SingleArg(FROM_STRING_NAME, CType.STRING, "peekString");


    /*
     * Tuples, lists and functions require the second argument, the type argument,
     * so they have no single-argument specialization.
     */

    /**
     * An implementation of FromBSON specific to tuples.
     */
    private static class TupleFromBSON extends BasicFromBSON {

        public TupleFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
            super(loc, "frombson", "peekTuple", mainChild, typeChild);
        }

        @Override
        protected Expr callReaderGetter(VarDecl reader) {
            // The schema comes from the result type, which is the type argument's type.
            return reader.call(utilMethodName, CG.literal(getType().createCompleteDataType().getSchema()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new TupleFromBSON(getLocation(), children.get(0), children.get(1));
        }

    }

    /**
     * An implementation of FromBSON specific to functions (lambdas).
     */
    private static class FunctionFromBSON extends BasicFromBSON {

        public FunctionFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
            super(loc, "frombson", "peekFunction", mainChild, typeChild);
        }

        @Override
        protected Expr callReaderGetter(VarDecl reader) {
            // Functions need both the argument schema and the return type to be rebuilt.
            return reader.call(utilMethodName,
                    CG.literal(getType().createCompleteDataType().getArgumentSchema()),
                    CG.literal(getType().createCompleteDataType().getReturnType()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new FunctionFromBSON(getLocation(), children.get(0), children.get(1));
        }

    }


    /**
     * An implementation of FromBSON specific to lists.
     */
    private static class ListFromBSON extends BasicFromBSON {

        public ListFromBSON(Location loc, AggregateExpr mainChild, AggregateExpr typeChild) {
            super(loc, "frombson", "peekList", mainChild, typeChild);
        }

        @Override
        protected Expr callReaderGetter(VarDecl reader) {
            // Lists only need the element type; the list type itself is implied.
            return reader.call(utilMethodName,
                    CG.literal(getType().createCompleteDataType().getElementType()));
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new ListFromBSON(getLocation(), children.get(0), children.get(1));
        }

    }

    /** Function that generates a BasicFromBSON. */
    private static interface FromBSONFactory extends DataType.Registry.Functor {

        /** Generates a BasicFromBSON. */
        public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg);

    }


    /**
     * A basic implementation of FromBSON which can handle int, bool, blob, etc.
     */
    private static class BasicFromBSON extends CFunction {

        protected final String functionName;
        protected final String utilMethodName;

        /**
         * Create a new BasicFromBSON.
         *
         * @param loc AstParser source file location.
         * @param functionName Name of this function.
         * @param utilMethodName Name of the BSONReader peek method that we are mapping.
         * @param mainChild The main child of this expression.
         * @param typeChild The type argument of this expression.
         */
        public BasicFromBSON(Location loc, String functionName, String utilMethodName,
                             AggregateExpr mainChild, AggregateExpr typeChild) {
            // The result type is taken from the type argument, which stays as a second child.
            super(loc, typeChild.getType(), mainChild, typeChild);
            this.utilMethodName = utilMethodName;
            this.functionName = functionName;
        }


        @Override
        public String getFunctionName() {
            return functionName;
        }

        @Override
        public boolean exprEquals(TypedExpr other) {
            // Instances differ by function name even with equal children, so the name takes part
            // in equality and hashing.
            return super.exprEquals(other)
                && getFunctionName().equals(((BasicFromBSON)other).getFunctionName());
        }
        
        private int hashVal = 0;
        /**
         * A separate flag is used because 0 is a valid hash value and cannot serve as the "not
         * computed" marker.
         */
        private boolean computed = false;

        /* @see com.melnodor.sb.expr.AggregateExpr#exprHashCode() */
        @Override
        public int exprHashCode() {
            if (computed) {
                return hashVal;
            }
            
            computed = true;
            return hashVal = super.exprHashCode() * 17 + functionName.hashCode() ;
        }

        /**
         * Single-child form for SingleArg, where the result type is given directly instead of read
         * from a type argument.
         */
        public BasicFromBSON(Location loc, String functionName, String utilMethodName,
                             AggregateExpr mainChild, CType type) {
            super(loc, type, mainChild);
            this.utilMethodName = utilMethodName;
            this.functionName = functionName;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            final CVarDecl result = new CVarDecl( getType() );
            CValue child = getChild(0).calculate(genCtxt);

            result.addTo(genCtxt);

            // Handle nulls
            genCtxt = genCtxt.startIf(child.nullExpr());
            // A null blob gives a typed null without creating a reader.
            result.assignFrom(genCtxt, getType().createNullValue());
            genCtxt = genCtxt.addElse();

            // Create the reader object
            VarDecl reader = new VarDecl(BSONReader.class, CG.unique("reader"),
                                         new New(BSONReader.class, child.componentRef(0)));
            genCtxt.add(reader);

            // Handle nulls
            genCtxt = genCtxt.startIf(reader.call("isNull"));
            result.assignFrom(genCtxt, getType().createNullValue());
            genCtxt = genCtxt.addElse();

            // Call the peek method in the reader
            VarDecl javaVersion = new VarDecl(getType().getExternalExpressionType(), null, callReaderGetter(reader));
            genCtxt.add(javaVersion);
            result.assignFrom(genCtxt, getType()
                .fromExternalExpression(genCtxt, javaVersion, EvalException.class));

            // Two endIf calls close the two nested null checks above.
            genCtxt = genCtxt.endIf(); // null
            genCtxt = genCtxt.endIf(); // null

            return result;
        }

        /**
         * Creates the java expression for a call to the peek method.
         * Used by subclasses to set up more complex calls to the reader.
         */
        protected Expr callReaderGetter(VarDecl reader) {
            // Tuples need their schema passed to the peek method, so TupleFromBSON must override
            // this.
            assert !utilMethodName.equals("peekTuple");
            return reader.call(utilMethodName);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        public boolean isCacheable() {
            return true;
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // One child means the SingleArg form with a fixed type; two children keep the type
            // argument.
            if (children.size() == 1) {
                return new BasicFromBSON(getLocation(), getFunctionName(), utilMethodName, children.get(0), getType());
            }
            return new BasicFromBSON(getLocation(), getFunctionName(), utilMethodName, children.get(0), children.get(1));
        }

    }

    /** Implementation of a FromBSONFactory that generates a BasicFromBSON. */
    private static class BasicFromBSONFactory implements FromBSONFactory {
        String utilMethodName;

        /** Creates a FromBSONFactory for a BasicFromBSON with the provided peek method name. */
        public BasicFromBSONFactory(String utilMethodName) {
            this.utilMethodName = utilMethodName;
        }

        @Override
        public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
            return new BasicFromBSON(loc, FromBSON.NAME, utilMethodName, arg, typeArg);
        }
    };


    /** Registry of FromBSONFactories by data type. */
    private static DataType.Registry<FromBSONFactory> registry = new DataType.Registry<FromBSONFactory>();
    static {
        registry.register(DataType.INT, new BasicFromBSONFactory("peekInt"));
        registry.register(DataType.LONG, new BasicFromBSONFactory("peekLong"));
        registry.register(DataType.DOUBLE, new BasicFromBSONFactory("peekDouble"));
        registry.register(DataType.BOOL, new BasicFromBSONFactory("peekBool"));
        registry.register(DataType.TIMESTAMP, new BasicFromBSONFactory("peekTimestamp"));
        registry.register(DataType.STRING, new BasicFromBSONFactory("peekString"));
        registry.register(DataType.BLOB, new BasicFromBSONFactory("peekBlob"));

        registry.register(DataType.TUPLE, new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new TupleFromBSON(loc, arg, typeArg);
            }
        });
        registry.register(DataType.LIST, new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new ListFromBSON(loc, arg, typeArg);
            }
        });
        registry.register(DataType.FUNCTION, new FromBSONFactory() {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                return new FunctionFromBSON(loc, arg, typeArg);
            }
        });

        // Capture types are registered but not supported
        registry.register(Arrays.asList(new DataType[] {DataType.CAPTURE}), new BasicFromBSONFactory("") {
            @Override
            public AggregateExpr getExpr(Location loc, AggregateExpr arg, AggregateExpr typeArg) {
                throw new RuntimeException("not supported");
            }
        });

        // Must come after every register call.
        registry.finishedRegistering();
    }


    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {

        // args[0] is the blob and args[1] is the type argument; score has already ensured there
        // are exactly two.
        return registry.get(args[1].getType().getDataType()).getExpr(loc, args[0], args[1]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 2) {
            return Long.MAX_VALUE;
        }
        if (args[0].getType().getDataType() != DataType.BLOB) {
            return Long.MAX_VALUE;
        }
        // Rejects captures anywhere in the type, including nested ones, so the CAPTURE factory is
        // never reached through a scored call.
        if (SchemaUtil.hasCapture(args[1].getType().createCompleteDataType())) {
            return Long.MAX_VALUE;
        }
        // Zero is the best score; Long.MAX_VALUE means no match.
        return 0;
    }
}
