package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * Base implementation for any item that might be exported between Apps.
 */
@SuppressWarnings("serial")
public abstract class PortableItem extends ItemImpl {
    /**
     * The original Import that this object came from
     */
    private Import importedFrom = null;
    /**
     * The 'original' name of this item.
     * This may be different from getName if we alias during import.
     */
    private String originalName = null;

    /**
     * Only markUsed changes this, and it never goes back to false.
     */
    private boolean isUsed = false;

    public PortableItem(
            App ownerApp,
            LocatedString name,
            String description) {
        super(ownerApp, name, description);
    }

    /**
     * Is this item exported?
     * @return true, if this item is not imported
     */
    @Override
    public boolean isExported() {
        // Every item that is not imported counts as exported, including items never involved in an
        // import.
        return !isImported();
    }

    /**
     * Return true if this object is imported.
     */
    @Override
    public boolean isImported() {
        return importedFrom != null;
    }

    /**
     * Set this object's imported status, based on the given Import object.
     * @param imported The Import object that created this item
     * @param originalName The original name of the original item. If null, assume
     *      the original and local names are the same (no aliasing).
     */
    public void setImportInformation(Import imported, String originalName) {
        // Passing a null Import makes the item count as not imported again.
        this.importedFrom = imported;
        this.originalName = originalName;
    }

    /**
     * For imported items, return the file they were imported from, otherwise null.
     */
    public String getImportedFrom() {
        // Returns null for items that are not imported, otherwise the file of the Import as text.
        return importedFrom == null ? null : importedFrom.getFileFrom().toString();
    }

    /**
     * Return the underlying Import object, if available, otherwise null
     */
    public Import getImport()
    {
        return importedFrom;
    }

    public String getOriginalName() {
        // A null original name means no aliasing, so the local name is also the original one.
        if(originalName == null)
            return getName();
        return originalName;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void markUsed() {
        isUsed = true;
    }
}
