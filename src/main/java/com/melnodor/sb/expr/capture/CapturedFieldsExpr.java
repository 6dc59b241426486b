/*
 * Generates code that packs the computed values of its children into one instance of a data class
 * built for the given schema, and returns that instance as a captured value of the expression's
 * capture type. The data class comes from DataClassCache.createSharedDataClass. The declared
 * variable is added to the generation context before its fields are set. The children's order
 * gives the field order passed to callSetFields.
 */
package com.melnodor.sb.expr.capture;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CCapturedValue;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Collects the values of its children into a data class and returns them as a
 * CCapturedValue of the capture type.
 */
public class CapturedFieldsExpr extends CExpr {
  private final Schema schema;
  
  public CapturedFieldsExpr(LocatedItem loc, CType type, AggregateExpr[] children,
      Schema schema)
  {
    super(loc, type, children);
    this.schema = schema;
  }

  @Override
  protected CValue calculateImpl(GenerationContext genCtxt) {
    // Create a new dataclass, for internal use.
    DataClassGen gen = DataClassCache.createSharedDataClass(schema);
    // The type given to the constructor must be a CCaptureType, or this cast throws
    // ClassCastException.
    CCaptureType extType = (CCaptureType)getType();
    gen.varDecl(CG.unique("capture"), new New(gen.getType()));
    VarDecl decl1 = gen.varDecl(CG.unique("capture"), new New(gen.getType()));
    genCtxt.add(decl1);
    gen.callSetFields(genCtxt, decl1.ref(), new CExprList(getChildren().toArray(new CExpr[0])));
    // The result's location spans the locations of all the children.
    return new CCapturedValue(Location.superSet(getChildren()), extType, decl1.ref());
  }

  @Override
  public boolean isCacheable() {
    return true;
  }

  @Override
  protected String getStringRepImpl() {
    return "<capturing extra fields la la la>";
  }

  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
    throws ExprException
  {
    // The copy keeps the same schema, so the new children must still line up with its fields.
    return new CapturedFieldsExpr(getLocation(), getType(),
        children.toArray(new AggregateExpr[0]), schema);
  }
}
