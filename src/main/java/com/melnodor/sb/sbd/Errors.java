/*
 * Sorts run-time errors into types and gives each type a default action. getType maps a configured
 * type name to its Type. forClass maps an exception class name to a Type by walking up the class's
 * superclass chain. The Type then gives its Action through getAction.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.util.Msg;

/**
 * The kinds of run-time errors a server tells apart, and what it does about each by default.
 * Generated code reaches them through the functions getErrorType(className) and
 * getErrorAction(errorType).
 */
public final class Errors {
    private Errors() {
    }

    /** What is done about an error. */
    public enum Action {
        /** the error is reported and processing goes on */
        CONTINUE,
        /** the error is dropped silently */
        IGNORE,
        /** the container is stopped */
        SHUTDOWN;

        @Override
        public String toString() {
            // Actions show in lower case, such as "shutdown".
            return name().toLowerCase();
        }
    }

    /** The kinds of errors. */
    public enum Type {
        /** an error evaluating an expression */
        EVAL_ERROR("eval-error", Action.CONTINUE),
        /** an error in a function or operator plugged in from Java */
        EVAL_PLUGIN_ERROR("eval-plugin-error", Action.CONTINUE),
        /** a tuple that cannot be built or read */
        TUPLE_ERROR("tuple-error", Action.CONTINUE),
        /** an error reported by an adapter */
        ADAPTER_ERROR("adapter-error", Action.CONTINUE),
        /** any other error processing can go on after */
        NON_FATAL_ERROR("non-fatal-error", Action.CONTINUE),
        /** an error processing cannot go on after */
        FATAL_ERROR("fatal-error", Action.SHUTDOWN);

        private final String name;
        private final Action action;

        private Type(String name, Action action) {
            this.name = name;
            this.action = action;
        }

        /**
         * @return what is done about errors of this type
         */
        public Action getAction() {
            return action;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * @param name the name of a type ("eval-error"), case ignored
     * @throws IllegalArgumentException for an unknown name
     */
    public static Type getType(String name) {
        for (Type t : Type.values()) {
            // Both spellings match, with case ignored, so "eval-error" and "EVAL_ERROR" give the
            // same type.
            if (t.name.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException(Msg.format("Unknown error type: {0}", name));
    }

    /**
     * @param className the fully qualified name of an exception or error class
     * @return the type of the errors the class stands for: a virtual machine error is fatal,
     *         otherwise the class (or its nearest known superclass) decides; an unknown class
     *         is a non-fatal error
     */
    public static Type forClass(String className) {
        Class<?> c;
        try {
            // Loading with initialize set to false runs no static initializer of the class. A
            // class that cannot be found or linked counts as a non-fatal error.
            c = Class.forName(className, false, Errors.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return Type.NON_FATAL_ERROR;
        }
        // The chain is walked from the class upward and the first known class wins, so the nearest
        // match decides. OutOfMemoryError reaches VirtualMachineError and is fatal.
        // IllegalStateException reaches RuntimeException and is a plugin evaluation error. A
        // subclass of a listed exception takes that exception's type before any more general class
        // further up.
        for (; c != null; c = c.getSuperclass()) {
            switch (c.getName()) {
            case "java.lang.VirtualMachineError":
                return Type.FATAL_ERROR;
            case "com.melnodor.sb.runtime.exceptions.AdapterException":
                return Type.ADAPTER_ERROR;
            case "com.melnodor.sb.TupleException":
                return Type.TUPLE_ERROR;
            case "com.melnodor.sb.expr.ExprException":
            case "com.melnodor.sb.runtime.exceptions.EvalException":
                return Type.EVAL_ERROR;
            case "java.lang.RuntimeException":
                return Type.EVAL_PLUGIN_ERROR;
            default:
                break;
            }
        }
        // A chain that reaches Object without a match is non-fatal; IOException, for example,
        // passes through Exception and Throwable.
        return Type.NON_FATAL_ERROR;
    }
}
