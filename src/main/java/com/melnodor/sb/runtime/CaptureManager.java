package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.NoopFieldTransformer;
import com.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the captured schemas and the field transformers between
 * internal and external data formats.
 * <p>
 * Capture managers form a chain: each one may have a parent, the next capture
 * manager upper in the chain, and the top-level one has no parent.
 */
public class CaptureManager {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(CaptureManager.class);

    /**
     * These caches are static and shared by every capture manager. Entries are keyed by internal
     * schema, strategy and a CapturedSchemas built from this manager's schemas, so managers with
     * equal captured schemas get the same transformer.
     */
    private static final ArtifactCache<FieldTransformer> TO_EXTERNAL_FIELD_TRANSFORMER =
      ArtifactCache.makeStatic(
        "CaptureManagerToExternalFieldTransformer",
        LOGGER);
    private static final ArtifactCache<FieldTransformer> TO_INTERNAL_FIELD_TRANSFORMER =
      ArtifactCache.makeStatic(
        "CaptureManagerToInternalFieldTransformer",
        LOGGER);

    /**
     * Search until we find a module on the parent chain that has a valid
     * capture manager.
     *
     * @param m the module from which to start the search.
     * @return the first valid capture manager available in the parent chain,
     *         or null if no managers are found in the parent chain all the way
     *         up to the root.
     */
    public static CaptureManager findCaptureManager(final Module m) {
        // The search starts at m itself, not at its parent.
        for (Module p = m; p != null; p = p.getParent()) {
            if (p.getCaptureManager() != null) {
                return p.getCaptureManager();
            }
        }
        return null;
    }

    // References the capture schemas.
    private final CapturedSchemas capturedSchemas;

    // Parent captureManager, or null if this is the top-level capture manager.
    private final CaptureManager parent;

    private final Map<Pair<Schema,CaptureTransformStrategy>,FieldTransformer> toExternal =
        new HashMap<Pair<Schema,CaptureTransformStrategy>,FieldTransformer>();

    private final Map<Pair<Schema,CaptureTransformStrategy>,FieldTransformer> toInternal =
        new HashMap<Pair<Schema,CaptureTransformStrategy>,FieldTransformer>();

    /**
     * Create a new captureManager.
     *
     * @param initialSchemas the captured schemas of this capture manager
     * @param parent Parent captureManager, null if top-level.
     */
    public CaptureManager(final CapturedSchemas initialSchemas,
                          final CaptureManager parent) {
        this.capturedSchemas = initialSchemas;
        this.parent = parent;
    }

    /**
     * Look up a captured schema by name in this capture manager.
     *
     * @param streamOrCaptureName name of the capture
     * @return the captured Schema, or null if not found.
     */
    public Schema getSchemaOfCapture(final String streamOrCaptureName) {
        return capturedSchemas.get(streamOrCaptureName);
    }

    /**
     * Look up a captured schema by name in the capture manager that is
     * {@code depth} levels up the parent chain.
     *
     * @param streamOrCaptureName name of the capture
     * @param depth number of levels to go up the parent chain
     * @return the capture schema or null.
     */
    public Schema getSchemaOfCapture(final String streamOrCaptureName, final int depth) {
        // Depth 0 means this manager, 1 its parent, 2 the grandparent. Going past the root gives
        // null rather than an error.
        if (depth == 0) {
            return getSchemaOfCapture(streamOrCaptureName);
        }
        if (parent != null) {
            return parent.getSchemaOfCapture(streamOrCaptureName, depth - 1);
        }
        return null;
    }

    public CaptureManager getParent() {
        return parent;
    }

    /**
     * Get the transformer from the internal schema to the external schema of
     * this capture manager only.
     *
     * @param strategy the capture transform strategy
     * @param internal the internal schema
     * @return the step transformer.
     * @throws SemanticValidationException if the transformer cannot be computed.
     */
    public FieldTransformer getStepTransformerFromInternal(
        final CaptureTransformStrategy strategy,
        final Schema internal)
        throws SemanticValidationException {

      // This step goes from internal to external, so it uses the outgoing options of the strategy.
      return TO_EXTERNAL_FIELD_TRANSFORMER.getOrComputeWithException(
        () -> DataClassFactories.getFieldTransformer(
          internal,
          this.findExternalSchema(strategy, internal),
          strategy.getOptionsGoingOut(),
          capturedSchemas),
        SemanticValidationException.class,
        internal,
        strategy,
        new CapturedSchemas(capturedSchemas));
    }

    public FieldTransformer getStepTransformerToInternal(
        final CaptureTransformStrategy strategy,
        final Schema internal)
        throws SemanticValidationException {

      // This is the reverse of getStepTransformerFromInternal: external is the source, internal
      // the target, and the incoming options apply. The key is still the internal schema, since
      // the external one is derived from it.
      return TO_INTERNAL_FIELD_TRANSFORMER.getOrComputeWithException(
        () -> DataClassFactories.getFieldTransformer(
          findExternalSchema(strategy, internal),
          internal,
          strategy.getOptionsGoingIn(),
          capturedSchemas),
        SemanticValidationException.class,
        internal,
        strategy,
        new CapturedSchemas(capturedSchemas));
    }

    public Schema findExternalSchema(
        final CaptureTransformStrategy cts,
        final Schema internal)
        throws SemanticValidationException {

        Schema ret = SchemaUtil.computeOutputSchema(
          Location.NOWHERE,
          new Schema[] { internal },
          cts.getOptionsGoingOut(),
          capturedSchemas,
          "");
        // When the outgoing options change no fields, the given schema object itself is returned
        // instead of the computed copy.
        if (ret.sameFieldsAs(internal)) {
          return internal;
        }
        return ret;
    }

    public CapturedSchemas getCapturedSchemas() {
        return capturedSchemas;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CaptureManager)) {
            return false;
        }
        final CaptureManager o = (CaptureManager) obj;
        // Equality compares the parent too, so two managers are equal only if their whole chains
        // up to the root are equal.
        return Objects.equal(capturedSchemas, o.capturedSchemas) && Objects.equal(parent, o.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(capturedSchemas, parent);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        CaptureManager p = this;
        while (p != null) {
            sb.append("CaptureManager - ").append(p.hashCode());
            sb.append("\n\t");
            sb.append(p.capturedSchemas);
            sb.append("\n");
            p = p.getParent();
        }
        return sb.toString();
    }

    /**
     * Compute the external schema of this capture manager and of every
     * parent up the chain.
     *
     * @param strategy  the capture transform strategy
     * @param raw  the internal schema
     *
     * @return  the schema at the top of the chain.
     * @throws StreamBaseException when fails.
     */
    public Schema inflateSchema(
        final CaptureTransformStrategy strategy,
        final Schema raw)
        throws StreamBaseException {

        // Each manager's external schema becomes the internal schema of the next manager up.
        final Schema step = this.findExternalSchema(strategy, raw);
        if (parent == null) {
          return step;
        }
        return parent.inflateSchema(strategy, step);
    }
    /**
     * @return the combined transformer from the internal schema up through
     *         every capture manager in the chain.
     * @throws SemanticValidationException if a step transformer cannot be computed.
     */
    public FieldTransformer getFullTransformerFromInternal(
        final CaptureTransformStrategy cts,
        Schema internalSchema)
        throws SemanticValidationException {

        // RAW skips the whole chain and only wraps the given schema.
        if (cts==CaptureTransformStrategy.RAW) {
            return new NoopFieldTransformer(internalSchema);
        }
        final List<FieldTransformer> transformers = new ArrayList<FieldTransformer>();
        CaptureManager cm = this;
        while (cm != null) {

            final FieldTransformer tsm = cm.getStepTransformerFromInternal(
              cts,
              internalSchema);
            // Null step transformers are dropped. The list runs from this manager up to the root.
            if (tsm != null) {
                transformers.add(tsm);
            }
            // The next manager up takes this manager's external schema as its input.
            internalSchema = cm.findExternalSchema(cts, internalSchema);
            cm = cm.getParent();
        }
        return (IDataClassBase.combineTransformers(transformers));
    }

    /**
     * @return the external schema at the top of the capture manager chain,
     *         or the given schema unchanged for the RAW strategy.
     * @throws SemanticValidationException when fails
     */
    public Schema getSchemaOfTop(
        final CaptureTransformStrategy cts,
        final String internalFormat,
        Schema scm)
        throws SemanticValidationException {

        if (cts == CaptureTransformStrategy.RAW) {
          return scm;
        }
        // apply each captureManager up the chain
        CaptureManager cm = this;
        while (cm != null) {
            // Each manager is applied in turn from this one up to the root, as in inflateSchema.
            scm = cm.findExternalSchema(cts, scm);
            cm = cm.getParent();
        }
        return scm;
    }
    /**
     * @return the combined transformer from the top external schema down
     *         to the internal schema.
     */
    public FieldTransformer getFullTransformerToInternal(
        final CaptureTransformStrategy cts,
        final Schema internalSchema)
        throws SemanticValidationException {

        if (cts==CaptureTransformStrategy.RAW) {
            return new NoopFieldTransformer(internalSchema);
        }
        final List<FieldTransformer> transformers = new LinkedList<FieldTransformer>();
        CaptureManager cm = this;
        Schema s = internalSchema;
        while (cm != null) {
            // Each step is inserted at the front, so the combined list runs from the top of the
            // chain down. For this manager A with parent B, the order is B's step, then A's.
            transformers.add(0, cm.getStepTransformerToInternal(cts, s));
            s = cm.findExternalSchema(cts, s);
            cm = cm.getParent();
        }
        return (IDataClassBase.combineTransformers(transformers));
    }
}
