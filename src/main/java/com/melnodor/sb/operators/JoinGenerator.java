/*
 * Builds a two-input join whose windows are ArrayDeque fields of the operator class, one per port.
 * generateForwards first fixes the holder layout and creates both window fields, then generates
 * each input method. In an input method, the tuple's wall-clock arrival and its order-on value
 * decide evictions from the front of both windows. The tuple is then paired with every remaining
 * holder of the other window, and is stored at the back of its own window last. Windows bounded by
 * tuple count are trimmed after the store.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CWhile;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;

import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Generates a join: each input keeps its window in a deque of holders (the arrival time, the
 * order-on value when joined by values, then the fields of the tuple), oldest first. A tuple
 * arriving on one input first evicts what its arrival ends of both windows, is matched against
 * every holder of the other window, and then joins its own window.
 */
public class JoinGenerator extends OpGenerator {
    /** The index of the arrival time in a holder. */
    private static final int STAMP = 0;

    /**
     * For each port, the data class of a holder: a long stamp, then the order-on value when
     * joining by values, then the port's fields.
     */
    private final DataClassGen[] holders = new DataClassGen[2];
    private final FieldDecl[] windows = new FieldDecl[2];
    /** The index of the first field of the tuple in a holder. */
    private int firstField;

    @Override
    protected void generateForwards() {
        JoinTypecheckInfo ti = (JoinTypecheckInfo) getTypecheckInfo();
        boolean byValues = ti.getJoinBy() == JoinTypecheckInfo.JoinByType.VALUES;
        // By values a holder is [stamp, order, f0, f1, ...], so a port's fields start at index 2;
        // otherwise it is [stamp, f0, ...] and they start at 1.
        firstField = byValues ? 2 : 1;
        for (int port = 0; port < 2; port++) {
            CType[] fields = CUtil.toCTypes(getInputSchema(port));
            CType[] types = new CType[firstField + fields.length];
            types[STAMP] = CType.LONG;
            if (byValues) {
                // Index 1 takes the type of the port's own order-on expression.
                types[1] = ti.getWindow(port).getOrderOn().getType();
            }
            System.arraycopy(fields, 0, types, firstField, fields.length);
            holders[port] = DataClassCache.createSharedDataClass(types, false);
            // Creates both window fields before any input method refers to them.
            window(port);
        }
        for (int port = 0; port < 2; port++) {
            generateInput(ti, port);
        }
    }

    private void generateInput(JoinTypecheckInfo ti, int port) {
        int other = 1 - port;
        GenerationContext in = newGenerationContext(INPUT(port));
        // The arrival time is the wall clock when the input method runs, not a field of the tuple.
        VarDecl now = new VarDecl(long.class, "now", new StaticMethodCall(System.class, "currentTimeMillis"));
        in.add(now);
        CValue order = null;
        if (ti.getJoinBy() == JoinTypecheckInfo.JoinByType.VALUES) {
            order = ti.getWindow(port).getOrderOn().calculate(in);
            // a tuple without an order-on value has no place in the windows
            in.startIf(order.nullExpr()).add(BREAK);
        }
        // Both windows are evicted using this input's time and order value. For example, a timeout
        // of 5000 at now = 20000 removes holders stamped before 15000, and with newest = 100 and
        // width 10 the order check removes holders whose order value is below 90.
        for (int w = 0; w < 2; w++) {
            JoinTypecheckInfo.Window window = ti.getWindow(w);
            if (window.getTimeoutMillis() > 0) {
                evict(in, w, "held < bound", STAMP,
                        CValue.simple(CType.LONG, Op.SUBSTRACT(now, CG.literal(window.getTimeoutMillis()))));
            }
            if (order != null) {
                evict(in, w, "held < bound", 1, CValue.eval(in, "newest - width", exprContext(
                        "newest", order, "width", window.getSize().value())));
            }
        }

        // The other window is walked oldest first, and each element is cast to that port's holder
        // class.
        GenerationContext loop = in.startForEach(windows[other].ref(), Type.forClass(Object.class));
        VarDecl held = holders[other].cast(loop, "held", loop.getForEachElement());
        TupleHandle otherHandle = getInputTupleItem(other).getTupleHandle();
        Schema otherSchema = getInputSchema(other);
        // The other input's fields are bound to the holder's values at firstField + i, so the
        // predicate and outputs read the held tuple, while this input's fields stay bound to the
        // arriving one.
        for (int i = 0; i < otherSchema.getFieldCount(); i++) {
            loop.defineField(otherHandle, otherSchema.getField(i).getName(),
                    holders[other].getValue(held, firstField + i));
        }
        GenerationContext match = loop;
        if (ti.getPredicate() != null) {
            CValue p = ti.getPredicate().calculate(loop);
            // a null predicate is false
            match = loop.startIf(Op.AND(Op.NOT(p.nullExpr()), p.toExternalExpression(loop)));
        }
        // Each holder that passes the predicate produces one output call.
        callOutputs(match, OUTPUT(0), ti.getOutputs());

        VarDecl mine = holders[port].varDecl("mine", holders[port].New());
        in.add(mine);
        // The holder is filled in layout order: the stamp, the order value if there is one, then
        // the input's values.
        CExprList values = new CExprList();
        values.add(CValue.simple(CType.LONG, now));
        if (order != null) {
            values.add(order);
        }
        values.addAll(Arrays.asList(getInputArgs(port).getCValues()));
        holders[port].callSetFields(in, mine, values);
        // Adding at the back keeps each window oldest first, which evict relies on, as it stops at
        // the first holder that fails its condition.
        in.add(windows[port].ref().call("addLast", mine));
        if (ti.getJoinBy() == JoinTypecheckInfo.JoinByType.TUPLES) {
            // A tuple-count window is trimmed from the front after the add; with a size of 3 and 4
            // holders, one is removed.
            Expr size = CG.literal(((Interval.IntInterval) ti.getWindow(port).getSize()).getIntValue());
            in.startWhile(Op.GT(windows[port].ref().call("size"), size)).add(windows[port].ref().call("removeFirst"));
        }
    }

    /**
     * @return the field holding the window of the input port, added to the class the first time
     */
    private FieldDecl window(int port) {
        // The field is created on first use, so generateForwards and setupSizeExpr get the same
        // field whichever runs first.
        if (windows[port] == null) {
            windows[port] = new FieldDecl(ArrayDeque.class, createName("window" + port), Modifier.FINAL,
                    new New(ArrayDeque.class));
            getClassDecl().add(windows[port]);
        }
        return windows[port];
    }

    /**
     * Removes the oldest holders of window w while the condition holds of their value at index
     * (as "held", with "bound" the given value).
     */
    private void evict(GenerationContext in, int w, String condition, int index, CValue limit) {
        // peekFirst gives null on an empty window, and this holder variable is the loop's current
        // head.
        VarDecl head = holders[w].cast(in, windows[w].ref().call("peekFirst"));
        // The condition is evaluated with held bound to the head's value at index and bound bound
        // to the limit. The loop is also given the head-is-null test, so an empty window ends it.
        CWhile loop = new CWhile(condition, exprContext("held", holders[w].getValue(head, index), "bound", limit),
                new Op.Equal(head, CG.Null));
        in.add(loop);
        loop.add(windows[w].ref().call("removeFirst"));
        // After each removal, the new head is read again for the next test.
        loop.add(head.assign(windows[w].ref().call("peekFirst").cast(holders[w].getType())));
    }

    /**
     * @return a context in which each name stands for the value after it
     */
    private ExprContext exprContext(Object... namesAndValues) {
        ExprContext ctxt = newExprContext();
        // Arguments alternate name and value. An odd count raises ArrayIndexOutOfBoundsException,
        // and a value of the wrong type raises ClassCastException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ctxt.addVariable((String) namesAndValues[i], (CValue) namesAndValues[i + 1]);
        }
        return ctxt;
    }

    @Override
    protected Expr setupSizeExpr() {
        // The size reported is the total number of holders in both windows.
        return Op.ADD(window(0).ref().call("size"), window(1).ref().call("size"));
    }
}
