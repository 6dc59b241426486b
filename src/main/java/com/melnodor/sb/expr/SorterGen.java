package com.melnodor.sb.expr;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.expr.SorterBase;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Md5Helper;

import java.lang.reflect.Modifier;

/**
 * Builds one public static inner subclass of SorterBase per list type, enclosing class and compare
 * function. Every sort call with the same key reuses that class.
 */
public class SorterGen {
    private final CListType listType;
    private final CFieldDecl field;

    private final InnerClassDecl sorterClass;

    private final String uniqueID;

    // optional comparison function to use
    private CFieldDecl cmpFunctionField;

    public static CValue sort(GenerationContext genCtxt, CValue v, CValue ascending) {
        return sort(genCtxt, v, ascending, null);
    }

    /**
     * Generates code that copies the list passed into a new temporary list
     * and sorts that copy in place (see {@link #inplaceSort}).
     *
     * @param genCtxt genCtxt
     * @param v list for sorting
     * @param ascending CValue for ascending expression
     * @param cmpFunction a function or null
     * @return the sorted copy of the list
     */
    public static CValue sort(GenerationContext genCtxt, CValue v, CValue ascending, CExpr cmpFunction) {
        assert ascending.getType() instanceof CBoolType;
        assert (v.getType().isList()) : "expected list but got " + v;
        CListType listType = (CListType)v.getType();
        // create temporary array variable to copy initial array to
        CVarDecl temp = new CVarDecl(listType, genCtxt);
        // Sorting a copy leaves the caller's list unchanged.
        listType.generateNewArrays(temp, listType.getLength(v), genCtxt);
        listType.generateArrayCopy(genCtxt, v, CG.literal(0), temp, CG.literal(0), listType.getLength(v));

        return inplaceSort(genCtxt, temp, ascending, cmpFunction);
    }

    /**
     * Generate call code for sorter class
     * @param genCtxt genCtxt
     * @param v actually used array value
     * @param ascending should sort in ascending order
     * @return same (called _inplace_) array
     */
    public static CValue inplaceSort(GenerationContext genCtxt, CValue v, CValue ascending) {
        return inplaceSort(genCtxt, v, ascending, null);
    }


    /**
     * Generate call code for the sorter class with a custom compare callback.
     *
     * @param genCtxt genCtxt to generate into.
     * @param v array value to sort.
     * @param ascending Indicates if sort should be ascending (true) or descending (false)
     * @param cmpFunction custom compare function or null to use default comparison.
     * @return resulting list value
     */
    public static CValue inplaceSort(GenerationContext genCtxt, CValue v, CValue ascending, CExpr cmpFunction) {
        assert ascending.getType() instanceof CBoolType;
        assert (v.getType().isList()) : "expected list but got " + v;
        CListType listType = (CListType)v.getType();
        TopClassDecl topClassDecl = genCtxt.getEnclosingClass().getTopClassDecl();

        // Check if we have compiled a sorter object yet, creating it if not
        String property = generateUniqueID(listType, topClassDecl, cmpFunction);
        // The generated class is cached as a property on the top class, so it is added only once
        // per key.
        SorterGen sorter = (SorterGen)topClassDecl.getProperty(property);
        if (null == sorter) {
            sorter = new SorterGen(listType, topClassDecl, cmpFunction);
            topClassDecl.setProperty(property, sorter);
        }

        // Create an instance of the Sorter class and initialize it
        VarDecl s = new VarDecl(sorter.getType(), null, new New(sorter.getType(), ascending.toExternalExpression(genCtxt)));
        genCtxt.add(s);
        // The length is evaluated once into a local before sort is called.
        VarDecl len = new VarDecl(int.class, null, listType.getLength(v));
        genCtxt.add(len);

        // Assign the array to sort to the internal field in the sorter auxiliary class
        CLValue toSort = sorter.field.select(s.ref());
        toSort.assignFrom(genCtxt, v);

        // Assign comparison expression to class field, if present.
        if (null != cmpFunction) {
            // The function value is assigned on each call because the generated class is shared by
            // all call sites with the same key.
            sorter.cmpFunctionField.select(s.ref()).assignFrom(genCtxt, cmpFunction.calculate(genCtxt));
        }

        // Call the inner class sort() method.
        genCtxt.add(s.call("sort", CG.literal(0), len));

        // This is the sorter's field, holding the same array as v, now sorted in place.
        return toSort; // return sorted array
    }

    /**
     * getType
     * @return the type for the created Sorter
     */
    private Type getType() {
        return sorterClass.getType();
    }

    /**
     * Generates MD5 HASH for string passed
     * @param seed string seed
     * @return md5 hash for the string passed
     */
    private static String getMD5(String seed) {
        Md5Helper md5 = new Md5Helper();
        md5.update(seed);
        return md5.toHexString();
    }

    // prefix for the sorter classes generated
    private static final String SORTER_CLASS_KEY_PREFIX = "SORTER_KEY_";

    public static String generateUniqueID(CListType type, TopClassDecl topClass, CExpr cmpFunc) {
        // Combines the string forms of the type, top class and function; a null function
        // contributes "null". The result is an MD5 hex string with the prefix added. Functions
        // whose string forms match share one class.
        return AppGenUtil.mangleWithPrefix(SORTER_CLASS_KEY_PREFIX, getMD5(type.toString() + topClass + cmpFunc));
    }

    public String getUniqueID() {
        return uniqueID;
    }

    private SorterGen(CListType type, TopClassDecl topClass, CExpr cmpFunction) {
        this.listType = type;

        // Create a new auxiliary class as a subclass of SorterBase with the generated key
        this.sorterClass = new InnerClassDecl(topClass, uniqueID = generateUniqueID(type, topClass, cmpFunction), Modifier.PUBLIC | Modifier.STATIC, SorterBase.class);
        topClass.add(sorterClass);

        // constructor
        final VarDecl reverse = new VarDecl(boolean.class);
        final MethodDecl ctor = new MethodDecl(sorterClass.getInnerClassSimpleName(), Modifier.PUBLIC, (Class<?>) null, new VarDecl[]{reverse});
        // The constructor's only job is to forward the flag to the SorterBase constructor.
        ctor.add(new CallConstructor.CallSuper(reverse));
        this.sorterClass.add(ctor);

        // Create field for array to sort
        field = new CFieldDecl(Location.NOWHERE, type, Modifier.PUBLIC);
        // This field is public so generated call sites can assign the list to sort before calling
        // sort.
        field.add(this.sorterClass);

        // Create field for optional comparison function to use.
        if (null != cmpFunction) {
            // Exists only when a function is given; genCompareMethod uses its nullness to choose
            // between the function call and compareTo.
            cmpFunctionField = new CFieldDecl(Location.NOWHERE, cmpFunction.getType(), Modifier.PUBLIC);
            cmpFunctionField.add(this.sorterClass);
        }

        // Must run after the fields are set up, since both methods select field and compareImpl
        // checks cmpFunctionField.
        genSwapMethod();
        genCompareMethod();
    }

    /**
     * public void swapImpl(int l, int r) {
     *     var_decl elem_type temp = arr[l];
     *     arr[l] = arr[r];
     *     arr[r] = temp;
     * }
     */
    private void genSwapMethod() {
        VarDecl l = new VarDecl(int.class, "l");
        VarDecl r = new VarDecl(int.class, "r");
        MethodDecl res = new MethodDecl("swapImpl", Modifier.PUBLIC, void.class, new VarDecl[]{l, r});
        sorterClass.add(res);

        GenerationContext resCtxt = new GenerationContext(res, sorterClass);
        final CVarDecl temp = new CVarDecl(Location.NOWHERE, listType.getElementType(), resCtxt);

        CLValue lhs = listType.getElementLValue(field.select(new This()), l);
        CLValue rhs = listType.getElementLValue(field.select(new This()), r);
        // Classic three-step swap through a local of the element type.
        temp.assignFrom(resCtxt, lhs);
        lhs.assignFrom(resCtxt, rhs);
        rhs.assignFrom(resCtxt, temp);
    }

    /**
     * A method that generates code:
     *   public int compareImpl(int l, int r) {
     *      elem_type lhs = arr[l];
     *      elem_Type rhs = arr[r];
     *      return lhs.compareTo(rhs);
     *   }
     * or, with a comparison function, returns (int) function(lhs, rhs).
     */
    private void genCompareMethod() {
        final VarDecl l = new VarDecl(int.class, "l");
        final VarDecl r = new VarDecl(int.class, "r");
        final MethodDecl res = new MethodDecl("compareImpl", Modifier.PUBLIC, int.class, new VarDecl[]{l, r});
        sorterClass.add(res);
        // Declared because the element comparison or the user function can raise EvalException.
        res.addThrows(EvalException.class);

        final GenerationContext resCtxt = new GenerationContext(res, sorterClass);

        final CValue lhs = listType.getElementValue(field.select(new This()), l);
        final CValue rhs = listType.getElementValue(field.select(new This()), r);

        Expr compareToExpr = null;

        if (null == cmpFunctionField) {
            compareToExpr  = lhs.compareToExpr(rhs, resCtxt);
        } else {
            // Call the compare method on the provided function as return(function(lhs, rhs)).
            final CValue [] args = { lhs, rhs };
            CFunctionCallExpr fCall = new CFunctionCallExpr(Location.NOWHERE, cmpFunctionField.selectThis(), args);
            // Careful to cast the expressions to int for the return statement as the expression may be any comparable type.
            compareToExpr = new Cast(Type.INT, fCall.calculate(resCtxt).toExternalExpression(resCtxt));
        }

        resCtxt.add(new Return(compareToExpr));
    }
}
