/*
 * Tests that SBIntrospector, built over one operator instance, sets that operator's bean
 * properties from string values through the descriptors of its companion bean info class. The
 * values are converted to an int, an enum and a string array. setParameters applies a whole map,
 * setParameter applies a single value, and getParameters reports the names in descriptor order. A
 * value that cannot be converted, or a name no descriptor covers, raises an exception.
 */
package com.melnodor.sb.operator.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SBIntrospectorTest {

    /**
     * Gives the introspector an enum property, which is set from the constant's name.
     */
    public enum Mode { FAST, SLOW }

    /**
     * Operator with three properties of different kinds; typecheck and processTuple do nothing, as
     * only parameter handling is exercised here.
     */
    public static class Op extends Operator {
        private int count;
        private Mode mode = Mode.SLOW;
        /**
         * Starts empty, so getNames never returns null before a value is set.
         */
        private String[] names = new String[0];

        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public Mode getMode() { return mode; }
        public void setMode(Mode mode) { this.mode = mode; }
        public String[] getNames() { return names; }
        public void setNames(String[] names) { this.names = names; }

        @Override
        public void typecheck() throws TypecheckException {
        }

        @Override
        public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        }
    }

    /** Found by name: the operator class name with "BeanInfo" appended. */
    public static class OpBeanInfo extends SBSimpleBeanInfo {
        @Override
        public PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
            // The order of these descriptors is the order the test expects from getParameters:
            // count, mode, names.
            return new PropertyDescriptor[] {new SBPropertyDescriptor("count", Op.class),
                new SBPropertyDescriptor("mode", Op.class), new SBPropertyDescriptor("names", Op.class)};
        }
    }

    @Test
    public void setsAndReadsParameters() throws Exception {
        Op op = new Op();
        SBIntrospector in = new SBIntrospector(op);
        // A LinkedHashMap keeps insertion order, so the values are applied as count, mode, names.
        Map<String, String> values = new LinkedHashMap<>();
        // The surrounding spaces are dropped before parsing, as the later check for 42 shows.
        values.put("count", " 42 ");
        values.put("mode", "FAST");
        // The quotes keep the inner comma from splitting, giving the two elements a and b,c.
        values.put("names", "a,\"b,c\"");
        in.setParameters(values, null);
        assertEquals(42, op.getCount());
        assertEquals(Mode.FAST, op.getMode());
        assertArrayEquals(new String[] {"a", "b,c"}, op.getNames());
        // Key order follows the bean info's descriptors.
        assertEquals(Arrays.asList("count", "mode", "names"), Arrays.asList(in.getParameters().keySet().toArray()));
        // Every operator takes CaptureStrategy, though its bean info does not list it.
        in.setParameter("CaptureStrategy", "NEST");
        assertEquals(CaptureTransformStrategy.NEST, op.getCaptureStrategy());

        try {
            // The text many does not parse as an int; the check requires the property name in the
            // message.
            in.setParameter("count", "many");
            fail();
        } catch (PropertyAssignmentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("count"));
        }
        try {
            // Comparing the class exactly, rather than catching a subtype, requires a plain
            // TypecheckException for a name no descriptor covers.
            in.setParameter("nothing", "1");
            fail();
        } catch (TypecheckException e) {
            assertEquals(TypecheckException.class, e.getClass());
        }
    }
}
