/*
 * Generates an IN cursor on a table index from a list expression. The constructor turns each list
 * element into key field values: one field selected per key field when the key has several fields,
 * or the element itself when it has one. It stores those expressions in a key populator that reads
 * the element through a placeholder tuple handle. Setup coerces the list, emits a loop that binds
 * the placeholder to each element, fills one key row per element into an array and passes the
 * array to the cursor's setup method.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedAsTarget;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FactoriedInCursorGen extends FactoriedCursorGen {

    private static final String LIST_ELEMENT_VAR_NAME = "listElement";

    private final CType elementType;
    private final CExpr inList;
    private final RowPopulator keyPopulator;
    private final TupleHandle inListTupleHandle;
    private String hash = null;

    public FactoriedInCursorGen(TableConsumerGen table, TableIndex index, int indexNum, CExpr list,
            QueryTypecheckInfo.QueryScope queryScope) {
        super(table, indexNum, queryScope);
        // Placeholder that the key expressions read the current element through; callSetupMethod
        // binds its field to each element in turn.
        inListTupleHandle = new TupleHandle("inList");
        inList = list;
        assert list.getType().isList() : "expected list but got " + list.getType();
        
        // With assertions disabled, a non-list type fails here with a ClassCastException instead
        // of the assertion message.
        CListType listType = (CListType) list.getType();
        CType listElementType = listType.getElementType();
        
        Schema keySchema = index.getKeySchema();

        List<TargetedSimpleExpr> keyPopulatorExprs = new ArrayList<TargetedSimpleExpr>();

        Location loc = Location.NOWHERE;
        try {
            // A multi-field key needs tuple elements. For a key (a, b) this builds two
            // expressions, element.a targeted at a and element.b targeted at b.
            if (keySchema.getFieldCount() > 1) {
                CTupleType elementTupleType = (CTupleType) listElementType;
                CType keyType = CUtil.toCType(CompleteDataType.forTuple(index.getKeySchema()));
                // The common super type of the key tuple and the element type; callSetupMethod
                // coerces the list to a list of this type before reading elements.
                elementType = Coercer.findSuperType(keyType, listElementType);
                CExpr tupleFieldRef = new TupleFieldRef(listElementType, inListTupleHandle, LIST_ELEMENT_VAR_NAME);
                for (Schema.Field keyField : keySchema) {
                    NamedAsTarget target = new NamedAsTarget(LocatedString.wrap(keyField.getName(), loc));
                    keyPopulatorExprs.add(new TargetedSimpleExpr(loc,
                            elementTupleType.createSubExpr(tupleFieldRef, keyField), target));
                }
            } else {
                // Simple type on the right hand side
                Schema.Field keyField = keySchema.getField(0);
                // For a one-field key the whole element is the key value, so the reference is
                // typed with the key field's type.
                CType keyType = CUtil.toCType(keyField);
                elementType = Coercer.findSuperType(keyType, listElementType);
                CExpr simpleFieldRef = new TupleFieldRef(keyType, inListTupleHandle, LIST_ELEMENT_VAR_NAME);
                NamedAsTarget target = new NamedAsTarget(LocatedString.wrap(keyField.getName(), loc));
                keyPopulatorExprs.add(new TargetedSimpleExpr(loc,  simpleFieldRef, target));
            }
        } catch (ExprException e) {
            // ExprException is checked, so it is wrapped in an unchecked exception to pass out of
            // the constructor.
            throw new RuntimeException(e);
        } 

        assert elementType != null;

        // Create a key populator
        keyPopulator = new RowPopulator(table, keyPopulatorExprs, Collections.emptyList());
    }


    @Override
    public String uniqueString() {
        if (hash==null)
            hash="ELEMENTTYPE: "+elementType+"INLIST: "+ExprUtil.toString(inList)+
            "KEYPOP: "+keyPopulator.stringHash()+", INDEX: "+index+", TABLE: "+table.toString();
        return hash;
    }

    @Override
    public Expr newInstanceImpl(TableConsumerGen table, IStmtContainer block, int index,
            QueryTypecheckInfo.QueryScope queryScope) {
        return table.createInCursor(index,queryScope);
    }

    public void callSetupMethod(GenerationContext genCtxt, Expr cursor) {

        CListType valType = CListType.forType(elementType);

        // The list is coerced and evaluated once before the loop, so the loop reads elements from
        // a single value.
        CValue keyListValue = Coercer.coerce(inList, CListType.forType(elementType)).calculate(genCtxt);

        Expr listLength = valType.getLength(keyListValue);

        DataClassGen dcGen = keyPopulator.getRowDataClass();
        // One key row per list element. An empty list gives a zero-length array, which is still
        // passed to setup.
        VarDecl keys = dcGen.getType().array().VarDecl(CG.unique("keys"), new NewArray(dcGen.getType(),  listLength));
        genCtxt.add(keys);

        VarDecl elementIndex = new VarDecl(Type.INT);
        genCtxt.add(elementIndex);

        For loop = CListType.createElementLoop(elementIndex, listLength, genCtxt);

        // Statements added through loopCtxt go into the loop body.
        GenerationContext loopCtxt = genCtxt.push(loop);
        {
            CValue keyValue = valType.getElementValue(keyListValue,  elementIndex);

            VarDecl keyIdx = dcGen.newVarDecl(null);
            loopCtxt.add(keyIdx);

            // This must come before populate, because the populator's field references resolve
            // through this binding to the current element.
            loopCtxt.defineField(inListTupleHandle, LIST_ELEMENT_VAR_NAME, keyValue);

            keyPopulator.populate(loopCtxt, keyIdx);

            loopCtxt.add(keys.arrayElement(elementIndex).assign(keyIdx));
        }
        // Later statements go through genCtxt again and so follow the loop.
        loopCtxt = null;

        genCtxt.add(cursor.call("setup", keys));
    }
}
