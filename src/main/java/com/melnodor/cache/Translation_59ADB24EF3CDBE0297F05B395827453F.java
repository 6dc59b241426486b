package com.melnodor.cache;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.IByteTupleTranslation;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

/**
 * Class used for calling the Transform methods for Reading or Writing
 *
 */
public class Translation_59ADB24EF3CDBE0297F05B395827453F implements IByteTupleTranslation {

    /**
     * This can be implemented but is not required as the writes are all done
     * through the single transform method
     */
    public void transform(IDataClassBase dataClassBase, CaptureManager captureManager, Tuple out,
            RuntimeEnv env) throws TupleException {
        // Signature is required with the interface
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dc = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F) dataClassBase;
    }
    
    /**
     * 
     * Transform a data class into a Binary representation
     */
    public int transform(IDataClassBase dataClassBaseIn, ByteOrderedDataOutput byteBuffer, int startPosition) throws EvalException {
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcIn = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F) dataClassBaseIn;
        // Kept so the return value counts only the bytes written by this call.
        int originalPosition = byteBuffer.getPosition();
        // The block opens with startPosition as an int. The reader skips these 4 bytes before
        // reading fields.
        byteBuffer.writeInt(startPosition);
        // update our current position
        int offset = byteBuffer.getPosition();
        // skip past the (empty) field block
        byteBuffer.setPosition(0 + byteBuffer.getPosition());
        // pick up at the end of the embedded structure
        int endOfBlock = byteBuffer.getPosition();
        byteBuffer.setPosition(offset);
        byteBuffer.setPosition(endOfBlock);
        // With no fields this returns just the leading int, so 4 if writeInt writes 4 bytes.
        return byteBuffer.getPosition()-originalPosition;
    }
    
    /**
     * Transform a data class into a Tuple
     */
    public Tuple transform(IDataClassBase dataClassBaseIn, CaptureManager captureManager) throws TupleException {
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dcIn = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F) dataClassBaseIn;
        return Tuple.EMPTY_TUPLE;
    }
    
    
    /**
     * 
     * Parse the binary scalar data and fill the fields of the Data Class passed in. Will be as fast as possible
     * using the direct construtors and going through the fastest path possible.
     */
    public int transform(IDataClassBase dataClassBaseIn,byte[] byteValue, ByteArrayUtils byteUtil, int offset, RuntimeEnv env) throws StreamBaseException  {
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dc = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F) dataClassBaseIn;
        // clear and mark changed no matter how READING goes, assume worst case and
        // check for null as needed during the actual read
        dc.clear();
        // The length is measured as an absolute index into byteValue, starting at offset.
        int currentLength=0;
        // This skips the leading int written by the binary transform. For offset 10, currentLength
        // becomes 14.
        currentLength += 4+offset;
        // No fields are read, so currentLength comes back unchanged. For offset 10 the method
        // returns 14 - 10 = 4.
        currentLength = readFields1(dc,byteValue, byteUtil, offset, currentLength, env);
        // Marks the object changed after the read so that dependents see the refreshed state.
        dc.changed();
        // length now represents the new length
        return currentLength-offset;
    }

    /**
     * Helper call for large data classes that are no read at once but pushed into subsequent method calls
     * @param dc
     * @param byteValue
     * @param byteUtil
     * @param offset
     * @param currentLength
     * @param env
     * @return
     * @throws EvalException
     */
    public int readFields1(SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dc, byte[] byteValue, ByteArrayUtils byteUtil, int offset, int currentLength, RuntimeEnv env) throws EvalException {
        // Code gen. No Fields
        return currentLength;
    }
}
