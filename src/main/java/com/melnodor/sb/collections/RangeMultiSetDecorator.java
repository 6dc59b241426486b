/*
 * Keeps a multiset of elements grouped by range key in a MutableEntryMap, and the size counts
 * elements rather than ranges. Adding and removing move each range's stored value between three
 * forms: a lone element, an array of SMALL_ITEM_THRESHOLD slots filled from the front, and a
 * HashMap of elements. Removals keep the range's key on a surviving element through Entry.setKey,
 * or drop the entry once the range is empty. Iteration walks the map values with MultiKeyIterator,
 * which hands each range to a SingleKeyIterator. Removal through either iterator goes back through
 * removeViaIterator, so the key and size stay in step.
 */
package com.melnodor.sb.collections;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RangeMultiSet} over a {@link MutableEntryMap} which groups elements sharing a range key.
 * Each map value holds the elements of one range: a single {@link DataClassBase}, a small
 * {@code Object[]} of up to {@code SMALL_ITEM_THRESHOLD} elements, or a {@code HashMap} whose keys
 * are the elements once the array is full.
 */
public class RangeMultiSetDecorator extends AbstractCollection implements
        RangeMultiSet {
  // Marker value for elements stored in a range HashMap
  private static final Object PRESENT = new Object();

  // A map with the getEntry(K) operation, so range keys can be replaced in place.
  protected MutableEntryMap map;

  /**
   * Number of elements over all ranges, not the number of map entries. It is kept in step by add,
   * remove, removeThis and removeViaIterator, and reset by clear.
   */
  private int size;

  public RangeMultiSetDecorator(MutableEntryMap map) {
    this.map = map;
    size = 0;
  }

  @Override
  public int size() {
    return size;
  }

  @Override
  public Iterator<?> iterator() {
    // Walks every range's stored value in map order and flattens each one into its elements.
    return makeIterator(map.values().iterator());
  }

  /**
   * Hook for subclasses to wrap or replace the iterator over range values.
   */
  protected Iterator<?> makeIterator(final Iterator<Object> iterator) {
    return new MultiKeyIterator(iterator);
  }

  @Override
  public boolean add(Object o) {
    boolean res = addImpl(o);

    // Size only grows when addImpl reports a new element, so adding a duplicate leaves it
    // unchanged.
    if (res) {
      size++;
    }

    return res;
  }

  /**
   * Returns true only when newValue is not already equal to an element of its range, growing the
   * range's storage first if needed.
   */
  private boolean addImpl(Object newValue) {
    assert newValue != null : this;

    // The lookup uses the map's key equality, which selects the range newValue belongs to. The
    // type of the returned value tells which storage form that range uses.
    Object old = map.get(newValue);

    if (old == null) {
      /*
       * First one in so add.
       */
      map.put(newValue, newValue);

      return true;
    } else if (old instanceof DataClassBase) {
      /*
       * A single element is stored; switch to an array if the new one differs.
       */
      if (old.equals(newValue)) {
        /*
         * Matches; don't add, and don't replace. It wasn't added.
         */
        return false;
      }

      assert SMALL_ITEM_THRESHOLD > 1 : SMALL_ITEM_THRESHOLD;

      // The second distinct element turns the range into an array. Slots 0 and 1 are filled and
      // the rest stay null, and the first null marks the end of the used part.
      Object[] values = new Object[SMALL_ITEM_THRESHOLD];

      values[0] = old;
      values[1] = newValue;

      // Replaces the value of the existing range entry, keyed by the element already stored.
      map.put(old, values);

      return true;
    } else if (old instanceof Object[]) {
      Object[] values = (Object[]) old;

      assert values.length >= SMALL_ITEM_THRESHOLD : values.length;

      // Slots are filled from the front, so the first null is the insertion point, and an equal
      // element found before it means a duplicate. Example with a threshold of 4 and [a, b, null,
      // null]: adding c lands in slot 2, and adding b returns false.
      for (int i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
        final Object v = values[i];

        if (v == null) {
          values[i] = newValue;

          return true;
        } else if (v.equals(newValue)) {
          return false;
        }
      }

      // Only reached when every slot holds a different element. All of them plus newValue move
      // into a HashMap sized at twice the threshold, which then holds threshold plus one entries.
      HashMap<Object, Object> valueMap = new HashMap<Object, Object>(2 * SMALL_ITEM_THRESHOLD);

      for (int i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
        valueMap.put(values[i], PRESENT);
      }

      valueMap.put(newValue, PRESENT);
      // Swaps the range's value to the HashMap; newValue maps to the same range entry as the
      // array's elements.
      map.put(newValue, valueMap);

      return true;
    } else {
      final Map<Object, Object> valueMap = (Map<Object, Object>) old;

      // Once a range is a HashMap it stays one. put returns null only for an element not yet
      // present, and that decides the result.
      return valueMap.put(newValue, PRESENT) == null;
    }
  }

  @Override
  public void clear() {
    map.clear();
    size = 0;
  }

  @Override
  public boolean contains(Object o) {
    // True when any element of o's range is stored, because the test is on range keys, not on the
    // elements inside a range.
    return map.containsKey(o);
  }

  @Override
  public boolean remove(Object o) {
    assert o != null : this;

    // Drops the whole range that o maps to, then subtracts however many elements that range held.
    Object old = map.remove(o);

    if (old == null) {
      return false;
    }

    if (old instanceof DataClassBase) {
      size--;
    } else if (old instanceof Object[]) {
      Object[] oldValues = (Object[]) old;

      // Counts used slots up to the first null; for example, [a, b, c, null] subtracts 3.
      for (int i = 0; i < SMALL_ITEM_THRESHOLD; i++) {
        if (oldValues[i] == null) {
          break;
        }

        size--;
      }
    } else {
      final HashMap<?, ?> oldMap = (HashMap<?, ?>) old;

      size -= oldMap.size();

    }

    return true;
  }

  /**
   * Removes the single element equal to {@code o} from its range. Nothing happens if the
   * collection is empty or has no range for {@code o}.
   * 
   * @param o A non-{@code null} {@link Object} to remove.
   */
  @Override
  public void removeThis(Object o) {
    assert o != null : this;

    // An empty map or a missing range is logged at debug level and ignored, so the asserts after
    // these checks cannot fail.
    if (map.isEmpty()) {
      _LOGGER.debug("FIX THIS - XYZ: collection empty removing {} - SB-44782", o);

      return;
    }

    assert !map.isEmpty() : Msg.format(
            "Removing {0,number,#########} from empty index {1}",
            o.hashCode(),
            this);

    // Fetches the entry rather than just the value, so its key can be rewritten in place below.
    MutableEntryMap.Entry e = map.getEntry(o);

    if (e == null) {
      _LOGGER.debug("FIX THIS - XYZ: object not found in collection removing {} - SB-44782", o);

      return;
    }

    assert e != null : Msg.format("No object found matching {0} in {1}", o, this);

    Object old = e.getValue();
    Object replacementKey;

    if (old instanceof DataClassBase) {
      /*
       * The only element of the range; the whole key goes.
       */
      replacementKey = null;

      assert old.equals(o) : Msg.format(
              "Object being removed {0} does not match found value {1} in {2}",
              new Object[]{o, old, this});

    } else if (old instanceof Object[]) {
      Object[] oldValues = (Object[]) old;

      int i;

      // Stops at the first null slot or at the match; i is then the index to compact out.
      for (i = 0; i < SMALL_ITEM_THRESHOLD && oldValues[i] != null; i++) {
        if (o.equals(oldValues[i])) {
          break;
        }
      }

      assert i < SMALL_ITEM_THRESHOLD && oldValues[i].equals(o) : Msg.format(
              "Object being removed {0} is not in array {1} in {2}",
              new Object[]{o, old, this});

      /*
       * Value found; remove and rewrite.
       */
      removeElementAndCompactArray(i, oldValues);

      // After compaction, slot 0 holds the first surviving element. It is null when o was the last
      // one, which sends the code to full key removal.
      replacementKey = oldValues[0];
    } else {
      HashMap<?, ?> oldMap = (HashMap<?, ?>) old;
      Object found = oldMap.remove(o);

      assert found == PRESENT : Msg.format(
              "Object being removed {0} is not in map {1} in {2}",
              new Object[]{o, old, this});

      // Any remaining element can serve as the new key, and an emptied map drops the range. The
      // HashMap form is kept even when only one element is left.
      replacementKey = oldMap.isEmpty() ? null : oldMap.keySet().iterator().next();
    }

    // Only one element goes here, unlike remove, which drops the whole range.
    size--;

    // Moving the key onto a surviving element keeps the range reachable after the element that
    // served as its key is gone.
    if (replacementKey != null) {
      /*
       * Key change; save a cycle.
       */
      e.setKey(replacementKey);

    } else {
      /*
       * Full key removal.
       */
      map.remove(o);
    }
  }

  /**
   * Removes the element {@code o} that an iterator has just returned.
   * 
   * @param o A non-{@code null} {@link Object} returned by the iterator.
   * @param outer The outer iterator over ranges, or {@code null} when iterating a single range.
   * @param inner The non-{@code null} {@link SingleKeyIterator} over values.
   */
  private void removeViaIterator(Object o, MultiKeyIterator outer, SingleKeyIterator inner) {
    // The inner iterator removes the element itself, since it owns the position in the range. The
    // storage, which is mutated in place, is then read to choose the new key.
    assert inner != null : this;

    MutableEntryMap.Entry e = map.getEntry(o);

    assert e != null : Msg.format("No object found matching {0} in {1}", o, this);

    Object old = e.getValue();

    // Mutates old in place, so the checks below see the range without o. DirectIterator does
    // nothing here, because a lone element has no storage to update.
    inner.removeInner();

    Object replacementKey;

    if (old instanceof DataClassBase) {
      assert old.equals(o) : Msg.format("No object found matching {0} in {1}", o, this);

      replacementKey = null;
    } else if (old instanceof Object[]) {
      Object[] oldValues = (Object[]) old;

      // The inner iterator has already compacted the array, so slot 0 is the next surviving
      // element, or null when the range is now empty.
      replacementKey = oldValues[0];
    } else {
      final HashMap<?, ?> oldMap = (HashMap<?, ?>) old;

      if (oldMap.isEmpty()) {
        replacementKey = null;
      } else {
        replacementKey = oldMap.keySet().iterator().next();
      }
    }

    size--;

    if (replacementKey != null) {
      /*
       * Key change; save a cycle.
       */
      e.setKey(replacementKey);
    } else if (outer != null) {
      // Removes the entry through the map-values iterator that is walking it, rather than through
      // the map itself.
      outer.removeOuter();
    } else {
      /*
       * Full key removal.
       */
      map.remove(o);
    }
  }

  /**
   * Iterator over the elements of a single range.
   */
  private static abstract class SingleKeyIterator implements Iterator<Object> {
    /**
     * Null only for the shared empty iterator, whose remove throws before parent is ever used.
     */
    private final RangeMultiSetDecorator parent;

    /**
     * Holds the last element returned by next. remove clears it, so a second remove without
     * another next throws.
     */
    private Object current;

    public SingleKeyIterator(RangeMultiSetDecorator parent) {
      this.parent = parent;
    }

    @Override
    public final Object next() {
      /*
       * Should fail if it's an empty iterator.
       */
      current = nextImpl();

      return current;
    }

    public abstract void removeInner();

    @Override
    public final void remove() {
      if (current == null) {
        throw new IllegalStateException("No element to remove");
      }

      parent.removeViaIterator(current, null, this);

      /*
       * One at a time, please.
       */
      current = null;
    }

    protected abstract Object nextImpl();
  }

  /**
   * One instance serves every empty range, since it keeps no position and never yields an element.
   */
  private static final EmptyIterator EMPTY_ITERATOR = new EmptyIterator();

  private static class EmptyIterator extends SingleKeyIterator {
    public EmptyIterator() {
      super(null);
    }

    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public Object nextImpl() {
      throw new NoSuchElementException("No more elements");
    }

    @Override
    public void removeInner() {
      throw new IllegalStateException("No element to remove");
    }
  }

  private static class DirectIterator extends SingleKeyIterator {
    private DataClassBase value;

    public DirectIterator(RangeMultiSetDecorator parent, DataClassBase value) {
      super(parent);

      this.value = value;
    }

    @Override
    public boolean hasNext() {
      return value != null;
    }

    @Override
    public Object nextImpl() {
      if (value == null) {
        throw new NoSuchElementException("No more elements");
      }

      Object tmp = value;

      // Cleared after the first call, so the iterator yields its element exactly once.
      value = null;

      return tmp;
    }

    @Override
    public void removeInner() {
      // NOOP
    }
  }

  private static class ArrayIterator extends SingleKeyIterator {
    private final Object[] values;
    private int index;

    public ArrayIterator(RangeMultiSetDecorator parent, Object[] values) {
      super(parent);

      this.values = values;
      this.index = 0;
    }

    @Override
    public boolean hasNext() {
      // The first null slot, or reaching the threshold, marks the end of the used part.
      return (index < SMALL_ITEM_THRESHOLD && values[index] != null);
    }

    @Override
    public Object nextImpl() {
      if (!hasNext()) {
        throw new NoSuchElementException("No more elements");
      }

      return values[index++];
    }

    @Override
    public void removeInner() {
      // Steps back to the element just returned and compacts over it, so index then points at the
      // element that shifted into its place. Example: after b is returned from [a, b, c, null],
      // index 2 becomes 1 and next returns c.
      removeElementAndCompactArray(--index, values);
    }
  }

  private class HashMapIterator extends SingleKeyIterator {
    private final Iterator<Object> innerIterator;

    public HashMapIterator(RangeMultiSetDecorator parent, Map<Object, ?> values) {
      super(parent);

      // Iterates the elements, which are the map's keys; every value is PRESENT.
      innerIterator = values.keySet().iterator();
    }

    @Override
    public boolean hasNext() {
      return innerIterator.hasNext();
    }

    @Override
    public Object nextImpl() {
      return innerIterator.next();
    }

    @Override
    public void removeInner() {
      innerIterator.remove();
    }
  }

  private class MultiKeyIterator implements Iterator<Object> {
    private final Iterator<Object> outerIter;

    private SingleKeyIterator innerIter;

    /**
     * True while innerIter is known to have a next element, so repeated hasNext calls don't skip
     * past a range.
     */
    private boolean advanced;

    public MultiKeyIterator(Iterator<Object> iter) {
      this.outerIter = iter;

      advanced = false;
    }

    private void removeOuter() {
      outerIter.remove();
    }

    @Override
    public boolean hasNext() {
      maybeAdvance();

      return innerIter != null;
    }

    @Override
    public void remove() {
      // A hasNext call after next can move innerIter to a fresh range whose current is null, and
      // remove then throws.
      if (innerIter == null || innerIter.current == null) {
        throw new IllegalStateException("No element to remove");
      }

      removeViaIterator(innerIter.current, MultiKeyIterator.this, innerIter);
    }

    @Override
    public Object next() {
      maybeAdvance();

      if (innerIter == null) {
        throw new NoSuchElementException("No more elements");
      }

      Object o = innerIter.next();

      // Makes the next hasNext or next call check again whether this range still has elements.
      advanced = false;

      return o;
    }

    private void maybeAdvance() {
      if (advanced) {
        return;
      }

      // Skips ranges whose iterator is empty until one has an element or the map values run out.
      // At the end innerIter is left null.
      while (innerIter == null || !innerIter.hasNext()) {
        if (!outerIter.hasNext()) {
          innerIter = null;

          return;
        }

        innerIter = getValueIter(outerIter.next());
      }

      advanced = true;
    }
  }

  @Override
  public Iterator<?> getRange(Object key) {
    // A key with no range gets the shared empty iterator. Removal through the returned iterator
    // goes through removeViaIterator with no outer iterator.
    return getValueIter(map.get(key));
  }

  private SingleKeyIterator getValueIter(Object o) {
    if (o == null) {
      return EMPTY_ITERATOR;
    } else if (o instanceof DataClassBase) {
      return new DirectIterator(this, (DataClassBase) o);
    } else if (o instanceof Object[]) {
      return new ArrayIterator(this, (Object[]) o);
    } else {
      return new HashMapIterator(this, (HashMap<Object, ?>) o);
    }
  }

  @Override
  public String toString() {
    // The inherited AbstractCollection toString iterates and lists every element.
    return "RangeMultiSetDecorator [size=" + size + ", map=" + map + "] -> " + super.toString();
  }

  private static void removeElementAndCompactArray(int i, Object[] array) {
    // Example with a threshold of 4 and i = 0 on [a, b, c, null]: slot 0 is nulled, then b and c
    // each shift down one, stopping at the null, which gives [b, c, null, null].
    assert i < SMALL_ITEM_THRESHOLD;

    /*
     * Shift back the other elements
     */
    array[i++] = null;

    while (i < SMALL_ITEM_THRESHOLD && array[i] != null) {
      array[i - 1] = array[i];
      array[i] = null;

      i++;
    }
  }

  /**
   * Read once from the compiler properties when the class loads. addImpl asserts it is greater
   * than 1, because the array form starts with two elements.
   */
  private static final int SMALL_ITEM_THRESHOLD = CompilerProperties.getInstance().APPGEN.TABLE_SMALL_ITEM_THRESHOLD;

  private static final Logger _LOGGER = LoggerFactory.getLogger(RangeMultiSetDecorator.class);
}
