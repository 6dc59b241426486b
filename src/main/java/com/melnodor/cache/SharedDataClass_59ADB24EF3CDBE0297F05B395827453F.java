package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;

public class SharedDataClass_59ADB24EF3CDBE0297F05B395827453F extends DataClassBase {

	/**
	 * Constructor using empty values for path and partition
	 */
	public SharedDataClass_59ADB24EF3CDBE0297F05B395827453F() {
	    // Empty path and partition are passed through to the base constructor.
	    this("", "");
	}

	/**
	 * Constructor using path and partition
	 */
	public SharedDataClass_59ADB24EF3CDBE0297F05B395827453F (String path, String partition) {
	    super(path, partition);
	}

	/**
	 * Hash calculated for the embedded data class
	 */
	public String getClassKey() {
	    // Fixed key; it matches the suffix shared by this class and its Translation class.
	    return "59ADB24EF3CDBE0297F05B395827453F";
	}
	
    /**
     * Clears all field state of data class. This operation should do very little
     * garbage collection.
     */
    @Override
    public void clear() {
        // Code gen. No Fields
        changed();
    }

	/**
	 * With no fields, every instance of this class compares equal. This agrees with hashCodeImpl
	 * always returning 0.
	 */
	@Override
	public final int compareTo(Object rhsObject) {
        if (this == rhsObject) {
            return 0;
        }

		SharedDataClass_59ADB24EF3CDBE0297F05B395827453F rhs = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F) rhsObject;

		// No fields to compare
		return 0;
	}

	public int hashCodeImpl() {
		// Code gen. No Fields
		return 0;
	}

	/**
	 * One static instance is shared by all objects of this class.
	 */
	public static final UtilClasses utilClasses = new UtilClasses();

	public boolean combinedUtils() {
		return true;
	}

	@Override
	public UtilClasses getUtilClasses() {
		return utilClasses;
	}

	@Override
	public int getFieldCount() {
		// Zero fields, matching the empty schema below and the empty tuple the Translation class
		// produces.
		return 0;
	}

	public Schema getSanitizedSchema() {
		return Schema.EMPTY_SCHEMA; 
	}

	private static final long serialVersionUID = 414616400930602961L;

 public String getFieldTypesHash() {
 return "D41D8CD98F00B204E9800998ECF8427E";
 }

/**
* Copies all fields from newVal to this object
*/
@Override
public void assignThis(final IDataClassBase newVal) {
SharedDataClass_59ADB24EF3CDBE0297F05B395827453F casted = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F) newVal;

// Code gen. No Fields
changed();

}
}
