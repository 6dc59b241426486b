/*
 * Builds the generated utility class that lets a data class cross between its byte form, tuples
 * and its own fields, implementing IByteTupleTranslation with four overrides of the shared
 * UTIL_METHOD. The constructor reads the data class, schema and field types from the
 * SanitizedDataClassGen, and populate() then emits the overrides: read from bytes, read from a
 * tuple, write to bytes, write to a tuple. Each emitted method first casts its IDataClassBase
 * argument to the concrete data class type. When SPLIT_UTILITY_METHODS is set, per-field code
 * moves into private helpers that the override calls in field order. When ALLOW_REFACTORING is
 * set, the "Flat" generators are used, which gather their declarations into a StmtSequence placed
 * ahead of the field statements.
 */
package com.melnodor.sb.dataclass;

import java.lang.reflect.Modifier;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.activevoice.IByteTupleTranslation;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.IPopulateFromBytes;
import com.melnodor.sb.dataclass.activevoice.IPopulateFromTuple;
import com.melnodor.sb.dataclass.activevoice.ISerializeToBytes;
import com.melnodor.sb.dataclass.activevoice.ISerializeToTuple;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.ByteArrayOpGenerator;
import com.melnodor.sb.expr.type.ByteOpGenerator;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

/**
 * Generates methods for (de)serializing and mapping to/from tuple.
 */
class TranslationGen extends UtilGen {

	// number of fields read by one generated method before a new one is started
	private static final int MAX_METHOD_SIZE = 80;

	/**
	 * Source of the data class declaration, its schema, field types and managed-field accessors;
	 * every generator below reads from it.
	 */
	private final SanitizedDataClassGen m_dataClassGen;
	private final MainClassDecl m_dataClass;
	private final Schema m_schema;

	/**
	 * The utility class is registered as an associated compilable of the data class, so it is
	 * compiled together with the class it serves.
	 */
	TranslationGen(SanitizedDataClassGen dataClassGen, String name) {
		super(name);

		m_dataClassGen = dataClassGen;
		m_dataClass = m_dataClassGen.getDataClass();
		m_schema = m_dataClassGen.getSchema();

		getUtilityClass().addImplements(IByteTupleTranslation.class);
		getUtilityClass().addComment("Data class is " + m_dataClass.getName());

		m_dataClass.addAssociatedCompilable(getUtilityClass());
	}

	@Override
	void populate() {
		
		fromBytes();
		
		fromTuple();
		
		toBytes();
		
		toTuple();
	}

	/**
	 * Emits the bytes-to-data-class override, which returns how many bytes it consumed: the final
	 * field offset minus the starting position.
	 */
	void fromBytes() {
		MethodDecl populateMethod =
			MethodDecl.override(IPopulateFromBytes.class, UTIL_METHOD,
				IDataClassBase.class, byte[].class, ByteArrayUtils.class, int.class, RuntimeEnv.class);

		VarDecl dcDecl = populateMethod.getArg(0);
		VarDecl array = populateMethod.getArg(1);
		VarDecl byteArrayUtils = populateMethod.getArg(2);
		VarDecl position = populateMethod.getArg(3);
		VarDecl runtimeEnv = populateMethod.getArg(4);

		populateMethod.addThrows(StreamBaseException.class);

		getUtilityClass().add(populateMethod);
		
		VarDecl dcCastedDecl = new VarDecl(m_dataClass.getType(), "dcCasted", dcDecl.cast(m_dataClass.getType()));
		dcCastedDecl.setFinal();
		populateMethod.add(dcCastedDecl);
		// The data class is cleared before any field is read, and changed() is called only after
		// the last field.
		populateMethod.add(dcCastedDecl.call("clear"));

		VarDecl fieldOffset = new VarDecl(Type.INT, "fieldOffset").addTo(populateMethod);

		ByteOpGenerator byteOpGenerator = new ByteArrayOpGenerator(byteArrayUtils, array);

		// Field data begins after the header and the null mask; with a header size of 8 and a mask
		// size of 2, reading starts at position + 10.
		populateMethod.add(fieldOffset.assign(
		        Op.ADD(position, CG.literal(m_schema.getHeaderSize() + m_schema.getNullMaskSize()))));

		Schema.Field[] fields = m_schema.getFields();

		GenerationContext ctxt = new GenerationContext(populateMethod, getUtilityClass());
		// Exposes the runtime environment argument to the type generators under the RUNTIME_ENV
		// property.
		ctxt.setProperty("RUNTIME_ENV", runtimeEnv);

		if(SanitizedDataClassGen.SPLIT_UTILITY_METHODS)
		{
			int methodCount = 1;
			int methodSize = 0;

			// Each readFieldsN helper receives the current offset as argument 4, copies it into a
			// local, advances that local while reading, and returns it; the caller stores the
			// result back into fieldOffset, so the helpers chain the offset in field order.
			MethodDecl fieldMethod =
					new MethodDecl("readFields" + methodCount, Modifier.PRIVATE, Type.INT,
						new VarDecl[] { dcCastedDecl.copyDeclaration(), array.copyDeclaration(), byteArrayUtils.copyDeclaration(),
							position.copyDeclaration(), fieldOffset.copyDeclaration(), runtimeEnv.copyDeclaration() });
			fieldMethod.addThrows(EvalException.class);
			getUtilityClass().add(fieldMethod);

			VarDecl localFieldOffset = new VarDecl(fieldOffset.getType(), CG.unique("localOffset"), fieldMethod.getArg(4));
			fieldMethod.add(localFieldOffset);
			
			for(int j = 0; j < fields.length; j++)
			{
				// The size check runs before a field is read, so a helper holds up to 81 fields
				// before a cut. Any CTupleType field forces a cut, so each nested tuple begins a
				// fresh helper. If field 0 is a tuple, readFields1 only returns its offset
				// unchanged.
				if(methodSize > MAX_METHOD_SIZE || m_dataClassGen.getTypes()[j] instanceof CTupleType) {
					fieldMethod.add(new Return(localFieldOffset));
					
					// The call to the helper just finished goes into the override, placed after
					// the calls to the earlier helpers.
					ctxt.add(fieldOffset.assign(fieldMethod.call(new This(), dcCastedDecl, array, byteArrayUtils, position,
							fieldOffset, runtimeEnv)));

					methodCount++;
					methodSize = 0;
					fieldMethod =
							new MethodDecl("readFields" + methodCount, Modifier.PRIVATE, Type.INT,
								new VarDecl[] { dcCastedDecl.copyDeclaration(), array.copyDeclaration(), byteArrayUtils.copyDeclaration(),
							position.copyDeclaration(), fieldOffset.copyDeclaration(), runtimeEnv.copyDeclaration() });
					fieldMethod.addThrows(EvalException.class);
					getUtilityClass().add(fieldMethod);
					
					localFieldOffset = new VarDecl(fieldOffset.getType(), CG.unique("innerlocalOffset"), fieldMethod.getArg(4));
					fieldMethod.add(localFieldOffset);
				}
				
				if(!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
					// Field code is generated inside the helper, using the helper's own position
					// argument, its local offset and its data class argument.
					m_dataClassGen.getTypes()[j].getDataFromBuffer(ctxt.push(fieldMethod), m_schema, fields[j], byteOpGenerator, fieldMethod.getArg(3),
						localFieldOffset, m_dataClassGen.getManagedField(fieldMethod.getArg(0), j));
				} else {
					GenerationContext block = ctxt.push(fieldMethod);
					StmtSequence decls = new StmtSequence();
					block.add(decls);
					m_dataClassGen.getTypes()[j].getDataFromBufferFlat(decls, block, m_schema, fields[j], byteOpGenerator, fieldMethod.getArg(3),
							localFieldOffset, m_dataClassGen.getManagedField(fieldMethod.getArg(0), j), CG.literal(true));
				}

				methodSize++;
			}
			
			// Closes the last helper, which the loop never cuts, and calls it from the override.
			fieldMethod.add(new Return(localFieldOffset));
			
			ctxt.add(fieldOffset.assign(fieldMethod.call(new This(), dcCastedDecl, array, byteArrayUtils, position, fieldOffset,
			        runtimeEnv)));
		}else {
			// Without splitting, every field is read inline in the override and advances
			// fieldOffset directly.
			for(int j = 0; j < fields.length; j++)
			{
				StmtSequence decls = new StmtSequence();
				ctxt.add(decls);
				m_dataClassGen.getTypes()[j].getDataFromBufferFlat(decls, ctxt, m_schema, fields[j], byteOpGenerator, position,
						fieldOffset, m_dataClassGen.getManagedField(dcCastedDecl, j), CG.literal(true));
			}
		}

		populateMethod.add(dcCastedDecl.call("changed"));
		// Worked example: for a position of 40 and a final offset of 112, the method returns 72.
		populateMethod.add(new Return(Op.SUBSTRACT(fieldOffset, position)));
	}

	/**
	 * Emits the tuple-to-data-class override. The field copy runs inside a try whose finally calls
	 * changed(), so the data class is marked changed even when a field copy throws.
	 */
	void fromTuple() {
		MethodDecl populateFromTupleMethod =
			MethodDecl.override(IPopulateFromTuple.class, UTIL_METHOD,
				IDataClassBase.class, CaptureManager.class, Tuple.class, RuntimeEnv.class);

		VarDecl dcDecl = populateFromTupleMethod.getArg(0);
		VarDecl captureManager = populateFromTupleMethod.getArg(1);
		VarDecl tupleDecl = populateFromTupleMethod.getArg(2);
		VarDecl runtimeEnvDecl = populateFromTupleMethod.getArg(3);
		
		// Receives declarations from the flat field generators in the non-split path; it is added
		// first so those declarations come before every field statement.
		StmtSequence decls = new StmtSequence();
		populateFromTupleMethod.add(decls);

		populateFromTupleMethod.addThrows(TupleException.class);
		getUtilityClass().add(populateFromTupleMethod);

		VarDecl dcCastedDecl = new VarDecl(m_dataClass.getType(), "dcCasted", dcDecl.cast(m_dataClass.getType()));
		dcCastedDecl.setFinal();
		populateFromTupleMethod.add(dcCastedDecl);

		GenerationContext genCtxt =
			new GenerationContext(populateFromTupleMethod, getUtilityClass()).pushCaptureManager(captureManager.ref());
		genCtxt.setProperty("RUNTIME_ENV", runtimeEnvDecl);

		// With no field types, generate a fake throw of TupleException so the
		// generated method still has something that throws it.
		if(Util.isEmpty(m_dataClassGen.getTypes()))
			CGUtil.pretendToThrow(TupleException.class, genCtxt);
		else
		{
			// When the tuple wraps a data class of this same generated type, assignThis is called
			// with it. The per-field copy below follows this check in either case.
			genCtxt = genCtxt.startIf(new Op.InstanceOf(tupleDecl, DataClassTupleBase.class));

			{
				VarDecl otherDC = new VarDecl(IDataClassBase.class, null,
					tupleDecl.cast(DataClassTupleBase.class).call("getDataClass"));
				genCtxt.add(otherDC);
	
				genCtxt = genCtxt.startIf(new Op.InstanceOf(otherDC, m_dataClass.getType()));
				genCtxt.add(dcDecl.call("assignThis", otherDC));
				genCtxt = genCtxt.endIf();
			}
	
			genCtxt = genCtxt.endIf();
			genCtxt = genCtxt.startTry();
			
			// The pretend throw keeps EvalException reachable in the try, so that promoting it to
			// TupleException, the only exception the override declares, stays legal even if no
			// field code throws it.
			CGUtil.pretendToThrow(EvalException.class, genCtxt);
			genCtxt.promoteException(EvalException.class, TupleException.class);
	
			// Field i of the incoming tuple's schema is paired with managed field i, so the
			// mapping is by position, not by name.
			VarDecl fieldsVar = (new VarDecl(Schema.Field[].class, "fields",
							tupleDecl.call("getSchema").call("getFields"))).setFinal();
			genCtxt.add(fieldsVar);
	
			if(SanitizedDataClassGen.SPLIT_UTILITY_METHODS)
			{
				for(int i = 0; i < m_dataClassGen.getManagedFields().length; i++)
				{
					// One private helper per managed field, named fieldMethod0, fieldMethod1 and
					// so on. Each helper receives the tuple, capture manager, runtime environment,
					// field array and cast data class, and its call is added inside the try in
					// field order.
					MethodDecl fieldMethod = new MethodDecl("fieldMethod" + (i), Modifier.PRIVATE, void.class,
									new VarDecl[] { tupleDecl.copyDeclaration(), captureManager.copyDeclaration(),
									runtimeEnvDecl.copyDeclaration(), fieldsVar.copyDeclaration(), dcCastedDecl.copyDeclaration()});
					fieldMethod.addThrows(TupleException.class);
					fieldMethod.addThrows(EvalException.class);
					getUtilityClass().add(fieldMethod);

					if(!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
						m_dataClassGen.getManagedField(fieldMethod.getArg(4), i).getDataFromTuple(genCtxt.push(fieldMethod), fieldMethod.getArg(0), 
								fieldMethod.getArg(3).arrayElement(CG.literal(i)), RuntimeException.class);
					} else {
						StmtSequence newDecls = new StmtSequence();
						fieldMethod.add(newDecls);
						m_dataClassGen.getManagedField(fieldMethod.getArg(4), i).getDataFromTupleFlat(genCtxt.push(fieldMethod), newDecls, fieldMethod.getArg(0), 
								fieldMethod.getArg(3).arrayElement(CG.literal(i)), RuntimeException.class, CG.literal(true));
					}

					genCtxt.add(fieldMethod.call(new This(), tupleDecl, captureManager, runtimeEnvDecl, fieldsVar,
							dcCastedDecl));
				}
			}else {
				for(int i = 0; i < m_dataClassGen.getManagedFields().length; i++)
				{
					if(!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
						m_dataClassGen.getManagedField(dcCastedDecl, i).getDataFromTuple(genCtxt, tupleDecl,
								fieldsVar.arrayElement(CG.literal(i)), RuntimeException.class);
					} else {
						// In the flat path every field shares the single declaration sequence
						// created at the top of the method.
						m_dataClassGen.getManagedField(dcCastedDecl, i).getDataFromTupleFlat(genCtxt, decls, tupleDecl,
								fieldsVar.arrayElement(CG.literal(i)), RuntimeException.class, CG.literal(true));
					}
				}
			}
			

			genCtxt = genCtxt.addFinally();
			genCtxt.add(dcCastedDecl.call("changed"));
			genCtxt = genCtxt.endTry();
		}
	}

	/**
	 * Emits the data-class-to-bytes override, which writes the tuple identifier and managed fields
	 * according to the schema and returns the number of bytes written.
	 */
	void toBytes() {
		MethodDecl serializeMethod = MethodDecl.override(ISerializeToBytes.class, UTIL_METHOD, IDataClassBase.class,
												ByteOrderedDataOutput.class, int.class);

		VarDecl dcDecl = serializeMethod.getArg(0);
		VarDecl buffer = serializeMethod.getArg(1);
		VarDecl tupleIdVar = serializeMethod.getArg(2);
		serializeMethod.addThrows(EvalException.class);

		getUtilityClass().add(serializeMethod);
		VarDecl dcCastedDecl = new VarDecl(m_dataClass.getType(), "dcCasted", dcDecl.cast(m_dataClass.getType()));
		dcCastedDecl.setFinal();
		serializeMethod.add(dcCastedDecl);

		// The buffer position is captured before writing. For example, a start of 100 and an end
		// of 164 make the method return 64.
		VarDecl startPosDecl = new VarDecl(int.class, AppGenUtil.mangleUnique("startPos"), buffer.call("getPosition"));
		startPosDecl.setFinal();
		serializeMethod.add(startPosDecl);

		DataOutputGen dataGen = new DataOutputGen(buffer);
		if(CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
			StmtSequence varDecls = new StmtSequence();
			serializeMethod.add(varDecls);
			dataGen.generateSerializeTupleFlat(serializeMethod, varDecls, m_schema, tupleIdVar, m_dataClassGen.getManagedFields(dcCastedDecl), serializeMethod, CG.literal(true));
		} else {
			dataGen.generateSerializeTuple(serializeMethod, m_schema, tupleIdVar, m_dataClassGen.getManagedFields(dcCastedDecl));
		}
		serializeMethod.add(new Return(Op.SUBSTRACT(buffer.call("getPosition"), startPosDecl)));
	}
	
	void toTuple() {
		MethodDecl serializeToTupleMethod =
			MethodDecl.override(ISerializeToTuple.class, UTIL_METHOD,
				IDataClassBase.class, CaptureManager.class);

		VarDecl dcDecl = serializeToTupleMethod.getArg(0);
		VarDecl captureManager = serializeToTupleMethod.getArg(1);
		serializeToTupleMethod.addThrows(TupleException.class);

		getUtilityClass().add(serializeToTupleMethod);

		VarDecl dcCastedDecl = new VarDecl(m_dataClass.getType(), "dcCasted", dcDecl.cast(m_dataClass.getType()));
		dcCastedDecl.setFinal();
		serializeToTupleMethod.add(dcCastedDecl);

		// Builds a tuple type from the data class field types and a tuple value over the managed
		// fields. Its external form becomes the returned tuple.
		CTupleType tupleType = CTupleType.forTypes(m_dataClassGen.getTypes(), true);
		CTupleValue ret =
			new CTupleValue(Location.NOWHERE, tupleType, m_dataClassGen.getManagedFields(dcCastedDecl));

		GenerationContext serializeCtxt =
			(new GenerationContext(serializeToTupleMethod, getUtilityClass())).pushCaptureManager(captureManager);

		if(!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING)
			serializeCtxt.add(new Return(ret.toExternalExpression(serializeCtxt)));
		else {
			// The flat path makes a pretend throw so the declared TupleException is still thrown
			// by the override's body.
			CGUtil.pretendToThrow(TupleException.class, serializeCtxt);
			StmtSequence decls = new StmtSequence();
			serializeCtxt.add(decls);
			serializeCtxt.add(new Return(ret.toExternalExpressionFlat(decls, serializeCtxt, CG.literal(true))));
		}
	}
}
