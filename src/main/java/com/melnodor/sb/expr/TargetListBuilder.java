package com.melnodor.sb.expr;

import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

import java.text.MessageFormat;
import java.util.List;

/**
 * A utility that can be subclassed to feed the sections and additional
 * expressions of a {@link TargetList} into a {@link Proxy}, which can build
 * an in memory or IR copy of a TargetList.
 *
 * @param <Ex> The type of general errors that can be generated here.
 */
public abstract class TargetListBuilder<Ex extends Exception> {

    /** A proxy to a TargetList.  The callbacks from the {@link TargetListBuilder} 
     *  invoke methods in here. */
    public interface Proxy<T extends Exception> {
        /**
         * T is the failure type. The in-memory proxy throws TypecheckException and the IR proxy
         * throws only RuntimeException.
         */
        public void addQualifier(LocatedString qualifierName, 
                                 LocatedString prefix, LocatedString suffix, 
                                 Selection selection,
                                 List<QualifierModifier> rows) throws T;
                                 
        public void addExtraExpression(Action action, 
                                       LocatedString name, LocatedString expression) throws T;
    }
    
    /** Actions that modify an existing list of field expressions */
    public static class QualifierModifier {
        private final Action action;
        private final LocatedString field;
        private final LocatedString expression;
        
        public QualifierModifier(Action action, LocatedString field, LocatedString expression) {
            this.action = action;
            this.field = field;
            this.expression = expression;
        }
        /**
         * Gives an empty expression at the field's location, for rows such as REMOVE that carry no
         * expression.
         */
        public QualifierModifier(Action action, LocatedString field) {
            this(action, field, LocatedString.wrap("", field.getLocation()));
        }

        /** Return the action to be taken to an existing set of fields. */
        public Action getAction() {
            return this.action;
        }
        
        /** Return the field found within the qualifier to apply this {@link #getAction()} to. */
        public LocatedString getField() {
            return this.field;
        }
        
        /** Return the expression to be used for this field by {@link #getAction()}. */
        public LocatedString getExpression() {
            return this.expression;
        }
        
        public String toString() {
            return MessageFormat.format("\"{0}\" on \"{1}\" with expressions \"{2}\"", 
                                        action, field, expression);
        }
    }
    
    
    /** 
     *  Build an in-memory list of modifiers based on some underlying source of the data 
     * @return A list of errors while parsing or an empty list if there were none.
     */
    public abstract List<TypecheckException> buildTargetList(Proxy<Ex> result) throws Ex;
}
