// Stand-in for the host platform's com.kabira.platform.typedescriptor.FieldDescriptor (not served by any registry).
package com.kabira.platform.typedescriptor;

/**
 * A field of a type defined at run time: its name and its JVM type signature.
 */
public class FieldDescriptor {
    private final String name;
    private final String signature;

    public FieldDescriptor(String name, String signature) {
        this.name = name;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + signature;
    }
}
