package com.melnodor.sb.ir.util;

/**
 * Values written in the XML of EventFlow applications.
 */
public interface EventFlowXmlConstants {

    /** Values of target lists. */
    interface TargetListParams {

        /** What an expression of a target list does to its field. */
        enum Action {
            /** adds the field, which must not exist yet */
            INCLUDE,
            /** replaces the value of an existing field */
            REPLACE,
            /** drops the field */
            REMOVE,
            /** sets the field, whether or not it exists */
            SET,
            /** declares the field */
            DECLARE
        }

        /** Which fields of a section are taken. */
        enum Selection {
            /** every field */
            ALL,
            /** no field but those named */
            NONE
        }
    }
}
