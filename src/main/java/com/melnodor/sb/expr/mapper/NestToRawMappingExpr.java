/*
 * Generates code that turns a nested tuple value into a capture value backed by the data class for
 * the captured schema. The child tuple is calculated, and the null case is handled against the new
 * capture variable. A data-class instance is then declared and filled field by field from the
 * tuple. The capture variable is then set to refer to that instance.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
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

/** Maps from nested field format to a raw data class. */
public class NestToRawMappingExpr extends CExpr {
    private final Schema schema;
    private final String captureName;

    public NestToRawMappingExpr(String captureName, Schema schema, AggregateExpr aggregateExpr) {
        super(aggregateExpr.getLocation(), new CCaptureType(captureName), aggregateExpr);
        // With assertions enabled, the child must already be the tuple type of the captured
        // schema.
        assert(aggregateExpr.getType().equals(CTupleType.forSchema(schema)));
        this.schema = schema;
        this.captureName = captureName;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Gets the data class for this schema from the shared cache.
        DataClassGen rawDC = DataClassCache.createSharedDataClass(this.schema);
        CValue nested = getOnlyChild().calculate(genCtxt);
        
        CVarDecl raw = new CVarDecl(getType(), genCtxt);
        
        // Code added after this point goes into the context returned for the child's null
        // expression and the raw target.
        genCtxt = ExprUtil.genHandleNullCase(genCtxt, nested.nullExpr(), raw);
        VarDecl dc = rawDC.newVarDecl(null).addTo(genCtxt);
        for(Schema.Field f : this.schema.getFields()) {
            // Each schema field's tuple sub-value is assigned into the data-class slot at that
            // field's index.
            CValue nestedValue = ((CTupleType)nested.getType()).createSubValue(nested, f);
            CLValue rawValue = rawDC.getValue(dc, f.getIndex());
            rawValue.assignFrom(genCtxt, nestedValue);
        }

        // Links the capture variable to the filled instance, so the returned value refers to it.
        genCtxt.add(CCaptureType.setDataClassRef(raw, dc));
        
        return raw;
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // The copy keeps the capture name and schema and takes only the first new child.
        return new NestToRawMappingExpr(this.captureName, this.schema, children.get(0));
    }
}
