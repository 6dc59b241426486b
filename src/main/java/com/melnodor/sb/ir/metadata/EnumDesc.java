/*
 * Specializes Desc for enum values and keeps the enum class so a reader can map text to a
 * constant. It overrides the chaining setters it uses so that chains keep the EnumDesc type.
 */
package com.melnodor.sb.ir.metadata;

/**
 * Describes an attribute whose values are the constants of an enum.
 *
 * @param <T> the enum type
 */
@SuppressWarnings("rawtypes")
public class EnumDesc<T extends Enum> extends Desc<T> {
    private final Class<T> enumClass;

    private EnumDesc(String name, Class<T> enumClass, T defaultValue) {
        super(name, defaultValue);
        this.enumClass = enumClass;
    }

    /** An attribute taking any constant of the class, with no default. */
    public static <T extends Enum> EnumDesc<T> create(String name, Class<T> enumClass) {
        return new EnumDesc<T>(name, enumClass, null);
    }

    /** An attribute taking any constant of the default's class, defaulting to it. */
    @SuppressWarnings("unchecked")
    public static <T extends Enum> EnumDesc<T> create(String name, T defaultValue) {
        // Uses getDeclaringClass rather than getClass, because a constant with its own body is an
        // anonymous subclass; a null default throws NullPointerException here.
        Class<T> cls = (Class<T>) defaultValue.getDeclaringClass();
        return new EnumDesc<T>(name, cls, defaultValue);
    }

    public Class<T> getEnumClass() {
        return enumClass;
    }

    /**
     * Covariant return: without it, create(...).xmlAttr() would be a plain Desc and could not be
     * stored in an EnumDesc field such as BSortParamsIr's SORT_TYPE.
     */
    @Override
    public EnumDesc<T> xmlAttr() {
        super.xmlAttr();
        return this;
    }

    @Override
    public EnumDesc<T> required() {
        super.required();
        return this;
    }

    @Override
    public EnumDesc<T> noSerializeDefault() {
        super.noSerializeDefault();
        return this;
    }

    @Override
    public EnumDesc<T> altNames(String... names) {
        super.altNames(names);
        return this;
    }
}
