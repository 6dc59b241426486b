/*
 * Describes one queue into a module's stream that is fed from elsewhere, and builds the path that
 * names it. The path comes from targetPath, which puts a "queue:" component naming the source
 * after the destination module's path and stream. fromPath goes the other way, reading the
 * destination stream back out of an existing path for a queue nobody registered.
 * newFieldTransformer creates a transformer for the queue's tuples by reflection, through the
 * destination module's class loader.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;

/**
 * A queue into a stream of a module, fed from another parallel region: the stream it feeds,
 * whether the module's own flow from the stream runs, the transformer of its tuples and where
 * they come from. Its path ({@link #targetPath}) names it: the destination stream's path followed
 * by one component naming the source.
 */
public class RegisteredTargetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts the last path component, and so tells a queue component apart from ordinary ones.
     */
    private static final String QUEUE_PREFIX = "queue:";

    private final Path targetPath;
    private final String destStream;
    private final boolean callOutputs;
    private final String fieldTransformerClassName;
    /**
     * Transient, so it is null after deserialization; newFieldTransformer then falls back to the
     * environment's loader or this class's own.
     */
    private final transient ClassLoader loader;

    RegisteredTargetInfo(Module dest, String destStream, boolean callOutputs, String fieldTransformerClassName,
                         Object source, String sourceStream) {
        this.targetPath = targetPath(dest, destStream, source, sourceStream);
        this.destStream = destStream;
        this.callOutputs = callOutputs;
        this.fieldTransformerClassName = fieldTransformerClassName;
        // The destination module's loader is taken because the transformer class is looked up next
        // to the module's code.
        this.loader = dest.getClass().getClassLoader();
    }

    /**
     * @param dest the module of the destination stream
     * @param destStream the destination stream
     * @param source the source: a module, an operator's caretaker, a path, or the generated
     *     object that sends
     * @param sourceStream the source stream
     * @return the path of the queue from the source stream into the destination stream
     */
    public static Path targetPath(Module dest, String destStream, Object source, String sourceStream) {
        // The kind of source picks the text: a module gives its path string, a caretaker its path
        // (or "null"), a CharSequence or Path its toString, null an empty string, and anything
        // else its class name.
        String src;
        if (source instanceof Module) {
            src = ((Module) source).getPathString();
        } else if (source instanceof OperatorCaretakerImpl) {
            src = String.valueOf(((OperatorCaretakerImpl) source).getPath());
        } else if (source instanceof CharSequence || source instanceof Path) {
            src = source.toString();
        } else if (source == null) {
            src = "";
        } else {
            src = source.getClass().getName();
        }
        // Dots become slashes in both the source and the source stream. For example, source module
        // "x.y" and source stream "out" give the last component "queue:x/y:out", and a null source
        // and stream give "queue::".
        return new Path(dest.getPathString(), destStream,
                        QUEUE_PREFIX + src.replace('.', '/') + ":" + (sourceStream == null ? "" : sourceStream).replace('.', '/'));
    }

    /**
     * @return the information of an unregistered queue, read off its path: the module's own flow
     *     runs and there is no transformer
     */
    static RegisteredTargetInfo fromPath(Module dest, Path targetPath) {
        java.util.List<String> c = targetPath.getComponents();
        // The queue's path must go past the module's own components; the first component past them
        // is taken as the destination stream.
        int n = dest.getPath().getNumComponents();
        if (c.size() <= n) {
            throw new IllegalArgumentException(Msg.format("{0} is not a queue of module {1}", targetPath, dest.getPath()));
        }
        // The constructor receives no source, so the path it builds from nulls ends in "queue::".
        // The override makes getTargetPath answer with the path passed in instead.
        return new RegisteredTargetInfo(dest, c.get(n), true, null, null, null) {
            private static final long serialVersionUID = 1L;

            @Override
            public Path getTargetPath() {
                return targetPath;
            }
        };
    }

    public Path getTargetPath() {
        return targetPath;
    }

    public String getDestStream() {
        return destStream;
    }

    public boolean isCallOutputs() {
        return callOutputs;
    }

    public String getFieldTransformerClassName() {
        return fieldTransformerClassName;
    }

    /**
     * @return a new transformer of the queue's tuples, null if it has none
     */
    FieldTransformer newFieldTransformer(RuntimeEnv env) {
        if (Util.isEmpty(fieldTransformerClassName)) {
            return null;
        }
        // Loader order: the destination module's loader, then the environment's, then this class's
        // own.
        ClassLoader cl = loader != null ? loader : env != null ? env.getClassLoader() : getClass().getClassLoader();
        try {
            // The class is initialized and built through its no-argument constructor.
            return (FieldTransformer) Class.forName(fieldTransformerClassName, true, cl).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(Msg.format("Cannot create field transformer {0} for queue {1}: {2}",
                                                       fieldTransformerClassName, targetPath, e), e);
        }
    }

    @Override
    public String toString() {
        return "RegisteredTargetInfo[" + targetPath + ", callOutputs=" + callOutputs + "]";
    }
}
