package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionExpr;
import com.melnodor.sb.expr.CNullValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CIfOp;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.functions.Tuple;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The model object for a named schema in an application
 */
public final class NamedSchemaItem extends ConstantNamedSchemaItem {

    // Public Constructor(s)
    // =========================================================================
    final Schema schema;

    public NamedSchemaItem(App ownerApp, Schema schema, LocatedItem loc) throws StreamBaseException {
        super(ownerApp,
              LocatedString.wrap(schema.getName(), loc), 
              makeFunctionForSchema(loc, ownerApp == null ? new ExprContext(TypecheckEnv.createTestTypecheckEnv()) : ownerApp.newExprContext(), schema));
        this.schema = schema;
    }

    public NamedSchemaItem(Schema schema, LocatedString schemaName, ExprContext ctxt) throws StreamBaseException {
        super(null, schemaName, 
              makeFunctionForSchema(schemaName, ctxt, schema));
        this.schema = schema;
    }

    private static CExpr makeFunctionForSchema(LocatedItem loc,
                                               ExprContext ctxt,
                                               final Schema schema) {
        TupleHandle argHandle = new TupleHandle("arguments");
        TupleHandle metadataHandle = new TupleHandle("metadata");
        ctxt.addFieldReferences(metadataHandle, CFunctionExpr.METADATA, "metadata");
        // We are constructing an expression that is more-or-less equivalent to the following:
        //
        //  metadata.argc == 0 ? 
        //     null :
        //     Tuple(arguments.field1 as field1, 
        //           arguments.field2 as field2, 
        //           arguments.field3 as field3,
        //           ...);
        //
        // Here field1, field2, ... are the fields of the named scheama.  This is a little trickier than
        // you might think, because within the body 'arguments' is bound to only a tuple which is assumed
        // to have those fields, *not* the schema of the named schema itself, so we can't use a wildcard.
        //
        List<CExpr> args = new ArrayList<CExpr>();
        try {
            for (Schema.Field f : schema.fields())
                args.add(
                    new TupleFieldRef(argHandle, f).unconditionallyCreateTargetedExpr(
                        new NamedAsTarget(LocatedString.wrap(f.getName()))));
            CExpr filledTuple = new Tuple().instantiate(
                    schema.getName(), 
                    loc.getLocation(), 
                    ctxt, 
                    args.toArray(new CExpr[0]));
            CExpr body = 
                (CExpr)new CIfOp().instantiate(
                        loc.getLocation(), ctxt, 
                        new AggregateExpr[] { 
                                ctxt.parse("metadata.argc == 0"),
                                new CNullValue(loc.getLocation()),
                                filledTuple,
                        });
            CFunctionExpr result = new CFunctionExpr(loc,
                    new CFunctionType(schema, CTupleType.forSchema(schema)),
                    body,
                    new TupleHandle("environment"), 
                    argHandle,
                    new TupleHandle("recursion"), 
                    metadataHandle,
                    LocatedString.wrap(schema.getName(), loc),
                    Collections.emptyMap(),
                    true) {
                // Records the named schema as used before the default usage marking
                @Override
                public void markUsed(ExprUsageCollector collector) {
                    if (collector!=null) {
                        collector.recordUse(ExprUsageCollector.Type.SCHEMA,schema);
                    }
                    super.markUsed(collector);
                }
            };
            return result;
        } catch (ExprException ex) {
            // If this doesn't typecheck, there's a bug somewhere.  This shouldn't depend on user input.
            throw new RuntimeException(ex);
        }
    }
    
    // Public
    // =========================================================================

    @Override
    public String describe() {
        return Xml.serialize(schema.as_xml());
    }

    /** 
     * @return the backing schema model, do not edit
     */
    public Schema getSchema() {
        return schema;
    }


    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitNamedSchema(this, visitContext);
    }


    // Accessors (The Bean Pattern)
    // =========================================================================
    
    public String describeType() {
        return "named schema";
    }
    
    @Override
    protected void recordUse(ExprUsageCollector collector) {
        if (collector!=null) {
            collector.recordUse(ExprUsageCollector.Type.SCHEMA,schema);
        }
    }
    @Override
    public TupleFieldRef getReference() {
        // Provide a factory to generate this on demand
        return 
        new SchemaConstructor(expr.getType(), handle,getName());
    }


}
