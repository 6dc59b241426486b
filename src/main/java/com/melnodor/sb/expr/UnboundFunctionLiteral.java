/*
 * Turns a function literal into a CFunctionExpr. bind resolves the argument schema and the
 * optional return type, then builds a child context with handles for the arguments, the metadata
 * and the recursion. For a named function with a declared return type, that context also sees the
 * function's own name. The body is bound there, and its type is checked to coerce to the declared
 * one. Handles come from the enclosing context when it already has them, so code compiling the
 * function shares them with the body.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.List;

/**
 * "function [name] (args) [-> type] { body }": a function value. Its body is bound in a context
 * that sees the arguments by name, "metadata", and (for a named function) its own name for
 * recursion, on top of the names of the enclosing context.
 */
public class UnboundFunctionLiteral extends UnboundExpr {

    private final LocatedString name;
    private final SchemaIr argumentSchema;
    private final SchemaFieldTypeIr returnType;
    private final boolean cacheable;

    public UnboundFunctionLiteral(Location loc, LocatedString name, SchemaIr argumentSchema,
            SchemaFieldTypeIr returnType, SBExpr body, boolean cacheable) {
        // A null body gives no children, which bind rejects.
        super(loc, body == null ? Collections.<SBExpr>emptyList() : Collections.singletonList(body));
        this.name = name;
        this.argumentSchema = argumentSchema;
        this.returnType = returnType;
        this.cacheable = cacheable;
    }

    /** The function's own name, or null for an anonymous function. */
    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    public AggregateExpr bind(ExprContext ctxt) throws ExprException {
        if (getChildCount() == 0) {
            throw new ExprException(getLocation(), "A function needs a body");
        }
        Schema args;
        CType declared = null;
        try {
            // Named schemas used by the argument and return types are resolved through the
            // context's schema provider.
            args = argumentSchema.createSchema(ctxt.getSchemaProvider());
            if (returnType != null) {
                CompleteDataType rt = returnType.createCompleteDataType(ctxt.getSchemaProvider());
                declared = CUtil.toCType(rt);
            }
        } catch (StreamBaseException e) {
            // Resolution failures become an ExprException at the literal's location, with the
            // cause kept.
            throw new ExprException(getLocation(), e.getMessage(), e);
        }
        ExprContext local = new ExprContext(ctxt);
        TupleHandle argHandle = handle(ctxt, "arguments");
        local.addHandle("arguments", argHandle);
        // Each argument field becomes a name in the local context that reads from argHandle.
        local.addFieldReferences(argHandle, args, "__arguments");
        TupleHandle metadataHandle = handle(ctxt, "metadata");
        local.addHandle("metadata", metadataHandle);
        local.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, "metadata");
        TupleHandle recursionHandle = handle(ctxt, "recursion");
        local.addHandle("recursion", recursionHandle);
        // Without a declared return type no self-reference is added, because the function's own
        // type needs a result type before the body is bound; an anonymous function cannot refer to
        // itself by name.
        if (name != null && declared != null) {
            // The recursion schema holds one field, named after the function, whose type is the
            // function's own type.
            local.addFieldReferences(recursionHandle, new Schema(null, new Schema.Field[] {
                new Schema.Field(name.toString(), new CFunctionType(args, declared).createCompleteDataType()) }),
                "__recursion");
        }
        AggregateExpr body = getChild(0).bindSingle(local);
        // An undeclared return type is inferred from the body; a declared one is used even when
        // the body's type differs but coerces to it.
        CType resultType = declared == null ? body.getType() : declared;
        if (declared != null && !Coercer.canCoerce(body.getType(), declared)) {
            throw new ExprException(getLocation(), Msg.format(
                "Cannot coerce function body of type {0} to return type {1}", body.getType(), declared));
        }
        // The body must be a CExpr for the cast; the environment handle comes from the enclosing
        // context or is newly made, and an empty map is passed.
        return new CFunctionExpr(getLocation(), new CFunctionType(args, resultType), (CExpr) body,
            handle(ctxt, "environment"), argHandle, recursionHandle, metadataHandle, name,
            Collections.emptyMap(), cacheable);
    }

    /**
     * The handle the context names (as FunctionGen.compile names those of the function it compiles,
     * so that the body reads its arguments, metadata, recursion and environment there), else a new one.
     */
    private static TupleHandle handle(ExprContext ctxt, String name) {
        TupleHandle h = ctxt.getHandle(name);
        // When the context lacks a handle, each call makes a new one, so every bind of a literal
        // without context handles gets its own.
        return h != null ? h : new TupleHandle(name);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren)
        throws ExprException {
        return bind(ctxt);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder b = new StringBuilder("function ");
        if (cacheable) {
            b.append("@cacheable ");
        }
        if (name != null) {
            b.append(name).append(' ');
        }
        // The argument schema and the return type are rendered through their toString.
        b.append(argumentSchema);
        if (returnType != null) {
            b.append(" -> ").append(returnType);
        }
        b.append(" { ");
        if (getChildCount() > 0) {
            b.append(childRep(getChild(0), 0, aliases));
        }
        return b.append(" }").toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) {
        // An empty list gives a literal without a body, which fails when bound.
        return new UnboundFunctionLiteral(getLocation(), name, argumentSchema, returnType,
            children.isEmpty() ? null : children.get(0), cacheable);
    }
}
