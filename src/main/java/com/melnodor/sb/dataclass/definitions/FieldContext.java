package com.melnodor.sb.dataclass.definitions;

import com.melnodor.sb.codegen.cg.structure.FieldDecl;

import java.util.Arrays;
import java.util.List;

/**
 * When generating code from a dataclass tree, we pop fields in the same order
 * as we pushed them onto the stack. So for instance we statically produce the
 * sequence of calls:
 *
 * call1 : push(a) push(b)
 * call2 : push(x) push(y)
 *
 * And each call will pop a corresponding member, in the same order.
 *
 * call1 : value = a, in_field = b
 * call2 : value = x, in_field = y
 */
class FieldContext{

    /**
     * Position of the next field to hand out. Only getNextField advances it, so peeking any number
     * of times never consumes a field.
     */
    private int index = 0;
    private final List<FieldDecl> fields;

    /**
     * Constructor.
     * @param fields the fields to generate.
     */
    FieldContext(FieldDecl...fields){
        // Arrays.asList gives a fixed-size list over the varargs array, and fields are consumed
        // strictly in the order passed.
        this.fields = Arrays.asList(fields);
    }

    /**
     * Pop the next field. expects the field name to start with the given prefix.
     * @param namePrefix the name prefix.
     * @return the next field.
     */
    FieldDecl getNextField(String namePrefix){
        FieldDecl field = peekNextField(namePrefix);
        index++;
        return field;
    }

    /**
     * Peek at the field. expects the field name to start with the given prefix.
     * @param namePrefix the name prefix.
     * @return the next field.
     */
    FieldDecl peekNextField(String namePrefix){
        // These order and prefix checks run only with assertions enabled. Without them, reading
        // past the end fails in fields.get with IndexOutOfBoundsException, and a prefix mismatch
        // goes unnoticed.
        assert index < fields.size() : fields + ", index = " + index;
        FieldDecl field = fields.get(index);
        assert field.getName().startsWith(namePrefix) : "FieldDecl: " + field.getName() + " doesn't start with: " + namePrefix;
        return field;
    }

    @Override
    public String toString() {
        return "FieldContext [fields=" + fields + ", index=" + index + "]";
    }
}
