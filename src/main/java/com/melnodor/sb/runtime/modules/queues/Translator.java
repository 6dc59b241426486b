/*
 * Copies one tuple into a ring slot for a single target. prepareForPublish stores the source
 * tuple, then translateTo writes it into the slot's data class at this translator's index and
 * records that index in the slot.
 */
package com.melnodor.sb.runtime.modules.queues;

import com.lmax.disruptor.EventTranslator;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;

import java.util.Arrays;

public class Translator implements EventTranslator<StreamTargetDataHolder> {

    private final int index;

    private final FieldTransformer fieldTransformer;

    private DataClassBase dc;

    public Translator(int index, FieldTransformer fieldTransformer) {
        this.index = index;
        this.fieldTransformer = fieldTransformer;
    }

    public void prepareForPublish(DataClassBase dc) {
        this.dc = dc;
    }

    @Override
    public void translateTo(StreamTargetDataHolder h, long seqNum) {
        final StreamTarget[] targets = h.getSequencer().getTargets();
        DataClassBase[] dcs = h.getDataClasses();

        final int queueIndex = index;
        // Targets may have been added since the slot's array was built, so the array is widened to
        // the current count; new entries are created lazily.
        if (dcs.length != targets.length) {
            // Can only grow
            dcs = Arrays.copyOf(dcs, targets.length);
            h.setDataClasses(dcs);
        }

        // Now for lazy loading
        if (dcs[queueIndex] == null) {
            dcs[queueIndex] = targets[queueIndex].newDataClass();
        }

        // INVARIANT: dcs[queueIndex] is suitable for use
        if (fieldTransformer != null) {
            // A transformer writes into the slot's existing object and must return that same
            // object, as the assertion checks.
            final DataClassBase result = fieldTransformer.transform(dc, dcs[queueIndex]);
            assert result == dcs[queueIndex];
        } else {
            dcs[queueIndex].assignThis(dc);
        }

        h.setDataClassIndex(queueIndex);
    }
}
