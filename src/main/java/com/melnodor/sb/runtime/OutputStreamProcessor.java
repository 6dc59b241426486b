package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.collections.OrderedHashSet;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.List;

public class OutputStreamProcessor {

	private final Module module;
	private final OutputQueue outputQueue;

	private final Module.StreamConnections connections;
	private final StreamTarget target;
	private final DataClassBase transformedDC;
	private final FieldTransformer transformer, reverseTransformer;
	private final OutputStreamProcessor[] allProcessors;

	public OutputStreamProcessor(Module module, CaptureTransformStrategy cts,
	        StreamTarget in, Module.StreamConnections connections, OutputQueue outputQueue,
	        OutputStreamProcessor[] allProcessors) throws StreamBaseException {
	    this.module = module;
	    this.connections = connections;
	    assert connections != null : "null stream info";
	    StreamInfo raw = this.module.getMetaData().getStream(in.getPath(), CaptureTransformStrategy.RAW);
		this.outputQueue = outputQueue;
	    this.allProcessors = allProcessors;

	    // Without an output queue there are no transformers, so tuples pass to targets in internal
	    // form.
	    if (outputQueue != null) {
	        this.transformer = CaptureManager.findCaptureManager(module).
					getFullTransformerFromInternal(cts, raw.getProps().getSchema());
	        this.reverseTransformer = CaptureManager.findCaptureManager(module).
	            getFullTransformerToInternal(cts, raw.getProps().getSchema());
	        // This single output instance is reused as the transform destination for every tuple
	        // sent to subscribers.
	        this.transformedDC = transformer == null ? DataClassFactories.
	            getDataClass(raw.getProps().getSchema()) : transformer.newOutputDataClass();
	    } else {
	        this.transformedDC = null;
	        this.transformer = null;
	        this.reverseTransformer = null;
	    }

	    this.target = in;
	}

	public void sendInput(DataClassBase dc) throws EvalException {
	    // Only input streams forward the tuple to their own target, but every output processor
	    // always receives it.
	    boolean callDownstream = getStreamInfo().streamInfo.isInputStream();
	    DataClassBase raw = reverseTransformer == null ? dc : reverseTransformer.transform(dc);
	    if (callDownstream) {
			target.enqueue(raw);
	    }
	    sendAllOutputs(raw);
	}

	/**
	 * Sends the tuple to the processors of all output streams.
	 * @throws EvalException
	 */
	public void sendAllOutputs(DataClassBase raw) throws EvalException {
	    // Slots in the shared array may be null and are skipped.
	    for (OutputStreamProcessor processor: allProcessors) {
	        if (processor != null) {
	            processor.sendOutput(raw);
	        }
	    }
	}

	protected Module.StreamConnections getStreamInfo() {
	    return connections;
	}

	/**
	 * The base version lets every subscription through; subclasses can override it to filter per
	 * subscription.
	 */
	protected boolean processOutputStreamPredicate(DataClassBase dc, OutputQueue.Subscription s, int tupleId,
	        String streamPath) throws EvalException {
	    // No window compute here
	    return true;
	}

	public void close() {
		if (outputQueue != null) {
	        outputQueue.close();
		}
	}

	public OutputQueue getOutputQueue() {
	    return outputQueue;
	}

	public void sendOutput(DataClassBase dc) throws EvalException {
		// Output is only accepted while the parallel root reports it can enqueue; any other state
		// fails with an unchecked exception.
		if (!module.getParallelRoot().canEnqueue()) {
			throw new RuntimeException(
			        Msg.format("During enqueue to stream: {0} " +
			        		"expected started state: state got: {1}",
			        		connections.streamInfo.getProps().getPath(),
			        		module.getParallelRoot().getState()));
		}

		// The id is advanced even when no target or subscription receives the tuple.
		connections.streamInfo.incrementNextTupleId();

		/* Tuple copying here happens outside the shared outputQueue lock. */
        assert module.getParallelRoot().getLock().isHeldByCurrentThread();
		OrderedHashSet<StreamTarget> targetList = connections.getStreamTargets();
        for (int i = 0; i < targetList.size(); i++) {
            // The transformer is called once for each target rather than once for all targets.
            targetList.get(i).enqueue(transformer == null ? dc : transformer.transform(dc));
        }

		if (outputQueue != null && outputQueue.hasSubscriptions()) {
			//testing receiver of output queue has a subscription to that queue
    		//transform once outside synchronized block
            DataClassBase outputDC = transformer == null ? dc : transformer.transform(dc, transformedDC);

            //run predicate across all subscription and mark the pass/fail.
            boolean anyPredicateSatisfied = false;
            List<FSPredicateImpl> predicateList = outputQueue.getPredicateManager().getTempPredicateImplList();
            for (int i = 0; i < predicateList.size(); i++){
                try{
                    FSPredicateImpl predicate = predicateList.get(i);
                    // Predicate objects are reused for every tuple, so the flag is cleared first.
                    // If evaluation throws, the error is reported, the flag stays false, and the
                    // remaining predicates still run.
                    predicate.setSatisfied(false);
                    // Predicates see the internal tuple, not the transformed output form.
                    if (predicate.process(dc)){
                        predicate.setSatisfied(true);
                        anyPredicateSatisfied = true;
                    }
                }catch(EvalException e){
                    module.reportError(e);
                }
            }
            //If at least one predicate is satisfied or we have a subscription without a predicate
            //proceed with the queue locking.
            if (anyPredicateSatisfied ||
                outputQueue.hasUnfilteredSubscriptions()){

                // Serialization and fan-out share the queue's single buffer, so both must happen
                // under the queue lock; the returned size tells each subscription how many bytes
                // of that buffer belong to this tuple.
                synchronized (outputQueue.getLock()) {

                    //serialize into the shared buffer
    	        	int size = outputDC.serializeToBytes(outputQueue.getBuffer(), connections.streamInfo.getNextTupleId());

    	            // Check if we have been closed between the tests above and now.  No harm in incurring
    	            // the serialization cost, small price to pay for worst case scenario.
    	            outputQueue.checkQueue();

    	            //If closed, don't fan-out
    	            if (outputQueue.closed()){
    	                // This returns without calling doneAllSubscriptions.
    	                return;
    	            }

    	            // Dispatch to all registered subscribers.
    	            List<OutputQueue.Subscription> subscriptions = outputQueue.getSubscriptions();
                    for (int i = 0; i < subscriptions.size(); i++) {
                        OutputQueue.Subscription s = subscriptions.get(i);
                        FSPredicate p = s.getPredicate();

                        // The tuple id was already incremented above, so the id of the tuple being
                        // sent is the next id minus one.
                        if (processOutputStreamPredicate(dc, s, connections.streamInfo.getNextTupleId() - 1, //tuple just enqueued
                            connections.streamInfo.getProps().getPath().toString())) {
                            //The window predicate passed (or there isn't one)
                            if (p == null || p.isSatisfied()){
                                s.enqueue(size);
                            }
                        }
                    }

    	            //clean up the red tape when we are done with all of the subscriptions.
    	            outputQueue.doneAllSubscriptions();
                }

            }
		}
	}

    public StreamTarget asStreamTarget() {
        Path path = getStreamInfo().streamInfo.getProps().getPath();
        // This adapter lets the processor act as a stream target, and anything enqueued to it goes
        // through sendInput.
        return new StreamTargetImpl(path) {
            @Override
            public void enqueue(DataClassBase dc) throws EvalException {
                OutputStreamProcessor.this.sendInput(dc);
            }

            @Override
            public DataClassBase newDataClass() {
                return OutputStreamProcessor.this.target.newDataClass();
            }
        };
    }

}
