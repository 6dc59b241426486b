/*
 * Constants holder for the protocol conversion settings; nothing instantiates it.
 */
package com.melnodor.sb.proxy;

/**
 * Settings of the conversions for clients of older protocols.
 */
public final class ProxyProperties {

    /**
     * The size given to string fields in schemas sent to clients that need
     * string fields to have a size.
     */
    public static final int STRING_FIELD_SIZE = 1024;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ProxyProperties() {
    }
}
