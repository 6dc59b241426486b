/*
 * Static helpers for the DTM querytable runtime, in three groups. The first unwraps or rethrows
 * exceptions raised inside platform transactions. The second generates code: a field holding the
 * names of the fields that aggregate expressions use. The third converts between the platform
 * QueryScope and the typecheck QueryScope. The private constructor stops anyone creating an
 * instance.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.QueryScope;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.google.common.collect.Sets;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.lang.reflect.Modifier;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtmUtils
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(DtmUtils.class);

    /**
     * The platform exception classes are looked up by name, so this method still works when they
     * are not on the classpath. In that case the check is skipped and a trace message is logged. A
     * DeadlockError or ThreadDeath is rethrown as an Error. For an InvocationRunException wrapping
     * a StreamBaseException, the StreamBaseException is returned. Without a cause, t itself is
     * returned.
     */
    public static Throwable checkForTransactionException(Throwable t)
    {
        Throwable result = t;
        /*
         * Handle exceptions that wrap user exceptions (which could be various
         * runtime exceptions like PredicateExceptions, or StreamBaseExceptions.
         * Return the underlying throwable, so this layer can get to the
         * exception object and cause.
         */
        try {
            Class<?> dec = Class.forName("com.kabira.ktvm.transaction.DeadlockError");
            if (dec.isAssignableFrom(t.getClass())) {
                throw (Error) t; // deadlock is always rethrown as an Error
            }
        } catch (ClassNotFoundException ignored) {
            _LOGGER.trace("Class not found when checking deadlock exception: " + ignored.getMessage());
        }

        try {
            Class<?> inre = Class.forName("com.kabira.platform.Transaction$InvocationRunException");
            if (inre.isAssignableFrom(t.getClass())) {
                // if there is an underlying cause, return that instead of the
                // exception itself
                result = (t.getCause() == null ? t : t.getCause());
            }
        } catch (ClassNotFoundException ignored) {
            _LOGGER.trace("Class not found when checking invocation exception: " + ignored.getMessage());
        }

        // This check tests the original t, not the unwrapped result. A ThreadDeath found only as
        // the cause is returned, not thrown.
        if (ThreadDeath.class.isAssignableFrom(t.getClass())) {
            throw (Error) t;
        }

        return result;
    }

    public static Set<String> findInvolvedIndices(Schema schema, AggregateExpr expr, VarDecl row, GenerationContext genCtxt) throws ExprException
    {
        // The visitor collects the names of the fields the expression refers to in row, and
        // getFields returns that set.
        UsedFinderVisitor v = new UsedFinderVisitor(schema, row, genCtxt);
        expr.accept(v);
        return v.getFields();
    }

    public static Set<String> findInvolvedIndices(Schema schema, AggregateExpr[] exprs, VarDecl row, GenerationContext genCtxt) throws ExprException
    {
        // A single visitor walks every expression, so the result is the union of their fields. If
        // the array is empty, the result is whatever the visitor holds with nothing visited.
        UsedFinderVisitor v = new UsedFinderVisitor(schema, row, genCtxt);
        for (AggregateExpr expr : exprs) {
            expr.accept(v);
        }
        return v.getFields();
    }

    private static String toStringRep(AggregateExpr... exprs)
    {
        StringBuilder bd = new StringBuilder();
        for (AggregateExpr e : exprs) {
            bd.append(e.toString());
        }
        return bd.toString();
    }
    
    /**
     * The method emits a final Set field, with a unique name, initialised to Sets.newHashSet of
     * the field names as string literals, and adds it to containingClass. For expressions using
     * fields a and b, the field's initialiser is newHashSet("a", "b").
     */
    public static FieldDecl defineInvolvedFields(Schema schema, VarDecl row, GenerationContext genCtxt, ClassDecl containingClass,
        AggregateExpr... exprs)
    {
        Set<String> fields;
        try {
            fields = findInvolvedIndices(schema, exprs, row, genCtxt);
        } catch (ExprException e) {
            // The ExprException is wrapped with the text of every expression joined together, with
            // no separator.
            throw new StreamBaseRuntimeException("Error computing rquired fields for predicate " +  toStringRep(exprs), e);
        }

        Expr[] values = new Expr[fields.size()];
        int i = 0;
        // The literals follow the set's iteration order, which the HashSet built at runtime does
        // not keep anyway.
        for (String val : fields) {
            values[i++] = CG.literal(val);
        }
        
        FieldDecl fieldNames = new FieldDecl(Set.class, CG.unique("fields"), Modifier.FINAL, new StaticMethodCall(Sets.class,
            "newHashSet", values));
        containingClass.add(fieldNames);
        return fieldNames;
    }
    
    static QueryScope mapQueryScope(QueryTypecheckInfo.QueryScope queryScope)
    {
        // QUERY_LOCAL is the fallback. An unknown scope trips the assertion, and with assertions
        // disabled it maps to local.
        QueryScope mappedQueryScope = QueryScope.QUERY_LOCAL;
        switch (queryScope) {
            case CLUSTER_WIDE:
                mappedQueryScope = QueryScope.QUERY_CLUSTER;
                break;
            case LOCAL_NODE:
                mappedQueryScope = QueryScope.QUERY_LOCAL;
                break;
            default:
                assert false : queryScope;
                break;
        }
        return mappedQueryScope;
    }
    
    static QueryTypecheckInfo.QueryScope mapQueryScope(QueryScope queryScope)
    {
        QueryTypecheckInfo.QueryScope mappedQueryScope = QueryTypecheckInfo.QueryScope.LOCAL_NODE;
        // This is the reverse mapping. Any value other than QUERY_CLUSTER becomes LOCAL_NODE,
        // including a value that fails the assertion when assertions are off.
        if (queryScope == QueryScope.QUERY_CLUSTER) {
            mappedQueryScope = QueryTypecheckInfo.QueryScope.CLUSTER_WIDE;
        } else {
            assert queryScope == QueryScope.QUERY_LOCAL : queryScope;
        }
        return mappedQueryScope;
    }
     /** Prohibit instantiation. */
     private DtmUtils() {
     }   
}
