/*
 * Runs an IN lookup as a union of equality cursors, one per distinct key, all on the same index
 * and query scope.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.LinkedHashSet;

public class DTMInRuntimeCursor extends DTMUnionRuntimeCursor {

    public DTMInRuntimeCursor(DTMIndex idx, QueryScope queryScope) {
        super(idx.getTable(), idx, queryScope);
    }

    @Override
    public void setup(DataClassBase[] keys) {
        // The linked set drops duplicate keys by equals and hashCode while keeping first-seen
        // order, so keys A, B, A yield two cursors, A then B.
        LinkedHashSet<DataClassBase> suppressDups = new LinkedHashSet<>();
        QueryTypecheckInfo.QueryScope queryScope = DtmUtils.mapQueryScope(getQueryScope());
        for (DataClassBase key : keys) {
            suppressDups.add(key);
        }

        cursors = new DTMCursor[suppressDups.size()];
        int i = 0;
        for (DataClassBase key : suppressDups) {
            DTMCursor cursor = (DTMCursor)getIndex().createEqualityCursor(queryScope);
            cursor.setup(key);
            cursors[i] = cursor;
            // The first cursor sets the inherited transient flag and all later ones must agree;
            // with no keys the array is empty and the flag is left as it was.
            if (i == 0) {
                hasTransientResults = cursor.hasTransientResults();
            } else {
                assert(hasTransientResults == cursor.hasTransientResults());
            }
            i++;
        }
    }

}
