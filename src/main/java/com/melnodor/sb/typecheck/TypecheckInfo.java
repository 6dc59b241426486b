package com.melnodor.sb.typecheck;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Information generated while a query source is being typechecked.  Most
 * operators will track minimal information here but some implementations may use
 * this object to perform more complex work for later stages.
 */
public abstract class TypecheckInfo implements LocatedItem {
    /**
     * Holds one schema per output port, in port order.
     */
    private final OutputSchemaContainer outputSchemas = new OutputSchemaContainer();
    private boolean hasErrors = false;

    protected TypecheckInfo() {
    }

    protected TypecheckInfo(Schema outputSchema) {
        setOutputSchema(outputSchema);
    }

    protected TypecheckInfo(Schema[] outputSchemas) {
        setOutputSchemas(outputSchemas);
    }

    /** For use by operators that perform their own validation to signal to the system. **/
    public void setHasErrors(boolean newVal) {
        hasErrors = newVal;
    }

    /** Indicates that the operator/TypecheckInfo class is aware that errors were encountered. **/
    public boolean getHasErrors() {
        return hasErrors;
    }

    /**
     * Generate any warnings if the concurrency settings for this module 
     * are not acceptable, or are otherwise unsafe.  The default does nothing.
     */
    public void checkForWarningsFromConcurrencySettings(ModuleDispatchDescriptor mdd, WarningCollector wc) {
    }

    /**
     * For modules, expands the operator into the items of the module
     * definition.  The default returns null.
     */
    public List<Item> expand(Operator op, App app) throws TypecheckException {
        return null;
    }

    /**
     * Returns true if the actions of this typecheck info should only be expanded
     * in the submodule's application context.  The default returns false.
     */
    public boolean expandInSubmodule() {
        return false;
    }

    /**
     * Returns true if the actions of this typecheck info should cause a check for
     * tuple capture field conflicts.  The default returns false.
     */
    public boolean checkForCaptureFieldConflict() {
        return false;
    }

    /**
     * Generates StreamSQL snippets corresponding to this operator: the dynamic
     * variables for the operator (if any), followed by the actual content and
     * the error clause.
     */
    public void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        // The order matters: dynamic variable declarations come first, then the operator body,
        // then the error clause with the terminating semicolon.
        printDynamicVariablesSQL(rep, operator);
        printStreamSQLImpl(rep, operator);
        printStreamSQLErrorClause(rep, operator);
    }

    /**
     * Adds a ERROR INTO clause if the provided operator uses one, and
     * adds the terminating ; unconditionally.
     */
    protected void printStreamSQLErrorClause(SQLRep rep, Operator operator) {
        // The semicolon is printed even without an error port, so printStreamSQLImpl must not
        // print its own.
        if (operator.hasErrorPort()) {
            rep.print(" ERROR INTO ").printStreamName(operator.getErrorStream());
        }
        rep.println(";");
    }

    protected void printDynamicVariablesSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        for (OperatorDynamicVariable dynVar : operator.getDynamicVariables()) {
            // A setter expression that reads the variable itself only adds a warning; the DECLARE
            // statement is still generated.
            if (dynVar.getSetterExpr().subExprsOfType(TupleFieldRef.class).contains(dynVar.getTupleFieldRef())) {
                rep.addLineWarning(MessageFormat.format("Varible {0} has a self-referential update expression, which is not supported in this version of StreamSQL",
                        dynVar.getName()));
            }
            // One statement per variable, for example "DECLARE v <type> DEFAULT <init> UPDATE FROM
            // (SELECT <setter> AS v FROM <stream>);".
            rep.print("DECLARE ").print(dynVar.getName()).print(" ");
            rep.printFieldType(dynVar.getType().createCompleteDataType());
            rep.print(" DEFAULT ").print(dynVar.getInitialExpr());
            rep.print(" UPDATE FROM (SELECT ").print(dynVar.getSetterExpression());
            rep.print(" AS ").print(dynVar.getName());
            rep.print(" FROM ");
            rep.printStreamName(dynVar.getSetterStream());
            rep.println(");");
        }
    }

    /**
     * For StreamSQL generation, the default implementation throws an exception.
     * Derived classes should override this if they can be translated to StreamSQL.
     */
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Makes every operator unrepresentable in StreamSQL unless a subclass overrides this.
        throw new NoSQLRepException(operator);
    }

    /**
     * Generates StreamSQL for an operator, using its typecheck info to get
     * schemas, etc.
     */
    public static abstract class GenerateSSQL<TTypeCheckInfo extends TypecheckInfo> {
        protected com.melnodor.sb.convert.SQLRep rep;
        protected com.melnodor.sb.runtime.Operator operator;
        protected TTypeCheckInfo typecheckInfo;

        public GenerateSSQL(com.melnodor.sb.convert.SQLRep rep, com.melnodor.sb.runtime.Operator operator, TTypeCheckInfo typecheckInfo) {
            this.rep = rep;
            this.operator = operator;
            this.typecheckInfo = typecheckInfo;
        }

        public SQLRep getRep() {
            return rep;
        }

        /**
         * Generates the StreamSQL for the operator.
         * 
         * @throws NoSQLRepException if the operator cannot be represented in StreamSQL
         */
        public abstract void generate() throws NoSQLRepException;
    }

    /**
     * The exotic identifier flag is always set back to false, even if generate throws. It is not
     * restored to an earlier value, so after a nested call returns the flag is false for the rest
     * of the outer call.
     */
    protected final <T extends TypecheckInfo> void printStreamSQLHonorKeywords(GenerateSSQL<T> generator) throws NoSQLRepException {
        try {
            ExprUtil.setIsHandleExoticIdentifiers(true);
            generator.generate();
        } finally {
            ExprUtil.setIsHandleExoticIdentifiers(false);
        }
    }

    public boolean declareOutputsInSQL() {
        return true;
    }

    /**
     * Returns the number of output schemas of this typeinfo object.
     */
    public int getOutputSchemaCount() {
        return outputSchemas.getOutputCount();
    }

    /**
     * Return the output schema for the given port, or null if there is none.
     */
    public Schema getOutputSchema(int port) {
        // Returns null for a port at or beyond the number of schemas.
        if (port < outputSchemas.getOutputCount())
            return outputSchemas.getOutputSchema(port);
        else
            return null;
    }

    /**
     * Return the array of output schemas for this object, one output schema per port.
     */
    public Schema[] getOutputSchemas() {
        return outputSchemas.getOutputSchemas();
    }

    /**
     * Convenience method to set the single output schema from its fields.
     */
    public void setOutputSchema(Schema.Field[] outputFields) {
        // The schema is built with a null name, like the other schemas here.
        setOutputSchema(new Schema(null, outputFields));
    }

    /**
     * Sets the single output schema for this object.
     */
    public void setOutputSchema(Schema outputSchema) {
        setOutputSchemas(new Schema[] {outputSchema});
    }

    public void setOutputSchemas(Schema[] outputSchemas) {
        // Passing a null array throws NullPointerException from Arrays.asList.
        setOutputSchemas(Arrays.asList(outputSchemas));
    }

    public void setOutputSchemas(List<Schema> newOutputSchemas) {
        outputSchemas.setOutputSchemas(newOutputSchemas);
    }

    @Override
    public Location getLocation() {
        // Subclasses that do not override this, including TibcoAMSTypecheckInfo, attach
        // Location.NOWHERE to everything located through it.
        return Location.NOWHERE;
    }

    public boolean isConcurrentByDefault() {
        return false;
    }

    public abstract StorageMethod getDataStorageMethod();

    /**
     * Validates the named outputs and creates an unnamed output schema from them.
     *
     * @throws TypecheckException if a field has a null value or if the fields are invalid.
     */
    public static Schema createValidatedSchema(LocatedItem defaultLoc, List<TargetedExpr> outputs, final boolean allowEmpty) throws TypecheckException {
        try {
            // The anonymous instance is created only for its validating constructor; the object
            // itself is discarded. Any validation failure is turned into a TypecheckException
            // below.
            new Schema.ValidateFieldList<TargetedExpr>(outputs, true) {
                @Override
                public String getFieldName(TargetedExpr field) {
                    assert field.getNameString() != null;
                    return field.getNameString();
                }

                @Override
                public Location getFieldLocation(TargetedExpr field) {
                    return field.getLocation();
                }

                @Override
                public DataType getFieldType(TargetedExpr field) {
                    return field.getType().getDataType();
                }
            };
        } catch (SchemaValidationException e) {
            throw new TypecheckException(e);
        }

        // Fields keep the order of outputs. Each is named from its expression's name string.
        List<Schema.Field> outputFields = new ArrayList<Schema.Field>(outputs.size());
        for (TargetedExpr expr : outputs) {
            Schema.Field field = expr.getType().createField(expr.getNameString());
            // A null field from createField is rejected and reported at the expression's own
            // location.
            if (field == null) {
                throw new TypecheckException(expr.getLocation(), MessageFormat.format("Null value of type {0} for field {1} is not allowed", expr.getType(), expr.getNameString()));
            }
            outputFields.add(field);
        }

        return new Schema(null, outputFields);
    }

    public abstract OpGenerator createGenerator();

    @Override
    public String toString() {
        return "TypecheckInfo [outputSchemas=" + outputSchemas + ", hasErrors=" + hasErrors + "]";
    }

}
