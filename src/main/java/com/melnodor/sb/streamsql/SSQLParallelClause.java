/*
 * Collects the parts of a PARALLEL clause as the parser reads them and turns them into a module
 * dispatch descriptor. The count defaults to 1 and never drops below it, and the key stays null
 * when no BY is given.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

/**
 * PARALLEL [name] [n [BY key]]: runs a module in parallel, in n instances dispatched by the key
 * when a count is given.
 */
public class SSQLParallelClause extends SSQLElement {

    private String name;
    private int dataParallelCount = 1;
    private LocatedString dataParallelKey;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Counts of zero or less are rejected, so getDispatchDescriptor always sees a count of at
     * least 1.
     */
    public void setDataParallelCount(int count) throws SSQLException {
        if (count < 1) {
            throw new SSQLException("The number of parallel instances must be at least 1", this);
        }
        this.dataParallelCount = count;
    }

    public int getDataParallelCount() {
        return dataParallelCount;
    }

    public void setDataParallelKey(LocatedString key) {
        this.dataParallelKey = key;
    }

    public LocatedString getDataParallelKey() {
        return dataParallelKey;
    }

    /**
     * @return the dispatch descriptor of the parallel module: concrete instances if a count above
     *         one is given, else one instance in a thread of its own
     */
    public ModuleDispatchDescriptor getDispatchDescriptor() {
        // PARALLEL 4 BY k gives CONCRETE with four instances dispatched on k, while a bare
        // PARALLEL keeps the count of 1 and gives SINGLE.
        MultiplicityIr.MultiplicityType type = dataParallelCount > 1 ? MultiplicityIr.MultiplicityType.CONCRETE
                : MultiplicityIr.MultiplicityType.SINGLE;
        return new ModuleDispatchDescriptor(true, dataParallelCount, dataParallelKey, this, Loc.wrap(type, this));
    }
}
