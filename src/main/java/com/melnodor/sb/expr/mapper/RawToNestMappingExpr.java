/*
 * Generates the reverse of NestToRawMappingExpr: it turns a capture value backed by the schema's
 * data class into a nested tuple. The child is calculated and the null case is handled against the
 * new tuple variable. The capture's data-class reference is cast to the schema's data class. Each
 * tuple field is then filled from the slot with the same index.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.expr.type.CTupleType;

import java.util.List;

public class RawToNestMappingExpr extends CExpr {
    private final Schema schema;

    public RawToNestMappingExpr(Schema schema, AggregateExpr aggregateExpr) {
        super(aggregateExpr.getLocation(), CTupleType.forSchema(schema), aggregateExpr);
        // With assertions enabled, the child must have a capture type, since its data-class
        // reference is read below.
        assert(aggregateExpr.getType() instanceof CCaptureType);
        this.schema = schema;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        DataClassGen rawDC = DataClassCache.createSharedDataClass(this.schema);
        CValue raw = getOnlyChild().calculate(genCtxt);
        
        CVarDecl nested = new CVarDecl(getType(), genCtxt);

        // Code added after this point goes into the context returned for the raw value's null
        // expression and the nested target.
        genCtxt = ExprUtil.genHandleNullCase(genCtxt, raw.nullExpr(), nested);
        
        // Casts the capture's data-class reference to the data class generated for this schema, so
        // its slots can be read by index.
        VarDecl casted = rawDC.cast(genCtxt, CCaptureType.getDataClassRef(raw));

        // Slot 0 of the tuple variable is set to the literal false before any field is assigned.
        genCtxt.add(nested.assign(0, CG.literal(false)));
        
        for(Schema.Field f : this.schema.getFields()) {
            // Each field gets its own sub-declaration in the tuple, assigned from the data-class
            // slot with the same index.
            CLValue nestedValue = ((CTupleType)getType()).createSubDecl(genCtxt, nested, f);
            CValue rawValue = rawDC.getValue(casted, f.getIndex());
            nestedValue.assignFrom(genCtxt, rawValue);
        }
        return nested;
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // The copy keeps the schema and takes only the first new child.
        return new RawToNestMappingExpr(this.schema, children.get(0));
    }
}
