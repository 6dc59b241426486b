package com.melnodor.sb.eventflow;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AuditErrorCollector;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.list.SetUniqueList;

/**
 * This class stores errors accumulated during typechecking.
 * 
 * An object of this class collects the errors, warnings and audit errors
 * for an operator so that they can be reported together later.
 */
public class TypecheckErrors implements WarningCollector, AuditErrorCollector {

	/**
	 * Shared instance backed by immutable empty lists. Adding an error or warning to it throws
	 * UnsupportedOperationException, but its audit error list is an ordinary ArrayList.
	 */
	public static final TypecheckErrors NO_ERRORS = new TypecheckErrors(Collections.<TypecheckException>emptyList(),
	                                                                    Collections.<Warning> emptyList());
	
	private final List<TypecheckException> errors;
	private final List<Warning> warnings;
	private final List<AuditError> auditErrors;

	/**
	 * Internal method.
	 */
	private TypecheckErrors(final List<TypecheckException> errors, final List<Warning> warnings) {
	    this.errors = errors;
        this.warnings = warnings;
        this.auditErrors = new ArrayList<AuditError>();
	}
	
	/**
	 * Create a new set of Typechecking Errors.
	 * This backing set will preserve order, but only allow a single
	 * copy of equal exceptions (as equals is used)
	 */
	@SuppressWarnings("unchecked")
    public TypecheckErrors() {
	    // An error equal to one already held is ignored, and the first copy keeps its position.
	    this (SetUniqueList.decorate (new ArrayList<TypecheckException>()),
	          new ArrayList<Warning> ());
	}

	/**
	 * Creates a new set of Typechecking Errors, initially containing the given list of errors.
	 * @param errors The errors to initialize this Typechecking Errors with.
	 */
	public TypecheckErrors (final List<? extends StreamBaseException> errors) {
	    this();

	    // Each element goes through error(StreamBaseException), so exceptions that are not
	    // TypecheckExceptions get wrapped.
	    addAll (errors);
	}
	
	/**
	 * Register a typecheck error.
	 */
	protected void error (final TypecheckException e) {
		errors.add (e);
	}
	
	/**
	 * Register a typecheck error.
	 * @param msg The error message to report.
	 */
	public void error(final String msg) {
		error (new TypecheckException(msg));
	}
	
	/**
	 * Register a simple typecheck error without a location.
	 * @param msg The error message to report.
	 * @param ex An exception about the error.
	 */
	public void error(final String msg, final Throwable ex) {
		error (new TypecheckException(msg, ex));
	}
	
	/**
	 * Register a simple error without a location.
	 * @param ex An exception about the error.
	 */
	public void error (final Throwable ex) {
		error (new TypecheckException(ex));
	}

    /**
     * Register an already constructed error, wrapping it if it is not a TypecheckException.
     * @param cause An exception about the error.
     */
    public void error(StreamBaseException cause) {
        if (cause instanceof TypecheckException) {
            error((TypecheckException) cause);
        } else {
            error(new TypecheckException(cause, cause));
        }
    }
	
	/**
	 * Register an error at a location.
	 * @param loc The LocatedItem where the error occurred.
	 * @param msg The error message to report.
	 * @param ex An exception about the error.
	 */
    public void error(final LocatedItem loc,final String msg, final Throwable ex) {
		error (new TypecheckException(loc,msg, ex));
	}
	
	/**
	 * Register a simple error at a location.
	 * @param item The LocatedItem where the error occurred.
	 * @param msg The error message to report.
	 */
    public void error (final LocatedItem item, final String msg) {
		error (new TypecheckException(item,msg));
	}
	
	/**
	 * Register a simple error at a location.
	 * @param item The LocatedItem where the error occurred.
	 * @param cause An exception about the error.
	 */
    public void error (final LocatedItem item, final Throwable cause) {
        error(new TypecheckException(item, cause));
    }
	
    /**
     * Register a typecheck error if the condition is true.
     * @param loc The LocatedItem where the error occurred.
     * @param msg The error message to report.
     * @param params An optional list of arguments to the message keys.
     * @return The opposite value of <code>condition</code>.
     */
    public boolean errorIfTrue(final boolean condition, final LocatedItem loc, String msg, final Object... params) {
        if (condition) {
            if ((null != params) && (params.length > 0)) {
                msg = Msg.format(msg, params);
            }
            error(new TypecheckException(loc, msg));
        }
        return !condition;
    }
	/**
	 * Add all of the errors in a collection to the set.
	 */
	public void addAll (final Collection<? extends StreamBaseException> errs) {
	    for (final StreamBaseException typecheckException : errs) {
            error (typecheckException);
        }
	}
	
	/**
	 * Copies the errors, removing duplicates through this list, and all warnings. Audit errors of
	 * the other collector are not copied.
	 */
	public void addAll(final TypecheckErrors errors) {
	    addAll (errors.errors ());
	    this.warnings.addAll(errors.getWarnings());
	}
	
	/**
	 * Get the raw List of the errors
	 */
	public List<TypecheckException> errors() {
		return this.errors;
	}
	
	/**
	 * Throw the first error, or an exception describing the audit errors if there
	 * are no errors.  If neither errors nor audit errors have occurred then this method will do nothing.
	 * @throws TypecheckException the first typecheck error registered.
	 */
	public void throwFirstError() throws TypecheckException {
		if (!errors.isEmpty()) {
            // The listing is built only when debug output is on, so the string concatenation costs
            // nothing otherwise.
            if (Msg.debug()) {
                String msg = "Errors:\n";
                for (final TypecheckException error : errors) {
                    msg += "\t" + error.toString() + "\n"; 
                }
                Msg.debug (msg);
            }
			// The stored instance is thrown and also stays in the list.
			throw this.errors.get(0);
		} else if (!auditErrors.isEmpty()) {
		    String message = "Audit Errors: " + auditErrors + "\n";
		    TypecheckException tce = new TypecheckException(message);
            if (auditErrors.size()==1) {
    		    tce.setType(auditErrors.get(0).getKind().getKey());
		    }
		    throw tce;
		}
	}
	
	/**
	 * Clear all the errors and audit errors from the set.  You do this at your own
	 * risk.  
	 */
	public void clear() {
		this.errors.clear();
		clearAuditErrors();
	}
	
	/**
	 * Returns true if we have not accumulated any errors or audit errors.
	 */
	public boolean isEmpty () {
		return errors.isEmpty() && auditErrors.isEmpty();
	}
	
	/**
	 * Clears and replaces all the current errors with the given set of errors
	 * @param te the errors to replace this with.
	 */
	public void set(final TypecheckErrors te) {
		set (te.errors());
	}

	/**
	 * Clearing also drops audit errors; warnings are kept.
	 */
	public void set(final List<? extends StreamBaseException> errs) {
		clear();
		addAll(errs);
	}

    /**
     * @return The first error, or null if there are none
     */
    public TypecheckException getFirst() {
        if (errors.isEmpty())
            return null;
        else
            return errors.get(0);
    }

	// WarningCollector implementation

	@Override
	public void addWarning(final Warning.WarningKind kind, 
	                         final LocatedItem loc, 
	                         final String message) {
        addWarning (new Warning(kind, loc, message));
	}

	/**
	 * Appends to the same list getWarnings() returns.
	 */
	public void addWarning (final Warning warning) {
	    getWarnings().add(warning);
	}

	@Override
	public List<Warning> getWarnings() {
	    return this.warnings;
	}

	@Override
	public boolean clearWarnings() {
	    this.warnings.clear();
	    return true;
	}
	
    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AuditErrorCollector#addAuditError(com.melnodor.sb.util.ErrorKind, com.melnodor.sb.util.LocatedItem, java.lang.String)
     */
    @Override
    public void addAuditError(final ErrorKind kind, final LocatedItem location, final String message) {
        this.auditErrors.add(new AuditError(kind, location, message));
    }
    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AuditErrorCollector#getAuditErrors()
     */
    @Override
    public List<AuditError> getAuditErrors() {
        return auditErrors;
    }
    /* (non-Javadoc)
     * @see com.melnodor.sb.runtime.AuditErrorCollector#clearAuditErrors()
     */
    @Override
    public void clearAuditErrors() {
        this.auditErrors.clear();
    }

	@Override
	public String toString() {
	    // Prints errors, audit errors and warnings, in that order.
	    return Arrays.toString (new Object[]{errors, auditErrors, warnings});
	}
}
