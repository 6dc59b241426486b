package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;

/**
   Creates TupleItem instances pairing a tuple handle with a schema.
 */
public class TupleItemFactory
{
    private static class TupleItemImpl implements TupleItem {
        private final TupleHandle handle;
        private final Schema schema;
        public TupleItemImpl(TupleHandle h,  Schema s) {
            handle = h;
            schema = s;
        }
        public Schema getSchema() {
            return schema;
        }

        public TupleHandle getTupleHandle() {
            return handle;
        }
        
    }
    
    /**
       Construct a root tuple item for some schema relative to a new
       handle
       
       @param origin the debugging origin for the tuple item.
       @param s the schema to map the fields
       @return a new TupleItem
     */
    public static TupleItem create(Schema s, String origin) {
        return create(new TupleHandle(origin), s);
    }
    
    /**
       Construct a tuple item for some schema relative to the given
       handle
       
       @param h the handle of the tuple item.
       @param s the schema to map the fields
       @return a new TupleItem
     */
    public static TupleItem create(TupleHandle h,  Schema s) {
        return new TupleItemImpl(h, s);
    }
    
}
