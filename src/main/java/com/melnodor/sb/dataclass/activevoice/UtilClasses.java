/*
 * Finds and creates the translation helper for a data class by reflection. The helper's name comes
 * from the data class's package and class key. It is loaded through the data class's class loader
 * and built with its no-argument constructor. Each holder creates the helper once and then reuses
 * it.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.StreamBaseException;

import java.lang.reflect.InvocationTargetException;

public class UtilClasses {
	/*
	 * Data fields
	 */
    private IByteTupleTranslation m_byteTupleTranslation;
	
    IByteTupleTranslation getByteTupleTranslation(IDataClassBase dcb) throws StreamBaseException{
        if(m_byteTupleTranslation == null){
        	m_byteTupleTranslation = (IByteTupleTranslation) newUtilClass(dcb, IDataClassBase.TRANSLATION_UTILS);            
        }
        return m_byteTupleTranslation;
    }
    
    private Object newUtilClass(IDataClassBase dcb, String baseName) throws StreamBaseException {        
        try {
            // Loading goes through the data class's own class loader, and every reflective failure
            // is rethrown as StreamBaseException.
            Class<?> clazz = Class
                    .forName(classNameFor(dcb, baseName), 
                            true, 
                            dcb.getClass().getClassLoader());
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new StreamBaseException("unable to create new instance", e);
        }
    }
    
    // The helper class lives in the data class's package and is named <name>_<classKey>.
    private String classNameFor(IDataClassBase dcb, String name){
    	// Example: data class a.b.DC with class key K gives a.b.Translation_K; a class in the
    	// default package has no dot, so substring(0, -1) throws StringIndexOutOfBoundsException.
    	int lastDot = dcb.getClass().getName().lastIndexOf('.');
    	return dcb.getClass().getName().substring(0, lastDot) + "." + name  + "_" +dcb.getClassKey();
    }
}
