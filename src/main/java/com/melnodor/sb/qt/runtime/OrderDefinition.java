/*
 * Describes a sort order as an immutable array of field and direction pairs, most significant
 * first, with value equality so two orders built from equal elements compare and hash alike.
 * Arrays are cloned on the way in and on the way out, so callers never share the internal array.
 * prefix builds a shorter order from the leading elements, and OrderElement.isMetadata tells table
 * metadata aliases apart from row fields.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.runtime.MetaDataEntry;

import java.util.Arrays;

/**
 * An ordering of rows: a list of fields, each ascending or descending. The first element is the
 * most significant.
 */
public final class OrderDefinition {

    /** No ordering at all. */
    public static final OrderDefinition NONE = new OrderDefinition(new OrderElement[0]);

    private final OrderElement[] elements;

    public OrderDefinition(OrderElement[] elements) {
        // Cloning here and in getElements keeps the order unchanged even if the caller later edits
        // its own array; a null array throws NullPointerException.
        this.elements = elements.clone();
    }

    public OrderElement[] getElements() {
        return elements.clone();
    }

    public boolean isEmpty() {
        return elements.length == 0;
    }

    /**
     * @return the ordering by the first length elements only
     */
    public OrderDefinition prefix(int length) {
        // Both ends are allowed: 0 gives an empty order and elements.length an equal copy. For an
        // order of 3 elements, prefix(2) keeps the first two and prefix(4) throws.
        if (length < 0 || length > elements.length) {
            throw new IllegalArgumentException("Prefix length " + length + " of an order of " + elements.length);
        }
        return new OrderDefinition(Arrays.copyOf(elements, length));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderDefinition && Arrays.equals(elements, ((OrderDefinition) o).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return Arrays.toString(elements);
    }

    /**
     * One field of an ordering and its direction.
     */
    public static final class OrderElement {
        private final String field;
        private final Direction direction;

        public OrderElement(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }

        public String getField() {
            return field;
        }

        public Direction getDirection() {
            return direction;
        }

        /**
         * @return true if the field names a table metadata alias rather than a field of the row
         */
        public boolean isMetadata() {
            // Any non-null field name that MetaDataEntry finds for the alias means the name is an
            // alias.
            return MetaDataEntry.getFieldNameForAlias(field) != null;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OrderElement)) {
                return false;
            }
            OrderElement that = (OrderElement) o;
            // Field and direction must both match; a null field throws NullPointerException here
            // and in hashCode.
            return field.equals(that.field) && direction == that.direction;
        }

        @Override
        public int hashCode() {
            return field.hashCode() * 31 + direction.hashCode();
        }

        @Override
        public String toString() {
            return field + " " + direction;
        }
    }
}
