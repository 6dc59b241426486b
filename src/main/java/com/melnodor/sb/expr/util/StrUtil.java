package com.melnodor.sb.expr.util;

import com.melnodor.sb.TupleException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.BitOps;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.StringManipulator;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Utilities to support string operations.
 */
public class StrUtil {

    private StrUtil() { }

    /** String manipulator we use. */
    private static final StringManipulator sms = StringManipulator.getManipulator();

    /**
     * Extract an entire string from an array of bytes.
     *
     * @param b The byte array.
     * @return The string.
     */
    public static String fromBytes(byte[] b) throws EvalException {
        // Null stays null. Otherwise the whole array is decoded, with the same checks as the
        // windowed form.
        return b==null ? null : fromBytes(b,0,b.length);
    }
    
    /**
     * Edit distance counting single-character insertions, deletions and substitutions, each at
     * cost 1. dis[a][b] is the distance between the first a chars of strA and the first b chars of
     * strB. For example "cat" and "cut" give 1, and "" and "abc" give 3. Null arguments throw
     * NullPointerException.
     */
    public static int getEditDistance(String strA, String strB )
	{
		int nRows = strA.length() + 1;
		int nCols = strB.length() + 1;
		
	    int [][] dis = new int [nRows][nCols];		   
	   
	    for( int a = 0; a < nRows; a++ ) {
	        // Turning a prefix of length a into the empty string takes a deletions.
	        dis[ a ][ 0 ] = a;
	    }

	    for( int b = 0; b < nCols; b++ ) {
	        dis[ 0 ][ b ] = b;
	    }
	    
	    for( int a = 1; a < nRows; a++ ) 
	    {
	        for( int b = 1; b < nCols; b++ )	        {
	            // The cell takes the minimum of insertion, deletion and substitution. Substitution
	            // costs 0 when the two chars match.
	            int tmp = min( dis[ a ][ b - 1 ] + 1, dis[ a - 1 ][ b ] + 1,
	                           dis[ a - 1 ][ b - 1 ]+ ((strA.charAt( a - 1 ) == strB.charAt( b - 1))? 0:1) );
	            dis[ a ][ b ] = tmp;
	        }
	    }
	    
	    return dis[ strA.length() ][ strB.length() ];
	}
	    
	private static int min( int a, int b, int c )
	{
		return a < b ? (a < c ? a : c) : (b < c ? b : c);
	}

    /**
     * Extract a part of an array of bytes into a String.  This method will
     * normalize the string and keep it within the Java String pool.  Therefore
     * returned <code>String</code>s may be duplicated elsewhere.
     *
     * @param b The byte array.
     * @param off The offset of the bytes to interpret in b.
     * @param len The length.
     * @return The string.
     */
    public static String fromBytes(byte[] b, int off, int len) throws EvalException {
        if (b == null)
            return null;

        // A negative offset and a window reaching past the array end are reported as tuple
        // verification failures rather than index errors.
        if (off < 0) {
            throw new EvalException(new TupleException(MessageFormat.format(
                "tuple verify failed: invalid string offset: {0,number,#}",
                off)));
        }

        if (len < 0 || b.length < off + len) {
            throw new EvalException(new TupleException(MessageFormat.format(
                "tuple verify failed: invalid string length: {0,number,#}",
                len)));
        }
        return sms.bytesToString(b, off, len);
    }

    /**
     * Write a <code>String</code> to a <code>ByteOrderedDataOutput</code>.
     * Length-prefixed and padded to nearest word.
     *
     * @param out The output stream.
     * @param s The string to write.
     */
    public static void writeToNetwork(ByteOrderedDataOutput out, String s) {
        // Output layout: an int byte count, then the encoded bytes, then the position advanced to
        // a 4-byte boundary. For example, body start 12 with 5 bytes ends at 17, so the next write
        // starts at 20.
        int dataLen = sms.byteLength(s);

        out.writeInt(dataLen);
        out.ensureSpace(dataLen);
        // The buffer and position are read only after ensureSpace, so the array written into has
        // room for dataLen bytes.
        byte[] bytes = out.getBuffer();
        int dataOffset = out.getPosition();

        intoBytes(s, bytes, dataOffset);
        int roundedLength = BitOps.roundToWord(dataOffset + dataLen);
        // The padding bytes are skipped, not written.
        out.setPosition(roundedLength);
    }

    /**
     * Write the body of a string into bytes starting at an offset.
     *
     * @param s The string.
     * @param bytes The array to write into (must be of adequate size).
     * @param dataOffset The offset at which to begin writing the string.
     */
    public static void intoBytes(String s, byte[] bytes, int dataOffset) {
        assert s != null: Arrays.toString(bytes) + ":" + dataOffset;
        assert bytes != null: s + ":" + dataOffset;
        // An empty string may sit at any offset, including bytes.length.
        assert s.length() == 0 || (0 <= dataOffset && dataOffset < bytes.length)
               : s + ":" + bytes.length + ":" + dataOffset;
        sms.copyStringIntoBytes(s, bytes, dataOffset);
    }

    /**
     * Returns the number of bytes a <code>String</code> will require
     * when encoded as in <code>writeToNetwork</code>.
     *
     * @param str      string to count number of bytes of
     * @return number of bytes, 0 if str is null
     */
    public static int lengthInBytes(String str) {
		// Null counts as 0 bytes rather than failing.
		return (str == null) ? 0 : sms.byteLength(str);
    }

    /**
     * Remove the characters found in ws from the ends of str.
     * @param str The string to trim.
     * @param ws The characters to remove.
     * @param left True to left trim the if it exist in ws
     * @param right True to right trim the if it exist in ws
     * @return The trimmed string, or null if str or ws is null.
     */
    public static String trim(String str, String ws, boolean left, boolean right){
		if(str == null || ws == null)
			return null;
		int strLength = str.length();
		int wsLength = ws.length();
		if(strLength == 0 || wsLength == 0)
			return str;

		// roff moves left past trailing ws chars, and loff moves right but never past roff. When
		// every char is in ws the result is "".
		int roff = strLength - 1;
		int loff = 0;
		if(right){
			outer1:
			while(roff >= 0){
				for(int i=0; i<wsLength; i++){
					if(str.charAt(roff) == ws.charAt(i)){
						roff --;
						continue outer1;
					}
				}
				break;
			}
		}
		if(left){
			outer2:
			while(loff <= roff){
				for(int i=0; i<wsLength; i++){
					if(str.charAt(loff) == ws.charAt(i)){
						loff++;
						continue outer2;
					}
				}
				break;
			}
		}
		return str.substring(loff, roff+1);
	}

    /**
     * Evaluate CPL's toUpperCase function, accepts null
     */
    public static String toUpperCase(final String s) {
        if (s==null) {
            return null;
        }
        return s.toUpperCase();
    }

    /**
     * Evaluate CPL's toLowerCase function, accepts null
     */
    public static String toLowerCase(final String s) {
        if (s==null) {
            return null;
        }
        return s.toLowerCase();
    }

    /*
     * IMPLEMENTATION NOTE: These constants are all longs, because Java has no unsigned 32-bit type
     * (as some other languages do). If they were int constants, the bounds tests in inetNtoA would
     * always pass since the declared argument type is "long". We specifically need the unsigned
     * 32-bit range, which if represented as a signed 32-bit number would be the negative range.
     */
    /** Constant used to build the return string more quickly. */
    private static final int ADDR_STRING_LENGTH = "xxx.xxx.xxx.xxx".length();
    /** Constant used to build the return string more quickly. */
    private static final long OCTET_BASE = 256L;
    /** Constant used to build the return string more quickly. */
    private static final long INITIAL_OCTET_BASE = 16777216L; // this is defined as OCTET_BASE * OCTET_BASE * OCTET_BASE;
    /**
     * Maximum value of the <code>addr</code> argument to inet_ntoa. This is one greater than the
     * maximum unsigned 32-bit number: {@code 2^32}.
     */
    private static final long MAX_ADDR_NUMBER = (1L << 32);

    /**
     * Convert an IPv4 address number into dotted-quad form.
     */
    public static String inetNtoA(final long addr) throws EvalException{
        // 15 chars is the longest dotted quad, so the builder never grows.
        final StringBuilder sb = new StringBuilder(ADDR_STRING_LENGTH); 
        long address = addr;
        // Only 0 through 2^32 - 1 are accepted. For example 3232235777 formats as 192.168.1.1.
        if(addr < 0 || MAX_ADDR_NUMBER <= addr){
            throw new EvalException(MessageFormat.format("inet_ntoa arg out of bounds: {0}", addr));
        }
        long octetBase = INITIAL_OCTET_BASE;
        for(int octetNo = 3; octetNo >= 0; octetNo--){
            long octet = address / octetBase;
            // Suppress leading zeroes, but always print the last digit.
            boolean leading = true;
            long stringBase = 100; // string base is initially 100 in every case because we know
        	                       // we begin with the most significant digit
            for(int i = 2; i >= 0; i--){
                long s = octet / stringBase;
                // Leading zeros are suppressed but the last digit is always printed, so octets
                // print as "0", "7" or "100".
                if(s != 0 || !leading || 0 == i){
                    // Adding 48 maps a digit 0 to 9 to the chars '0' to '9'.
                    sb.append((char)(s+48));
                    leading = false;
                }
                octet = octet % stringBase;
                stringBase /= 10;
            }
            if(octetNo > 0){
                sb.append('.');
            }
            address = address % octetBase;
            octetBase /= OCTET_BASE;
        }
        return sb.toString();
    }
    
    public static long inetAtoN(String str) throws EvalException
    {
    	long ret = 0;
        int digitsFound = 0;
        int dotsFound = 0;
    	long octet = 0;
    	int len = str.length();
    	for(int i=0; i<len; i++){
    		char c = str.charAt(i);
    		if(c >= '0' && c <= '9'){
    			digitsFound++;
    			octet = octet * 10 + (c - '0');
    		}else if(c == '.' && digitsFound > 0){
    			if(octet > 255){
    				throw new EvalException("inet_aton input contains an octet larger than 255");
    			}
    			digitsFound = 0;
    			dotsFound++;
    			ret = ret * OCTET_BASE + octet;
    			octet = 0;
    		}else{
    			throw new EvalException("inet_aton input is not a valid full-length dotted-quad IPv4 address");
    		}
    	}
    	if(dotsFound != 3 || digitsFound == 0){
    		throw new EvalException("inet_aton input is not a valid full-length dotted-quad IPv4 address");
    	}
    	// The last octet has no trailing '.', so it is range-checked and folded in here.
    	if(octet > 255){
    		throw new EvalException("inet_aton input contains an octet larger than 255");
    	}
    	ret = ret * OCTET_BASE + octet;    	
    	return ret;
    }

    /**
     * Type-aware implementation of <code>compareTo</code>.
     * <code>String</code> implements <code>Comparable</code>, so get using them as
     * <code>Comparable&lt;String&gt;</code> will cause ClassCastExceptions.
     * This function allows comparison of these objects without casting.
     *
     * @param a The String to compare.  May be null.
     * @param b The object to compare to.
     * @return As <code>Comparable.compareTo</code>.
     * @see Comparable
     */
    public static int compareTo(String a, String b) {
        // Two nulls are equal, and null sorts before any non-null string.
        if (a == null && b == null) {
            return 0;
        } else if (a == null) {
            return -1;
        } else if (b == null) {
            return 1;
        } else {
            return a.compareTo(b);
        }
    }

    /**
     * Type-aware implementation of <code>hashCode</code>.  If the <code>String</code>
     * is <code>null</code>, return a negative number
     *
     * @param a The string to hashcode.  May be null.
     * @return The hashcode of a, -559038737 if a is null.
     */
    public static int hashCode(String a) {
        if (a == null) {
            // Null hashes to -559038737, matching FunctionUtil.hashCode.
            return 0xDEADBEEF;
        } else {
            return a.hashCode();
        }
    }
}
