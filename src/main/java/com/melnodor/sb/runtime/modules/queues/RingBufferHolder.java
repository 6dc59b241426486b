/*
 * Wraps one Disruptor ring buffer with a multi-threaded claim strategy, an event publisher, and a
 * single consumer barrier and sequence. The consumer sequence gates producers, so slots that have
 * not been consumed are not overwritten. Holders form a singly linked chain through next; once a
 * successor is attached, publish refuses, so producers move to the newer holder while the consumer
 * drains this one. The consumer waits on the barrier, reports progress with setSequence and can be
 * woken through alertConsumer and clearConsumerAlert.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.AlertException;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventPublisher;
import com.lmax.disruptor.EventTranslator;
import com.lmax.disruptor.MultiThreadedClaimStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.SequenceBarrier;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.concurrent.TimeUnit;

/**
 * Wraps the component parts that service a ring buffer (its publishers and consumers
 * and the Disruptor library).
 */
class RingBufferHolder {
    private final StreamTargetSequencer sequencer;
    private final RingBuffer<StreamTargetDataHolder> buffer;
    private final EventPublisher<StreamTargetDataHolder> publisher;
    private final SequenceBarrier consumerBarrier;
    private final Sequence consumerSequence;
    private RingBufferHolder next;
    
    /**
     * Maps the configured enum to a Disruptor wait strategy; an unmapped value throws during
     * construction.
     */
    private static WaitStrategy getWaitStrategy(CompilerProperties.System.QueueWaitStrategy ws) {
        switch (ws) {
        case BLOCKING:
            return new BlockingWaitStrategy();
        case BUSY_SPIN:
            return new BusySpinWaitStrategy();
        case SLEEPING:
            return new SleepingWaitStrategy();
        case YIELDING:
            return new YieldingWaitStrategy();
        default:
            throw new RuntimeException("Unsupported wait strategy: " + ws);
        }
    }

    /**
     * Constructor
     * @param ws wait strategy used by the ring buffer
     * @param seq sequencer that owns this buffer
     * @param size size of the ring buffer
     */
    public RingBufferHolder(CompilerProperties.System.QueueWaitStrategy ws, StreamTargetSequencer seq, int size) {
        sequencer = seq;
        // The factory pre-fills every slot with a holder bound to the same sequencer.
        buffer = new RingBuffer<StreamTargetDataHolder>(new StreamTargetDataHolder.Factory(seq), 
                new MultiThreadedClaimStrategy(size), getWaitStrategy(ws));
        publisher = new EventPublisher<StreamTargetDataHolder>(buffer);
        // The barrier has no dependent sequences, so it tracks only the publisher's cursor.
        consumerBarrier =  buffer.newBarrier(new Sequence[0]);
        consumerSequence = new Sequence();
        // Producers cannot claim a slot until consumerSequence has moved past it.
        buffer.setGatingSequences(new Sequence[] { consumerSequence });
    }
    
    public boolean publish(EventTranslator<StreamTargetDataHolder> t) {
        // Returns false when the buffer is full or has been superseded by a successor, and the
        // caller is expected to use another holder.
        if (!this.isFull() && next == null) {
            publisher.publishEvent(t);
            return true;
        }
        return false;
    }
    
    // true when the whole buffer is available.
    public boolean isEmpty() {
        // Free capacity equal to the whole size means the consumer has caught up; for example,
        // size 1024 with 1024 slots free counts as empty.
        return buffer.hasAvailableCapacity(buffer.getBufferSize());
    }

    // final check that there is room for our largest batch.
    public boolean isFull() {
        // Full means there is no room for one slot per target; for example, 3 targets and 2 free
        // slots counts as full.
        return !buffer.hasAvailableCapacity(sequencer.getTargets().length);
    }

    public int getBufferSize() {
        return buffer.getBufferSize();
    }

    public void enqueueElement(long sequence) throws EvalException {
        buffer.get(sequence).enqueue();
    }

    public void clearConsumerAlert() {
        consumerBarrier.clearAlert();
    }

    public void alertConsumer() {
        consumerBarrier.alert();
    }

    public long waitForSequence(long nextSequence) throws AlertException, InterruptedException {
        return consumerBarrier.waitFor(nextSequence);
    }

    public long waitForSequenceTimeout(long nextSequence) throws AlertException, InterruptedException {
        // Waits at most 100 ms and may return a sequence lower than nextSequence when the wait
        // times out.
        return consumerBarrier.waitFor(nextSequence, 100, TimeUnit.MILLISECONDS);
    }

    public long getSequence() {
        return consumerSequence.get();
    }

    public void setSequence(long sequence) {
        // Setting the sequence releases all slots up to it for reuse by producers.
        consumerSequence.set(sequence);
    }

    public RingBufferHolder getNext() { return next; }

    public void extendBufferChain(RingBufferHolder next) {
        // The chain can be extended only once, never to itself, and only with a holder that has no
        // successor of its own.
        assert next != null && this.next == null  && next != this && next.next == null;
        this.next = next;
    }

    @Override
    public String toString() {
        return "RingBufferHolder [sequencer=" + sequencer + ", buffer="
                + buffer + ", publisher=" + publisher + ", consumerBarrier="
                + consumerBarrier + ", consumerSequence=" + consumerSequence
                + ", next=" + next + "]";
    }
}
