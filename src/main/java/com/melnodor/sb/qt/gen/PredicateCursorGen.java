/*
 * Generates an inner class, based on PredicateCursorBase, that wraps a table cursor and tests each
 * row against a compiled predicate. The constructor builds that class in order: a setupState
 * method that stores the cursor method's argument values in a dcCast field, an optional timestamp
 * field filled from now(), and a checkPredicate override. checkPredicate casts the row, defines
 * the hidden, row, argument and metadata fields, and returns the predicate's boolean value. For
 * DTM tables it also emits slot-index setup in the generated constructor and a getSlotIndices
 * override. wrapCursor later emits code that builds the wrapper around an existing cursor, calls
 * setupState, and swaps the cursor variable for the wrapper.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.cmethoddecl.AbstractMethodDecl;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.DataClassMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Null;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.dtm.gen.DTMQueryTableGen;
import com.melnodor.sb.qt.dtm.runtime.DTMTable;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.PredicateCursorBase;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.TableIndex;

import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * PredicateCursorGen wraps a table cursor whose compound predicates
 * include SB expressions; it checks those expressions.
 */
public class PredicateCursorGen {

    /**
     * Generated inner class that is added to the containing class. Every later step, including
     * generateGetSlotIndices and createNowDecl, adds its members here.
     */
    private final InnerClassDecl        cursorClass;

    /**
     * Built in the constructor and used again by wrapCursor, which emits the call that fills
     * dcCast with the argument values.
     */
    private DataClassMethodDecl         setupState;

    public PredicateCursorGen(TableConsumerGen    tc,
                              CursorContext       ctxt,
                              CExpr               predicate) {
        // A unique name lets several predicate cursors live in the same containing class.
        cursorClass = new InnerClassDecl(ctxt.getContainingClass(),
                                         CG.unique("PredicateCursor"),
                                         Modifier.PUBLIC,
                                         PredicateCursorBase.class);
        ctxt.getContainingClass().add(cursorClass);

        // Kept so generateGetSlotIndices can append slot-index setup to the generated constructor.
        MethodDecl ctor = cursorClass.addSuperConstructorCall();

        // setupState's parameter types match the cursor method's argument values, in the same
        // order.
        CType[] types = typesForArgs(ctxt);
        CFieldDecl nowDecl = null;

        setupState =
            (DataClassMethodDecl) MethodFactory.newDecl("setupState",
                                                        Modifier.PUBLIC,
                                                        types, cursorClass);
        cursorClass.add(setupState);
        FieldDecl dcCast = new FieldDecl(setupState.getType(), "dcCast", 0);
        cursorClass.add(dcCast);

        // checkPredicate reads argument values through dcCast, so setupState must run before any
        // row is checked. wrapCursor emits that call right after it creates the wrapper.
        setupState.getBody().add(new FieldRef(new This(), "dcCast")
                      .assign(setupState.getMethod().getArg(0)
                                        .cast(dcCast.getType())));

        // now() is evaluated once in setupState, so every row in one scan is compared against the
        // same timestamp.
        if (doesReferenceNow(predicate)) {
            nowDecl = createNowDecl(setupState.getBody());
        }

        MethodDecl checkPredicate = MethodDecl.override(PredicateCursorBase.class,
                                                        "checkPredicate");
        cursorClass.add(checkPredicate);

        checkPredicate.add(new Comment("Predicate is " + predicate.getStringRep()));

        Type rowType = tc.getRowType();

        // The untyped first argument of checkPredicate is cast to the consumer's row type before
        // any field can be read from it.
        VarDecl row = rowType.VarDecl("row",
                                      checkPredicate.getArg(0).cast(rowType));
        checkPredicate.add(row);

        // Set up the generation context
        GenerationContext genCtxt = new GenerationContext(ctxt.getEnvironment(),
                                                          checkPredicate,
                                                          null,
                                                          cursorClass,
                                                          null, null, true);

        genCtxt.setModule(new MethodCall("getConcreteRuntimeTable").call("getContainingModule"));

        // Input-tuple references in the predicate resolve to the values held in dcCast, not to
        // live arguments.
        AbstractMethodDecl.defineFields(genCtxt,
                                        ctxt.getInputTupleItem(),
                                        setupState.getDataClassGen()
                                          .getValues(dcCast.ref(new This(cursorClass.getType()))));

        // Hidden fields are filled for each index before defineFieldValues, so they exist before
        // the row fields are defined.
        for (TableIndex index : tc.getPlannableTable().getIndexes()) {
            Schema hiddenSchema = tc.getPlannableTable().getHiddenSchema();
            DataClassGen dbc = tc.getRowDataClass();
            index.genFillHiddenFields(checkPredicate, dbc, hiddenSchema,
                                      genCtxt, tc.getPlannableTable());
        }

        tc.defineFieldValues(tc.getPlannableTable(), row, genCtxt);

        // The now handle is bound only when createNowDecl produced a field.
        if (nowDecl != null) {
            genCtxt.defineField(AppMaterializedWindow.NOW_TUPLE_HANDLE,
                                "now", nowDecl.select(new This()));
        }

        tc.defineMetaData(genCtxt, 4, row,
                          ctxt.getMetaData());

        // The return statement is added last because the predicate's code uses every field defined
        // above.
        genCtxt.add(new Return(predicate.calculate(genCtxt).asBool(false)));
        if (ctxt.isDTMTable()) {
            try {
                generateGetSlotIndices(genCtxt, ctxt, tc, predicate, row, ctor);
            } catch (ExprException e) {
                throw new StreamBaseRuntimeException("Error finding fields in predicate", e);
            }
        }
    }

    /**
     * Finds the hidden-schema fields the predicate involves and turns their names into slot
     * numbers while generating. The generated constructor makes an int set, passes it to its first
     * argument's collectNeededFields, and then adds each slot as a literal. For example, slots 3
     * and 7 give add(3) and add(7). The set is converted to the int[] that getSlotIndices returns.
     */
    private void generateGetSlotIndices(GenerationContext genCtxt, CursorContext ctxt, 
                                        TableConsumerGen tc, CExpr predicate, VarDecl row,
                                        MethodDecl ctor) throws ExprException {
        assert ctxt.isDTMTable() : this;
        Set<String> requiredFields = 
            DtmUtils.findInvolvedIndices(tc.getPlannableTable().getHiddenSchema(), predicate, row, genCtxt);

        VarDecl indicesSet = new VarDecl(Set.class, "indicesSet", 
                                         new StaticMethodCall(PredicateCursorBase.class, "newIntHash"));
        ctor.add(indicesSet);
        ctor.add(ctor.getArg(0).call("collectNeededFields", indicesSet));
    
        // When the query table generator is not a DTMQueryTableGen, neither branch below assigns
        // this field.
        FieldDecl indicesExpr = new FieldDecl(int[].class, "slotIndices", Modifier.FINAL | Modifier.PRIVATE, new Null());
        cursorClass.add(indicesExpr);
        // With no query table generator, the runtime table already exists at generation time, and
        // its own computeIndices maps the field names.
        if (tc.getQueryTableGen() == null) {
            RuntimeTable tb = ctxt.getActualRuntimeTable();
            assert tb != null : ctxt;
            assert tb instanceof DTMTable : tb;
            int[] slotIndices = ((DTMTable) tb).computeIndices(requiredFields);
            for (int i = 0; i < slotIndices.length; i++) {
                ctor.add(indicesSet.call("add", CG.literal(slotIndices[i])));
            }
            ctor.add(indicesExpr.assign(new StaticMethodCall(PredicateCursorBase.class, 
                                                             "toIntArray", indicesSet)));
        } else {
            // Otherwise the names are mapped through the DTM generator's name-to-field map using
            // the static computeIndices.
            QueryTableGen qtg = tc.getQueryTableGen();
            if (qtg instanceof DTMQueryTableGen) {
                assert qtg instanceof DTMQueryTableGen : qtg;
                DTMQueryTableGen dtmTb = (DTMQueryTableGen) qtg;
                
                int[] slotIndices = DTMTable.computeIndices(requiredFields, dtmTb.getNamesToFieldsMap());
                
                for (int i = 0; i < slotIndices.length; i++) {
                    ctor.add(indicesSet.call("add", CG.literal(slotIndices[i])));
                }
                ctor.add(indicesExpr.assign(new StaticMethodCall(PredicateCursorBase.class, 
                                                                 "toIntArray", indicesSet)));
            }
        }        

        // The override returns whatever the constructor stored in slotIndices.
        MethodDecl meth = MethodDecl.override(PredicateCursorBase.class, "getSlotIndices");
        meth.add(new Return(indicesExpr));
        cursorClass.add(meth);
    }

    /**
     * Collects the type of each argument value in order. No arguments give an empty array.
     */
    private static CType[] typesForArgs(CursorContext ctxt) {
        CValue[] args = ctxt.getMethodArguments().getCValues();
        CType[] ret   = new CType[args.length];

        for (int i = 0; i< args.length; i++) {
            ret[i] = args[i].getType();
        }

        return ret;
    }

    /**
     * The parameter is setupState's generation context, not the method itself. It parses "now()"
     * with the builtin typecheck environment and emits an assignment of its value into a public
     * timestamp field on the cursor class. A parse failure becomes a RuntimeException.
     */
    private CFieldDecl createNowDecl(GenerationContext setupState) {
        CFieldDecl nowDecl = new CFieldDecl(CType.TIMESTAMP, Modifier.PUBLIC);
        nowDecl.addTo(cursorClass);

        ExprContext exprCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());

        try {
            CExpr nowExpr = exprCtxt.parse("now()", "now");
            nowDecl.select(new This())
                .assignFrom(setupState,
                            nowExpr.calculate(setupState));

            return nowDecl;
        } catch (ExprException e) {
            throw new RuntimeException("Failed to parse now()", e);
        }
    }

    /**
     * True only when the predicate's tuple handles include the now handle.
     */
    private boolean doesReferenceNow(CExpr predicate) {
        Set<TupleHandle> tupleHandles = PredicateInspector.getTupleHandles(predicate);
        return tupleHandles.contains(AppMaterializedWindow.NOW_TUPLE_HANDLE);
    }

    /**
     * The order matters: the wrapper is created from the object reference and the current cursor,
     * then setupState is called with the method arguments, and only then is the cursor variable
     * replaced. As a result, later code iterates through the predicate check.
     */
    public void wrapCursor(CursorContext    ctxt,
                           GenerationContext genCtxt,
                           VarDecl           cursorDecl) {
        VarDecl newCursor = new VarDecl(cursorClass.getType(), null,
                                        cursorClass.newInstance(ctxt.getObjectRef(), cursorDecl));
        genCtxt.add(newCursor);

        CMethodArguments args    = ctxt.getMethodArguments();

        // The cursor method's own arguments are passed straight through, matching the parameter
        // types chosen by typesForArgs.
        genCtxt.add(setupState.callPassThrough(genCtxt, newCursor, args));
        genCtxt.add(cursorDecl.assign(newCursor));
    }
}
