/*
 * Generates, compiles and instantiates a SimpleExprsCalculator subclass that evaluates a
 * projection's expressions over an input row into a fresh output tuple.
 * createCalculatorWithCaching hands a Builder to BinDirManager, whose buildArtifact runs
 * preGenSetup (binding and validating expressions, deriving the output schema and, unless
 * alwaysRefresh, a per-expression field-dependency table) and then generate, which emits the
 * overriding methods. The class name embeds an MD5 of the projection, input schema and populator
 * hash. encode, toSet and decode convert between changed-field indices and the bitmap that
 * doCalculate reads to skip expressions whose inputs did not change.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.cg.CG.BOOL_TRUE;
import static com.melnodor.sb.codegen.cg.Type.BOOLEAN;
import static com.melnodor.sb.codegen.cg.expr.Op.EQ;
import static com.melnodor.sb.codegen.cg.expr.Op.NOT;
import static com.melnodor.sb.codegen.cg.expr.Op.OR;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.IllegalFunctionInProjectionException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CGCompilationResults;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.ClassInitializerBlock;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.visitor.FunctionsSearchVisitor;
import com.melnodor.sb.expr.visitor.IndicesReturningNeededFieldsSearch;
import com.google.common.collect.Sets;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public class SimpleExprsCalculatorGen  {
    /** Argument indices of the generated doCalculate method. */
    static final int MOD_IDX = 2;
    static final int DYNVAR_IDX = 3;
    static final int CONST_IDX = 4;

    /**
     * Prefix of every generated calculator class name; the constructor appends DEFAULT_NAME and
     * the MD5 digest to it.
     */
    public static final String DEFAULT_PACKAGE = "com.tibco.calculator";

    public static final String DEFAULT_NAME  = "SimpleExprsCalculator";

    /**
     * Supplies extra bindings: populate adds them to the expression context before the projection
     * is bound, getTypecheckEnv replaces the static builtin environment, defineValues emits their
     * values in doCalculate from the dynvar and constant arguments, and getMD5Hash feeds the class
     * name so different populators give different classes.
     */
    public static interface ContextPopulator {
        public void populate(ExprContext ctxt) throws StreamBaseException;
        public void defineValues(GenerationContext genCtxt, Expr dynvar, Expr constvar);
        public TypecheckEnv getTypecheckEnv();
        /** MD5Hash based only on information used in {@link #populate(ExprContext)}. */
        public String getMD5Hash();
    }

    /**
     * Adapter that lets BinDirManager build the single generated class; all state lives in the
     * wrapped generator.
     */
    private static class Builder implements ArtifactBuilder<SimpleExprsCalculatorGen> {
        private final SimpleExprsCalculatorGen privateGen;

        public Builder (String projectionString, List<SBExpr> projection, Schema tblSchema,
                int nTableFields, ContextPopulator populator, boolean alwaysRefresh, String blacklistedFunctions) {
            this.privateGen = new SimpleExprsCalculatorGen(projectionString, projection, tblSchema,
                    nTableFields, populator, alwaysRefresh, blacklistedFunctions);
        }

        public boolean hasMultipleArtifacts ()  { return false; }

        /**
         * hasMultipleArtifacts is false, so there is no artifact list and null is returned.
         */
        public List<TopClassDecl> buildArtifacts () { return null; }

        @Override
        public TopClassDecl buildArtifact () {
            // preGenSetup must run first because generate reads exprs, outputSchema, rowDefiner
            // and neededFieldsDecl, which only preGenSetup assigns.
            this.privateGen.preGenSetup();
            this.privateGen.generate();
            return (MainClassDecl) this.privateGen.clazz;
        }

        @Override
        public String getHash ()  { return this.privateGen.projMD5Hash; }

        @Override
        public SimpleExprsCalculatorGen getGenerator ()  { return this.privateGen; }

        @Override
        public void setBuildPromise (Future<?> buildPromise) {
             // Attaches the pending compilation to the generated class's type.
             this.privateGen.clazz.getType().setTypePromise(buildPromise);
        }
    }

    /** Compiles (or reuses) the calculator class for the projection and instantiates it. */
    public static SimpleExprsCalculator createCalculatorWithCaching(final String projection,
            final List<SBExpr> projExprs,
            final Schema inputSchema,
            int nTableFields,
            ContextPopulator populator,
            boolean alwaysRefresh,
            String blacklistedFunctions) throws CompilationException, StreamBaseException, IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
        Builder builder = new Builder(projection, projExprs, inputSchema, nTableFields, populator, alwaysRefresh, blacklistedFunctions);
        CGCompilationResults results = BinDirManager.getManager().compileImmediately(BinDirManager.getManager().getClassLoader(), builder, true);
        // The MD5-based hash doubles as the fully qualified name of the generated class.
        final String fullClassName = builder.getHash();

        final ClassLoader loader;
        // With compilation results the class is loaded through their class loader; when
        // compileImmediately returns null it is loaded through the manager's shared class loader.
        if ((results != null)) {
            loader = results.getClassLoader();
        } else {
            loader = BinDirManager.getManager().getClassLoader();
        }
        assert loader != null : "expected non-null classloader";

        // The generated class is created through its public no-argument constructor, giving a new
        // instance on each call.
        return (SimpleExprsCalculator)loader.loadClass(fullClassName).getConstructor().newInstance();
    }

    public static interface FieldChecker {
        boolean hasChanged(int fieldIdx);
    }
    static final int[] masks = new int[] {
        129, 130, 132, 136, 144, 160, 192, 128};
    /**
     * Packs changed field indices into a bitmap, setting bit i%8 of byte i/8 when field i changed.
     * The array has nFields/8+1 bytes, so nFields=8 yields two bytes. Example: nFields=10 with
     * fields 0 and 9 changed gives byte 0 = 0x01 and byte 1 = 0x02.
     */
    public static byte[] encode(int nFields, FieldChecker checker) {
        final byte[] deltaBitMask= new byte[(nFields/Byte.SIZE)+1];
        for (int i=0,bitOffset=0;i<nFields;i++) {
            if (checker.hasChanged(i))
                deltaBitMask[ bitOffset/Byte.SIZE ] |= 1<<(bitOffset%Byte.SIZE);
            bitOffset++;
        }
        return deltaBitMask;
    }
    /**
     * A null bitmap yields null, which the generated doCalculate treats as every field having
     * changed.
     */
    public static final Set<Integer> toSet(ByteArrayView bitmap, int nFields)  {
        if (bitmap == null) return null;
        return decode(bitmap.copyBytes(),nFields);
    }
    /**
     * Inverse of encode: reads bit j of byte i as field 8*i+j and stops after nFields bits, so
     * bits beyond nFields are ignored; bitmap must hold at least ceil(nFields/8) bytes. Decoding
     * 0x01, 0x02 with nFields=10 gives {0, 9}, and nFields=0 gives an empty set.
     */
    public static final Set<Integer> decode(byte[] bitmap, int nFields)  {
        final Set<Integer> ret = new HashSet<Integer>();
        for (int i=0,checkedFields=0;checkedFields<nFields;i++) {
            for (int j=0;j<Byte.SIZE&&checkedFields<nFields;checkedFields++,j++) {
                final int bit = bitmap[i] & 1<<j;
                if (bit != 0) ret.add(checkedFields);
            }
        }
        return ret;
    }
    private final String proj;
    private final List<SBExpr> projExprs;
    private final Schema inputSchema;
    private final String projMD5Hash;
    private final ClassDecl clazz;
    private final int nTableFields;
    private final ContextPopulator populator;
    private final boolean alwaysRefresh;
    private final String blacklistedFunctions;
    /**
     * These four fields are assigned by preGenSetup and stay null until it runs.
     */
    private Schema outputSchema;
    private AggregateExpr[] exprs;
    private VariableDefiner rowDefiner;
    /**
     * Stays null when alwaysRefresh is true, since no dependency table is generated then.
     */
    private FieldDecl neededFieldsDecl;
    private SimpleExprsCalculatorGen (String projection,
            List<SBExpr> projExprs,
            Schema inputSchema,
            int nTableFields,
            ContextPopulator populator,
            boolean alwaysRefresh,
            String blacklistedFunctions)  {
        // nTableFields is the number of bits doCalculate reads from the change bitmap, so it
        // cannot exceed the input field count.
        assert nTableFields <= inputSchema.getFieldCount() : "table has "
            + nTableFields +  "field(s), while input only has "
            + inputSchema.getFieldCount();
        this.projExprs = projExprs;
        this.populator = populator;
        // When parsed expressions are given, the projection text is rebuilt from them so the hash
        // and comments match what is bound; the projection string is used only when projExprs is
        // null.
        if (projExprs != null) {
            proj = ExprUtil.toString(projExprs);
        } else {
            proj = projection;
        }
        this.inputSchema = inputSchema;
        this.nTableFields = nTableFields;
        this.alwaysRefresh = alwaysRefresh;
        this.blacklistedFunctions = blacklistedFunctions;
        // Equal projection text, input schema hash string and populator hash give the same class
        // name, which is what lets BinDirManager reuse a compiled class.
        projMD5Hash = DEFAULT_PACKAGE + '.' + DEFAULT_NAME
            + CGUtil.getMD5(proj
                    + inputSchema.getHashString()
                    + (populator == null ? "" : populator.getMD5Hash()));
        clazz = new MainClassDecl(Type.forName(projMD5Hash),
                Modifier.PUBLIC,
                SimpleExprsCalculator.class);
        clazz.addComment(proj);
    }

    /**
     * blacklisted is a comma-separated list matched exactly as split, with no trimming. The
     * visitor is reset after each expression so a match cannot carry over, and the first
     * expression calling a listed function aborts with IllegalFunctionInProjectionException.
     */
    private void validateExpr(AggregateExpr[] exprs, String blacklisted) throws ExprException {
        String functions[] = blacklisted.split(",");
        Set<String> functionsSet = new HashSet<String>(functions.length);
        for (String f: functions) {
            functionsSet.add(f);
        }
        FunctionsSearchVisitor visitor = new FunctionsSearchVisitor(functionsSet);
        for (AggregateExpr expr: exprs) {
            expr.accept(visitor);
            if (visitor.found()) {
                throw new IllegalFunctionInProjectionException(
                        "Calling " + visitor.getName()  + "() in a query projection is not allowed");
            }
            visitor.reset();
        }
    }

    private void preGenSetup() {
        this.rowDefiner = new VariableDefinerBase();
        ExprContext ctxt = new ExprContext(populator == null ?
                TypecheckEnv.getStaticBuiltinTypecheckEnv() :
                populator.getTypecheckEnv());
        // Input fields are registered under the name "input" against the row definer's tuple item,
        // so bound expressions resolve to the row variables doCalculate later defines.
        ctxt.addFieldReferences(rowDefiner.getArgsTupleItem(), inputSchema, "input");
        try {
            // Populator bindings must be in the context before binding so the projection can refer
            // to them.
            if (populator != null) {
                populator.populate(ctxt);
            }
            // Validation happens before exprs is assigned, so a rejected projection leaves exprs
            // and outputSchema null.
            AggregateExpr[] rawExprs = projExprs != null ? ExprUtil.bindExprs(projExprs, ctxt, false) : ExprUtil.parseAndBindProjection(proj, ctxt, false);
            if (blacklistedFunctions != null) {
                validateExpr(rawExprs, blacklistedFunctions);
            }
            exprs = rawExprs;
            outputSchema = ExprUtil.createSchema(exprs);
        } catch (EvalException e) {
            throw new StreamBaseRuntimeException("error parsing projection \""
                    + proj + "\": " + e.getMessage(), e);
        } catch (ExprException e) {
            throw new StreamBaseRuntimeException("error parsing projection \""
                    + proj + "\": " + e.getMessage(), e);
        } catch (StreamBaseException e) {
            throw new StreamBaseRuntimeException("error populating context: "
                    + e.getMessage(), e);
        }
        // Emits a final unique deps field of type Set[] and an initializer block that fills entry
        // i with the input field indices expression i reads; an expression reading fields 1 and 3
        // yields deps[i] = Sets.newHashSet(1, 3). doCalculate intersects these sets with the
        // changed set.
        if (!alwaysRefresh) {
            try {
                neededFieldsDecl = new FieldDecl(Set[].class,CG.unique("deps"), Modifier.FINAL);
                clazz.add(neededFieldsDecl);
                final ClassInitializerBlock initBlock = new ClassInitializerBlock(false);
                this.clazz.add(initBlock);
                initBlock.add(neededFieldsDecl.assign(new NewArray(Set.class, CG.literal(exprs.length))));
                final IndicesReturningNeededFieldsSearch visitor = new IndicesReturningNeededFieldsSearch(inputSchema);
                int i =0;
                for (AggregateExpr expr: exprs ) {
                    expr.accept(visitor);
                    final Set<Integer> idx = visitor.getIndices();
                    final Expr indices[] = new Expr[idx.size()];
                    int j = 0;
                    for (Iterator<Integer> iter = idx.iterator(); iter.hasNext(); ) {
                        indices[j] = CG.literal(iter.next().intValue());
                        j++;
                    }
                    initBlock.add(new Op.ArrayRef(neededFieldsDecl,CG.literal(i++))
                        .assign(new StaticMethodCall(Sets.class,"newHashSet",indices)));
                    // Clears the indices gathered for the previous expression so each entry holds
                    // only its own expression's fields.
                    visitor.reset();
                }
            } catch (ExprException e) {
                throw new StreamBaseRuntimeException("error computing fields-dependencies",e);
            }
        }
    }

    /**
     * Each call adds one overriding method to clazz.
     */
    private void generate() {
        generateCalculate();
        generateGetProjection();
        generateCreateInputRowDCB();
        generateCreateOutputTuple();
    }

    private void generateGetProjection() {
        final MethodDecl meth = MethodDecl.override(SimpleExprsCalculator.class, "getProjection");
        // The projection text is embedded as a string literal in the generated class.
        meth.add(new Return(CG.literal(proj)));
        clazz.add(meth);
    }

    private void generateCalculate() {
        final MethodDecl method = MethodDecl.override(SimpleExprsCalculator.class, "doCalculate");
        clazz.add(method);
        final GenerationContext genCtxt = new GenerationContext(method, clazz);
        method.addComment("Projection       : "+proj);
        method.addComment("Input Schema     : "+inputSchema.toHumanString());
        method.addComment("Output Schema    : "+outputSchema.toHumanString());
        method.addComment("Always Refresh?  : "+alwaysRefresh);
        // Argument 0 is cast to the shared data class for the input schema, and its fields are
        // bound so the expressions' input references resolve to this variable.
        final Type rowType = rowDefiner.getArgumentType();
        final VarDecl row = rowType.VarDecl(CG.unique("inputRow"),
                method.getArg(0).cast(rowType)).addTo(genCtxt);
        rowDefiner.defineValues(genCtxt, row);
        // Output fields whose expression is skipped or yields null keep the value a fresh tuple
        // from createOutputTuple has.
        final VarDecl out = new VarDecl(Tuple.class, CG.unique("out"),new MethodCall("createOutputTuple"));
        genCtxt.add(out);
        if (populator != null) {
            populator.defineValues(genCtxt, method.getArg(DYNVAR_IDX), method.getArg(CONST_IDX));
        }
        VarDecl changed = null;
        if (!alwaysRefresh) {
            // Argument 1 is the change bitmap; only its first nTableFields bits are decoded.
            changed = new VarDecl(Set.class,CG.unique("changed"), new StaticMethodCall(SimpleExprsCalculatorGen.class,"toSet",method.getArg(1),CG.literal(nTableFields)));
            genCtxt.add(changed);
        }
        // Every expression is evaluated when alwaysRefresh is true, when no bitmap was passed, or
        // when the changed set is as large as the table's field count.
        final VarDecl changedAll = new VarDecl(BOOLEAN,CG.unique("changedAll"),
                alwaysRefresh ? BOOL_TRUE :
                    OR(changed.isNull(),EQ(changed.call("size"),CG.literal(nTableFields))));
        changedAll.setFinal();
        genCtxt.add(changedAll);
        int i = 0;
        for (final AggregateExpr expr: exprs) {
            // changedAll=true OR intersection of changed X neededFieldsDecl[i] not empty
            final GenerationContext ctxt = alwaysRefresh ? genCtxt
              : genCtxt.startIf(OR(changedAll,NOT(
                  new StaticMethodCall(Sets.class,"intersection",changed,new Op.ArrayRef(neededFieldsDecl,CG.literal(i))).call("isEmpty"))));
            // Expression code reads its module from argument MOD_IDX.
            ctxt.setModule(method.getArg(MOD_IDX));
            GenerationContext notNullCtxt =
                    ctxt.startIf(NOT(expr.calculate(ctxt).nullExpr()));
            // setValue comes from the expression type's eval base class and writes the external
            // form of the value into output field i, whose position matches the expression's
            // position in exprs.
            notNullCtxt.add(new StaticMethodCall(expr.getType().getEvalBaseClass(), "setValue",
                    CG.literal(i),
                    expr.calculate(notNullCtxt).toExternalExpression(notNullCtxt),
                    out));
            notNullCtxt = notNullCtxt.endIf();
            i++;
        }
        genCtxt.add(new Return(out));
    }

    private void generateCreateInputRowDCB()  {
        final MethodDecl method = MethodDecl.override(SimpleExprsCalculator.class, "createInputRowDCB");
        clazz.add(method);
        // The input schema is embedded as a literal and resolved to its data class when the
        // generated method runs.
        method.add(new Return(new StaticMethodCall(DataClassFactories.class, "getDataClass", CG.literal(inputSchema))));
    }

    private void generateCreateOutputTuple()  {
        final MethodDecl method = MethodDecl.override(SimpleExprsCalculator.class, "createOutputTuple");
        clazz.add(method);
        // Each call builds a new tuple of the output schema derived in preGenSetup.
        method.add(new Return(CG.literal(outputSchema).call("createTuple")));
    }

    /** Defines the input row variables of the generated calculator. */
    private class VariableDefinerBase implements VariableDefiner {
        /**
         * These fields are initialized when preGenSetup constructs the definer, after the
         * constructor has set inputSchema.
         */
        final DataClassGen argsDC = DataClassCache.createSharedDataClass(inputSchema);
        /**
         * The handle's name combines DEFAULT_NAME with the input schema's text.
         */
        final TupleHandle argsTH = new TupleHandle(DEFAULT_NAME + inputSchema.toHumanString());
        final TupleItem argsTupleItem = TupleItemFactory.create(argsTH, inputSchema);

        @Override
        public Type getArgumentType() { return argsDC.getType(); }
        @Override
        public void defineValues(GenerationContext genCtxt, Expr rowInstance) {
            genCtxt.defineFields(argsTH, this.argsDC, rowInstance);
        }
        @Override
        public Schema getRowSchema() { return inputSchema; }
        @Override
        public TupleItem getArgsTupleItem() { return this.argsTupleItem; }
        // the calculator has no separate physical row definition
        @Override
        public Type getPhysicalArgumentType() { return null;  }
        @Override
        public void definePhysicalValues(GenerationContext ctxt, Expr physicalRowInstance) { }
        @Override
        public Schema getPhysicalRowSchema() { return null; }
        @Override
        public TupleItem getPhysicalArgsTupleItem() { return null; }
    }
}
