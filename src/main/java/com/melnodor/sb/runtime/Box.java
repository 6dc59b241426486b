package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An operator with a list of input ports, a list of output ports and an
 * optional error port.
 */
public abstract class Box extends ItemImpl {

    private final List<InputPort> inputs = new ArrayList<InputPort>();
    private final List<OutputPort> outputs = new ArrayList<OutputPort>();
    private OutputPort errorPort = null;

    private ModuleDispatchDescriptor parallel;

    /**
     * Constructor.
     * @param app The App.
     * @param name  Name of this operator.
     * @param description  Description of this operator.
     * @param parallel  Dispatch descriptor of this operator; null means
     *                no parallelism.
     */
    public Box(final App app,
               final LocatedString name,
               final String description,
               final ModuleDispatchDescriptor parallel) {

        super(app,name, description);
        // A null descriptor is replaced here, so parallel is never null and the dispatch getters
        // below read it without a check.
        this.parallel = parallel == null ? App.NO_PARALLELISM : parallel;
    }

    /**
     * Constructor.
     * @param app The App.
     * @param name  Name of this operator.
     * @param parallel  Dispatch descriptor of this operator; null means
     *                no parallelism.
     */
    public Box(final App app,
               final LocatedString name,
               final ModuleDispatchDescriptor parallel) throws TypecheckException {

        this(app,name, null, parallel);
    }

    public boolean hasErrorPort() {

        return errorPort != null;
    }

    public OutputPort getErrorPort() { return errorPort; }

    public Stream getErrorStream() {
        // Null when there is no error port.
        return this.errorPort == null ? null : this.errorPort.getStream();
    }

    public void setErrorPort(final OutputPort p) {

        this.errorPort = p;
    }

    public void setErrorStream(final Stream s) {
        // The error port is always built at index 0. A null stream clears the error port instead
        // of wrapping null.
        this.errorPort = s == null ? null : new OutputPort(this, 0, s);
    }

    public InputPort getInput(final int i) {

        return this.inputs.get(i);
    }

    public int getInputCount() {
        return this.inputs.size();
    }

    public List<InputPort> getInputs() {

        // This is a read-only view. Ports are changed only through setInput.
        return Collections.unmodifiableList(this.inputs);
    }

    protected void setInput(final int i, final InputPort input) {

        // The index may equal the current size, which appends, or fall inside the list, which
        // replaces. An index past the end is caught only when assertions are on; otherwise set
        // throws IndexOutOfBoundsException.
        assert i <= this.inputs.size();
        if(this.inputs.size() == i) {
            this.inputs.add(input);
        } else {
            this.inputs.set(i, input);
        }
    }

    public List<Stream> getInputStreams() {
        // The result is in port-index order, so element i is the stream of input port i.
        final List<Stream> inputStreams = new ArrayList<Stream>(getInputCount());
        for(final InputPort input : this.inputs) {
            inputStreams.add(input.getStream());
        }
        return inputStreams;
    }

    public OutputPort getOutput(final int i) { return this.outputs.get(i); }

    public int getOutputCount() { return this.outputs.size(); }

    public List<OutputPort> getOutputs() {
        return Collections.unmodifiableList(this.outputs);
    }

    public List<Stream> getOutputStreams() {
        final List<Stream> outputStreams = new ArrayList<Stream>(getOutputCount());
        for(final OutputPort output : this.outputs) {
            outputStreams.add(output.getStream());
        }
        return outputStreams;
    }

    protected void setOutput(final int i, final OutputPort output) {

        // This uses the same append-or-replace rule as setInput.
        assert i <= this.outputs.size();
        if(this.outputs.size() == i) {
            this.outputs.add(output);
        } else {
            this.outputs.set(i, output);
        }
    }

    /**
     * Add a new stream if stream named 'streamName' does not exist.  If
     * it exists, ensure that it does not have a source.
     *
     * @param app The application to which the stream should be made part of.
     * @param streamName The name of the Stream.
     * @return The existing stream, or the newly created one added to the app.
     * @throws StreamBaseException if there are any errors
     * for example, if the stream has an operator as its source,
     * and the other operator (the one that is currently being added)
     * tries to use the stream as its output stream.
     */
    protected final Stream addStream(final App app,
                                     final LocatedString streamName)
        throws StreamBaseException {

        // A stream is reused only while it has no source, so no stream ever gets two source
        // operators.
        Stream stream = app.getStream(streamName);
        if(stream == null) {
            stream = new Stream(app, streamName);
            app.addItem(stream);
        } else if (stream.getSource() != null) {
            throw new StreamBaseException(
              MessageFormat.format(
                Messages.getString("App.Operator.RedefinesStreamException"),
                getUserVisibleItem().getName(),
                stream.getName()));
        }
        return stream;
    }

    /**
     * Tell the caller whether this operator is configured for data-level
     * multiprogramming.
     * @return true if the operator is in multiprogramming mode; false otherwise. 
     */
    public boolean isParallel() {

      return parallel.isParallel();
    }

    /**
     * Report the operator's data-level multiprogramming mode.
     * @return the multiplicity type of the dispatch descriptor.
     */
    public MultiplicityIr.MultiplicityType getMultiplicityType() {

      return parallel.getMultiplicityType(); 
    }

    /**
     * Get the number of time the operator is to execute in parallel for
     * data-level multiprogramming.
     * @return A constant expression giving the number of time
     * the operator is to multiprogram.
     */
    public CExpr getParallelCount() {

        return parallel.getDataParallelCountExpr();
    }

    public LocatedString getDataParallelKey() {

        return parallel.getDataParallelKey();
    }

    public void setDispatchDescriptor(final ModuleDispatchDescriptor parallel) {
        // Unlike the constructor, null is not turned into App.NO_PARALLELISM here.
        assert parallel != null;
      this.parallel = parallel;
    }

    public ModuleDispatchDescriptor getParallelDescriptor() {
      return parallel;
    }
}
