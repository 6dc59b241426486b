/*
 * Generates the source of a factory class that implements DataClassTupleFactory for one tuple
 * schema and converts between that schema's tuples and its shared data class. Builder makes two
 * generators with the same key; buildArtifact populates the private one and returns its class,
 * while the public one is what callers receive and its type gets the build promise. populate runs
 * generateConstructor first because it creates the RuntimeEnv and CaptureManager fields that
 * fromTuple, newDataClassTuple and newDataClassTupleSchema read. Each generated method is an
 * override looked up by name on DataClassTupleFactory.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.lang.reflect.Modifier;
import java.util.concurrent.Future;

public class DataClassTupleFactoryGen extends UtilGen {

    public static class Builder implements ArtifactBuilder<DataClassTupleFactoryGen> {
        private final DataClassTupleFactoryGen m_publicGen;
        private final DataClassTupleFactoryGen m_privateGen;

        /**
         * @param privateSchema must be a superset of the public schema.
         */
        public Builder(Schema scm, Schema privateSchema) {
            // Only checked when assertions are enabled; without them a non-superset private schema
            // goes on to build the data class and tuple unchecked.
            assert scm.isSubsetOf(privateSchema) : "Private schema must be a superset of the public schema";

            final DataClassGen privateDcg = DataClassCache.createSharedDataClass(privateSchema);
            final DataClassTupleGen gen = DataClassTupleGen.createTuple(scm, privateDcg, privateSchema);

            // The key names the generated class, so equal schemas share one factory; for example a
            // public hash "abc" with a private schema of other fields "def" gives
            // "TupleFactory_abc_def", while matching fields give just "TupleFactory_abc".
            String key = "TupleFactory_" + gen.getSchema().getHashString();
            if (!privateSchema.sameFieldsAs(scm)) {
                key = key + "_" + privateSchema.getHashString();
            }

            m_publicGen = new DataClassTupleFactoryGen(key, gen);
            m_privateGen = new DataClassTupleFactoryGen(key, gen);

            assert m_publicGen.getUtilityClass().getType().equals(m_privateGen.getUtilityClass().getType());
            assert m_publicGen.getUtilityClass().getType() != m_privateGen.getUtilityClass().getType();
        }

        @Override
        public String getHash() {
            // Uses the public generator's simple class name as the artifact's identity, which
            // follows from the key built in the constructor.
            return m_publicGen.getUtilityClass().getType().getLastComponent();
        }

        @Override
        public TopClassDecl buildArtifact() {
            // Generation is deferred to this call, so the methods exist only on the private
            // generator's class and only once the artifact is built.
            m_privateGen.populate();
            return m_privateGen.getUtilityClass();
        }

        @Override
        public DataClassTupleFactoryGen getGenerator() {
            return m_publicGen;
        }

        @Override
        public void setBuildPromise(Future<?> buildPromise) {
            // The promise goes on the public generator's type, the one handed out through
            // getGenerator.
            m_publicGen.getUtilityClass().getType().setTypePromise(buildPromise);
        }

    }

    private final DataClassTupleGen m_tupleGen;
    private FieldDecl m_runtimeEnvField;
    private FieldDecl m_captureManagerField;

    public DataClassTupleFactoryGen(String key, DataClassTupleGen tupleGen) {
        super(key);
        m_tupleGen = tupleGen;
    }

    @Override
    protected void populate() {
        getUtilityClass().addImplements(DataClassTupleFactory.class);

        getUtilityClass().addComment("Tuple schema is " + m_tupleGen.getSchema().toHumanString());

        generateConstructor();
        generateGetSchema();
        generateToTuple();
        generateFromTuple();
        generateNewDataClass();
        generateNewDataClassTuple();
        generateNewDataClassTupleSchema();
        generateIsEfficientRepresentation();
    }

    /**
     * The generated method returns true only when the argument is an instance of the generated
     * tuple class, meaning no conversion is needed.
     */
    private void generateIsEfficientRepresentation() {
        MethodDecl isEfficientMethod = MethodDecl.override(DataClassTupleFactory.class, "isEfficientRepresentation");

        VarDecl tup = isEfficientMethod.getArg(0);
        isEfficientMethod.add(new Return(new Op.InstanceOf(tup, m_tupleGen.getType())));

        getUtilityClass().add(isEfficientMethod);
    }

    private void generateConstructor() {
        m_runtimeEnvField = new FieldDecl(RuntimeEnv.class, "m_runtimeEnv", Modifier.PRIVATE);
        m_captureManagerField = new FieldDecl(CaptureManager.class, "m_captureManager", Modifier.PRIVATE);
        getUtilityClass().add(m_runtimeEnvField);
        getUtilityClass().add(m_captureManagerField);
        VarDecl runtimeEnvArg = new VarDecl(RuntimeEnv.class, "runtimeEnv");
        VarDecl captureManagerArg = new VarDecl(CaptureManager.class, "captureManager");
        CtorMethodDecl constructor = new CtorMethodDecl(getUtilityClass(), Modifier.PUBLIC, runtimeEnvArg, captureManagerArg);
        constructor.add(m_runtimeEnvField.assign(runtimeEnvArg));
        constructor.add(m_captureManagerField.assign(captureManagerArg));
        getUtilityClass().add(constructor);
    }

    /**
     * A tuple that is already the generated tuple class hands back its existing data class; any
     * other tuple is copied field by field into a freshly built data class using the stored
     * RuntimeEnv.
     */
    private void generateFromTuple() {
        MethodDecl fromTupleMethod = MethodDecl.override(DataClassTupleFactory.class, "fromTuple");

        GenerationContext ctxt = new GenerationContext(fromTupleMethod, getUtilityClass());

        VarDecl tup = fromTupleMethod.getArg(0);

        ctxt = ctxt.startTry();
        // Registers TupleException to be turned into EvalException inside the generated try block,
        // so callers of fromTuple see only EvalException.
        ctxt.promoteException(TupleException.class, EvalException.class);

        ctxt = ctxt.startIf(new Op.InstanceOf(tup, m_tupleGen.getType()));
        // The cast to DataClassTupleBase is what exposes getDataClass; the instanceof test above
        // guarantees it holds.
        ctxt.add(new Return(tup.cast(DataClassTupleBase.class).call("getDataClass")));
        ctxt = ctxt.addElse();
        VarDecl dc = m_tupleGen.getDataClass().newVarDecl("dc").cacheStringRepresentation();
        ctxt.add(dc);

        ctxt.add(m_tupleGen.getDataClass().callPopulateFromTuple(dc, CG.Null,
                                                                 tup,
                                                                 m_runtimeEnvField));
        ctxt.add(new Return(dc));
        ctxt = ctxt.endIf();

        ctxt = ctxt.endTry();

        getUtilityClass().add(fromTupleMethod);
    }

    private void generateNewDataClass() {
        MethodDecl newDataClassMethod = MethodDecl.override(DataClassTupleFactory.class, "newDataClass");

        newDataClassMethod.add(new Return(m_tupleGen.getDataClass().New()));

        getUtilityClass().add(newDataClassMethod);
    }

    private void generateNewDataClassTuple() {
        MethodDecl newDataClassTupleMethod = MethodDecl.override(DataClassTupleFactory.class, "newDataClassTuple");

        // Passes both stored fields, so new tuples share the runtime environment and capture
        // manager given to the factory constructor.
        newDataClassTupleMethod.add(new Return(m_tupleGen.New(m_runtimeEnvField, m_captureManagerField)));

        getUtilityClass().add(newDataClassTupleMethod);
    }

    private void generateNewDataClassTupleSchema() {
        MethodDecl newDataClassTupleSMethod = MethodDecl.override(DataClassTupleFactory.class, "newDataClassTupleSchema");
        VarDecl schema = newDataClassTupleSMethod.getArg(0);

        // Passes the caller's schema in place of the capture manager arguments, with null as the
        // third argument.
        newDataClassTupleSMethod.add(new Return(m_tupleGen.New(m_runtimeEnvField, schema, CG.Null)));

        getUtilityClass().add(newDataClassTupleSMethod);
    }

    private void generateGetSchema() {
        MethodDecl getSchemaMethod = MethodDecl.override(DataClassTupleFactory.class, "getSchema");

        // The schema is embedded as a literal when the code is generated, so the generated method
        // returns it without computing anything.
        getSchemaMethod.add(new Return(CG.literal(m_tupleGen.getSchema())));

        getUtilityClass().add(getSchemaMethod);
    }

    /**
     * With a null target tuple, the data class serializes itself into a new tuple of the factory's
     * schema; otherwise the supplied tuple is made to hold the data class and is returned.
     */
    private void generateToTuple() {
        MethodDecl toTupleMethod = MethodDecl.override(DataClassTupleFactory.class, "toTuple");

        GenerationContext ctxt = new GenerationContext(toTupleMethod, getUtilityClass());
        VarDecl dc = toTupleMethod.getArg(0);
        VarDecl tup = toTupleMethod.getArg(1);

        ctxt = ctxt.startTry();
        ctxt.promoteException(TupleException.class, EvalException.class);

        ctxt = ctxt.startIf(tup.isNull());
        ctxt.add(new Return(dc.call("serializeToTuple", CG.literal(m_tupleGen.getSchema()), CG.Null)));
        ctxt = ctxt.addElse();
        ctxt.add(tup.call("setDataClass", dc));
        ctxt.add(new Return(tup));
        ctxt = ctxt.endIf();

        ctxt = ctxt.endTry();

        getUtilityClass().add(toTupleMethod);
    }
}
