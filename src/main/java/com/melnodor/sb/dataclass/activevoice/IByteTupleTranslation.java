/*
 * Joins the four translation steps into the single type UtilClasses loads.
 */
package com.melnodor.sb.dataclass.activevoice;

public interface IByteTupleTranslation 
	extends ISerializeToBytes, ISerializeToTuple, IPopulateFromBytes, IPopulateFromTuple 
{
}
