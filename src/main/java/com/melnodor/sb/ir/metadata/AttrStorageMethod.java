package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

/**
 * An Attribute that describes the storage method for an object. The underlying Attr is an AttrEnum
 * on the storage type StorageMethod. If undefined or null, the default storage method is 'none' if not
 * otherwise noted.
 *
 */
public class AttrStorageMethod extends AttrEnum<StorageMethod> {
	/**
	 * Shared descriptor defaulting to NONE. Every constructor uses it except the one that takes
	 * its own descriptor.
	 */
	private static final EnumDesc<StorageMethod> STORAGE_METHOD = EnumDesc.create("storage-method", StorageMethod.NONE).noSerializeDefault();

    /**
     * Creates a AttrStorageMethod for an IrObj at the specified location.
     * Note that if the created Attr is not required or has no default, the AttrStorageMethod is Undefined and storage method
     * is unassigned. 
     * @param location the location of the IrObj in the ir.
     */
    public AttrStorageMethod(LocatedItem location) {
        // Same rule as AttrEnum: it starts at NONE only if STORAGE_METHOD is required, otherwise
        // unset.
        super(STORAGE_METHOD, STORAGE_METHOD.isRequired() ? Loc.wrap(STORAGE_METHOD.getDefaultValue(), location) : null, location);
    }

    /**
     * Creates a AttrStorageMethod based upon the descriptor.
     * If the AttrStorageMethod and its associated descriptor are not required and do not have a default, the
     * AttrStorageMethod will be unassigned.
     * @param desc the EnumDesc utilized by this type
     * @param location the location to place the newly constructed AttrStorageMethod
     */
    public AttrStorageMethod(EnumDesc<StorageMethod> desc, LocatedItem location) {
        super(desc, desc.isRequired() ? Loc.wrap(desc.getDefaultValue(), location) : null, location);
    }    
    
    /**
     * Creates a AttrStorageMethod with a given value of a located Storage Method.
     * @param storageMethod the initial StorageMethod as a located StorageMethod
     * @param location the location of this attribute
     */
    public AttrStorageMethod(Loc<StorageMethod> storageMethod, LocatedItem location) {
        // Always uses STORAGE_METHOD, whatever descriptor the source attribute had.
        super(STORAGE_METHOD, storageMethod, location);
    }

    /**
     * Gets the Loc<StorageMethod> value of the Attr.
     * @return the Loc<StorageMethod> located StorageMethod of an object
     */
    public Loc<StorageMethod> getStorageMethod() {
        return getLocated();
    }

    /**
     * Set the StorageMethod of the Attr
     * @param storageMethod the new storage method.
     */
    public void setStorageMethod(Loc<StorageMethod> storageMethod) {
        set(storageMethod);
    }

    @Override
    public AttrStorageMethod clone(LocatedItem location) throws CloneNotSupportedException {
        // The copy keeps the located value but takes the shared descriptor, so a descriptor given
        // to the second constructor is not carried over.
        return new AttrStorageMethod(getStorageMethod(), location);
    }
    
    /**
     * Get the Storage Method
     * @return the StorageMethod value mapped to its non-deprecated equivalent
     */
    @Override
    public StorageMethod get() {
    	// Deprecated constants come back as their replacement. The stored value must be set, since
    	// it is dereferenced here.
    	return super.get().getNonDeprecated(); 
    }
}
