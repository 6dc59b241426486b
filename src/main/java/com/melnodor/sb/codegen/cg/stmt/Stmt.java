package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * Statement nodes are large scale structures, lines usually.
 * 
 */
public abstract class Stmt {

	/**
	 * Source location of this statement; can be replaced via setLocation.
	 */
	private Location location = JaninoUtil.getLocation();
	
	/**
	 * If this stmt knows its final, irrevocably, then refuses to be removed to sub-functions
	 */
	private boolean stayInParent = false;
	
	/**
	 * Set once this statement has been refactored
	 */
	private boolean alreadyRefactored = false;
	
	/**
	 * Return value, set only once via setRetVal
	 */
	private Expr retVal = null;
	
	private boolean hasReturn = false;
	
	/**
	 * Attaches this comment to the statement's location, if that
	 * location is a stack frame location
	 * 
	 * @param comment the comment string
	 */
	public void addComment(String comment) {
		// For any other kind of location, the comment is silently dropped.
		if (getLocation() instanceof JaninoUtil.StackFrameLocations) {
			JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations) getLocation();
			loc.addComment(comment);
		}
	}
	
	public abstract Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException;
	
	@Override
	public String toString() {
		try {
			// Builds the statement against a throwaway context just for display. If that fails, it
			// falls back to the default object text.
			return createBlockStatement(new OptimizationContext("dummy")).toString();
		} catch (CompileException ex) {
			return super.toString();
		}
	}

	public void markStayInParent() {
		stayInParent = true;
	}
	
	public final void doRefactorStatement(RefactorContext context, Type type, Expr reference, boolean isStatic) {
		// The flag is set before the subclass does its work, so isRefactored() is already true
		// while refactorStatement runs.
		forceRefactor();
		refactorStatement(context, type, reference, isStatic);
		// This runs only when assertions are enabled. The check always returns true; any failure
		// comes from the assertions inside it.
		assert checkAllChildrenRefactored();
	}
	
	private boolean checkAllChildrenRefactored() {
		assert isRefactored() : "Not refactored: " + getClass().toString() + " : " + this.toString();
		
		// Only the statements returned by getStatements are checked; for StmtSequence that list is
		// already flattened.
		if (this instanceof IStmtContainer) {
			((IStmtContainer)this).getStatements().forEach(sub -> {
				assert sub.isRefactored() : "Child of (" + getClass().toString() + " : " + toString() + ") not refactored : " + sub.getClass().toString() + " : " + sub.toString();
			});
		}
		
		return true;
	}
	
	protected abstract void refactorStatement(RefactorContext context, Type type, Expr reference, boolean isStatic);
	
	protected final void forceRefactor() {
		alreadyRefactored = true;
	}
	
	public final boolean isRefactored() {
		return alreadyRefactored;
	}
	
	public boolean stayInParent() {
		return stayInParent;
	}
	
	public boolean hasReturn() {
		return hasReturn;
	}
	
	public Expr getRetVal() {
		return retVal;
	}
	
	public void setRetVal(Expr expr) {
		// The first non-null value wins and later calls are ignored. A call with null still sets
		// hasReturn but leaves retVal open for a later call.
		if (retVal != null) {
			return;
		}
		hasReturn = true;
		retVal = expr;
	}

	/**
	 * @return the location
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(Location location) {
		this.location = location;
	}
}
