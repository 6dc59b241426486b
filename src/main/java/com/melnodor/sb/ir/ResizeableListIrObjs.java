package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

/**
 * An extension to a ListIrObjs that supports resetting the size of the list.
 */
public abstract class ResizeableListIrObjs<T extends IrObj> extends ListIrObjs<T> {

    public ResizeableListIrObjs(ListDesc<T> desc, LocatedItem location) {
        super(desc, location);
    }


    /**
     * Creates/removes items from the end of the list until the list size
     * is newSize.
     */
    public void setSize(final int newSize) {
        if (newSize != size()) {
            // Removal runs from the last index downward, so the indices still to be visited stay
            // valid; for example, 5 to 3 removes index 4 and then index 3. Only one of the two
            // loops does any work.
            for (int i = size() - 1; i >= newSize; i--) {
                removeItem(get(i));
            }
            for (int i = size(); i < newSize; i++) {
                T port = newListMember();
                this.add(port);
            }
        }
    }

    /**
     * Returns a fresh, default list member.
     *
     * @return fresh list member.
     */
    public abstract T newListMember();

}
