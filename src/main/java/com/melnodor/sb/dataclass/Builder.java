package com.melnodor.sb.dataclass;

import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

import java.util.concurrent.Future;

/**
 * Builds the sanitized data class from two generators over the same sanitized types. Only the
 * private one is populated and emitted, and callers only ever get the public one.
 */
class Builder implements ArtifactBuilder<DataClassSanitizedGen> {

    public static class EmptyBuilder extends Builder {

        private static final CType[] EMPTY = new CType[]{};

        public EmptyBuilder() {
            super(EMPTY, false);
        }

        /**
         * The empty class needs no generated declaration, so the pre-generated marker is returned.
         */
        @Override
        public TopClassDecl buildArtifact() {
            return TopClassDecl.PRE_GENNED;
        }

    }

    private final SanitizedDataClassGen publicDC;
    private final SanitizedDataClassGen privateDC;

    public Builder(final CType[] types, final boolean managed) {
        final CType[] sanitizedTypes = CUtil.sanitizeTypes(types);

        // The public DataClass is not populated with fields,
        // but is used as a generator to give back to callers.
        publicDC = new SanitizedDataClassGen(sanitizedTypes, managed);
        privateDC = new SanitizedDataClassGen(sanitizedTypes, managed);

        assert publicDC.getType().equals(privateDC.getType());
        // although they are equal(), the actual objects should not be identical.
        assert publicDC.getType() != privateDC.getType();
    }

    @Override
    public String getHash() {
        return publicDC.getKey("DataClass_");
    }

    @Override
    public TopClassDecl buildArtifact() {
        // populate the private DataClass this time.
        privateDC.populate();
        return privateDC.getClassDecl();
    }

    @Override
    public DataClassSanitizedGen getGenerator() {
        // Wrap the public DataClass, whose type receives the build promise.
        return new DataClassSanitizedGen(publicDC);
    }

    @Override
    public void setBuildPromise(final Future<?> buildPromise) {
        // The promise is set on the public generator's type, because that is the type callers
        // reach through getGenerator.
        publicDC.getType().setTypePromise(buildPromise);
    }
}
