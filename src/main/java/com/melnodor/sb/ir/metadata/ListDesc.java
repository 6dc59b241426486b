/*
 * Describes how a list of IR objects or plain values is laid out in XML, chosen by one of three
 * factories that fix the wrapper name and the param flag. The member element name is not stored;
 * it is read from the member class's ElementDescriptor on each call.
 */
package com.melnodor.sb.ir.metadata;

/**
 * Describes a list in an IR object. Its members are written as child elements named by the
 * member class's {@link ElementDescriptor}, inside a wrapper element when the list has a name.
 * A parameter list ({@link #createParam}) holds plain values written as repeated
 * {@code <param name="..." value="..."/>} children.
 *
 * @param <T> the type of the members
 */
public class ListDesc<T> {
    private final String name;
    private final Class<T> memberClass;
    private final boolean param;

    private ListDesc(String name, Class<T> memberClass, boolean param) {
        this.name = name;
        this.memberClass = memberClass;
        this.param = param;
    }

    /** A list whose members are child elements of the owning element. */
    public static <T> ListDesc<T> create(Class<T> memberClass) {
        // A null name means no wrapper; for example, AggregateParamsIr's dimensions are written
        // straight as <dimension> children.
        return new ListDesc<T>(null, memberClass, false);
    }

    /** A list whose members are children of a wrapper element of the given name. */
    public static <T> ListDesc<T> create(String name, Class<T> memberClass) {
        return new ListDesc<T>(name, memberClass, false);
    }

    /** A list of values stored as repeated parameters of the given name. */
    public static <T> ListDesc<T> createParam(String name, Class<T> memberClass) {
        return new ListDesc<T>(name, memberClass, true);
    }

    /**
     * @return the wrapper element or parameter name; null when members are direct children
     */
    public String getName() {
        return name;
    }

    public Class<T> getMemberClass() {
        return memberClass;
    }

    public boolean isParam() {
        return param;
    }

    /**
     * @return the element name of a member, from its class's {@link ElementDescriptor}
     */
    public String getMemberElementName() {
        ElementDescriptor ed = memberClass.getAnnotation(ElementDescriptor.class);
        // Classes without the annotation give null; since the annotation is @Inherited, a subclass
        // of an annotated class gets the superclass's name.
        return ed == null ? null : ed.name();
    }

    @Override
    public String toString() {
        // String.valueOf turns a null element name into "null" instead of throwing.
        return name != null ? name : String.valueOf(getMemberElementName());
    }
}
