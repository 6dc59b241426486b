/*
 * Base for data classes that describe themselves with a DataClassDefinition and address stored
 * values by field index plus list positions. Subclasses supply the definition and override the
 * accessor methods, which otherwise throw; in return they get generic string, hash and comparison
 * code. toStringAccessors, hashCodeAccessors, compareToAccessors and toHumanString each drive a
 * DefinitionIterator over the definition and ask the instance for list lengths, nulls and values
 * at each visited field. Besides tuples and lists, these four handle only LONG and STRING fields
 * and throw on other types.
 */
package com.melnodor.sb.dataclass.definitions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.dataclass.definitions.DefinitionIterator.FieldDirection;
import com.melnodor.sb.expr.util.StrUtil;

public abstract class DummyDataClassBase {

    private static final String PAD = "  ";

    /**
     * compareTo results: 0 when equal, 1 when this sorts after the other, -1 when before.
     */
    private static final int COMPARE_TO_EQUALS = 0;
    private static final int COMPARE_TO_1_IS_GREATER = 1;
    private static final int COMPARE_TO_1_IS_LESSER = -1;


    public abstract DataClassDefinition getDefinition();

    /**
     * Helper for subclasses: throws unless the caller passed exactly the expected number of list
     * indexes for field.
     */
    void checkIndexLength(int expected, int indexesLength, int field) {
        if (indexesLength != expected) {
            throw new IllegalStateException(
                    "Field=" + field + " expected index length violated. Expected=" + expected
                            + " value=" + indexesLength);
        }
    }

    /**
     * For (a LONG, b LIST of STRING) with a=5 and b holding x and y the result is (a=5,b=[x,y]); a
     * null tuple or list prints null with its contents skipped, and an empty list prints [].
     */
    public String toStringAccessors() {
        final StringBuilder sb = new StringBuilder("(");
        // Leaving steps are needed here to emit the closing brackets.
        final DefinitionIterator iterator = newIterator().emitLeaving();
        while (iterator.hasNext()) {
            final DataClassField field = iterator.getField();
            final DataType fieldType = field.getType();
            final FieldDirection direction = iterator.getFieldDirection();
            if (direction == FieldDirection.LEAVING) {
                if (fieldType == DataType.TUPLE) {
                    sb.append(")");
                } else {
                    assert fieldType == DataType.LIST : fieldType;
                    sb.append(']');
                }
            } else {
                assert direction == FieldDirection.ENTERING;
                // A comma precedes every entry except the first in its tuple or list.
                if (!iterator.isCurrentFieldFirstInComposite()) {
                    sb.append(",");
                }

                // List elements are printed without a name.
                if (!field.isListElement()) {
                    sb.append(field.getName()).append('=');
                }

                if (fieldType == DataType.TUPLE) {
                    if (iterator.isFieldNull(this)) {
                        sb.append("null");
                        // Skipping also drops the closing bracket, since a skipped composite's
                        // leaving step is not reported.
                        iterator.skipElement();
                    } else {
                        sb.append("(");
                    }
                } else if (fieldType == DataType.LIST) {
                    if (iterator.isFieldNull(this)) {
                        sb.append("null");
                        iterator.skipElement();
                    } else {
                        sb.append('[');
                    }
                } else {
                    switch (fieldType) {
                        case LONG:
                            if (iterator.isFieldNull(this)) {
                                sb.append("null");
                            } else {
                                sb.append(iterator.getFieldLong(this));
                            }
                            break;
                        case STRING:
                            String fieldString = iterator.getFieldString(this);
                            sb.append(fieldString == null ? "null" : fieldString);
                            break;
                        default:
                            throw new UnsupportedOperationException(
                                    "Cannot handle type: " + fieldType);
                    }
                }
            }
        }
        // Closes the root tuple, whose leaving step the iterator never reports.
        sb.append(")");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return hashCodeImpl();
    }

    public abstract int hashCodeImpl();

    /**
     * Keeps one accumulator per depth: a scalar at depth d sets acc[d] = acc[d] * 67 + hash,
     * entering a tuple or list at depth d clears acc[d] and acc[d + 1], its contents accumulate
     * into acc[d + 1], and leaving it sets acc[d] = (acc[d] - 0xDEADBEEF) * 67 + acc[d + 1]. The
     * result is acc[0], the root children's slot.
     */
    public int hashCodeAccessors() {
        int result = 0;

        DefinitionIterator iterator = newIterator().emitLeaving();

        // Any composite sits at depth at most the sum of both maxima minus two, so depth + 1 stays
        // inside the array.
        int[] hashAccumulators =
                new int[getDefinition().getMaxNestedTuple() + getDefinition().getMaxArrayDimension()];
        assert hashAccumulators.length >= 1;
        hashAccumulators[0] = 0;

        while (iterator.hasNext()) {
            final DataClassField field = iterator.getField();
            final DataType fieldType = field.getType();
            final int currentIndex = field.getDepth();
            final FieldDirection direction = iterator.getFieldDirection();
            if (fieldType == DataType.TUPLE || fieldType == DataType.LIST) {
                if (direction == FieldDirection.ENTERING) {
                    hashAccumulators[currentIndex] = 0;
                    hashAccumulators[currentIndex + 1] = 0;
                } else {
                    assert direction == FieldDirection.LEAVING : direction;
                    // accumulate to previous.
                    hashAccumulators[currentIndex] =
                            ((hashAccumulators[currentIndex] - 0xDEADBEEF) * 67) + hashAccumulators[
                                    currentIndex + 1];
                }
            } else {
                int hashValue;
                switch (field.getType()) {
                    case LONG:
                        // A null LONG is skipped and leaves its depth's accumulator unchanged.
                        if (iterator.isFieldNull(this)) {
                            continue;
                        }
                        hashValue = Long.hashCode(iterator.getFieldLong(this));
                        break;
                    case STRING:
                        hashValue = StrUtil.hashCode(iterator.getFieldString(this));
                        break;
                    default:
                        throw new UnsupportedOperationException(
                                "Unhandled type in hashCode: " + fieldType);
                }

                hashAccumulators[currentIndex] = (hashAccumulators[currentIndex] * 67) + hashValue;
            }
        }
        return hashAccumulators[0];
    }

    public abstract int compareTo(final Object o);

    /**
     * Compares field by field in iteration order and stops at the first difference.
     */
    public int compareToAccessors(final Object o) {
        if (this == o) {
            return COMPARE_TO_EQUALS;
        }

        final DummyDataClassBase data1 = this;
        // The argument has to be a DummyDataClassBase, else the cast throws ClassCastException.
        final DummyDataClassBase data2 = (DummyDataClassBase) o;

        // Both sides are walked together, so each list is visited only up to the shorter of its
        // two lengths; lengths 2 and 3 compare just the first 2 elements.
        final DefinitionIterator iterator = new DefinitionIterator(getDefinition(),
                (field, indexLength, ints) -> Math.min(
                        data1.getArrayLength(field.getIndex(), indexLength, ints),
                        data2.getArrayLength(field.getIndex(), indexLength, ints)
                ));

        int result = 0;
        while (result == 0 && iterator.hasNext()) {
            final DataClassField field = iterator.getField();
            final boolean isData1Null = iterator.isFieldNull(data1);
            final boolean isData2Null = iterator.isFieldNull(data2);

            // A null sorts before a non-null, and a null on only one side ends the comparison
            // immediately.
            if (isData1Null) {
                if (!isData2Null) {
                    return COMPARE_TO_1_IS_LESSER;
                }
                // Both null: a null composite's contents are skipped and a null scalar simply
                // moves on.
                if (field.getType() == DataType.TUPLE || field.getType() == DataType.LIST) {
                    iterator.skipElement();
                }
                continue;
            }
            assert !isData1Null;
            if (isData2Null) {
                return COMPARE_TO_1_IS_GREATER;
            }

            switch (field.getType()) {
                case LONG:
                    result = Long.compare(iterator.getFieldLong(data1), iterator.getFieldLong(
                            data2));
                    break;
                case STRING:
                    result = iterator.getFieldString(data1).compareTo(iterator.getFieldString(data2));
                    break;
                // Composites are not compared themselves; the walk descends into them next.
                case TUPLE:
                case LIST:
                    // continue
                    break;
                default:
                    throw new IllegalStateException("Unhandled type: " + field.getType());
            }
        }
        return result;
    }

    /**
     * One line per visited field, indented by depth, as name (TYPE) = value; null fields show =
     * null and null composites hide their contents.
     */
    public String toHumanString() {
        StringBuilder sb = new StringBuilder();

        // No leaving steps are requested, so only entering lines appear.
        final DefinitionIterator iterator = newIterator();
        while (iterator.hasNext()) {
            final DataClassField field = iterator.getField();
            final DataType fieldType = field.getType();

            for (int i = 0; i < field.getDepth(); i++) {
                sb.append(PAD);
            }
            sb.append(field.getName()).append(" (").append(fieldType).append(")");

            if (iterator.isFieldNull(this)) {
                sb.append(" = ").append("null").append("\n");
                iterator.skipElement();
                continue;
            }

            switch (fieldType) {
                case LONG:
                    sb.append(" = ").append(iterator.getFieldLong(this));
                    break;
                case STRING:
                    sb.append(" = ").append(iterator.getFieldString(this));
                    break;
                case TUPLE:
                case LIST:
                    // nothing
                    break;
                default:
                    throw new IllegalStateException("Unhandled type: " + fieldType);
            }

            sb.append("\n");
        }

        return sb.toString();
    }

    private DefinitionIterator newIterator() {
        // List lengths come from this instance, keyed by the field's index.
        return new DefinitionIterator(getDefinition(),
                ((dataClassField, indexLength, ints) -> getArrayLength(dataClassField.getIndex(),
                        indexLength, ints)));
    }

    /**
     * These accessors take a DataClassField index plus the first indexesLength entries of
     * arrayIndexes, and throw unless a subclass overrides them.
     */
    public boolean isNull(int field, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    public int getArrayLength(int field, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    public void setArrayLength(int field, int length, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    public String getString(int field, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    public void setString(int field, String value, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    public long getLong(int field, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

    public void setLong(int field, long value, int indexesLength, int... arrayIndexes) {
        throw new UnsupportedOperationException("Not overridden, field=" + field);
    }

}
