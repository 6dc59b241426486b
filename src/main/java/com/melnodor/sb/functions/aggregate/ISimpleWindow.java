/*
 * Declares a serializable window that is reset by init and yields a double from calculate.
 */
package com.melnodor.sb.functions.aggregate;

import java.io.Serializable;

interface ISimpleWindow extends Serializable {
    public void init();
    public double calculate();
}
