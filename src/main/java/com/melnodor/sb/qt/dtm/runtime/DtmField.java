package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;

import java.util.Optional;

/**
 * A single real 'persistent' field in a querytable, i.e. a field that is stored in DTM because it
 * either has an index defined on it or is part of the predicate of a view.
 */
public class DtmField
{
    private final String m_dtmFieldName;        // the name of the field in the merged dtm table
    private final int m_dtmSlotNumber;          // the 'slot' number this field would occupy in the DTM class creation
    private final boolean m_isPrimaryKey;       // is this field part of the primary key of the dtm table?
    // we use Optional to store some of our fieldNames.
    // This reflects the fact that for every real sb field we will have a dcb field name and
    // we may have a dcb *Null field name
    // we may not have a dcb field name if this 'field' is just part of a predicate for a view and not part of any index
    private final Optional<String> m_dcbFieldName;
    /**
     * Not final because clearDcbNullFieldName can drop the null-field name after construction.
     */
    private Optional<String> m_dbcNullFieldName;
    private final CompleteDataType m_dcbType;   // the streambase 'CompleteDataType' of the field - with all internal sb type specifics
    /**
     * A JVM type descriptor for ByteArrayView, used for BLOB fields and for lists of BLOB.
     */
    private static final String _BLOB_CLASS_TYPE_SIGNATURE = "Lcom/melnodor/sb/ByteArrayView;";

    DtmField(String dtmFieldName, int dtmSlotNumber, boolean isPrimaryKey, Optional<String> dbcFieldName, Optional<String> dcbNullFieldName, CompleteDataType completeDcbDataType)
    {
        m_dtmFieldName = dtmFieldName;
        m_dtmSlotNumber = dtmSlotNumber;
        m_isPrimaryKey = isPrimaryKey;
        m_dcbFieldName = dbcFieldName;
        m_dbcNullFieldName = dcbNullFieldName;
        m_dcbType = completeDcbDataType;
    }

    public String getDtmFieldName()
    {
        return m_dtmFieldName;
    }

    public Optional<String> getDcbFieldName()
    {
        return m_dcbFieldName;
    }

    public Optional<String> getDcbNullFieldName()
    {
        return m_dbcNullFieldName;
    }
    
    /**
     * After this call, getDcbNullFieldName returns an empty Optional.
     */
    void clearDcbNullFieldName()
    {
        m_dbcNullFieldName = Optional.empty();
    }

    public DataType getDcbDataType()
    {
        return m_dcbType.getDataType();
    }

    CompleteDataType getDcbCompleteDataType()
    {
        return m_dcbType;
    }

    public int getDtmSlotNumber()
    {
        return m_dtmSlotNumber;
    }

    boolean isPrimaryKey()
    {
        return m_isPrimaryKey;
    }

    /**
     * Returns a JVM type descriptor for the field's type. For example, INT gives "I", LONG and
     * TIMESTAMP both give "J", and STRING gives "Ljava/lang/String;".
     */
    public String getSignature()
    {
        return getSignature(getDcbCompleteDataType());
    }

    private String getSignature(CompleteDataType completeDataType)
    {
        String value = "BOGUS";
        switch (completeDataType.getDataType()) {
            case INT:
                value = "I";
                break;
            case LONG:
            case TIMESTAMP:
                value = "J";
                break;
            case DOUBLE:
                value = "D";
                break;
            case STRING:
                value = "Ljava/lang/String;";
                break;
            case BLOB:
                value = _BLOB_CLASS_TYPE_SIGNATURE;
                break;
            case CAPTURE:
            case FUNCTION:
                value = "[B";
                break;
            case BOOL:
                value = "B";
                break;
            case TUPLE:
               value = "[B";
               break;
            // Lists recurse on the element type, prefixing "[" per level. A list of int gives "[I"
            // and a list of lists of double gives "[[D". A list of BLOB is the exception: it uses
            // the ByteArrayView descriptor with no array prefix.
            case LIST:
                if (completeDataType.getElementType().getDataType() == DataType.BLOB)
                {
                    value = _BLOB_CLASS_TYPE_SIGNATURE;
                }
                else
                {
                    String elementSignature = getSignature(completeDataType.getElementType());
                    value = "[" + elementSignature;
                }
                
                break;
            default:
                // Thrown explicitly, so an unhandled type fails even when assertions are disabled.
                throw new AssertionError(completeDataType);
        }
        return value;
    }
    
    @Override
    public String toString()
    {
        return "DtmField [m_dtmFieldName=" + m_dtmFieldName + ", m_dcbFieldName=" + m_dcbFieldName.orElse("<empty>") + ", m_dbcNullFieldName="
            + m_dbcNullFieldName.orElse("<empty>") + ", m_dcbType=" + m_dcbType + ", m_dtmSlotNumber=" + m_dtmSlotNumber + ", m_isPrimaryKey="
            + m_isPrimaryKey + ", signature=" + getSignature() + "]";
    }
}
