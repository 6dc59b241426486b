/*
 * Generates the Vertica inner classes for select, update and batch update operators, each built on
 * the matching Vertica runtime base class, and emits their callSetStatement method. That method
 * turns every bound expression into SQL literal text and formats it into the preformatted SQL, so
 * values are inlined into the statement text rather than bound as parameters. A per-type registry,
 * filled once in the constructor, chooses how each non-null value becomes text.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.jdbc.JDBCUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Pair;

import java.sql.SQLException;
import java.sql.Statement;

public class VerticaGenerator extends JdbcGenerator {

  /**
   * Maps a generated non-null value expression to the expression that renders it as SQL text; one
   * instance is registered per data type.
   */
  private abstract class NonNullFunctor implements DataType.Registry.Functor {
    abstract public Expr getExprForNotNull(Expr element);
  }

  /**
   * Filled by initRegistry, which the constructor calls before any generate method can use it.
   */
  private CType.Registry<NonNullFunctor> nonNullRegistry;

  public VerticaGenerator(JDBCTypecheckInfo typecheckInfo) {
    super(typecheckInfo);

    // Initialize registries (defined as private classes above)
    initRegistry();
  }

  @Override
  protected void generateSelect() {
    Pair<InnerClassDecl, FieldDecl> pair =
        generateInnerClassMember(VerticaSelect.class, "SQLSelect");
    InnerClassDecl classDecl = pair.first;
    FieldDecl fieldDecl = pair.second;
    defineSelectMethods(getExpressions(), classDecl, fieldDecl);
  }

  @Override
  protected void generateUpdate() {
    Pair<InnerClassDecl, FieldDecl> pair =
        generateInnerClassMember(VerticaUpdate.class, "SQLUpdate");
    InnerClassDecl classDecl = pair.first;
    FieldDecl fieldDecl = pair.second;
    defineUpdateMethods(getExpressions(), classDecl, fieldDecl);
  }

  @Override
  protected void generateBatchUpdate() {
    Pair<InnerClassDecl, FieldDecl> pair =
        generateInnerClassMember(VerticaBatchUpdate.class, "SQLBatch");
    InnerClassDecl classDecl = pair.first;
    FieldDecl fieldDecl = pair.second;
    defineBatchUpdateMethods(getExpressions(), classDecl, fieldDecl);
  }

  @Override
  protected void genCallSetStatement(CExprList expressions, InnerClassDecl classDecl, FieldDecl fieldDecl) {
    GenerationContext genContext =
        defineSubmethod(java.lang.Void.TYPE, "callSetStatement", classDecl);

    // Holds one text expression per bound expression, in order; with no expressions the array
    // stays empty and the SQL is formatted with no values.
    Expr[] exprStrings = new Expr[expressions.size()];

    if (expressions.size() > 0) {
      // SQLException and StreamBaseException raised inside the generated block are promoted to
      // EvalException.
      Try tryStmt = new Try();
      tryStmt.promoteException(SQLException.class, EvalException.class);
      tryStmt.promoteException(StreamBaseException.class, EvalException.class);
      genContext.add(tryStmt);
      genContext = genContext.push(tryStmt.getBlock());

      VarDecl executeVar =
          new VarDecl(Statement.class, null, new MethodCall(fieldDecl, "getStatement"));
      genContext.add(executeVar);

      for (int i = 0; i < expressions.size(); i++) {
        CExpr expression = expressions.get(i);
        CValue val = expression.calculate(genContext);
        // Picks the renderer by the value's data type; for blob, tuple, list, capture and function
        // types the renderer throws Error here, during generation.
        NonNullFunctor nonNullFunctor = this.nonNullRegistry.get(val.getType().getDataType());

        Expr notNullExpr = nonNullFunctor.getExprForNotNull(val.toExternalExpression(genContext));
        // A null value becomes the literal null; for example, an INT value 42 yields
        // Integer.toString(42), i.e. the text 42, while a null INT yields null.
        exprStrings[i] = new Op.Ternary(val.nullExpr(), CG.literal("null"), notNullExpr);
      }
    }

    // This runs whether or not there are expressions, so setSql is always called and getSql
    // reflects the current tuple.
    genContext.add(new MethodCall(fieldDecl, "setSql",
        new FormatExpr(this.getPreformattedSql(), exprStrings)));
  }

  private void initRegistry() {

    // -- nonNullRegistry -------------------------------------------------------
    nonNullRegistry = new CType.Registry<NonNullFunctor>("NonNullFunctor");
    nonNullRegistry.register(CType.BOOL, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr boolValue) {
        return new StaticMethodCall(java.lang.Boolean.class, "toString", boolValue);
      }
    });

    // Doubles render through Double.toString, so 1.5 becomes the text 1.5.
    nonNullRegistry.register(CType.DOUBLE, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr intValue) {
        return new StaticMethodCall(java.lang.Double.class, "toString", intValue);
      }
    });

    nonNullRegistry.register(CType.INT, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr intValue) {
        return new StaticMethodCall(java.lang.Integer.class, "toString", intValue);
      }
    });

    nonNullRegistry.register(CType.LONG, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr longValue) {
        return new StaticMethodCall(java.lang.Long.class, "toString", longValue);
      }
    });

    nonNullRegistry.register(CType.STRING, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr stringValue) {
        // With quoting on, strings pass through JDBCUtil.quotedString; with it off, the raw string
        // goes into the SQL text as is.
        if (VerticaGenerator.this.getQuoteStrings()) {
          return new StaticMethodCall(JDBCUtil.class, "quotedString", stringValue);
        } else {
          return stringValue;
        }
      }
    });

    nonNullRegistry.register(CType.TIMESTAMP, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr timestampValue) {
        // Timestamps always pass through JDBCUtil.quotedTimestamp, whatever the string quoting
        // setting.
        return new StaticMethodCall(JDBCUtil.class, "quotedTimestamp", timestampValue);
      }
    });

    nonNullRegistry.register(CType.BLOB, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr arg) {
        // Types with no SQL text form stop the whole generation with an Error instead of producing
        // a statement.
        throw new Error("Unsupported type: blob");
      }
    });

    nonNullRegistry.register(CType.TUPLE, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr arg) {
        throw new Error("Unsupported type: nested tuple");
      }
    });

    nonNullRegistry.register(CType.LIST, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr arg) {
        throw new Error("Unsupported type: list");
      }
    });

    nonNullRegistry.register(CType.CAPTURE, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr arg) {
        throw new Error("Unsupported type: capture field");
      }
    });

    nonNullRegistry.register(DataType.FUNCTION, new NonNullFunctor() {
      @Override
      public Expr getExprForNotNull(Expr arg) {
        throw new Error("Unsupported type: function");
      }
    });

    this.nonNullRegistry.finishedRegistering();
  }

}
