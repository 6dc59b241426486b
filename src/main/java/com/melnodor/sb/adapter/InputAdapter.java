package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/**
 * Base of an operator that brings data into an application from outside; it usually has no
 * input ports and sends what it receives on its output ports.
 */
public abstract class InputAdapter extends Operator {
}
