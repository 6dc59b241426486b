package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ModuleReference;

/**
 * Capture manager codegen utility class.
 */
public class CaptureManagerGen {

    /**
     * Produces an expression that invokes {@code getParent()}
     * on the CaptureManager in the generation context.
     *
     * @param ctxt the generation context
     * @return an expression that evaluates to the parent CaptureManager
     */
    public static Expr getParent(GenerationContext ctxt) {
        // Builds a call expression in the generated code; nothing is evaluated here.
        Expr cm = ctxt.getCaptureManager();
        assert cm != null;
        return cm.call("getParent");
    }

    /**
     * Declares a variable holding the result of {@code getSchemaOfCapture}
     * invoked on the CaptureManager in the generation context.
     *
     * @param ctxt the generation context
     * @param captureName the name of the capture
     * @return the variable holding the schema of the capture
     */
    public static VarDecl getSchemaOfCapture(GenerationContext ctxt, String captureName) {
        Expr cm = ctxt.getCaptureManager();
        assert cm != null;
        // A call is generated on the manager, so it must not be the generated null literal.
        assert !cm.equals(CG.Null);
        VarDecl schema = new VarDecl(Schema.class,
            null,
            cm.call("getSchemaOfCapture", CG.literal(captureName)));
        // The declaration is added to the context before it is returned, so it precedes any use.
        ctxt.add(schema);
        return schema;
    }

    /**
     * Produces an expression that creates a new CaptureManager.
     *
     * @param ctxt the generation context
     * @param ref the module reference, or null if a top-level capture manager
     * is requested
     * @param app the containing app (for top-level capture managers only)
     * @param parentModule an expression referring to the parent module
     * @return an expression that evaluates to the capture manager
     */
    public static Expr makeCaptureManager(GenerationContext ctxt, ModuleReference ref, App app, Expr parentModule) {
        // A null ref means top level. A hygienic module gets its own manager built from its schema
        // bindings. Non-hygienic modules share the parent's manager.
        if (ref == null || ref.isHygienic()) {
            CapturedSchemas capturedSchemas =
                    ref == null ? CapturedSchemas.makeForTopLevel(AppGenUtil.getStreamAndTableSchemas(app))
                            : ref.getSchemaBindings();
            return new New(CaptureManager.class,
                generateRuntimeCapturedSchemas(ctxt, capturedSchemas, false),
                CG.staticCall(CaptureManager.class, "findCaptureManager", parentModule));
        }
        // non-hygienic module - reuse parent capture manager
        return parentModule.call("getCaptureManager");
    }

    /**
     * Generates the runtime CapturedSchemas for the given captured schemas.
     * @param ctxt the generation context
     * @param capturedSchemas the captured schemas
     * @param asVarDecl indicates that returned expression should be generated
     * as a VarDecl
     *
     * @return an expression that evaluates to the captured schemas
     */
    public static Expr generateRuntimeCapturedSchemas(GenerationContext ctxt, CapturedSchemas capturedSchemas,
            boolean asVarDecl) {
        // A variable is declared whenever entries exist or asVarDecl is requested, even if the set
        // is empty.
        if (capturedSchemas.isEmpty()
                && !asVarDecl)
        {
            return new New(CapturedSchemas.class);
        } else {
            VarDecl runtimeCapturedSchemas =
                    new VarDecl(CapturedSchemas.class, null, new New(CapturedSchemas.class));
            // The VarDecl is added first so the entries below can refer to it
            ctxt.add(runtimeCapturedSchemas);
            for (String key : capturedSchemas.keySet()) {
                // One putWithSource statement is emitted per key, carrying the schema and its
                // source as literals.
                ctxt.add(runtimeCapturedSchemas.call("putWithSource", CG.literal(key),
                    CG.literal(capturedSchemas.get(key)), CG.literal(capturedSchemas.getSource(key))));
            }
            return runtimeCapturedSchemas;
        }
    }

}
