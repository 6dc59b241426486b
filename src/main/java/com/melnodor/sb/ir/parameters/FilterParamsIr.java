/*
 * Keeps the Filter operator's settings, a flag and a parameter list of predicates, returned in
 * that order as children. Predicates are read and changed through the list itself or replaced all
 * at once by setPredicateList.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of the Filter operator: one predicate per output port, and whether tuples matching
 * none go to an extra port.
 */
public class FilterParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "filter";

    /**
     * Defaults to false but lacks noSerializeDefault, so it is written even when false.
     */
    private static final Desc<Boolean> AUTOGEN_NOMATCH_PORT = new Desc<Boolean>("autogen-nomatch-port", false);
    /**
     * Each predicate is a repeated <param name="expression" value="..."/> child.
     */
    private static final ListDesc<LocatedString> PREDICATES = ListDesc.createParam("expression", LocatedString.class);

    private final AttrBool autogenNomatchPort;
    private final ListStringParamIr predicates;

    public FilterParamsIr(LocatedItem location) {
        super(location);
        autogenNomatchPort = new AttrBool(AUTOGEN_NOMATCH_PORT, location);
        predicates = new ListStringParamIr(PREDICATES, location);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(autogenNomatchPort, predicates);
    }

    public AttrBool autogenNomatchPort() {
        return autogenNomatchPort;
    }

    /**
     * @return the predicates, one per port; the list itself
     */
    public List<LocatedString> getPredicateList() {
        // Edits made through the returned list change the parameters directly.
        return predicates;
    }

    /** Replaces the predicates with the given ones, located at the given item. */
    public void setPredicateList(List<String> values, LocatedItem location) {
        // Every string is wrapped with the same location, so predicates set in one call cannot be
        // told apart by position; a null list throws NullPointerException.
        List<LocatedString> located = new ArrayList<LocatedString>(values.size());
        for (String v : values) {
            located.add(LocatedString.wrap(v, location));
        }
        predicates.set(located);
    }
}
