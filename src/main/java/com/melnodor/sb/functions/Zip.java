/*
 * Implements the zip operator: score accepts a call only with one tuple argument whose fields are
 * all lists, instantiate derives the result list type via createReturnType, and
 * ZipFunction.calculateImpl emits Java code that builds the zipped list. The result is as long as
 * the longest non-null input list, and result field i at index k holds element k of input field i,
 * or null past the end of a shorter or null list. Full-length input lists give their component
 * arrays to the result directly, while the others get fresh arrays filled in a generated loop.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ZIP is a function that takes as input a tuple containing fields of
 * type list, <em>etc.</em>, and outputs a list of tuples such that
 * that each resulting tuple <em>i</em> in the list contains the
 * <em>i</em>th element from each input list.  When different lengths
 * of lists are used, the result list is as long as the longest one and
 * the missing elements of the shorter ones are null.
 * 
 */
public class Zip extends COp {
    public static final String NAME = "zip";

    @Override
    protected String getFunctionName() {
        return Zip.NAME;
    }


    /**
     * Expression node for one zip call; it caches the input tuple type and the result list and
     * element types so that calculateImpl can map fields and component offsets between them.
     */
    private final class ZipFunction extends CopBasedCExpr {

        private final Schema inputTupleSchema;
        private final CTupleType inputTupleType;
        private final CListType resListType;
        private final CTupleType resElementType;
        private final Schema resElementSchema;

        private ZipFunction(Location loc, ExprContext ctxt, CType type,
                AggregateExpr[] children) {
            
            super(loc, ctxt, type, children);

            // The cast holds because score admits only a single tuple-typed argument.
            inputTupleType = (CTupleType) getOnlyChild().getType();
            inputTupleSchema = inputTupleType.getSchema();
            
            // getType is the list type built by createReturnType, so its element tuple has one
            // field for each input field, in the same order.
            resListType = (CListType) getType();
            resElementType = (CTupleType) resListType.getElementType();
            resElementSchema = resElementType.getSchema();

        }


        @Override
        public boolean isPurelyFunctional() {
            return true;
        }


        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // Get the input tuple and generate code to see if it is
            // null or not.
            CValue inputTuple = getChild(0).calculate(genCtxt);
            // resList is passed to genHandleNullCase with the input tuple's null expression, and
            // all later code goes into the context that call returns.
            CVarDecl resList = new CVarDecl(getLocation(), getType(), genCtxt);

            genCtxt = ExprUtil.genHandleNullCase(genCtxt,
                    inputTuple.nullExpr(), resList);

            // For input lists of lengths 3, null and 5, maxLen goes 0, then 3, stays 3 because the
            // null list is skipped, then becomes 5.
            VarDecl maxLen = new VarDecl(int.class, null, CG.literal(0)).
                addTo(genCtxt);

            // Calculate the max number of elements in the lists contained in the
            // input tuple; NULLs are treated as 0-length lists.
            for (Field f : inputTupleSchema.getFields()) {
                
                CValue fieldDecl = inputTupleType.createSubValue(inputTuple, f);
                CListType fieldType = (CListType) fieldDecl.getType();
                
                Expr newMax = Op.TERNARY(fieldDecl.nullExpr(), maxLen,
                                Op.MATHMAX(maxLen, fieldType.getLength(fieldDecl)));
                genCtxt.add(maxLen.assign(newMax));

            }
            
            // Component 0 of the result list is a boolean array of maxLen entries, each explicitly
            // set to false.
            genCtxt.add(resList.assign(0, new NewArray(Type.BOOLEAN, maxLen)));
            genCtxt.add(new StaticMethodCall(Arrays.class, "fill",
                                        resList.componentRef(0), CG.BOOL_FALSE));
            VarDecl allMax = new VarDecl(boolean.class, null, CG.BOOL_TRUE).
                addTo(genCtxt);
            
            // doCopy[i] is a generated flag that is true when field i's list was not reused and
            // its elements must be copied in the loop below.
            VarDecl[] doCopy = new VarDecl[inputTupleSchema.getFieldCount()];

            // Lists of the full length are reused as they are; the others get
            // new arrays and are copied element by element below.
            for (int i=0; i < inputTupleSchema.getFieldCount(); i++) {
                
                Field field = inputTupleSchema.getField(i);
                int componentOffset = inputTupleType
                        .getComponentOffsetForField(field);

                CValue el = inputTupleType.createSubValue(inputTuple, field);
                CListType elType = (CListType) el.getType();
                Expr elLength = elType.getLength(el);
                
                doCopy[i] = new VarDecl(boolean.class, null, CG.literal(false)).addTo(genCtxt);
                
                If ifRight = new If().addTo(genCtxt);
                // A list is reused only when it is non-null and exactly maxLen long; a null list
                // or a shorter one takes the else branch.
                Expr rightLength = Op.AND(Op.NOT(el.nullExpr()), Op.EQ(maxLen, elLength));
                Block rightBlock = ifRight.addCondition(rightLength);
                Block wrongBlock = ifRight.getElseBlock();

                CType memberType = elType.getElementType();
                for(int c = 0; c < memberType.getClassCount(); c++) {
                    // The same offset indexes both the input tuple and the result list; the
                    // assertion ties them together by requiring the result component type to be
                    // the array form of the element's component type.
                    int resComponent = componentOffset + c;
                    
                    Type ct = memberType.getComponentType(c);
                    Type rlt = resListType.getComponentType(resComponent);
                    assert ct.array().equals(rlt);
                    
                    // The result shares the input list's component array rather than copying it.
                    Expr inputComponent = inputTuple.componentRef(resComponent);
                    rightBlock.add(resList.assign(resComponent, inputComponent));
                    // The fresh arrays are maxLen long, so indexes past a short list's end still
                    // have a slot and are nulled in the loop.
                    wrongBlock.add(resList.assign(resComponent, new NewArray(ct, maxLen)));
                }
                
                wrongBlock.add(allMax.assign(CG.BOOL_FALSE));
                wrongBlock.add(doCopy[i].assign(CG.BOOL_TRUE));
            }
            
            
            VarDecl index = new VarDecl(int.class).addTo(genCtxt);
            
            // The generated loop runs index from 0 up to maxLen, and resElement addresses result
            // element index.
            For loop = CListType.createElementLoop(index, maxLen, genCtxt);
            CLValue resElement = resListType.getElementLValue(resList, index);
 
            boolean checked = false;
            
            for(int i=0; i < inputTupleSchema.getFieldCount(); i++) {
                
                Field resElementField = resElementSchema.getField(i);
                Field inputField = inputTupleSchema.getField(i);
                CLValue resElementFieldVal;
                
                // Only the first field's sub-declaration is created with the loop; every later
                // field passes null instead.
                if (!checked) {
                    resElementFieldVal  = resElementType.createSubDecl(loop, resElement, resElementField);
                    checked = true;
                } else {
                    resElementFieldVal  = resElementType.createSubDecl(null, resElement, resElementField);
                }
                
                CValue inputFieldVal = inputTupleType.createSubValue(inputTuple, inputField);
                CListType inputFieldType = (CListType) inputFieldVal.getType();
                Expr inputFieldLen = inputFieldType.getLength(inputFieldVal);
                
                // Fields whose doCopy flag is false were reused whole, so the loop does nothing
                // for them.
                If copyCheck = new If().addTo(loop);
                
                If lenCheck = new If().addTo(copyCheck.addCondition(doCopy[i]));

                // With lists [a,b] and [x,y,z], maxLen is 3; at index 2 the first list is too
                // short, so that field is set to null, giving [(a,x),(b,y),(null,z)].
                Block tooShort = lenCheck.addCondition(Op.OR(inputFieldVal.nullExpr(), 
                        Op.GTE(index, inputFieldLen) ));
                
                resElementFieldVal.setNull(tooShort);
                
                // Otherwise the element at index is copied from the input list into the result
                // element's field.
                Block copy = lenCheck.addCondition(new Op.NotEqual(maxLen, inputFieldLen));
                CValue inputFieldElementVal = inputFieldType.getElementValue(inputFieldVal, index);

                resElementFieldVal.assignFrom(copy, inputFieldElementVal);
 
            }

            return resList;
        }



    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        
        // args[0] is cast without a check; this relies on score having rejected anything but a
        // single tuple argument.
        CTupleType inputTupleType = (CTupleType) args[0].getType();
        CListType resListType = createReturnType(inputTupleType);
        
        return new ZipFunction(loc, ctxt, resListType, args);
    }

    // Generate the tuple schemas that we need to create the list type
    // that we will return.
    private CListType createReturnType(CTupleType inputTupleType)
{
        
        Schema inputTupleSchema = inputTupleType.getSchema();

        // Each result field keeps the input field's name but takes the element type of its list,
        // so a field of type list of int becomes a field of type int.
        List<Field> fields = new ArrayList<Field>();
        
        for (Field f : inputTupleSchema.getFields()) {
            CompleteDataType cdt = f.getCompleteDataType().getElementType();
            fields.add(new Field(f.getName(), cdt));
        }
        
        // The result element schema is built with a null name.
        Schema resElementSchema = new Schema(null, fields);
        CTupleType resElementType = CTupleType.forSchema(resElementSchema);
        CListType resListType = CListType.forType(resElementType);

        return resListType;
    }

    /**
     * {@inheritDoc}
     * 
     * <p>Only supports a single tuple argument whose fields are all lists.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Long.MAX_VALUE marks the call as unsupported; each rejection below uses it.
        if (args.length != 1)
            return Long.MAX_VALUE;

        if (!(args[0].getType() instanceof CTupleType))
            return Long.MAX_VALUE;
        
        Schema s = ((CTupleType)args[0].getType()).getSchema();
        
        // Every field must be a list, so a tuple with a single non-list field is rejected; a tuple
        // with no fields passes this loop.
        for (Field f : s.getFields())
            if (f.getDataType() != DataType.LIST)
                return Long.MAX_VALUE;

        // A score of 0 is returned for any accepted argument, whatever canCoerceAll is.
        return 0;
    }
}
