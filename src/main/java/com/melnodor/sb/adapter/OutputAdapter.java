package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/**
 * Base of an operator that sends the tuples it receives out of the application.
 */
public abstract class OutputAdapter extends Operator {
}
