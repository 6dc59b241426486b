/*
 * Generates code that takes a captured value, reads the data class object from its first
 * component, casts it to the data class shared for the captured schema, and copies out one named
 * field. The expression's type is that field's complete data type converted to a CType. So the
 * constructor needs the field to exist in the schema.
 */
package com.melnodor.sb.expr.capture;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Reads a single named field out of a captured value.
 */
public class ExpandedFieldExpr extends CExpr {
  private final Schema capturedSchema;
  private final String fieldName;

  public ExpandedFieldExpr(CExpr captured, Schema schemaOfCapture, String fieldName) throws TupleException {
    super(captured, CUtil.toCType(schemaOfCapture.getField(fieldName).getCompleteDataType()), captured);
    this.capturedSchema = schemaOfCapture;
    this.fieldName = fieldName;
  }
  
  @Override
  protected CValue calculateImpl(GenerationContext genCtxt) {
    CValue tup = getOnlyChild().calculate(genCtxt);
    DataClassGen classGen =
      DataClassCache.createSharedDataClass(capturedSchema);
    Expr dataClass = tup.componentRef(0);
    CVarDecl decl = new CVarDecl(getType(), genCtxt);
    // Code after this point is generated in the context returned by genHandleNullCase for a null
    // data class object, so the cast and the field read are emitted there rather than in the
    // caller's context.
    genCtxt = ExprUtil.genHandleNullCase(genCtxt, dataClass.isNull(), decl);
    VarDecl casted = classGen.cast(genCtxt, dataClass);
    decl.assignFrom(genCtxt,
        classGen.getValue(casted, capturedSchema.getFieldIndex(fieldName)));
    return decl;
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  protected String getStringRepImpl() {
    return Msg.format("<expansion of capture field {0}>", fieldName);
  }

  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
    throws ExprException
  {
    try {
      return new ExpandedFieldExpr(
          (CExpr)children.get(0), capturedSchema, fieldName);
    } catch (TupleException e) {
      // A TupleException from the schema lookup is reported as an ExprException at this
      // expression's location.
      throw new ExprException(getLocation(), e);
    }
  }
}
