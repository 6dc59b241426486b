/*
 * Generates Java source for an eval() call, which compiles an expression string at run time and
 * evaluates it against the fields of an argument tuple. The constructor checks the argument type
 * and records its schema. calculateImpl then emits null checks and a try block. Inside it, the
 * compiled evaluator is looked up in a cache by the expression string, created and cached on a
 * miss, and called with arguments copied from the tuple. With container-wide caching, a container
 * cache and per-schema variants choose between calling the evaluator, calling a variant, or first
 * mapping the arguments into a DataClassBase obtained through the static createDCBMap and get
 * helpers.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.ParenthesisedExpr;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassInitializerBlock;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents calls to the eval() function
 */
public class CEvalExpr extends CExpr {

    /**
     * The result type comes from returnType. The children are passed in the order expr, args,
     * returnType, setCapacity, which copyWithDifferentChildren relies on when it rebuilds from
     * children 0 to 3. Args whose type is neither a tuple nor the null type is rejected with a
     * RuntimeException.
     */
    public CEvalExpr(final LocatedItem loc,  final CExpr expr, final CExpr args, final CExpr returnType, final CExpr setCapacity ) {
        super(loc, returnType.getType(), expr, args, returnType, setCapacity);

        if(args.getType() instanceof CTupleType) {
            argsSchema = args.getType().createCompleteDataType().getSchema();
        }
        else if (args.getType() instanceof CNullType) {
            // A null argsSchema stands for "no arguments": calculateImpl then skips the argument
            // null check and uses Schema.EMPTY_SCHEMA, so the evaluator gets zero method
            // arguments.
            argsSchema = null;
        }
        else {
            throw new RuntimeException("Args must be a tuple");
        }

        this.args = args;
        this.expr = expr;
        this.capacity = setCapacity;
    }


    public CValue calculateImpl(GenerationContext genCtxt) {

        final Expr module = genCtxt.getModule();

        // The expression is calculated here only for the null check; it is calculated again inside
        // the try to get the string.
        final CValue calculatedExpr = expr.calculate(genCtxt);
        // if the expression was null then q no go...
        genCtxt = genCtxt.startIf(calculatedExpr.nullExpr());
        genCtxt.add(new Throw(EvalException.class, "Expression passed to eval() is null"));
        genCtxt = genCtxt.endIf();

        if (argsSchema != null)
        {
            // if the arg tuple was null, then also q no go
            // we cannot just check for argsSchema.getFieldCount()==0 because the tuple
            // itself could be null.
            genCtxt = genCtxt.startIf(args.calculate(genCtxt).nullExpr());
            genCtxt.add(new Throw(EvalException.class, "Arguments passed to eval() are null"));
            genCtxt = genCtxt.endIf();
        }

        // res is declared before startTry so that it stays in scope after the try/catch and can be
        // returned as this call's value.
        final CVarDecl res = new CVarDecl(getType(), genCtxt);
        genCtxt = genCtxt.startTry();
        // Converts the expression value to a Java String. A conversion failure raises
        // EvalException, which the catch at the end also wraps as an EvalException.
        final VarDecl stringExpr = new VarDecl(String.class, null, CType.STRING.toJavaObject(expr.calculate(genCtxt),genCtxt, EvalException.class));
        genCtxt.add(stringExpr);

        final Schema arguments = argsSchema==null?Schema.EMPTY_SCHEMA:argsSchema;

        try
        {

            final TopClassDecl topClassDecl = genCtxt.getEnclosingClass().getTopClassDecl();

            Schema outScm = null;
            if (getType() instanceof CTupleType) outScm = ((CTupleType)getType()).getSchema();
            final Class<?> evalBaseClass = getType().getEvalBaseClass();

            // Describes the generated evaluator class for this call site, from the argument
            // schema, the output tuple schema (null for non-tuple results) and the external result
            // class. Its class declaration is added to the top-level class.
            final RuntimeExpr runExpr = new RuntimeExpr(topClassDecl, evalBaseClass, this.getType().getExternalExpressionType().toClass(), outScm, arguments);
            topClassDecl.add(runExpr.getClassDecl());
            // Container-wide caching needs both a module and the compiler property; otherwise each
            // call site gets its own cache field.
            final boolean containerWideCache = module != null && CompilerProperties.getInstance().CACHE.ALLOW_CONTAINER_WIDE_CACHE;

            Expr cache;
            if(!containerWideCache) {
                // Per-call-site cache: a protected field on the top-level class, initialised with
                // new Cache(this, location text) and given a unique name so that several eval
                // calls in one class don't clash.
                final FieldDecl cacheDecl = new FieldDecl(RuntimeExpr.Cache.class, JaninoUtil.makeUniqueVariable("evalCache"),
                    Modifier.PROTECTED, new New(RuntimeExpr.Cache.class, new Expr[] {
                            new This(),
                            CG.literal(getLocation().toHumanReadableString())
                        }
                    )
                );
                topClassDecl.add(cacheDecl);
                cache = cacheDecl.ref(getTopClassQualifiedThis(genCtxt));
            } else {
                // The container cache is fetched through the main module on each evaluation, using
                // the getter chosen by the result type.
                cache = module.call("getMainModule").call("getContainer").call(getType().getCacheGetterMethod());
            }

            try {
                // A constant, non-null capacity is applied once in an initializer block of the
                // top-level class; a capacity that can't be evaluated statically is set after each
                // evaluation further down.
                if(capacity.isStaticallyEvaluatable() && capacity.getStaticValue() != null) {
                    final ClassInitializerBlock initCapacity = new ClassInitializerBlock(false);
                    topClassDecl.add(initCapacity);
                    initCapacity.add(cache.call("setCapacity", CG.literal(((Integer)capacity.getStaticValue()).intValue())));
                }
            } catch (final EvalException e) {
                // Skip setting the capacity statically if it cannot be evaluated
            }

            // The evaluator is null when the cache holds nothing for this expression string.
            final VarDecl evaluator = new VarDecl( evalBaseClass,
                CG.unique("evaluator"),
                cache.call("getExpr", stringExpr).cast(evalBaseClass)
            );
            genCtxt.add(evaluator);

            final Expr argScmExpr = CG.literal(arguments);

            // wasNull keeps the cache-miss outcome even after the evaluator is reassigned, and
            // later picks which eval path is taken.
            final VarDecl wasNull = new VarDecl(Type.BOOLEAN, CG.unique("wasEvalNull"), evaluator.isNull());
            genCtxt.add(wasNull);

            VarDecl variant = null;
            if(containerWideCache) {
                variant = new VarDecl(RuntimeExpr.RuntimeExprBase.class, CG.unique("variant"), CG.Null);
                genCtxt.add(variant);
            }

            // On a miss, a new evaluator is built from the runtime env, the string, this call's
            // text, the top class's class loader and an empty Object array, cast to the generated
            // class, and cached under the string.
            genCtxt = genCtxt.startIf(wasNull);
            final VarDecl factory = new VarDecl(RuntimeExpr.EvaluatorFactory.class, null, runExpr.getFactory());
            genCtxt.add( factory);
            genCtxt.add( evaluator.assign( new Cast( runExpr.getClassDecl().getType(),
                    factory.call("createEvaluator", genCtxt.getRuntimeEnv(), stringExpr.ref(),
                            CG.literal(getStringRep()), topClassDecl.getType().toClassExpr().call("getClassLoader"),
                            new NewArray(Object.class, CG.literal(0))))));
            genCtxt.add(cache.call("cacheExpr", stringExpr.ref(), evaluator.ref()));

            // On a cache hit with container-wide caching, the else branch resolves a variant for
            // the actual argument schema.
            if(containerWideCache) {
                genCtxt = genCtxt.addElse();
                GenerationContext postCheckCtxt = genCtxt;
                {
                    // First lookup: the container, keyed by the argument schema and the
                    // evaluator's input schema plus both hash strings.
                    postCheckCtxt.add(variant.assign(module.call("getMainModule").call("getContainer").call("getVariant", argScmExpr, evaluator.call("getInputSchema"), CG.literal(arguments.getHashString()), evaluator.call("getInputSchemaHashString"))));
                    // The parenthesised assignment runs only when the container returned null,
                    // because AND short-circuits; it then tries the evaluator's own variant for
                    // this argument hash.
                    postCheckCtxt = postCheckCtxt.startIf(Op.AND(variant.isNull(), new ParenthesisedExpr(variant.assignment(evaluator.call("getVariant", CG.literal(arguments.getHashString())))).isNull()));
                    {
                        // When neither lookup finds anything and the evaluator can't transform
                        // these arguments, a separate evaluator is compiled as the variant, cached
                        // on the evaluator under the argument hash, and given the env.
                        postCheckCtxt = postCheckCtxt.startIf(Op.NOT(evaluator.call("transformable", argScmExpr)));
                        {
                            final VarDecl variantFactory = new VarDecl(RuntimeExpr.EvaluatorFactory.class, CG.unique("factory"), runExpr.getFactory());
                            postCheckCtxt.add( variantFactory);
                            postCheckCtxt.add(variant.assign(variantFactory.call("createEvaluator", postCheckCtxt.getRuntimeEnv(),
                                    stringExpr.ref(),
                                    CG.literal(getStringRep()),
                                    topClassDecl.getType().toClassExpr().call("getClassLoader"),
                                    new NewArray(Object.class, CG.literal(0))).cast(evalBaseClass)));
                            postCheckCtxt.add(evaluator.call("cacheVariant", CG.literal(arguments.getHashString()), variant));
                            postCheckCtxt.add(variant.call("setEnv", postCheckCtxt.getRuntimeEnv()));
                        }
                        postCheckCtxt = postCheckCtxt.addElse();
                        {
                            // When the arguments are transformable, the container records
                            // REUSE_ABLE for this pair of hashes. The variant stays null, so the
                            // mapped-argument path is used.
                            postCheckCtxt.add(module.call("getMainModule").call("getContainer").call("cacheVariant", CG.literal(arguments.getHashString()), evaluator.call("getInputSchemaHashString"), new StaticVarRef(RuntimeExpr.RuntimeExprBase.class, "REUSE_ABLE")));
                        }
                        postCheckCtxt = postCheckCtxt.endIf();
                    }
                    // EXACT_MATCH clears the variant and sets wasNull, so the evaluator is called
                    // directly with copied arguments, the same as after a fresh compile.
                    postCheckCtxt = postCheckCtxt.addElseIf(Op.EQ(new StaticVarRef(RuntimeExpr.RuntimeExprBase.class, "EXACT_MATCH"), variant));
                    {
                        postCheckCtxt.add(variant.assign(CG.Null));
                        postCheckCtxt.add(wasNull.assign(CG.BOOL_TRUE));
                    }
                    // REUSE_ABLE clears the variant, which selects the mapped-argument path.
                    postCheckCtxt = postCheckCtxt.addElseIf(Op.EQ(new StaticVarRef(RuntimeExpr.RuntimeExprBase.class, "REUSE_ABLE"), variant));
                    {
                        postCheckCtxt.add(variant.assign(CG.Null));
                    }
                    // Any other value is a real variant object, which needs the current env before
                    // it is called.
                    postCheckCtxt = postCheckCtxt.addElse();
                    {
                        postCheckCtxt.add(variant.call("setEnv", postCheckCtxt.getRuntimeEnv()));
                    }
                    postCheckCtxt = postCheckCtxt.endIf();
                }
            }

            genCtxt = genCtxt.endIf();
            // The env is set on every evaluation, on both a hit and a miss, because cached
            // evaluators are shared.
            genCtxt.add(evaluator.call("setEnv",genCtxt.getRuntimeEnv()));

            // One value per argument field, read from the args tuple by field name in schema
            // order; for example, args (a, b) gives [args.a, args.b].
            final CValue[] methodArguments = new CValue[ arguments.getFieldCount() ];
            for(int i=0; i<arguments.getFieldCount(); i++) {
                methodArguments[i] = BoundMemberReference.validateAndCreate(args, LocatedString.wrap(arguments.getField(i).getName())).calculate(genCtxt);
            }

            final Expr evaluatedValue;
            if(containerWideCache) {
                // Per-call-site map from the evaluator's input schema hash to the DataClassBase
                // that receives the mapped arguments, filled lazily by get.
                final FieldDecl cachedDCB = new FieldDecl(Map.class, CG.unique("cachedDCBs"), Modifier.FINAL, CG.staticCall(CEvalExpr.class, "createDCBMap"));
                topClassDecl.add(cachedDCB);

                final Expr outDcb = CG.staticCall(CEvalExpr.class, "get", cachedDCB.ref(new This(topClassDecl.getType())), evaluator);
                final Expr transformedArg = runExpr.getMapMethod().callCopyArgs(genCtxt, evaluator, methodArguments, outDcb, argScmExpr, module);

                // wasNull leads to a direct call with copied arguments. A null variant leads to
                // mapping the arguments into the cached DataClassBase and calling eval on the
                // evaluator with it. Otherwise eval is called on the variant.
                evaluatedValue =
                        Op.TERNARY(wasNull,
                            runExpr.getEvalMethod().callCopyArgs(genCtxt, evaluator, methodArguments),
                            Op.TERNARY(
                                variant.isNull(),
                                runExpr.getEvalMethod().getMethod().call(
                                    evaluator,
                                    transformedArg),
                                runExpr.getEvalMethod().callCopyArgs(genCtxt, variant.cast(evalBaseClass), methodArguments)
                            ));
            } else {
                evaluatedValue = runExpr.getEvalMethod().callCopyArgs(genCtxt, evaluator.cast(evalBaseClass), methodArguments);
            }

            res.assignFrom( genCtxt, getType(), evaluatedValue);
            // A non-constant capacity is applied to the cache after each evaluation, and only when
            // its runtime value is non-null.
            if(!capacity.isStaticallyEvaluatable()) {
                genCtxt = genCtxt.startIf(Op.NOT(capacity.calculate(genCtxt).nullExpr()));
                genCtxt.add(cache.call("setCapacity", capacity.calculate(genCtxt).toExternalExpression(genCtxt)));
                genCtxt = genCtxt.endIf();
            }
        }
        catch (final ClassNotFoundException ex)
        {
            // Generation-time failures are not user errors, so they are wrapped unchecked instead
            // of becoming EvalException.
            throw new RuntimeException(ex);
        }
        catch( final ExprException ex)
        {
            throw new RuntimeException(ex);
        }

        // wrap any exception thrown by the generated eval code as an EvalException
        final VarDecl ex = new VarDecl(Exception.class,"ex");
        genCtxt = genCtxt.addCatch(ex);
        genCtxt.add(new Throw(EvalException.class,ex.ref()));
        genCtxt = genCtxt.endTry();

        return res;
    }

    public static Map<String, DataClassBase> createDCBMap() {

        return new HashMap<String, DataClassBase>();
    }

    /**
     * The lookup is keyed by the evaluator's input schema hash. On a miss, the evaluator's input
     * DCB is stored and returned, so later calls with the same schema reuse that object.
     */
    public static DataClassBase get(final Map cachedDCB, final RuntimeExpr.RuntimeExprBase evaluator) {
        DataClassBase ret = (DataClassBase) cachedDCB.get(evaluator.getInputSchemaHashString());
        if(ret != null) {
            return ret;
        } else {
            cachedDCB.put(evaluator.getInputSchemaHashString(), ret = evaluator.getInputDCB());
            return ret;
        }
    }

    /**
     * Qualifies this with the top-level class type, so that the cache field can be referenced from
     * code emitted inside nested classes.
     */
    private This getTopClassQualifiedThis(final GenerationContext genCtxt) {
        return new This(genCtxt.getEnclosingClass().getTopClassDecl().getType());
    }

    /**
     * Joins the children's text in constructor order, for example eval(e, t, r, c). This text is
     * also passed to createEvaluator.
     */
    protected String getStringRepImpl() {
        final StringBuilder builder = new StringBuilder("eval(");
        final List<String> childReps = new ArrayList<String>();
        for (final AggregateExpr child : getChildren()) {
            childReps.add(child.getStringRep());
        }
        builder.append(Util.join(", ", childReps));
        builder.append(")");
        return builder.toString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
        return new CEvalExpr(getLocation(), (CExpr)children.get(0), (CExpr)children.get(1), (CExpr)children.get(2), (CExpr)children.get(3));
    }


    /**
     * The expression whose String value is compiled and evaluated.
     */
    private final CExpr expr;
    private final CExpr args;
    /**
     * The optional cache capacity, applied statically or per evaluation.
     */
    private final CExpr capacity;

    /**
     * The argument tuple's schema, or null when args has the null type.
     */
    private final Schema argsSchema;
}
