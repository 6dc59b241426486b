/*
 * Joins several field transformers into one, each step passing its result to the next. The
 * constructor flattens nested chains into a single array and rejects an empty chain, so the first
 * and last steps always exist. transform, isNoop and toJSON walk the array in order. The new input
 * and output data classes come from the first and last steps, matching where data enters and
 * leaves the chain.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Transformers applied one after the other: the output of each is the input of the next.
 */
public class ChainFieldTransformer implements FieldTransformer {
    private final FieldTransformer[] chain;

    public ChainFieldTransformer(FieldTransformer first, FieldTransformer second) {
        this(Arrays.asList(first, second));
    }

    public ChainFieldTransformer(List<FieldTransformer> transformers) {
        List<FieldTransformer> flat = new ArrayList<>();
        for (FieldTransformer t : transformers) {
            // A nested chain adds its own steps instead of itself. Every chain is flat by
            // construction, so one level of unpacking flattens the whole tree.
            if (t instanceof ChainFieldTransformer) {
                flat.addAll(Arrays.asList(((ChainFieldTransformer) t).chain));
            } else {
                flat.add(t);
            }
        }
        // An empty list would leave chain[0] and chain[chain.length - 1] out of range in the
        // methods below, so it is rejected here.
        if (flat.isEmpty()) {
            throw new IllegalArgumentException("empty transformer chain");
        }
        this.chain = flat.toArray(new FieldTransformer[flat.size()]);
    }

    @Override
    public DataClassBase transform(DataClassBase input) {
        DataClassBase dc = input;
        for (FieldTransformer t : chain) {
            dc = t.transform(dc);
        }
        return dc;
    }

    /** Only the last step fills output; the steps before it make their own instances. */
    @Override
    public DataClassBase transform(DataClassBase input, DataClassBase output) {
        DataClassBase dc = input;
        // With steps A, B and C, A and B each return a new instance, and only C writes into the
        // caller's output.
        for (int i = 0; i < chain.length - 1; i++) {
            dc = chain[i].transform(dc);
        }
        return chain[chain.length - 1].transform(dc, output);
    }

    @Override
    public boolean isNoop() {
        // The chain is a no-op only when every step is one; any single real step makes the whole
        // chain a real transformation.
        for (FieldTransformer t : chain) {
            if (!t.isNoop()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object toJSON() {
        JSONArray ret = new JSONArray();
        for (FieldTransformer t : chain) {
            // The JSON array keeps the steps in the order they run.
            ret.add(t.toJSON());
        }
        return ret;
    }

    @Override
    public DataClassBase newInputDataClass() {
        // Callers fill the class the first step reads, because that step receives the input before
        // any other.
        return chain[0].newInputDataClass();
    }

    @Override
    public DataClassBase newOutputDataClass() {
        return chain[chain.length - 1].newOutputDataClass();
    }

    @Override
    public String toString() {
        return "ChainFieldTransformer" + Arrays.toString(chain);
    }
}
