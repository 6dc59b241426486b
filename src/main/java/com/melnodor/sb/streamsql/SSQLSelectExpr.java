/*
 * Builds a SELECT over a stream as a map, or as a filter followed by one map per filter output.
 * Index 0 of wheres and whereStreams holds the statement's own WHERE, possibly null, and its
 * output, which modifyApp receives. Each WHERE ... INTO added later appends a condition and its
 * target stream at the same index.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT targets FROM stream [WHERE condition]: a map operator computing the targets, after a
 * filter operator if there is a condition. Further "WHERE c INTO s" clauses add outputs to the
 * filter, each mapped the same way.
 */
public class SSQLSelectExpr extends SSQLAbstractSelect implements SSQLWhereAddable {

    private final ExprContext ctxt;
    private final List<CExpr> wheres = new ArrayList<CExpr>();
    private final List<Stream> whereStreams = new ArrayList<Stream>();

    public SSQLSelectExpr(SSQLApplication app, SSQLStream stream, ExprContext ctxt, TargetList target, CExpr where)
            throws SSQLException {
        super(stream);
        this.ctxt = ctxt;
        try {
            setTargets(target.bindSimpleExprs(ctxt), target);
        } catch (SSQLException e) {
            throw e;
        } catch (TypecheckException e) {
            throw new SSQLException(e, e.hasLocation() ? e : target); // at the expression in error
        }
        wheres.add(requireBoolean(where));
        // Placeholder: the first filter output goes to the output passed to modifyApp, not to a
        // stored stream.
        whereStreams.add(null);
    }

    @Override
    public ExprContext getWhereContext() {
        return ctxt;
    }

    @Override
    public void addWhereInto(Location location, CExpr where, Stream other) throws SSQLException {
        // Extra outputs hang off the filter, so they need a first condition to build that filter.
        if (wheres.get(0) == null) {
            throw new SSQLException("A statement without a WHERE clause can have no further WHERE clause", location);
        }
        wheres.add(requireBoolean(where));
        whereStreams.add(other);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        Stream in = stream.getStream(app);
        // With no WHERE, a single map reads straight from the input.
        if (wheres.get(0) == null) {
            addMap(app, in, output);
            return;
        }
        // addFilter gives one filtered stream per condition, in the order of wheres.
        Stream[] filtered = addFilter(app, in, wheres);
        for (int i = 0; i < filtered.length; ++i) {
            // The filter passes tuples unchanged, so each output takes the input's schema before a
            // map is attached.
            filtered[i].setSchema(in.getSchema());
            addMap(app, filtered[i], i == 0 ? output : whereStreams.get(i));
        }
    }
}
