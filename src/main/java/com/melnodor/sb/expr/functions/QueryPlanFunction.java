/*
 * Provides a function, callable from expressions under NAME, that splits a boolean predicate given
 * as a string into disjunctive normal form. For each conjunction it picks the first listed table
 * index whose key fields that conjunction fixes by equality. CQueryPlanOp accepts only a string, a
 * tuple and a list of string lists, and instantiates CQueryPlanExpr. The code that CQueryPlanExpr
 * generates replaces a null type tuple with a tuple of nulls and then calls findEqualityIndexes
 * through a Java call op. findEqualityIndexes runs plan on the tuple's schema and turns each Plan
 * into a RESULT_SCHEMA tuple of strings.
 */
package com.melnodor.sb.expr.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Function that finds equality indexes for query planning.
 * <p>
 * Takes 3 arguments
 *  - boolean expression (string)
 *  - a type tuple (tuple) giving the schema
 *  - a list of the table indexes (list&lt;list&lt;string&gt;&gt;)
 */
public class QueryPlanFunction {
  /** Name of the function */
  public final static String NAME = "_find_equality_indexes";

  /**
   * Field positions 0, 1 and 2 are the positions findEqualityIndexes writes into: the index key
   * names, the string forms of the values compared to them, and the leftover predicate.
   */
  private static final Schema RESULT_SCHEMA = new Schema(null,
      new Schema.Field[] {
      new Schema.Field("index", CompleteDataType.forList(CompleteDataType.forString())),
      new Schema.Field("compare", CompleteDataType.forList(CompleteDataType.forString())),
      new Schema.Field("remaining", CompleteDataType.forString()),
  });

  public final static CompleteDataType RESULT_TYPE = CompleteDataType.forList(CompleteDataType.forTuple(RESULT_SCHEMA));
  /**
   * The third argument must have exactly this type; score rejects anything that does not equal it.
   */
  public final static CompleteDataType INDEX_TYPE = CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forString()));

  public static class CQueryPlanOp extends CFunctionOp {
    public CQueryPlanOp() {
      super(NAME);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt,
        AggregateExpr[] args) throws ExprException {
      assert args.length == 3;
      return new CQueryPlanExpr(loc, args[0], args[1], args[2]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
      if (args.length != 3) {
        return Long.MAX_VALUE;
      }

      if (args[0].getType().getDataType() != DataType.STRING) {
        return Long.MAX_VALUE;
      }

      if (args[1].getType().getDataType() != DataType.TUPLE) {
        return Long.MAX_VALUE;
      }

      if (!(args[2].getType().createCompleteDataType()).equals(INDEX_TYPE)) {
        return Long.MAX_VALUE;
      }

      return 0;
    }
  }

  private static class CQueryPlanExpr extends InstanceNamedCFunction {
    protected CQueryPlanExpr(LocatedItem loc, AggregateExpr expr, AggregateExpr type, AggregateExpr indexes) {
      super(NAME, loc.getLocation(), CUtil.toCType(RESULT_TYPE), expr, type, indexes);
    }

    @Override
    public CValue calculateImpl(GenerationContext genCtxt) {
      AggregateExpr[] args = new AggregateExpr[4];
      args[0] = getChild(0);
      // Convert a null typeTuple into a type tuple of all nulls
      CValue typeTuple = getChild(1).calculate(genCtxt);
      // The schema comes from the argument's static type, so a null tuple can still be replaced by
      // one of the right shape.
      Schema s = typeTuple.getType().createCompleteDataType().getSchema();

      CVarDecl runtimeTypeTuple = new CVarDecl(typeTuple.getType(), JaninoUtil
          .makeUniqueVariable("typeTuple"), genCtxt, typeTuple);

      // In the generated code, a null runtime type tuple is replaced by a tuple whose fields are
      // all null, since findEqualityIndexes throws on a null schema tuple.
      genCtxt = genCtxt.startIf(runtimeTypeTuple.nullExpr());
      {
        runtimeTypeTuple.assignFrom(genCtxt, CTupleExpr.tupleOfNulls(
            getLocation(), s, genCtxt));
      }
      genCtxt = genCtxt.endIf();
      args[1] = runtimeTypeTuple;
      args[2] = getChild(2);
      // The call gives no limit, so every conjunction of the plan is evaluated.
      args[3] = CValue.literal(Integer.MAX_VALUE);
      try {
        // The four parameter types follow findEqualityIndexes(String, Tuple, List<List<String>>,
        // int) in order, so the aliased call lines up with that method.
        CompleteDataType[] dts = new CompleteDataType[] { CompleteDataType.forString(),
          getChild(1).getType().createCompleteDataType(), getChild(2).getType().createCompleteDataType(),
          CompleteDataType.forInt() };
        CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(),
            QueryPlanFunction.class, "findEqualityIndexes", dts, RESULT_TYPE, false);
        return callJavaVersion
            .instantiate(getLocation(), new ExprContext(new TypecheckEnv()), args)
            .calculate(genCtxt);
      } catch (ExprException e) {
        // ExprException is not declared by calculateImpl, so it is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(
        List<AggregateExpr> children) throws ExprException {
      return new CQueryPlanExpr(getLocation(), children.get(0), children.get(1), children.get(2));
    }
  }

  /**
   * Holds one conjunction's plan: index names the key fields, exprs holds the value expressions
   * matched to them, and extraExpr holds what is left of the conjunction. In the fallback plan,
   * index and exprs are null and extraExpr is the whole predicate.
   */
  public static class Plan {
    public final List<String> index;
    public final List<? extends AggregateExpr> exprs;
    public final AggregateExpr extraExpr;

    public Plan(List<String> index, List<? extends AggregateExpr> exprs, AggregateExpr extra) {
      this.index = index;
      this.exprs = exprs;
      this.extraExpr = extra;
    }
  }

  /**
   * Compute the query plans for a given expression.
   *
   * @param in
   *          the string-rep of the expr to plan for
   * @param s
   *          the schema
   * @param indexes
   *          the indexes
   * @param limit
   *          the maximum number of dnf conjunctions to evaluate
   */
  public static List<Plan> plan(String in, Schema s, List<List<String>> indexes, int limit)
      throws ExprException, EvalException, TypecheckException,
      StreamBaseException {
    // The parsed expression refers to fields of s through the handle th, which is also passed to
    // splitEquality.
    TupleHandle th = new TupleHandle("QueryPlanList");
    ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv());
    ctxt.addFieldReferences(th, s, "provided schema");

    AggregateExpr expr = ctxt.parse(in);
    List<AggregateExpr> dnf = PredicateInspector.disjunctiveNormalForm(expr,
        EnumSet.of(PredicateInspector.DNFOptions.BREAK_CONTAINS), limit);
    List<Plan> plans = new ArrayList<Plan>();
    for (AggregateExpr term : dnf) {
      PredicateInspector inspector = new PredicateInspector((CExpr) term);
      Plan p = null;
      int i = 0;
      for (List<String> index : indexes) {
        try {
          List<LocatedString> locatedIndex = LocUtil.mapWrap(index,
              Location.NOWHERE);
          // i counts the indexes tried, so it equals this index's position in the list.
          TableIndex ind = TableSchema.makeIndex(s, locatedIndex,
              IndexType.HASH, i, true, ctxt);
          PredicateInspector.EqSplit split = inspector.splitEquality(ind, th,
              ind.getKeySchema().getFieldNames());
          p = new Plan(index, Arrays.asList(split.getFieldValues()),
              split.getRemainingPredicate());
          // The first index that fits wins, so the order of the indexes list sets priority.
          break;
        } catch (QueryPlanner.PlanFailedException e) {
          // this index does not fit; try the next one
        }
        i++;
      }
      // If any conjunction fits no index, planning stops and discards the plans already found. It
      // returns a single plan with null index and values and the whole parsed expression as the
      // remainder. Example: for a OR b where only a matches an index, the result is one plan whose
      // remainder is a OR b.
      if (p == null) {
        return Arrays.asList(new Plan[] { new Plan(null, null, expr) });
      }
      plans.add(p);
    }
    return plans;
  }

  @CustomFunctionResolver("findEqualityIndexesResolver")
  public static List<Tuple> findEqualityIndexes(String in, Tuple schema,
      List<List<String>> indexes, int limit) throws ExprException, NullValueException,
      TupleException, EvalException, TypecheckException, StreamBaseException {
    List<Tuple> ret = new ArrayList<Tuple>();

    // The tuple is used only for its schema, so a null one is an evaluation error rather than a
    // default.
    if (schema == null) {
      throw new EvalException("The tuple to give the schema may not be null");
    }
    List<Plan> plans = plan(in, schema.getSchema(), indexes, limit);
    for (Plan p : plans) {
      Tuple t = RESULT_SCHEMA.createTuple();
      // In a fallback plan the index is null, so this field is set to null; the compare and
      // remaining fields are left unset when their values are null.
      t.setList(0, p.index);
      if (p.exprs != null) {
        List<String> exprs = new ArrayList<String>();
        for (AggregateExpr ex : p.exprs) {
          exprs.add(ex.getStringRep());
        }
        t.setList(1, exprs);
      }
      if (p.extraExpr != null) {
        t.setString(2, p.extraExpr.getStringRep());
      }

      ret.add(t);
    }
    return ret;
  }
}
