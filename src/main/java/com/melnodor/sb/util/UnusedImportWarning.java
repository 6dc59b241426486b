/*
 * A warning of kind UNUSED_IMPORT, located at the import's source file, with a message such as:
 * Unused import 'api.class from "a.sbapi" as bar'.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.runtime.Import;

import java.text.MessageFormat;

public class UnusedImportWarning extends Warning {
	
	private Import imp;

	public UnusedImportWarning(Import imp) {
		// Doubled single quotes in MessageFormat print one literal quote around the description.
		super(WarningKind.UNUSED_IMPORT, imp.getFileFrom(), MessageFormat.format("Unused import ''{0}''", getImportMessage(imp)));
		this.imp = imp;
	}

	public Import getImport() {
		return imp;
	}



	private static CharSequence getImportMessage(Import imp) {
		// api.class from "a.sbapi" as bar
		// * from "a.sbapi"
		return  
				(imp.getOriginalName() == null ? "*" :  imp.getOriginalName()) 
				+ " from \"" + imp.getFileFrom()+ "\"" 
				+ (imp.getOriginalName() == null ? "" : (" as " + getImportAs(imp)));
	}

	/**
	 * Returns the alias when one is set, otherwise the original name; for a null original name it
	 * builds prefix*postfix instead.
	 */
	private static CharSequence getImportAs(Import imp) {
		if (imp.getOriginalName() == null) {
			return (imp.getPrefix() == null ? "": imp.getPrefix())
				 + "*"
				 + (imp.getPostfix() == null ? "": imp.getPostfix());
		}
		if (imp.getAlias() != null) {
			return imp.getAlias();
		} 
		return imp.getOriginalName();
	}
}
