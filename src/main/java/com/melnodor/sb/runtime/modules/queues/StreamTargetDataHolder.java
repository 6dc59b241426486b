package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.EventFactory;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Object to hold the references from translating a list of field values into a set of DataClassBase objects for
 * enqueuing. Also records which StreamTarget they are to be sent into.
 */
class StreamTargetDataHolder {
    /**
     * Use this in the RingBuffer initialization into order to create valid objects whenever the ring buffer needs
     * to fill up with data elements.
     */
    static class Factory implements EventFactory<StreamTargetDataHolder> {
        private final StreamTargetSequencer sequencer;
        
        public Factory(StreamTargetSequencer sequencer) {
            this.sequencer = sequencer;
        }
        
        @Override
        public StreamTargetDataHolder newInstance() {
            return new StreamTargetDataHolder(sequencer);
        }
    }
    
    private final StreamTargetSequencer m_sequencer;

    /**
     * Starts empty, so `setDataClassIndex` fails its assertions until `setDataClasses` has
     * supplied an array.
     */
    private DataClassBase[] m_dataClasses = _EMPTY_DCS;
    private int m_currentDataClassIndex = 0;

    protected StreamTargetDataHolder(StreamTargetSequencer sequencer) {
        m_sequencer = sequencer;
    }
    
    StreamTargetSequencer getSequencer() {
    	return m_sequencer;
    }
    
    void setDataClassIndex(int index) {
        assert index >= 0 : index;
        assert index < m_dataClasses.length : index + ":" + m_dataClasses.length;
        m_currentDataClassIndex = index;
    }

    DataClassBase [] getDataClasses() { return m_dataClasses; }

    void setDataClasses(DataClassBase [] dataClasses) { m_dataClasses = dataClasses; }

    public void enqueue() throws EvalException {
        SequencedStreamTarget[] targets = m_sequencer.getTargets();
        assert m_currentDataClassIndex < targets.length: m_currentDataClassIndex + ":" + targets.length;
        assert m_currentDataClassIndex < m_dataClasses.length: m_currentDataClassIndex + ":" + m_dataClasses.length;
        // One index picks both the target and its tuple, so the data class array must line up with
        // `getTargets()`.
        targets[m_currentDataClassIndex].sendIntoDelegate(m_dataClasses[m_currentDataClassIndex]);
        // If pooling is disabled and no transaction is available, remove the recently enqueued
        // dataClasses reference.
        if (!CompilerProperties.getInstance().CACHE.STREAM_QUEUE_POOL_TUPLES &&
                !AbstractTransaction.transactionAvailable()) {
            // Clearing the slot stops this reused holder from keeping the tuple alive. With
            // pooling enabled or a transaction available, the reference stays.
            m_dataClasses[m_currentDataClassIndex] = null;
        }
    }

    private static final DataClassBase[] _EMPTY_DCS = new DataClassBase[0];
}
