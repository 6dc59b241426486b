/*
 * Creates a Java operator through its public no-argument constructor, runs the caller's
 * initialization on that one instance, and then builds an introspector over it. The constructor
 * installs a params consumer that calls the introspector for the parameter map only when the
 * consumer is run, not at construction. Each parameter becomes a string: a value whose setter
 * takes a Schema is serialized as XML, any other value uses toString, and null becomes the empty
 * string. The result is stored in the params remainder under the descriptor's name.
 * withConfiguration and configureOp act on the same operator instance.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.util.Xml;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class JavaOperatorBeanBuilder<T extends Operator> extends JavaOperatorBuilder<T> {
    private final T operator;
    private final SBIntrospector introspector;

    private JavaOperatorBeanBuilder(Class<T> operatorClass, Consumer<T> initialization) {
        super(operatorClass);
        try {
            // The operator class must have a public no-argument constructor. Any reflective
            // failure is rethrown as IllegalArgumentException with the cause attached.
            operator = operatorClass.getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            throw new IllegalArgumentException("Could not create operator", ex);
        }

        // Initialization runs before the introspector is created, so the introspector is built
        // over the operator after initialization.
        initialization.accept(operator);

        try {
            introspector = new SBIntrospector(operator);
        } catch (TypecheckException ex) {
            throw new IllegalStateException("Could not create introspect of " + this.getOperatorClass(), ex);
        }

        // This replaces the no-op consumer from the superclass. A later call to
        // withParamsIrConsumer on this builder would discard it.
        this.withParamsIrConsumer(javaParamsIr -> {
            try {
                introspector.getParameters().forEach((displayName, operatorValue) -> {
                    String value = "";
                    Class<?> propertyType = getPropertyType(displayName);
                    // The Schema branch is chosen by the setter's declared parameter type, not by
                    // the runtime class of the value. A null Schema value falls to the else branch
                    // and becomes "".
                    if (propertyType.equals(Schema.class) && operatorValue != null) {
                        value = Xml.serialize(((Schema) operatorValue).as_xml());
                    } else {
                        value = operatorValue == null ? "" : operatorValue.toString();
                    }
                    SBPropertyDescriptor descriptor = getDescriptor(displayName);
                    // Parameters are keyed by the descriptor's name, not by the display name; the
                    // display name is used only to find the descriptor.
                    javaParamsIr.remainder().put(descriptor.getName(), value);
                });
            } catch (TypecheckException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * This is the only way to create the builder, because the constructor is private.
     */
    public static <T extends Operator> JavaOperatorBeanBuilder<T> make(Class<T> operatorClass, Consumer<T> initialization) {
        return new JavaOperatorBeanBuilder<>(operatorClass, initialization);
    }

    /**
     * The configuration mutates the same operator that the params consumer and configureOp read.
     * The method returns this so calls can be chained.
     */
    public JavaOperatorBeanBuilder<T> withConfiguration(Consumer<T> configuration) {
        configuration.accept(operator);
        return this;
    }

    private Class<?> getPropertyType(String displayName) {
        SBPropertyDescriptor descriptor = getDescriptor(displayName);
        // The property type is the type of the first parameter of the descriptor's write method.
        Class<?> expected = descriptor.getWriteMethod().getParameters()[0].getType();

        return expected;
    }

    private SBPropertyDescriptor getDescriptor(String displayName) {
        // This is a linear scan over all descriptors, and the first descriptor whose display name
        // matches wins.
        SBPropertyDescriptor descriptor = Stream.of(introspector.getPropertyDescriptors())
                .filter(d -> d.getDisplayName().equals(displayName))
                .findFirst()
                .orElseThrow(()        -> {
                    try {
                        // An unknown name throws IllegalArgumentException that lists the known
                        // parameter names. If listing those names itself fails,
                        // IllegalStateException is thrown instead.
                        return new IllegalArgumentException("Could not find parameter: " + displayName + " in " + introspector.getParameters().keySet());
                    } catch (TypecheckException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
        return descriptor;
    }

    void configureOp(AppIrBuilder.OpBuilder<JavaParamsIr> builder) {
        try {
            // Input and output port counts come straight from the operator. A TypecheckException
            // here is rethrown as IllegalStateException.
            PortCounts portCounts = operator.getPortCounts();
            builder
                    .withNbInputPorts(portCounts.inputs)
                    .withNbOutputPorts(portCounts.outputs);
        } catch (TypecheckException ex) {
            throw new IllegalStateException("Could not get port counts", ex);
        }
    }
}
