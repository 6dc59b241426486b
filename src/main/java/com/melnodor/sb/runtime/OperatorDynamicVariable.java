/*
 * Holds the declaration of an operator's dynamic variable as fixed data: its name, its type, its
 * initial expression, its setter stream with the setter expression in both written and bound form,
 * and the tuple field reference through which expressions read it. Construction also registers the
 * variable with its setter stream, so the stream knows which variables its tuples update. A
 * variable is therefore tied to exactly one stream from the moment it exists.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A dynamic variable declared on an operator: it starts with the value of its initial expression
 * and takes the value of its setter expression for each tuple on its setter stream.
 */
public class OperatorDynamicVariable implements LocatedItem {
    private final LocatedString name;
    private final CType type;
    private final CExpr initialExpr;
    private final Stream setterStream;
    private final LocatedString setterExpression;
    private final CExpr setterExpr;
    private final TupleFieldRef tupleFieldRef;

    /**
     * @param name the name of the variable
     * @param type the type of the variable
     * @param initialExpr the initial value
     * @param setterStream the stream whose tuples update the variable
     * @param setterExpression the update expression as written
     * @param setterExpr the update expression, bound to the setter stream
     * @param tupleFieldRef the reference by which expressions read the variable
     */
    public OperatorDynamicVariable(LocatedString name, CType type, CExpr initialExpr, Stream setterStream,
            LocatedString setterExpression, CExpr setterExpr, TupleFieldRef tupleFieldRef) {
        this.name = name;
        this.type = type;
        this.initialExpr = initialExpr;
        this.setterStream = setterStream;
        this.setterExpression = setterExpression;
        this.setterExpr = setterExpr;
        this.tupleFieldRef = tupleFieldRef;
        // Registration comes last, after every field is assigned, so the stream receives a fully
        // built variable; a null setterStream makes construction fail here.
        setterStream.addDynamicVariableConsumer(this);
    }

    public String getName() {
        // Strips the location, giving the plain name.
        return LocatedString.unwrap(name);
    }

    public LocatedString getLocatedName() {
        return name;
    }

    public CType getType() {
        return type;
    }

    public CExpr getInitialExpr() {
        return initialExpr;
    }

    public Stream getSetterStream() {
        return setterStream;
    }

    /**
     * @return the update expression as written
     */
    public LocatedString getSetterExpression() {
        return setterExpression;
    }

    /**
     * @return the update expression, bound to the setter stream
     */
    public CExpr getSetterExpr() {
        return setterExpr;
    }

    public TupleFieldRef getTupleFieldRef() {
        return tupleFieldRef;
    }

    @Override
    public Location getLocation() {
        // The location is taken from the name, so name must not be null.
        return name.getLocation();
    }
}
