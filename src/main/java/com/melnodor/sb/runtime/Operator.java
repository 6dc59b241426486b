/*
 * Represents an operator box of an application: its type string, the result of its typecheck and
 * the dynamic variables declared on it, plus helpers that append numbered input and output ports
 * and the error stream. The typecheck result is central. Setting it fills in the schemas of output
 * streams that lack one, and getStorageMethod and expand both read it, falling back to HEAP and
 * null while it is unset. Ports are appended in call order, so the n-th call to addInputStream or
 * addOutputStream produces port n-1, counting from 0.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An operator of an application: a box of a given type (such as "map" or "filter", or the class
 * of a Java operator) whose typecheck produced a {@link TypecheckInfo}.
 */
public class Operator extends Box {
    private final String type;
    private TypecheckInfo typecheckInfo;
    /**
     * Owned by the operator; callers only ever see a read-only view through getDynamicVariables,
     * which reflects later additions.
     */
    private final List<OperatorDynamicVariable> dynamicVariables = new ArrayList<OperatorDynamicVariable>();

    /**
     * @param app the application of the operator
     * @param name the name of the operator
     * @param type the type of the operator
     * @param description the description, or null
     * @param parallel the dispatch descriptor, or null for no parallelism
     */
    public Operator(App app, LocatedString name, String type, String description, ModuleDispatchDescriptor parallel) {
        super(app, name, description, parallel);
        this.type = type;
    }

    /**
     * @return the type of the operator
     */
    public String getType() {
        return type;
    }

    @Override
    public String describeType() {
        return "operator";
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitOperator(this, visitContext);
    }

    /**
     * @return the result of the typecheck, or null before it ran
     */
    public TypecheckInfo getTypecheckInfo() {
        return typecheckInfo;
    }

    /**
     * Sets the result of the typecheck, and gives each output stream that has no schema yet the
     * schema of its port.
     */
    public void setTypecheckInfo(TypecheckInfo info) {
        // The field is assigned before the null check, so passing null clears an earlier result
        // but leaves stream schemas that were already set in place.
        this.typecheckInfo = info;
        if (info == null) {
            return;
        }
        // Output port i takes output schema i of the typecheck; a stream that already has a schema
        // is never overwritten, and a missing stream or a null schema is skipped.
        for (int i = 0; i < getOutputCount(); ++i) {
            Stream s = getOutput(i).getStream();
            Schema schema = info.getOutputSchema(i);
            if (s != null && s.getSchema() == null && schema != null) {
                try {
                    s.setSchema(schema);
                } catch (TypecheckException e) {
                    // a stream without a schema takes any
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * @return the storage method of the data of the operator, as its typecheck gave it
     */
    public StorageMethod getStorageMethod() {
        return typecheckInfo == null ? StorageMethod.HEAP : typecheckInfo.getDataStorageMethod();
    }

    /**
     * Appends an input port reading the stream.
     */
    public InputPort addInputStream(Stream stream) {
        // getInputCount serves as both the new port's index and its slot, so the first call makes
        // port 0, the second port 1, and so on.
        InputPort port = new InputPort(this, getInputCount(), stream);
        setInput(getInputCount(), port);
        return port;
    }

    /**
     * Appends an output port writing the stream of the given name, creating the stream if the
     * application lacks it.
     * @throws StreamBaseException if another operator writes the stream already
     */
    public OutputPort addOutputStream(App app, LocatedString streamName) throws StreamBaseException {
        Stream stream = addStream(app, streamName);
        // Constructing the OutputPort also attaches this operator as the stream's source.
        OutputPort port = new OutputPort(this, getOutputCount(), stream);
        setOutput(getOutputCount(), port);
        return port;
    }

    /**
     * Writes errors of the operator onto the stream of the given name, creating the stream if the
     * application lacks it.
     * @throws StreamBaseException if another operator writes the stream already
     */
    public void addErrorStream(App app, LocatedString streamName) throws StreamBaseException {
        Stream stream = addStream(app, streamName);
        stream.setErrorStream(true);
        setErrorStream(stream);
    }

    public void addDynamicVariable(OperatorDynamicVariable var) {
        dynamicVariables.add(var);
    }

    public List<OperatorDynamicVariable> getDynamicVariables() {
        return Collections.unmodifiableList(dynamicVariables);
    }

    @Override
    public List<Item> expand(App app) throws TypecheckException {
        // Delegates to the typecheck result, passing this operator and the application; before any
        // typecheck it returns null.
        return typecheckInfo == null ? null : typecheckInfo.expand(this, app);
    }
}
