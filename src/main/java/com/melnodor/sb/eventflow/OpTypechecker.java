/*
 * typecheck stores the context in a field and enters doTypecheck(App, ...), whose default passes
 * straight on to the abstract doTypecheck(TypecheckingContext, ...) that subclasses implement.
 * Every helper here reads that stored context, so the helpers only work once typecheck has set it.
 * The instance itself serves as the located item for errors placed on the whole operator.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks the operators of one type of an EventFlow application. A new instance typechecks
 * each operator: {@link #typecheck} sets the context and calls {@link #doTypecheck(App,
 * IProgressMonitor)}. Problems are recorded in {@link #getErrors()} rather than thrown, and a
 * typecheck info is returned as far as it could be made.
 */
public abstract class OpTypechecker implements LocatedItem {
    /** The context of the operator being typechecked. */
    protected TypecheckingContext ctxt;

    /**
     * @return the index of the given input port (ports are numbered from 0)
     */
    protected static int INPUT(int port) {
        // An identity mapping; it only marks a number as an input port index.
        return port;
    }

    /**
     * @return the index of the given output port (ports are numbered from 0)
     */
    protected static int OUTPUT(int port) {
        // An identity mapping like INPUT, used for output ports.
        return port;
    }

    /**
     * Typechecks the operator of the context.
     * @return the typecheck info, or null if none could be made
     */
    public final TypecheckInfo typecheck(TypecheckingContext context, IProgressMonitor monitor) {
        // This must be set before doTypecheck runs, since getErrors, the require checks and
        // getLocation all read this field.
        this.ctxt = context;
        // Subclasses that implement the context overload see the same object both as the parameter
        // and as the field.
        return doTypecheck(context.getApp(), monitor);
    }

    /**
     * Typechecks the operator of the context {@link #ctxt}.
     */
    protected abstract TypecheckInfo doTypecheck(TypecheckingContext context, IProgressMonitor monitor);

    /**
     * Typechecks the operator of the context {@link #ctxt} in the given application.
     */
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The default route from typecheck to the context overload; a subclass can override it to
        // work from the application.
        return doTypecheck(ctxt, monitor);
    }

    /**
     * @return the errors of the operator
     */
    protected TypecheckErrors getErrors() {
        // Errors are held by the context rather than by this checker.
        return ctxt.getErrors();
    }

    /**
     * Records the error if the condition holds.
     * @return the opposite of the condition
     */
    protected boolean errorIfTrue(boolean condition, LocatedItem loc, String msg, Object... params) {
        // errorIfTrue(false, ...) records nothing and returns true, which is why callers chain it
        // with ! and ||.
        return getErrors().errorIfTrue(condition, loc, msg, params);
    }

    /**
     * Records an error unless the operator has the given number of input ports.
     * @return true if it has
     */
    protected boolean requireInputs(int count) {
        // The message arguments are the name, the type, the expected count and the actual count.
        return errorIfTrue(ctxt.getInputCount() != count, this, Messages.getString("App.Operator.InputPortCount"),
                ctxt.getName(), ctxt.getType(), count, ctxt.getInputCount());
    }

    /**
     * Records an error unless the operator has the given number of output ports.
     * @return true if it has
     */
    protected boolean requireOutputs(int count) {
        return errorIfTrue(ctxt.getOutputCount() != count, this, Messages.getString("App.Operator.OutputPortCount"),
                ctxt.getName(), ctxt.getType(), count, ctxt.getOutputCount());
    }

    /**
     * @return the schemas of the input ports, in port order
     */
    protected Schema[] getInputSchemas() {
        Schema[] ret = new Schema[ctxt.getInputCount()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = ctxt.getInputSchema(i);
        }
        return ret;
    }

    /**
     * @return the location of the operator
     */
    @Override
    public Location getLocation() {
        // Before typecheck sets the context, the location is Location.NOWHERE.
        return ctxt == null ? Location.NOWHERE : ctxt.getOperatorIr().getLocation();
    }
}
