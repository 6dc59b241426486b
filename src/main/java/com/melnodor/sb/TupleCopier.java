/*
 * Matches source fields to same-named target fields once, in the constructor, and keeps the pairs
 * as two parallel arrays, so copyTuple only walks them. A pair is kept only when both complete
 * types are equal. A source field missing from the target is skipped, or fails under requireAll.
 * Target fields with no partner are never touched.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.Msg;

/**
 * Copies the fields of tuples of one schema into tuples of another, matching fields by name.
 */
public class TupleCopier {

    private final Schema.Field[] from;
    private final Schema.Field[] to;

    /**
     * @param fromSchema schema of the source tuples
     * @param toSchema schema of the target tuples
     * @param requireAll if true, every field of the source must be in the target
     * @throws TupleException if a field is missing under requireAll, or a field of one name has
     *         two different types
     */
    public TupleCopier(Schema fromSchema, Schema toSchema, boolean requireAll) throws TupleException {
        java.util.List<Schema.Field> f = new java.util.ArrayList<Schema.Field>();
        java.util.List<Schema.Field> t = new java.util.ArrayList<Schema.Field>();
        for (Schema.Field sf : fromSchema.getFields()) {
            // Lookup is by name only, so field positions may differ between the two schemas.
            int i = toSchema.getFieldIndex(sf.getName());
            if (i < 0) {
                if (requireAll) {
                    throw new TupleException(Msg.format("field \"{0}\" of {1} is not in {2}", sf.getName(),
                            fromSchema.toHumanString(), toSchema.toHumanString()));
                }
                continue;
            }
            Schema.Field tf = toSchema.getField(i);
            // Complete types are compared, so a list of int against a list of long fails here.
            if (!tf.getCompleteDataType().equals(sf.getCompleteDataType())) {
                throw new TupleException(Msg.format("field \"{0}\" is of type {1} in one schema and {2} in the other", sf.getName(),
                        sf.getCompleteDataType().toHumanString(), tf.getCompleteDataType().toHumanString()));
            }
            f.add(sf);
            t.add(tf);
        }
        from = f.toArray(new Schema.Field[f.size()]);
        to = t.toArray(new Schema.Field[t.size()]);
    }

    /** Copies the matched fields (nulls included) of the source into the target. */
    public void copyTuple(Tuple source, Tuple target) throws TupleException {
        for (int i = 0; i < from.length; i++) {
            // from[i] and to[i] name the same field.
            target.setField(to[i], source.getField(from[i]));
        }
    }
}
