/*
 * Walks a DataClassDefinition depth-first as a cursor, visiting each list element as many times as
 * an ArrayLengthGetter reports, so one schema tree can be replayed over a data instance. Each step
 * leaves a current field and a direction: every field is entered, then left after its contents.
 * hasNext hides leaving steps unless emitLeaving was called, and then shows them only for tuples
 * and lists. A stack of list indexes tracks the position inside nested lists, and the accessor
 * helpers pass the current field index with that stack to a DummyDataClassBase; call hasNext
 * before each getField.
 */
package com.melnodor.sb.dataclass.definitions;

import com.melnodor.sb.DataType;

public class DefinitionIterator {

    private final ArrayLengthGetter arrayLengthGetter;
    /**
     * Stack of current positions, one per enclosing list, outermost first; only the first
     * currentArrayIndex + 1 entries describe the current position.
     */
    private final int[] arrayIndexes;
    /**
     * Lengths matching arrayIndexes, used to tell when the last element has been left.
     */
    private final int[] indexesLengths;

    /**
     * current array index in arrayIndexes array.
     */
    private int currentArrayIndex = -1;

    private DataClassField currentField;
    private FieldDirection currentFieldDirection;

    /**
     * Set by skipElement and consumed by the next hasNext.
     */
    private boolean returnFromElement = false;

    private boolean emitLeaving = false;

    public DefinitionIterator(DataClassDefinition dataClassDefinition) {
        // The default getter gives every list one element, so each node is visited once.
        this(dataClassDefinition, (field, indexLength, ints) -> 1);
    }

    /**
     * Create a new iterator.
     *
     * @param arrayLengthGetter getter to find length of the fields which are arrays.
     */
    public DefinitionIterator(DataClassDefinition dataClassDefinition,
                              ArrayLengthGetter arrayLengthGetter) {
        this.arrayLengthGetter = arrayLengthGetter;
        // The deepest list nesting bounds how many list indexes are on the stack at once.
        this.arrayIndexes = new int[dataClassDefinition.getMaxArrayDimension()];
        this.indexesLengths = new int[dataClassDefinition.getMaxArrayDimension()];

        // Starts by entering the root, which is never returned itself: the first hasNext descends
        // to its first child.
        this.currentField = dataClassDefinition.getTopLevel();
        this.currentFieldDirection = FieldDirection.ENTERING;
    }

    /**
     * Asks the iterator to also emit leaving of tuple and list fields; default is to only emit entering fields.
     *
     * @return this iterator.
     */
    public DefinitionIterator emitLeaving() {
        assert !emitLeaving;
        emitLeaving = true;
        return this;
    }

    public boolean hasNext() {
        if (currentField == null) {
            // hasNext cannot be called again once it has returned false.
            throw new IllegalStateException("Iteration already completed");
        }
        // Turning an entered composite into a leaving one makes findNextElement move to whatever
        // follows it without descending, so its list length is never queried.
        if (returnFromElement) {
            assert currentFieldDirection == FieldDirection.ENTERING
                    : "Return from element doesn't make sense on marker: " + currentFieldDirection;
            currentFieldDirection = FieldDirection.LEAVING;
            returnFromElement = false;
        }
        // Advances to a step that should be reported: with emitLeaving off every leaving step is
        // skipped, with it on only leaving steps of scalars are skipped.
        do {
            findNextElement();
        } while (currentField != null && (!emitLeaving && currentFieldDirection == FieldDirection.LEAVING
                || emitLeaving && currentFieldDirection == FieldDirection.LEAVING && currentField.getType() != DataType.LIST
                && currentField.getType() != DataType.TUPLE));
        return currentField != null;
    }

    private void onNewField(DataClassField field) {
        currentField = field;
        currentFieldDirection = FieldDirection.ENTERING;
    }

    /**
     * One step: from an entering field into its first content, or from a leaving field to its next
     * sibling, the next list element or its parent's leaving step.
     */
    private void findNextElement() {
        if (currentFieldDirection == FieldDirection.ENTERING) {
            if (currentField.getType() == DataType.LIST) {
                // The indexLength passed to the getter is the number of enclosing list indexes, 0
                // for a list directly in the root tuple and 1 for a list inside a list element.
                final int listLength =
                        arrayLengthGetter.getArrayLength(currentField, currentArrayIndex + 1,
                                arrayIndexes);

                // An empty list is entered and then left at once, with no element visits.
                if (listLength == 0) {
                    currentFieldDirection = FieldDirection.LEAVING;
                } else {
                    // Pushes a new index level, starting at 0, for this list.
                    currentArrayIndex++;
                    assert currentArrayIndex < arrayIndexes.length : "Current Array index: "
                            + currentArrayIndex + " arrayIndexes length: " + arrayIndexes.length;

                    arrayIndexes[currentArrayIndex] = 0;
                    indexesLengths[currentArrayIndex] = listLength;

                    onNewField(currentField.getElement());
                }
            } else if (currentField.getType() == DataType.TUPLE) {
                if (currentField.getChildren().isEmpty()) {
                    currentFieldDirection = FieldDirection.LEAVING;
                } else {
                    onNewField(currentField.getChildren().get(0));
                }
            } else {
                // A scalar has no contents, so entering is followed directly by leaving.
                currentFieldDirection = FieldDirection.LEAVING;
            }
        } else {
            assert currentFieldDirection == FieldDirection.LEAVING;
            currentFieldDirection = null;

            final DataClassField parent = currentField.getParent();
            if (parent == null) {
                currentField = null;
            } else {
                assert parent != null : parent;
                if (parent.getType() == DataType.TUPLE) {
                    final int currentChildIndex = currentField.getFieldTuplePosition();
                    // After the last child the parent tuple is left; leaving the root ends the
                    // iteration, so the root's leaving step is never reported.
                    if (currentChildIndex >= parent.getChildren().size() - 1) {
                        currentField = parent;
                        currentFieldDirection = FieldDirection.LEAVING;
                        if (currentField.getParent() == null) {
                            currentField = null;
                        }
                    } else {
                        onNewField(parent.getChildren().get(currentChildIndex + 1));
                    }
                } else {
                    assert parent.getType() == DataType.LIST : parent.getType();
                    // After the last element the list's index level is popped and the list is
                    // left; otherwise the index advances and the same element node is entered
                    // again, so a length of 3 enters the element at indexes 0, 1 and 2.
                    if (arrayIndexes[currentArrayIndex] >= indexesLengths[currentArrayIndex] - 1) {
                        currentArrayIndex--;
                        currentField = parent;
                        currentFieldDirection = FieldDirection.LEAVING;
                    } else {
                        arrayIndexes[currentArrayIndex]++;

                        currentField = parent.getElement();
                        onNewField(currentField);
                    }
                }
            }
        }
    }

    public DataClassField getField() {
        assert currentField != null && !currentField.isTopLevel() : "iteration not started / already closed: "
                + currentField;
        return currentField;
    }

    public FieldDirection getFieldDirection() {
        return currentFieldDirection;
    }

    /**
     * Call after an entering tuple or list is returned; the next hasNext goes past its contents.
     */
    public void skipElement() {
        returnFromElement = true;
    }

    public boolean isCurrentFieldFirstInComposite() {
        // Used for comma placement in DummyDataClassBase.toStringAccessors: a list element is
        // first at index 0, a tuple child at position 0.
        if (currentField.isListElement()) {
            return arrayIndexes[currentArrayIndex] == 0;
        } else {
            return currentField.getFieldTuplePosition() == 0;
        }
    }

    private int getIndexesLength() {
        assert currentField != null && !currentField.isTopLevel() : "iteration not started / already closed: "
                + currentField;
        // Number of valid leading entries in arrayIndexes, 2 for a field inside the element at
        // [2][0].
        return currentArrayIndex + 1;
    }

    private int[] getCurrentArrayIndexes() {
        assert currentField != null && !currentField.isTopLevel() : "iteration not started / already closed: "
                + currentField;
        // This is the iterator's own array, which changes as iteration goes on; only its first
        // getIndexesLength entries describe the current position.
        return arrayIndexes;
    }

    public boolean isFieldNull(DummyDataClassBase dataClassBase) {
        return dataClassBase.isNull(currentField.getIndex(), getIndexesLength(), getCurrentArrayIndexes());
    }

    public String getFieldString(DummyDataClassBase dataClassBase) {
        return dataClassBase.getString(currentField.getIndex(), getIndexesLength(), getCurrentArrayIndexes());
    }

    public long getFieldLong(DummyDataClassBase dataClassBase) {
        return dataClassBase.getLong(currentField.getIndex(), getIndexesLength(), getCurrentArrayIndexes());
    }

    public enum FieldDirection {
        ENTERING,
        LEAVING
    }

    /**
     * indexLength counts the valid leading entries of arrayIndexes, which are the positions of the
     * lists enclosing arrayField.
     */
    public interface ArrayLengthGetter {
        /**
         * Returns the length of the array field for the given index.
         */
        int getArrayLength(DataClassField arrayField, int indexLength, int[] arrayIndexes);
    }

}
