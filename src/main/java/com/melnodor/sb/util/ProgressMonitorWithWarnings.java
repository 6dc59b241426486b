package com.melnodor.sb.util;

import com.melnodor.sb.runtime.App;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * Entry point for checking job cancellation and progress as well as logging
 * warnings. It takes an IProgressMonitor to do the actual mechanism, but also
 * acts as a cross-cutting check for warnings. 
 */
public class ProgressMonitorWithWarnings extends ProgressMonitorWrapper {
	
	private EnumSet<Warning.WarningKind> suppressingTheseWarnings = EnumSet.noneOf(Warning.WarningKind.class);

	/**
	 * Sets the warning kinds that this monitor drops instead of recording.
	 */
	public ProgressMonitorWithWarnings suppressWarnings(EnumSet<Warning.WarningKind> which) { 
		// This replaces the suppressed set rather than adding to it.
		suppressingTheseWarnings = which; 
		return this; 
	}
	private List<Warning> warnings = new ArrayList<Warning>();

	/**
	 * Returns the live list, so later warnings show up in a list already returned.
	 */
	public List<Warning> getWarnings() {
		return warnings;
	}
	
	public ProgressMonitorWithWarnings(IProgressMonitor monitor) {
		super(monitor);
	}

	/**
	 * Add a warning.
	 */
	public void addWarning(Warning.WarningKind kind, Location loc, String message) {
		if (!suppressingTheseWarnings.contains(kind)) {
			warnings.add(new Warning(kind, loc, message));
		}
	}
	
	/**
	 * Returns a monitor that delegates warnings up to <code>this</code>
	 * wrapper and uses the given monitor for cancellation and progress.
	 */
	public ProgressMonitorWithWarnings wrap(IProgressMonitor monitor) {
		// The child forwards warnings to this monitor, so this monitor's suppressed set applies,
		// not the child's.
		return new SubCompilerMonitor2(this, monitor);
	}
	
	private static class SubCompilerMonitor2 extends ProgressMonitorWithWarnings {
		private final ProgressMonitorWithWarnings parent;	
		public SubCompilerMonitor2(ProgressMonitorWithWarnings parent, IProgressMonitor monitor) {
			super(monitor);
			this.parent = parent;
		}	
		public void addWarning(Warning.WarningKind kind, Location loc, String message) {
			parent.addWarning(kind, loc, message);
		}	
		public List<Warning> getWarnings() {
			return parent.getWarnings();
		}
	}

	public static ProgressMonitorWithWarnings nullMonitor() {
		return new ProgressMonitorWithWarnings(new NullProgressMonitor());
	}

	/**
	 * Entry point for offshoot APIs that might want to get a chance to surface
	 * warnings later.
	 */
	public static ProgressMonitorWithWarnings nullMonitorButWantsOne() {
		return nullMonitor();
	}

    /**
     * Pass StreamBase warnings from the app through to this monitor.
     */
    public void collectWarnings(App app) {
        collectWarnings(app, null);
    }

    /**
     * Pass StreamBase warnings from the app through to this monitor.
     */
    public void collectWarnings(App app, EnumSet<Warning.WarningKind> suppressedWarnings) {
        List<Warning> appWarnings = app.getWarnings();
        for (Warning warning : appWarnings) {
            // Warnings are filtered twice: by the given set here, then by this monitor's own set
            // inside addWarning.
            if (suppressedWarnings != null  &&  suppressedWarnings.contains(warning.getKind())) {
                continue;
            }
            this.addWarning(warning.getKind(), warning.getLocation(), warning.getMessage());
        }
    }


}
