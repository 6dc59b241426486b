/*
 * Generates a utility class implementing FieldTransformer that converts an instance of one
 * generated data class into another, following a schema-to-schema field mapping worked out while
 * the code is generated. The Builder hashes both schemas, their types, the coercion options, the
 * captured schemas and the required fields into a key. It then makes two generators under that one
 * name: the public one is handed to callers and carries the build promise, and the private one is
 * populated only when buildArtifact runs. populate emits isNoop, toString, toJSON, two factory
 * methods and a two-argument transform, then a one-argument transform that delegates to it.
 */
package com.melnodor.sb.dataclass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Each instance owns one utility class, named by the key passed to the constructor, and fills it
 * with code only when populate is called.
 */
public class FieldTransformerGen extends UtilGen {
  private final DataClassGen outputDataClass;
  private final DataClassGen inputDataClass;
  private final Set<CoercionOptions> options;
  private final CapturedSchemas capturedSchemas;
  /**
   * Multi-line text built in the constructor, attached to the class as a comment and later
   * returned by the generated toString.
   */
  private final String desc;
  /**
   * Null selects the full-field mapping and setter path; a non-null set selects the required-only
   * variants in both FieldMapUtil and the output data class.
   */
  private final Set<String> requiredFields;

  /**
   * Lets callers obtain a typed generator before its class body exists; the key doubles as the
   * artifact hash, so identical mapping requests share one name.
   */
  static class Builder implements ArtifactBuilder<FieldTransformerGen> {

    private final FieldTransformerGen publicGen;
    private final FieldTransformerGen privateGen;

    public Builder(DataClassGen outputDataClass,
                   DataClassGen inputDataClass,
                   Set<CoercionOptions> options,
                   CapturedSchemas capturedSchemas) {
      // Passes null required fields, so the full mapping is generated and the key gets no
      // required-fields marker.
      this(outputDataClass, inputDataClass, options, capturedSchemas, null);
    }

    public Builder(DataClassGen outputDataClass,
                   DataClassGen inputDataClass,
                   Set<CoercionOptions> options,
                   CapturedSchemas capturedSchemas,
                   Set<String> requiredFields) {
      // Equal schemas, types, options, captures and required fields produce the same digest, so
      // equal transformers get the same class name.
      String key = "fieldMapper_" +
          FieldTransformerGen.enumSetKeyFor(
                                            inputDataClass.getSchema(), inputDataClass.getTypes(),
                                            outputDataClass.getSchema(), outputDataClass.getTypes(),
                                            options, capturedSchemas, requiredFields);

      // Verify that all required capture fields are present.
      if (options.contains(CoercionOptions.CAPTURE_RAW_TO_FLAT) &&
          !CompilerProperties.getInstance().CODEGEN.IGNORE_UNBOUND_CAPTURE_IN_RUNTIME) {
        // Every capture found in the input schema must have a captured schema, unless the compiler
        // property allows unbound captures; otherwise construction fails before any generator
        // exists.
        for (String typeName : SchemaUtil.findCaptures(inputDataClass.getSchema())) {
          if (!capturedSchemas.containsKey(typeName)) {
            throw new RuntimeException("missing required capture field " + typeName);
          }
        }
      }
      // Both generators are built from identical arguments, so they describe the same class name
      // but hold separate class declarations.
      publicGen = new FieldTransformerGen(key, outputDataClass, inputDataClass,
                                          options, capturedSchemas, requiredFields);
      privateGen = new FieldTransformerGen(key, outputDataClass, inputDataClass,
                                           options, capturedSchemas, requiredFields);
      // The first assertion requires the two types to be equal by value, and the second requires
      // them to be distinct objects.
      assert publicGen.getUtilityClass().getType().equals(privateGen.getUtilityClass().getType());
      assert publicGen.getUtilityClass().getType() != privateGen.getUtilityClass().getType();
    }

    @Override
    public String getHash() {
      // Uses the last component of the public class's type name, which comes from the key computed
      // in the constructor.
      return publicGen.getUtilityClass().getType().getLastComponent();
    }

    @Override
    public TopClassDecl buildArtifact() {
      // Only the private generator gets method bodies; the public one keeps an empty declaration
      // and serves just for its type.
      privateGen.populate();
      return privateGen.getUtilityClass();
    }

    @Override
    public FieldTransformerGen getGenerator() {
      return publicGen;
    }

    @Override
    public void setBuildPromise(Future<?> buildPromise) {
      // Ties the public type to the asynchronous build, so code referring to it can wait for the
      // class produced by buildArtifact.
      publicGen.getUtilityClass().getType().setTypePromise(buildPromise);
    }
  }

  /**
   * Serializes the captured schemas, both schemas and the option names to a JSON string, which
   * populateVoid embeds as a literal that the generated toJSON parses at runtime.
   */
  private String getJSONString(DataClassGen input, DataClassGen output, Set<CoercionOptions> options,
      CapturedSchemas capturedSchemas) {
    JSONObject ret = new JSONObject();
    JSONObject capturedSchemasJ = new JSONObject();
    // A null map yields an empty capturedSchemas object rather than omitting the key.
    if (capturedSchemas != null) {
      for (String key : capturedSchemas.keySet()) {
        capturedSchemasJ.put(key, SchemaJSONUtil.toJSON(capturedSchemas.get(key)));
      }
    }
    ret.put("capturedSchemas", capturedSchemasJ);
    ret.put("input", SchemaJSONUtil.toJSON(input.getSchema()));
    ret.put("output", SchemaJSONUtil.toJSON(output.getSchema()));
    List<String> optionsList = new ArrayList<>();
    for (CoercionOptions opt : options) {
      optionsList.add(opt.toString());
    }
    ret.put("options", optionsList);
    return JSON.toJSONString(ret);
  }

  /**
   * A null capturedSchemas is replaced by an empty one, so the rest of the class can iterate it
   * without null checks.
   */
  public FieldTransformerGen(String name,
                             DataClassGen outputDataClass,
                             DataClassGen inputDataClass,
                             Set<CoercionOptions> options,
                             CapturedSchemas capturedSchemas,
                             Set<String> requiredFields) {
    super(name);
    if (capturedSchemas == null) {
      capturedSchemas = new CapturedSchemas();
    }
    StringBuilder comment = new StringBuilder();
    this.getUtilityClass().addImplements(FieldTransformer.class);
    String inStr = "  In:  " + inputDataClass.getSchema().toHumanString();
    String outStr = "  Out: " + outputDataClass.getSchema().toHumanString();
    // Produces text such as "Transforms - [opts]", then the In and Out lines, then a "Captured
    // Schemas:" header followed by one tab-separated line per capture.
    comment.append("Transforms - " + options).append('\n').append(inStr).append('\n').append(
        outStr).append("\nCaptured Schemas:\n");
    // Include a list of captured schemas and their types
    for (String key : capturedSchemas.keySet()) {
      Schema capturedSchema = capturedSchemas.get(key);
      comment.append(Msg.format("\n  {0}\t->\t{1}", key, capturedSchema.toHumanString()));
    }
    // Required fields are listed on one line, each followed by ", ", including the last.
    if (requiredFields != null) {
      comment.append("\nRequired Fields:\n");
      comment.append("  ");
      for (String field : requiredFields) {
        comment.append(field).append(", ");
      }
      comment.append("\n");
    }
    // Store off desc
    this.desc = comment.toString();
    // Set highest-level description with just In | Out info
    this.getUtilityClass().setDescription(inStr + " | " + outStr);
    this.getUtilityClass().addComment(this.desc);
    this.outputDataClass = outputDataClass;
    this.inputDataClass = inputDataClass;
    this.options = options;
    this.capturedSchemas = capturedSchemas;
    this.requiredFields = requiredFields;
  }

  @Override
  protected void populate() {
    // populateVoid must run first, because populateReturnDC calls the two-argument transform that
    // populateVoid returns.
    MethodDecl voidMethod = populateVoid();
    populateReturnDC(voidMethod);
  }

  private void populateReturnDC(MethodDecl voidMethod) {
    MethodDecl mapFieldsMethod = MethodDecl.override(FieldTransformer.class, "transform",
        new Class[]{DataClassBase.class});
    getUtilityClass().add(mapFieldsMethod);

    // The one-argument transform passes null as the output argument, so the two-argument body
    // allocates a fresh output instance unless it returns the input unchanged.
    mapFieldsMethod.add(new Return(voidMethod.call(new This(), mapFieldsMethod.getArg(0), CG.Null)));
  }

  private MethodDecl populateVoid() {
    // method1
    MethodDecl isNoopMethod = MethodDecl.override(FieldTransformer.class, "isNoop");
    getUtilityClass().add(isNoopMethod);
    // Always reports false, even when the mapping turns out to be identity.
    isNoopMethod.add(new Return(CG.BOOL_FALSE));
    // method2
    MethodDecl toStringMeth = new MethodDecl("toString", Modifier.PUBLIC, Type.STRING);
    getUtilityClass().add(toStringMeth);
    toStringMeth.add(new Return(CG.literal(desc)));
    // method3
    MethodDecl toJSONMethod = MethodDecl.override(FieldTransformer.class, "toJSON");
    getUtilityClass().add(toJSONMethod);
    toJSONMethod.add(new Return(new StaticMethodCall(
        JSON.class, "parse", CG.literal(getJSONString(inputDataClass, outputDataClass,
            options, capturedSchemas)))));

    // method4
    addNewDCMethod("newOutputDataClass", outputDataClass);
    // method5
    addNewDCMethod("newInputDataClass", inputDataClass);

    // method6
    MethodDecl mapFieldsMethod = MethodDecl.override(FieldTransformer.class,
        "transform", DataClassBase.class,
        DataClassBase.class);
    getUtilityClass().add(mapFieldsMethod);
    // startIf, addElse and endIf return new contexts, so each result is reassigned to keep later
    // statements in the right block.
    GenerationContext mapFieldsCtxt = new GenerationContext(mapFieldsMethod, getUtilityClass());

    // check for null
    mapFieldsCtxt = mapFieldsCtxt.startIf(mapFieldsMethod.getArg(0).isNull());
    // A null input yields null output before any cast or mapping is attempted.
    mapFieldsCtxt.add(new Return(CG.Null));
    mapFieldsCtxt = mapFieldsCtxt.endIf();

    FieldMapStrategy mapper = null;
    String errorMessage = null;
    // Mapping happens while the code is generated; a type or tuple error does not stop generation
    // but is kept as the message of a runtime exception.
    try {
      if (requiredFields == null) {
        mapper =
            FieldMapUtil.map(Location.NOWHERE,
                inputDataClass.getSchema(), "input schema",
                outputDataClass.getSchema(), "output schema", options, capturedSchemas);
      } else {
        mapper =
            FieldMapUtil.map(Location.NOWHERE,
                inputDataClass.getSchema(), "input schema",
                outputDataClass.getSchema(), "output schema", options, capturedSchemas,
                                 requiredFields);
      }
    } catch (TypecheckException | TupleException e) {
      Msg.debug(e);
      errorMessage = e.getMessage();
    }

    // The cast is emitted after the null guard, so it only sees a non-null input.
    VarDecl inputDCExpr = inputDataClass.cast(mapFieldsMethod, mapFieldsMethod.getArg(0));

    if (mapper == null) {
      // No mapping is possible; the generated method throws the mapping error.
      mapFieldsCtxt.add(new Throw(new New(RuntimeException.class, new Expr[]{CG.literal(errorMessage)})));
    } else if (mapper.sameAsOutputSchema()) {
      // When the mapping needs no conversion, the cast input object is returned as is and any
      // supplied output instance is ignored.
      mapFieldsCtxt.add(new Return(inputDCExpr));
    } else {
      // Starts as null and is always assigned in one branch of the following if/else.
      VarDecl outputField = outputDataClass.varDecl("outputDC", null);
      mapFieldsCtxt.add(outputField);

      // reuse the output instance if one was passed in
      mapFieldsCtxt = mapFieldsCtxt.startIf(mapFieldsMethod.getArg(1).isNotNull());
      // A caller-supplied output object is reused and overwritten rather than reallocated.
      mapFieldsCtxt.add(outputField.assign(mapFieldsMethod.getArg(1).cast(outputDataClass.getType())));

      mapFieldsCtxt = mapFieldsCtxt.addElse();
      mapFieldsCtxt.add(outputField.assign(outputDataClass.New()));

      mapFieldsCtxt = mapFieldsCtxt.endIf();
      // The same required-fields switch picks both the value generator and the setter, so a
      // required-only value list is only ever passed to callSetRequiredFieldsOnly.
      if (requiredFields == null) {
        CValue[] outputValues =
            mapper.generateCValuesFromInput(inputDataClass.getValues(inputDCExpr), mapFieldsCtxt);

        outputDataClass.callSetFields(mapFieldsCtxt, outputField, new CExprList(outputValues));
      } else {
        CExprList outputValues =
            mapper.generateCValuesFromInputRequiredOnly(inputDataClass.getValues(inputDCExpr),
                                                    mapFieldsCtxt);
        outputDataClass.callSetRequiredFieldsOnly(mapFieldsCtxt, outputField, outputValues);
      }
      mapFieldsCtxt.add(new Return(outputField));
    }

    return mapFieldsMethod;
  }

  private void addNewDCMethod(String name, DataClassGen dcg) {
    // Each factory simply returns a new instance of the given data class through an override of
    // the named FieldTransformer method.
    MethodDecl newDCMethod = MethodDecl.override(FieldTransformer.class, name);
    getUtilityClass().add(newDCMethod);

    newDCMethod.add(new Return(dcg.New()));
  }

  /**
   * Computes an MD5 over schema hashes, type hashes, option names, capture names with their schema
   * hashes, and required field names, in that order, returning the digest as hex.
   */
  private static String enumSetKeyFor(Schema schemaA, CType[] typesA, Schema schemaB, CType[] typesB,
      Set<CoercionOptions> options, CapturedSchemas capturedSchemas, Set<String> requiredFields) {
    MessageDigest md = Util.newMD5Digest();

    // Add schema A to the hash
    md.update(SchemaUtil.buildHash(schemaA, true));

    // Add schema B to the hash
    md.update(SchemaUtil.buildHash(schemaB, true));

    // The types in schema A.
    if (typesA != null) {
      md.update(CUtil.buildTypeHash(typesA, true));
    }

    // The types in schema B.
    if (typesB != null) {
      md.update(CUtil.buildTypeHash(typesB, true));
    }

    // Add options for how to coerce the schemas
    for (CoercionOptions option : options) {
      // Options and required fields are hashed in the set's iteration order, so the key relies on
      // that order being repeatable for equal sets.
      md.update(option.toString().getBytes());
    }

    // Add names and schemas of captured schemas.
    if (capturedSchemas != null) {
      for (Map.Entry<String, Schema> entry : capturedSchemas.entrySet()) {
        md.update(entry.getKey().getBytes());
        md.update(SchemaUtil.buildHash(entry.getValue(), true));
      }
    }

    // Add the list of required fields
    if (requiredFields != null) {
      // Marks a present set, so an empty set differs from null.
      md.update((byte) 1);
      for (String field : requiredFields) {
        md.update(field.getBytes());
      }
    }
    // The hex digest is appended to "fieldMapper_" by the Builder to form the class name.
    return Util.toHexString(md.digest());
  }

}
