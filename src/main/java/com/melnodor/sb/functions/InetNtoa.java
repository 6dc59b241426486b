/*
 * The reverse of InetAton. Two static inetNtoa overloads format 32 bits as four decimal octets;
 * generated code reaches them through InetAton.calculateUnlessNull, and calculateCurrentValue
 * picks the overload from the runtime class of the argument.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * inet_ntoa(int or long): the IPv4 address of 32 bits in dotted-decimal form, the inverse of
 * inet_aton. An int is read as its 32 unsigned bits, so -1 is "255.255.255.255"; a long must lie
 * in 0 to 2^32-1. A null argument gives null.
 */
public class InetNtoa extends CFunction {

    public static final String NAME = "inet_ntoa";

    public InetNtoa(Location loc, AggregateExpr address) {
        super(loc, CType.STRING, address);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @PureFunction
    public static String inetNtoa(int address) {
        try {
            return inetNtoa(address & 0xFFFFFFFFL);
        } catch (EvalException e) {
            throw new IllegalStateException(e); // cannot happen: the value fits 32 bits
        }
    }

    @PureFunction
    public static String inetNtoa(long address) throws EvalException {
        // The range is checked first, so a negative long or one wider than 32 bits is an error
        // rather than being cut down by the masks below.
        if (address < 0 || address > 0xFFFFFFFFL) {
            throw new EvalException(Msg.format("{0}: {1} is not a 32-bit IPv4 address", NAME, Long.toString(address)));
        }
        // Each octet is shifted down and masked to 8 bits; 167772161 gives 10, 0, 0 and 1.
        return ((address >>> 24) & 0xFF) + "." + ((address >>> 16) & 0xFF) + "." + ((address >>> 8) & 0xFF) + "."
                + (address & 0xFF);
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The null guard sits in the generated code, so neither inetNtoa overload is called with a
        // null.
        return InetAton.calculateUnlessNull(this, block, "inetNtoa");
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object a = getOnlyChild().getCurrentValue(env);
        if (a == null) {
            return null;
        }
        return a instanceof Integer ? inetNtoa(((Integer) a).intValue()) : inetNtoa(((Number) a).longValue());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new InetNtoa(getLocation(), children.get(0));
    }
}
