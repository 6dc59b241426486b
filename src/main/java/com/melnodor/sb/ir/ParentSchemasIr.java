/*
 * An ordered list of parent references whose getNames turns each entry into a name: the name it
 * refers by, or the name of the schema it holds.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The schemas a schema extends, in order.
 */
public class ParentSchemasIr extends ListIrObjs<ParentSchemaIr> {
    private static final ListDesc<ParentSchemaIr> PARENTS = ListDesc.create(ParentSchemaIr.class);

    public ParentSchemasIr(LocatedItem location) {
        super(PARENTS, location);
    }

    /**
     * @return the names of the parents referred to by name, in order
     */
    public List<String> getNames() {
        List<String> ret = new ArrayList<String>();
        for (ParentSchemaIr parent : this) {
            // A parent that is neither named nor resolves, with no provider, to a schema with a
            // name is skipped, so the result can be shorter than the list.
            if (parent.isNamed()) {
                ret.add(parent.getRefName());
            } else if (parent.getReferenced(null) != null && parent.getReferenced(null).getName() != null) {
                ret.add(parent.getReferenced(null).getName());
            }
        }
        return ret;
    }
}
