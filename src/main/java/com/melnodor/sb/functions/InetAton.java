/*
 * Converts dotted-decimal IPv4 text to a long. inetAton parses and validates the text by hand,
 * calculateImpl emits a null-guarded static call to it, and calculateCurrentValue calls it
 * directly. calculateUnlessNull is shared with InetNtoa for the reverse conversion.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.PureFunction;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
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
 * inet_aton(string): the IPv4 address in dotted-decimal form, such as "10.0.0.1", as the long
 * value of its 32 bits (167772161). A null string gives null; a string that is no such address
 * raises an error.
 */
public class InetAton extends CFunction {

    public static final String NAME = "inet_aton";

    public InetAton(Location loc, AggregateExpr address) {
        super(loc, CType.LONG, address);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    /**
     * The four dotted parts a.b.c.d, each 0 to 255, as a*2^24 + b*2^16 + c*2^8 + d.
     */
    @PureFunction
    public static long inetAton(String address) throws EvalException {
        // The limit -1 keeps trailing empty strings, so "1.2.3.4." yields five parts and is
        // rejected, rather than dropping the empty part and passing as four.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            throw badAddress(address);
        }
        long ret = 0;
        for (String part : parts) {
            // Allowing at most three digits keeps octet from overflowing and rejects padded forms
            // such as "0001"; leading zeros within three digits, as in "010", are read as decimal
            // 10.
            if (part.isEmpty() || part.length() > 3) {
                throw badAddress(address);
            }
            int octet = 0;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                // Only ASCII digits pass, so signs, spaces and other Unicode digits are rejected.
                if (c < '0' || c > '9') {
                    throw badAddress(address);
                }
                octet = octet * 10 + (c - '0');
            }
            if (octet > 255) {
                throw badAddress(address);
            }
            ret = (ret << 8) | octet;
        }
        return ret;
    }

    private static EvalException badAddress(String address) {
        return new EvalException(Msg.format("{0}: \"{1}\" is not an IPv4 address in dotted-decimal form", NAME, address));
    }

    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // The generated code calls the static method by the string given here, so the string must
        // match inetAton's name.
        return calculateUnlessNull(this, block, "inetAton");
    }

    /**
     * The code of f: null when its only argument is null, else the value of the static method of
     * f's class on it.
     */
    static CValue calculateUnlessNull(CFunction f, GenerationContext block, String method) {
        CValue a = f.getOnlyChild().calculate(block);
        CVarDecl res = new CVarDecl(f.getLocation(), f.getType()).add(block);
        // A null argument never reaches the static method, where split would fail on it.
        GenerationContext ctxt = block.startIf(a.nullExpr());
        res.setNull(ctxt);
        ctxt = ctxt.addElse();
        // The argument goes in its external form, and the result is assigned as f's type: LONG
        // here, STRING for InetNtoa.
        res.assignFrom(ctxt, f.getType(), CG.staticCall(f.getClass(), method, a.toExternalExpression(ctxt)));
        ctxt.endIf();
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        String s = (String) getOnlyChild().getCurrentValue(env);
        // Mirrors the generated code: null passes through, and an invalid address raises the
        // EvalException from inetAton.
        return s == null ? null : Long.valueOf(inetAton(s));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new InetAton(getLocation(), children.get(0));
    }
}
