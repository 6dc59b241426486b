/*
 * Generates, for an application's list of named constants, a class in the cached package whose
 * static populate method builds one data class instance holding the value of each constant and
 * binds each constant name to its field. The constructor derives the storage data class from a
 * schema of the constants' names and types, and an MD5 hash of their names and expression text
 * that names the generated class. getConstants submits the inner builder for compilation and
 * returns a call to populate. buildArtifact writes that method, letting a parent application's
 * generator define its constants first. defineConstants and defineConstantsAsParent bind the same
 * fields against an existing instance.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.ConstantNamedSchemaItem;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Constant data generator
 */
public class ConstantsGen {
    /**
     * Field i of this data class holds the value of the i-th entry of exprs, so the iteration
     * order of exprs must be the same in the constructor, populate and the define methods.
     */
    private final DataClassGen storageGen;
    private final List<ConstantNamedSchemaItem> exprs;
    private final AppGenerator appGen;  // Generator of the application owning these constants.
    /**
     * Identical name and expression-text sequences give the same hash, and therefore the same
     * generated class name and build key.
     */
    private final String hash;
    private final Type type;
    /**
     * One builder per instance; it is submitted again on every getConstants call.
     */
    private final Builder builder = new Builder();

    /**
     * Emits the populate class; its hash, generator and type promise all come from the enclosing
     * ConstantsGen.
     */
    private class Builder implements ArtifactBuilder<ConstantsGen> {

        @Override
        public TopClassDecl buildArtifact() {
            final TopClassDecl constantPopulator =
            new TopClassDecl(Type.forNameNonCached(type.getName()), Modifier.PUBLIC, null);

            // The generated class carries a comment listing each constant's description, one per
            // line.
            final StringBuilder comment = new StringBuilder("Constants  :\n");

            for (ConstantNamedSchemaItem item : exprs) {
                comment.append(item.describe());
                comment.append("\n");
            }
            constantPopulator.addComment(comment.toString());


            // Parameters of the generated populate method.

            final VarDecl runtimeEnvDecl = new VarDecl(RuntimeEnv.class);
            final VarDecl moduleDecl = new VarDecl(com.melnodor.sb.runtime.Module.class);

            // Generated signature is public static populate(RuntimeEnv, Module), returning an
            // instance of the storage data class.
            final MethodDecl populateMethod =
            new MethodDecl(_POPULATE_METHOD_NAME,
                           Modifier.PUBLIC | Modifier.STATIC,
                           storageGen.getType(),
                           new VarDecl[] {runtimeEnvDecl, moduleDecl});

            GenerationContext ctxt = new GenerationContext(populateMethod, null);
            ctxt.setModule(moduleDecl);
            // Generated expressions reach the runtime environment through the RUNTIME_ENV
            // property.
            ctxt.setProperty("RUNTIME_ENV", runtimeEnvDecl.ref());

            // If we are a submodule, make calls to first define the parent constants
            final AppGenerator parentGen = appGen.getParentGenerator();
            // With no parent generator, only this application's constants are defined.
            if (parentGen != null) {
                parentGen.defineConstantsAsParent(ctxt, moduleDecl);
            }

            // Define our own constants
            final VarDecl dcDecl = storageGen.newVarDecl("constantStorage");

            // Declared before the try so the variable is still in scope for the return added after
            // endTry.
            ctxt.add(dcDecl);

            final VarDecl catchDecl = new VarDecl(Exception.class);
            // All constant computations share one try; any Exception is rethrown wrapped in a
            // RuntimeException by the catch added after the loop.
            ctxt = ctxt.startTry();

            // Creates a new constant DataClass and fills in the fields from exprs
            int i = 0;
            // i is the field index of the current constant within storageGen.
            for (final ConstantNamedSchemaItem it : exprs) {
                // If overwriteable (non null), use the value provided during runtime
                final VarDecl newVal =
                new VarDecl(String.class, CG.unique("newValue"),
                            runtimeEnvDecl.call("getConstValue", CG.inlinedLiteral(it.getName())));
                // The runtime lookup by name is emitted for every constant, so non-overwriteable
                // ones can still detect and warn about a supplied value.
                ctxt.add(newVal);

                if (it.isOverwriteable()) {
                    // With no runtime value, the compiled expression computes and stores the
                    // value.
                    ctxt = ctxt.startIf(newVal.isNull());
                    storageGen.assignValue(ctxt, i, dcDecl, it.getExpr().calculate(ctxt));
                    ctxt = ctxt.addElse();
                    // Evaluate the runtime value and store it
                    final CLValue constDecl = storageGen.getValue(dcDecl, i);
                    final CType exprType = it.getExpr().getType();
                    // Only values backed by one or two declarations can be overwritten; anything
                    // else stops code generation with StreamBaseRuntimeException.
                    if (constDecl.getDeclCount() != 2 && constDecl.getDeclCount() != 1) {
                        throw new StreamBaseRuntimeException("overwriting constant of type " + exprType +
                                                             " is not allowed");
                    }

                    // The runtime string is evaluated with the module and environment, and
                    // getValue unwraps the result as an Object.
                    Expr evaluatedExpr =
                        new VarDecl(Object.class,
                                    CG.unique("evaluatedValue"),
                                    new StaticMethodCall(Evaluator.class,
                                                         "evaluateWithModule",
                                                         moduleDecl,
                                                         newVal,
                                                         runtimeEnvDecl).call("getValue"));
                    ctxt.add(evaluatedExpr);
                    ctxt = ctxt.startIf(evaluatedExpr.isNull());
                    // A null evaluation result leaves the field null rather than casting.
                    constDecl.setNull(ctxt);
                    ctxt = ctxt.addElse();
                    // The Object is converted to the field's representation: timestamps unwrap via
                    // getValue on their object type, functions via getFunctionBase, booleans cast
                    // to Byte, other types cast to their object type.
                    if (exprType == CType.TIMESTAMP) {
                        evaluatedExpr = evaluatedExpr.cast(exprType.getExternalExpressionType().getObjectType()).call("getValue");
                    } else if (exprType.isFunction()) {
                        evaluatedExpr = evaluatedExpr.cast(CompiledFunctionImpl.class).call("getFunctionBase");
                    } else if (exprType == CType.BOOL) {
                        evaluatedExpr = evaluatedExpr.cast(Byte.class);
                    } else {
                        evaluatedExpr = evaluatedExpr.cast(exprType.getExternalExpressionType().getObjectType());
                    }
                    // For two-declaration values, part 1 is written as false together with the
                    // value in part 0, only in the non-null branch.
                    if (constDecl.getDeclCount() == 2) {
                        ctxt.add(constDecl.assign(1, CG.literal(false)));
                    }
                    ctxt.add(constDecl.assign(0, evaluatedExpr));
                    ctxt = ctxt.endIf();
                    // The warning is emitted after every runtime override, including one that
                    // evaluated to null.
                    ctxt.add(new StaticMethodCall(Msg.class, "warn", CG.inlinedLiteral("Overwriting value of constant named " + it.getName() + " with runtime value of {0}"), newVal));
                    ctxt = ctxt.endIf();
                } else {
                    // This calculation does not involve getConstValue
                    storageGen.assignValue(ctxt, i, dcDecl, it.getExpr().calculate(ctxt));
                    ctxt = ctxt.startIf(newVal.isNotNull());
                    ctxt.add(new StaticMethodCall(Msg.class, "warn", CG.inlinedLiteral("Overwriting value of constant named " + it.getName() + " with runtime value of {0} is NOT supported."), newVal));
                    ctxt = ctxt.endIf();
                }

                // The name is bound to field i only after the field's assignment has been emitted.
                ctxt.defineField(it.getTupleHandle(), it.getName(), storageGen.getValue(dcDecl, i));
                i++;
            }
            // The catch covers the whole loop, so one failing constant aborts populate.
            ctxt = ctxt.addCatch(catchDecl);
            ctxt.add(new Throw(RuntimeException.class, catchDecl));
            ctxt = ctxt.endTry();

            // The return is added to the method after the try, handing back the filled instance.
            populateMethod.add(new Return(dcDecl));
            constantPopulator.add(populateMethod);

            return constantPopulator;
        }

        @Override
        public String getHash() {
            return hash;
        }

        @Override
        public ConstantsGen getGenerator() {
            return ConstantsGen.this;
        }

        @Override
        public void setBuildPromise(final Future<?> buildPromise) {
            // Attaches the compilation future to the generated class's type.
            type.setTypePromise(buildPromise);
        }
    }


    private static final String _CLASS_NAME_PREFIX = "Constants_";
    // The name used to invoke the populate method
    private static final String _POPULATE_METHOD_NAME = "populate";

    /**
     * exprs must not be null here, since the constructor iterates it; its order fixes field order.
     */
    public ConstantsGen(final AppGenerator appGen, final List<ConstantNamedSchemaItem> exprs) {
        this.appGen = appGen;
        this.exprs = exprs;

        final List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (ConstantNamedSchemaItem it : exprs) {
            fields.add(new Schema.Field(it.getName(), it.getExpr().getType().createCompleteDataType()));
        }

        // Storage classes are cached by schema, so applications whose constants have equal schemas
        // share one storage class.
        this.storageGen = DataClassCache.createSharedDataClass(new Schema(null, fields));
        this.hash = getHash(exprs);
        this.type = Type.forName(DataClassCache.CACHED_PACKAGE + "." + _CLASS_NAME_PREFIX + hash);
    }

    public Schema getSchema() {
        return storageGen.getSchema();
    }

    public int getConstantsCount() {
        return exprs == null ? 0 : exprs.size();
    }

    /**
     * Each item feeds its name then its expression string, in list order, so reordering constants
     * changes the hash; bytes use the platform default charset.
     */
    private String getHash(final List<ConstantNamedSchemaItem> items) {
        final MessageDigest digest = Util.newMD5Digest();
        for (ConstantNamedSchemaItem it : items) {
            digest.update(it.getName().getBytes());
            digest.update(it.getExpr().getStringRep().getBytes());
        }

        return Util.toHexString(digest.digest());
    }

    public DataClassGen getConstantDataClassGen() {
        return storageGen;
    }

    /**
     * The returned expression calls type.populate(runtimeEnv, moduleRef); compilation of the class
     * is submitted before the call is built.
     */
    public Expr getConstants(final Expr runtimeEnv, final Expr moduleRef) {
        // The populate method returns an instance of the data class
        BinDirManager.getManager().submitArtifactCompilation(builder);
        return new StaticMethodCall(type, _POPULATE_METHOD_NAME, runtimeEnv, moduleRef);
    }

    /**
     * Bind the constant values to the constant names. This is done in the code
     * generation.
     */
    public void defineConstants(final GenerationContext ctxt, final Expr dcInstance) {
        // Same index mapping as populate, applied to an instance already obtained.
        int i = 0;
        for (ConstantNamedSchemaItem it : exprs) {
            ctxt.defineField(it.getTupleHandle(), it.getName(), storageGen.getValue(dcInstance, i));
            i++;
        }
    }

    /**
     * Performs the same binding as defineConstants.
     */
    public void defineConstantsAsParent(final GenerationContext ctxt, final Expr dcInstance) {
        int i = 0;
        for (ConstantNamedSchemaItem it : exprs) {
            ctxt.defineField(it.getTupleHandle(), it.getName(), storageGen.getValue(dcInstance, i));
            i++;
        }
    }
}
