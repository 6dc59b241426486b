/*
 * Generates code for the expression language's list functions and helpers. Each operation first
 * gets a score through score and scoreRemainder, where Long.MAX_VALUE rejects the argument list,
 * and then instantiate builds an expression node. That node's calculateImpl emits the code through
 * a GenerationContext and returns the variable that holds the result. There are four groups: scans
 * that look for an element, ops that build a modified copy of a list, ops that map one list to
 * another, and static helpers that check lengths, pad lists, wrap an argument as a function or
 * shuffle a list.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.For;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FormatExpr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.SorterGen;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Base class for functions that operate on lists of any element type. The
 * first argument is always a list; subclasses validate the remaining
 * arguments and generate the code for the operation.
 * <p/>
 * Also includes common code generation utilities for list functions.
 */
public abstract class CAnyListOp extends COp {

    /**
     * Finds one list type that all arguments can widen to, or returns null when none exists or
     * every argument was skipped. Arguments typed as null, and lists whose element type is the
     * null type, do not count. For example, with (null, list A, list B) the first is skipped, A is
     * taken as is, and A and B are then merged.
     */
    protected static CListType getSuperType(TypedExpr... exps) {
        // Stays null until the first argument that counts, so an input where every argument is
        // skipped returns null.
        CListType ret = null;
        for (TypedExpr exp : exps) {
            CType typ = exp.getType();
            if (typ instanceof CNullType) {
                continue; // if the arg may be null, ignore it
            }
            // Only checked when assertions are enabled; otherwise a non-list type fails at the
            // cast just below with a ClassCastException.
            assert typ.isList() : "expecting a list but got " + typ;
            if (((CListType) typ).getElementType() instanceof CNullType) {
                continue;
            }
            // The first argument that counts is taken as the starting candidate without any
            // coercion check.
            if (ret == null) {
                ret = (CListType) typ;
            } else {
                try {
                    // Both list types become throwaway fields so that SchemaUtil can work out
                    // their superset under SUPERSET coercion; the merged field is turned back into
                    // a CType for the next round.
                    Schema.Field f = SchemaUtil.superSetField(typ.createField("dummy"),
                            ret.createField("dummy"), EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), null);
                    // No superset for this pair means none exists for the whole set, so the search
                    // stops here.
                    if (f == null) {
                        return null;
                    }
                    ret = (CListType) CUtil.toCType(f);
                } catch (SemanticValidationException ex) {
                    return null; // Unable to find a super type
                }
            }
        }
        return ret;
    }

    /**
     * Adds a branch to the given If that throws EvalException when expr is below zero. The message
     * text is fixed at generation time, with argName in place of {0} and functionName in place of
     * {1}.
     */
    public static void genCheckNegative(If ifStmt, Expr expr, String argName, String functionName) {
        Expr errCond = Op.LT_0(expr);
        Block errBlock = ifStmt.addCondition(errCond);
        errBlock.add(new Throw(EvalException.class, CG.literal(
                Msg.format("In function {1}: {0} cannot be less than 0", argName, functionName))));
    }

    /**
     * Adds a branch that throws when expr is strictly greater than len, so a value equal to the
     * length passes this check. Unlike genCheckNegative, the message is built in the generated
     * code, so the actual value and length appear in it; the pattern indexes expr, len, argName
     * and functionName as {0} to {3}.
     */
    public static void genCheckLength(If ifStmt, Expr expr, Expr len, String argName, String functionName) {
        Expr errCond = Op.GT(expr, len);
        Block errBlock = ifStmt.addCondition(errCond);
        errBlock.add(new Throw(EvalException.class, new FormatExpr(
                "In function {3}: {2} ({0}) cannot exceed the list length ({1,number,#})", 
                expr, len, CG.literal(argName), CG.literal(functionName))));
    }

    /**
     * The first argument must be a list; only then does scoreRemainder judge the rest.
     * Long.MAX_VALUE is the rejection value used throughout this file.
     */
    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length >= 1 && args[0].getType().isList()) {
            return scoreRemainder(args, canCoerceAll);
        }
        return Long.MAX_VALUE;
    }

    // list is validated at this point
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
        // By default only the list on its own is accepted, with score 0. Subclasses that take more
        // arguments override this.
        if (args.length == 1) {
            return 0;
        }
        return Long.MAX_VALUE;
    }

    /**
     * Base class for functions that scan a list for an element, with an
     * optional start offset.
     */
    static public abstract class ScanFunc extends CAnyListOp {

        /**
         * Type of the result variable and of the node; it must be able to hold what assignDefault
         * and assignResult store.
         */
        protected abstract CType getReturnType();

        /**
         * Default on a match: store the index of the matching element as an INT.
         */
        protected void assignResult(GenerationContext foundBlock, CVarDecl res, VarDecl elementIndex) {
            CType.INT.assignValue(foundBlock, res, elementIndex, CG.literal(false));
        }

        /**
         * Hook for the branch where the list or the offset is null. Doing nothing leaves whatever
         * assignDefault stored.
         */
        protected void onNull(CVarDecl res, GenerationContext genCtxt) {
            // Do nothing
        }

        /**
         * The next three hooks describe the loop: by default it starts at 0, runs while index <
         * length and counts up. LastIndexFunc turns it around.
         */
        protected Expr getIncr(VarDecl elementIndex) {
            return Op.PREINCR(elementIndex);
        }

        protected Expr getCondition(VarDecl listLen, VarDecl elementIndex) {
            return Op.LT(elementIndex, listLen);
        }

        /**
         * Used only when no offset argument is given; an offset always sets the start.
         */
        protected Expr getStartVal(VarDecl listLen) {
            return CG.literal(0);
        }

        /**
         * Value the result has when nothing matches, and also in the null branch unless onNull
         * changes it. Here that value is null.
         */
        protected void assignDefault(GenerationContext genCtxt, CVarDecl res) {
            res.setNull(genCtxt);
        }

        /**
         * Scores a copy of the arguments, so the caller's array is never reordered.
         */
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Subclasses may swap the first two elements for purposes of
            // scoring -- this allows both argument orders to be supported
            // without having two modes of scoring.
            return super.score(maybeFlip(args, new TypedExpr[args.length]), canCoerceAll);
        }

        /**
         * The default keeps the order unchanged. dest must be at least as long as args. Overrides
         * must undo themselves when applied twice, because instantiate and
         * copyWithDifferentChildren apply the flip again.
         */
        protected <T> T[] maybeFlip(T[] args, T[] dest) {
            System.arraycopy(args, 0, dest, 0, args.length);
            return dest;
        }

        /**
         * Accepts (list, needle) or (list, needle, offset). The needle and the element type must
         * share a loose supertype. The offset must coerce to INT, but what that coercion costs is
         * not added: any match scores 0.
         */
        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 2 && args.length != 3) {
                return Long.MAX_VALUE;
            }

            CType elementType = ((CListType) args[0].getType()).getElementType();
            CType compareType = Coercer.findLooseSuperType(elementType, args[1].getType());
            if (compareType == null) {
                return Long.MAX_VALUE;
            }
            if (args.length == 3) {
                long baseScore = Coercer.rateCoercion(args[2].getType(), CType.INT);
                if (baseScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
            }
            return 0;
        }

        /**
         * Applies maybeFlip again so that for ContainsFlipFunc the (needle, list) call order
         * becomes (list, needle). The compare type is worked out again as in scoreRemainder. The
         * list is then coerced to a list of that type so that each element and the needle are
         * compared as the same type.
         */
        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] argsMaybeFlip) throws ExprException {
            // undo the swap from score, now for real
            AggregateExpr[] args = maybeFlip(argsMaybeFlip, new AggregateExpr[argsMaybeFlip.length]);
            CListType rawListType = (CListType) args[0].getType();
            CType rawElementType = rawListType.getElementType();
            CType compareType = Coercer.findLooseSuperType(rawElementType, args[1].getType());
            CListType coercedListType = CListType.forType(compareType);
            CType resType = getReturnType();
            CExpr ret = new ListScanFunction(getFunctionName(), loc, ctxt, resType, args, coercedListType, loc, compareType, resType);
            return ret;
        }

        /**
         * Generated scan node. Its children are kept in list-first order: list, needle, then an
         * optional offset.
         */
        public final class ListScanFunction extends InstanceNamedCFunction {
            private final CListType coercedListType;


            private final Location loc;


            private final CType compareType;


            private final CType resType;


            /**
             * Kept so that copyWithDifferentChildren can call instantiate again with the same
             * context.
             */
            private final ExprContext ctxt;


            public ListScanFunction(String name,
                    Location loc, ExprContext ctxt,
                    CType type,
                    AggregateExpr[] children,
                    CListType coercedListType, Location scanLocation,
                    CType compareType,
                    CType resType) {
                super(name, loc, type, children);
                this.coercedListType = coercedListType;
                this.loc = scanLocation;
                this.compareType = compareType;
                this.resType = resType;
                this.ctxt = ctxt;
            }

            public AggregateExpr getNeedle() {
                return getRightChild();
            }

            public AggregateExpr getHaystack() {
                return getLeftChild();
            }

            // Subclasses of ScanFunc can swap the list and the needle by
            // overriding maybeFlip, so copies go through instantiate.
            @Override
            public final AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                // instantiate expects the arguments in the caller's order, so the stored
                // list-first children are flipped back first. For the swapping flip, swapping
                // twice returns to the stored order.
                AggregateExpr[] childArray = ScanFunc.this.maybeFlip(children.toArray(new AggregateExpr[children.size()]),
                        new AggregateExpr[children.size()]);
                return ScanFunc.this.instantiate(getLocation(), ctxt, childArray);
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // The needle is coerced to compareType. Null checks are generated only for the
                // list and the offset, never for the needle.
                CValue list = Coercer.coerce(getChild(0), coercedListType).calculate(genCtxt);
                CValue needle = Coercer.coerce(getChild(1), compareType).calculate(genCtxt);
                CValue offset;
                if (getChildCount() == 3) { // The offset is always position 2 in the child list.
                    offset = Coercer.coerce(getChild(2), CType.INT).calculate(genCtxt);
                } else {
                    offset = null;
                }
                // Declared before the null check so that both branches assign the same variable:
                // null for indexof and lastindexof, false for contains.
                CVarDecl res = new CVarDecl(loc, resType);
                res.add(genCtxt);
                ScanFunc.this.assignDefault(genCtxt, res);
                Expr nullExpr = list.nullExpr();
                if (offset != null) {
                    nullExpr = Op.OR(nullExpr, offset.nullExpr());
                }

                // The code below runs only when neither the list nor the offset is null; the null
                // branch only gets onNull.
                genCtxt = genCtxt.startIf(nullExpr);
                ScanFunc.this.onNull(res, genCtxt);
                genCtxt = genCtxt.addElse();

                VarDecl listLen = coercedListType.createLengthInElementsDecl(list, genCtxt);

                VarDecl elementIndex = new VarDecl(Type.INT);
                genCtxt.add(elementIndex);

                Expr startVal;
                if (offset != null) {
                    // An explicit offset replaces getStartVal for both scan directions. It is
                    // passed through normalizeIndex rather than used raw, and lastindexof counts
                    // down from that position.
                    startVal = coercedListType.normalizeIndex(list, CType.INT.value(offset));
                } else {
                    startVal = ScanFunc.this.getStartVal(listLen);
                }

                Expr condition = ScanFunc.this.getCondition(listLen, elementIndex);
                Expr incr = ScanFunc.this.getIncr(elementIndex);

                // Found flag. It is part of the loop condition, so the scan stops after the first
                // match. The increment still runs once after a match, so the loop index is one
                // step past it; that is why assignResult reads the index inside the match branch.
                // Example: [5,7,7] with needle 7 gives indexof 1 and lastindexof 2.
                VarDecl eq0 = new VarDecl(Type.BOOLEAN, CG.unique("exprEq0"), CG.BOOL_FALSE);
                genCtxt.add(eq0);
                For forLoop = new For(elementIndex.assign(startVal), Op.AND(Op.NOT(eq0), condition), incr);
                genCtxt.add(forLoop);

                GenerationContext forCtxt = genCtxt.push(forLoop);
                CValue elementValue = coercedListType.getElementValue(list, elementIndex);
                Expr compareToExpr = elementValue.compareToExpr(needle, forCtxt);

                // A compareTo result of zero counts as equal; the comparison's setup code goes
                // inside the loop body.
                forCtxt = forCtxt.startIf(Op.EQ_0(compareToExpr));
                ScanFunc.this.assignResult(forCtxt, res, elementIndex);
                forCtxt.add(eq0.assign(CG.BOOL_TRUE));
                forCtxt = forCtxt.endIf();
                genCtxt = genCtxt.endIf();

                return res;
            }

            public ScanFunc getOp() {
                return ScanFunc.this;
            }

        }

    }

    /**
     * Same as contains, except the caller gives the needle first and the list second.
     */
    public static class ContainsFlipFunc extends ContainsFunc {

        // Swap the first two elements
        @Override
        protected <T> T[] maybeFlip(T[] args, T[] dest) {
            // Copies all arguments, then swaps positions 0 and 1, so (needle, list) becomes (list,
            // needle). Swapping again undoes it.
            System.arraycopy(args, 0, dest, 0, args.length);
            dest[0] = args[1];
            dest[1] = args[0];
            return dest;
        }

    }

    /**
     * Boolean scan: false if nothing matches, true on a match, null when the list is null.
     */
    public static class ContainsFunc extends ScanFunc {

        @Override
        protected void assignResult(GenerationContext foundBlock, CVarDecl res,
                VarDecl elementIndex) {
            CType.BOOL.assign(foundBlock, res, CValue.literal(true));
        }

        @Override
        protected void assignDefault(GenerationContext genCtxt, CVarDecl res) {
            CType.BOOL.assign(genCtxt, res, CValue.literal(false));
        }

        @Override
        protected CType getReturnType() {
            return CType.BOOL;
        }

        @Override
        protected void onNull(CVarDecl res, GenerationContext genCtxt) {
            // Overrides the default false, so a null list gives null rather than false.
            res.setNull(genCtxt);
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Contains takes no offset, so a third argument is refused here. The two-argument case
            // is then checked by ScanFunc.
            if (args.length > 2) {
                return Long.MAX_VALUE;
            }

            return super.scoreRemainder(args, canCoerceAll);
        }

        @Override
        protected String getFunctionName() {
            return "contains";
        }

    }

    /**
     * Uses every default: it scans up from 0 or from the offset, gives the first matching index,
     * or gives null if there is none.
     */
    public static class FirstIndexFunc extends ScanFunc {

        @Override
        protected CType getReturnType() {
            return CType.INT;
        }

        @Override
        protected String getFunctionName() {
            return "indexof";
        }
    }

    public static class LastIndexFunc extends ScanFunc {

        @Override
        protected Expr getStartVal(VarDecl listLen) {
            // Starts at the last index. For an empty list that is -1, so the loop body never runs
            // and the result stays null.
            return Op.SUBSTRACT(listLen, CG.literal(1));
        }

        @Override
        protected Expr getCondition(VarDecl listLen, VarDecl elementIndex) {
            return Op.GTE(elementIndex, CG.literal(0));
        }

        @Override
        protected Expr getIncr(VarDecl elementIndex) {
            return Op.PREDECR(elementIndex);
        }

        @Override
        protected CType getReturnType() {
            return CType.INT;
        }

        @Override
        protected String getFunctionName() {
            return "lastindexof";
        }
    }

    /**
     * Base class for functions that produce a modified copy of a list, such
     * as replacing, removing, inserting or prepending an element.
     */
    public static abstract class ModifyListOp extends CAnyListOp {

        /**
         * Replaces the element at pos; the result has the same length. Example: len 5, pos 2
         * copies indices 0 and 1, writes the new element at 2, then copies the 5-2-1 = 2 elements
         * at 3 and 4 to the same positions. pos must be strictly below len.
         */
        public static final CAnyListOp.ModifyListOp SET = new CAnyListOp.ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "replaceelement";
            }

            @Override
            protected boolean hasElementArg() {
                return true;
            }

            @Override
            protected boolean hasPositionArg() {
                return true;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return false;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, final CListType listType, CVarDecl res, Expr pos, Expr len, CValue argList, CValue argElement) {
                // The copy calls below take, in order, the context, source, source start, target,
                // target start and element count.
                listType.generateNewArrays(res, len, genCtxt);

                // Copy left (0 .. pos) side.
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(0), pos);

                // Assign in new element.
                listType.getElementLValue(res, pos).assignFrom(genCtxt, argElement);

                // Copy right side (pos+1 .. len - (pos + 1))
                listType.generateArrayCopy(genCtxt, argList, Op.ADD(pos, CG.literal(1)), res, Op.ADD(pos, CG.literal(1)), Op.SUBSTRACT(Op.SUBSTRACT(len, pos), CG.literal(1)));
            }

        };

        /**
         * Drops the element at pos, giving a list one shorter. Example: len 5, pos 1 copies
         * element 0, then copies the 5-1-1 = 3 elements from 2 to 4 down into 1 to 3 of the
         * result.
         */
        public static final CAnyListOp.ModifyListOp REMOVE = new CAnyListOp.ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "removeelement";
            }

            @Override
            protected boolean hasElementArg() {
                return false;
            }

            @Override
            protected boolean hasPositionArg() {
                return true;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return false;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, final CListType listType, CVarDecl res, Expr pos, Expr len, CValue argList, CValue argElement) {
                listType.generateNewArrays(res, Op.SUBSTRACT(len, CG.literal(1)), genCtxt);

                // Copy left (0 .. pos) side.
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(0), pos);

                // Copy right side (pos+1 .. len - (pos+1))
                listType.generateArrayCopy(genCtxt, argList, Op.ADD(pos, CG.literal(1)), res, pos, Op.SUBSTRACT(Op.SUBSTRACT(len, pos), CG.literal(1)));
            }

        };

        /**
         * Adds the element in front. It takes no position argument, so pos arrives as null and is
         * never used; the result has len+1 elements with the old ones moved up by one.
         */
        public static final CAnyListOp.ModifyListOp PREPEND = new CAnyListOp.ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "prepend";
            }

            @Override
            protected boolean hasElementArg() {
                return true;
            }

            @Override
            protected boolean hasPositionArg() {
                return false;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return false;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, final CListType listType, CVarDecl res, Expr pos, Expr len, CValue argList, CValue argElement) {
                listType.generateNewArrays(res, Op.ADD(len, CG.literal(1)), genCtxt);

                // Assign in new element at 0.
                listType.getElementLValue(res, CG.literal(0)).assignFrom(genCtxt, argElement);

                // Copy list (0 .. length) side to (1 .. length)
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(1), len);

            }

        };

        /**
         * Inserts the element before position pos. pos may equal len, which appends. Example: len
         * 3, pos 3 copies elements 0 to 2, writes the new element at 3, then copies 3-3 = 0 more.
         */
        public static final CAnyListOp.ModifyListOp INSERT = new CAnyListOp.ModifyListOp() {

            @Override
            protected String getFunctionName() {
                return "insertelement";
            }

            @Override
            protected boolean hasElementArg() {
                return true;
            }

            @Override
            protected boolean hasPositionArg() {
                return true;
            }

            @Override
            protected boolean allowPositionArgToEqualLength() {
                return true;
            }

            @Override
            protected void genFinalResult(GenerationContext genCtxt, final CListType listType, CVarDecl res, Expr pos, Expr len, CValue argList, CValue argElement) {
                listType.generateNewArrays(res, Op.ADD(len, CG.literal(1)), genCtxt);

                // Copy left (0 .. pos) side.
                listType.generateArrayCopy(genCtxt, argList, CG.literal(0), res, CG.literal(0), pos);

                // Assign in new element.
                listType.getElementLValue(res, pos).assignFrom(genCtxt, argElement);

                // Copy right side (pos..len - pos)
                listType.generateArrayCopy(genCtxt, argList, pos, res, Op.ADD(pos, CG.literal(1)), Op.SUBSTRACT(len, pos));
            }

        };

        /**
         * When true, the bounds check also accepts a position equal to the list length; only
         * INSERT sets it.
         */
        protected abstract boolean allowPositionArgToEqualLength();

        protected abstract boolean hasElementArg();

        protected abstract boolean hasPositionArg();

        /**
         * Fills res, which is still unallocated, inside the branch where the list and position are
         * non-null and the bounds checks do not fire. pos is the normalized position variable, or
         * null when hasPositionArg is false. len holds the input length.
         */
        protected abstract void genFinalResult(GenerationContext genCtxt, final CListType listType, CVarDecl res, Expr pos, Expr len, CValue argList, CValue argElement);

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Expected arity and order are list, then position (if any), then element (if any).
            // For example, prepend takes 2 arguments and insertelement takes 3.
            int argCount = 1 + (hasElementArg() ? 1 : 0) + (hasPositionArg() ? 1 : 0);
            if (args.length != argCount) {
                return Long.MAX_VALUE;
            }
            int argOffset = 0;

            final CListType listType = (CListType) args[argOffset].getType();
            argOffset++;

            long partScore;
            long totalScore = 0;
            // The score is the sum of the coercion ratings for the position to INT and for the
            // element to the list's element type; either one failing rejects the whole call.
            if (hasPositionArg()) {
                partScore = Coercer.rateCoercion(args[argOffset].getType(), CType.INT);
                if (partScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                totalScore += partScore;
                argOffset++;
            }

            if (hasElementArg()) {
                partScore = Coercer.rateCoercion(args[argOffset].getType(), listType.getElementType());
                if (partScore == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                totalScore += partScore;
                argOffset++;
            }

            return totalScore;
        }

        @Override
        public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The result has the same list type as the input, and the element is coerced to that
            // type's element type.
            final CListType listType = (CListType) args[0].getType();
            final CType elementType = listType.getElementType();

            CExpr ret = new CopBasedCExpr(loc, ctxt, listType, args) {
                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    int argOffset = 0;
                    CValue list = getChild(argOffset).calculate(genCtxt);
                    argOffset++;

                    CValue pos = null;
                    CValue val = null;

                    // Children are read in the same position-then-element order that
                    // scoreRemainder checked.
                    if (ModifyListOp.this.hasPositionArg()) {
                        pos = Coercer.coerce(getChild(argOffset), CType.INT).calculate(genCtxt);
                        argOffset++;
                    }

                    if (ModifyListOp.this.hasElementArg()) {
                        val = Coercer.coerce(getChild(argOffset), elementType).calculate(genCtxt);
                        argOffset++;
                    }

                    // A null list or a null position makes the result null. A null element is not
                    // part of this check.
                    Expr nullExpr = list.nullExpr();
                    if (pos != null) {
                        nullExpr = Op.OR(nullExpr, pos.nullExpr());
                    }

                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, nullExpr, res);

                    VarDecl len = new VarDecl(Type.INT, null, listType.getLength(list));
                    nonNullCtxt.add(len);

                    VarDecl posVar = null;

                    GenerationContext resCtxt;
                    if (pos != null) {
                        // The normalized position is what the copies use. checkBounds gets both it
                        // and the raw value, plus whether a position equal to the length is
                        // allowed.
                        posVar = new VarDecl(Type.INT, null, listType.normalizeIndex(list, CType.INT.value(pos)));
                        nonNullCtxt.add(posVar);

                        If boundChecks = new If().addTo(nonNullCtxt);
                        listType.checkBounds(boundChecks, list, posVar, CType.INT.value(pos), ModifyListOp.this.allowPositionArgToEqualLength());
                        // The result is built in the else block of the bounds checks, so the copy
                        // runs only when none of their conditions hold.
                        resCtxt = nonNullCtxt.push(boundChecks.getElseBlock());
                    } else {
                        resCtxt = nonNullCtxt;
                    }

                    ModifyListOp.this.genFinalResult(resCtxt, listType, res, posVar, len, list, val);

                    return res;
                }

            };
            return ret;
        }

    }

    /**
     * Base class for functions that take a single list and produce a list of
     * the same type, or null if the input list is null.
     */
    static public abstract class UnaryListOp extends CAnyListOp {

        /**
         * The unary ops below map a list to a list of the same type. genHandleNullCase makes a
         * null input give a null result, so each genNonNullCase only deals with a non-null list.
         */
        public static CAnyListOp.UnaryListOp SORT = new CAnyListOp.UnaryListOp() {

            @Override
            protected String getFunctionName() {
                return "sort";
            }

            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                res.assignFrom(nonNullCtxt, SorterGen.sort(nonNullCtxt, list, CValue.literal(true)));
            }
        };

        /**
         * Sorts first so that equal elements end up next to each other, then compacts them in the
         * sorted list, with resPos as the write position and index as the read position. Only the
         * first resPos elements are copied into the result.
         */
        public static CAnyListOp.UnaryListOp UNIQUE = new CAnyListOp.UnaryListOp() {
            @Override
            protected String getFunctionName() {
                return "unique";
            }

            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                CListType listType = (CListType) list.getType();
                CValue sorted = SorterGen.sort(nonNullCtxt, list, CValue.literal(true));
                VarDecl len = new VarDecl(int.class, null, listType.getLength(list));
                nonNullCtxt.add(len);

                VarDecl resPos = new VarDecl(int.class, null, CG.literal(0));
                VarDecl index = new VarDecl(int.class, null, CG.literal(0));
                nonNullCtxt.add(resPos);
                nonNullCtxt.add(index);
                While outer = new While(Op.LT(index, len));
                nonNullCtxt.add(outer);

                // A copy is needed only once a duplicate has been skipped and the write position
                // falls behind the read position.
                If indexEqCheck = new If().addTo(outer);
                Block indexNeqBlock = indexEqCheck.addCondition(new Op.NotEqual(index, resPos));
                listType.getElementLValue(sorted, resPos).assignFrom(indexNeqBlock, listType.getElementValue(sorted, index));

                outer.add(Op.PREINCR(index));

                // Skips every element equal to the one just kept at resPos. Example: sorted
                // [1,1,2,3,3] keeps 1, 2 and 3, so resPos ends at 3.
                While inner = new While(Op.LT(index, len));
                outer.add(inner);
                GenerationContext innerCtxt = nonNullCtxt.push(inner);
                Expr cmp = listType.getElementValue(sorted, resPos).compareToExpr(listType.getElementValue(sorted, index), innerCtxt);
                If eqCheck = new If().addTo(inner);
                eqCheck.addCondition(Op.EQ_0(cmp)).add(Op.PREINCR(index));
                eqCheck.getElseBlock().add(new Break());

                outer.add(Op.PREINCR(resPos));

                listType.generateNewArrays(res, resPos, nonNullCtxt);
                listType.generateArrayCopy(nonNullCtxt, sorted, CG.literal(0), res, CG.literal(0), resPos);
            }
        };

        public static UnaryListOp REVERSE = new CAnyListOp.UnaryListOp() {
            @Override
            protected String getFunctionName() {
                return "reverse";
            }

            // Builds a result of the same length with res[i] = list[len - i - 1]. For example,
            // with len 4, res[0] takes list[3].
            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                CListType listType = (CListType) list.getType();

                VarDecl len = new VarDecl(Type.INT, null, listType.getLength(list));
                nonNullCtxt.add(len);
                VarDecl index = new VarDecl(Type.INT);
                nonNullCtxt.add(index);

                listType.generateNewArrays(res, len, nonNullCtxt);

                For elementLoop = CListType.createElementLoop(index, len, nonNullCtxt);
                listType.getElementLValue(res, index).assignFrom(
                        elementLoop,
                        listType.getElementValue(list, Op.SUM(len, new Op.UMinus(index), CG.literal(-1))));
            }

        };

        public static UnaryListOp FILTER_NULL = new CAnyListOp.UnaryListOp() {
            @Override
            protected String getFunctionName() {
                return "filternull";
            }

            // Works in two passes: the first counts the non-null elements to size the result, and
            // the second copies them in their original order.
            @Override
            protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
                CListType listType = (CListType) list.getType();

                VarDecl len = new VarDecl(Type.INT, null, listType.getLength(list));
                nonNullCtxt.add(len);

                VarDecl resIndex = new VarDecl(Type.INT, null, CG.literal(0));
                nonNullCtxt.add(resIndex);

                VarDecl index = new VarDecl(Type.INT);
                nonNullCtxt.add(index);
                For countLoop = CListType.createElementLoop(index, len, nonNullCtxt);

                // Adds 0 for a null element and 1 otherwise, so resIndex ends up holding the count
                // of non-null elements.
                countLoop.add(new Op.PlusAssign(resIndex, Op.TERNARY(listType.getElementValue(list, index).nullExpr(), CG.literal(0), CG.literal(1))));

                listType.generateNewArrays(res, resIndex, nonNullCtxt);
                // The counter is reset to 0 so that the copy pass can reuse it as the write
                // position.
                nonNullCtxt.add(resIndex.assign(CG.literal(0)));
                For copyLoop = CListType.createElementLoop(index, len, nonNullCtxt);
                If elemCheck = new If().addTo(copyLoop);
                CValue elementValue = listType.getElementValue(list, index);
                Block validElem = elemCheck.addCondition(Op.NOT(elementValue.nullExpr()));
                listType.getElementLValue(res, resIndex).assignFrom(validElem, elementValue);

                validElem.add(Op.PREINCR(resIndex));
            }

        };

        /**
         * Must fill res from a list that is known to be non-null; the null case has already been
         * handled.
         */
        protected abstract void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res);

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CListType listType = (CListType) args[0].getType();
            CExpr ret = new InstanceNamedCFunction(getFunctionName(), loc, listType, args) {

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue list = getOnlyChild().calculate(genCtxt);

                    CVarDecl res = new CVarDecl(getLocation(), listType, genCtxt);
                    GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, list.nullExpr(), res);

                    UnaryListOp.this.genNonNullCase(nonNullCtxt, list, res);

                    return res;
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    // Rebuilds the node by calling instantiate again on the new children, which
                    // gives it a fresh calculateImpl bound to the new list type.
                    return UnaryListOp.this.instantiate(getLocation(), ctxt, children.toArray(new AggregateExpr[children.size()]));
                }

            };
            return ret;
        }
    }

    /**
     * Lowercases each element through StrUtil.toLowerCase and writes it to a new list of the same
     * type. Like the other unary ops, it gives null for a null list.
     */
    public static UnaryListOp LOWER_LIST = new UnaryListOp() {

        @Override
        protected String getFunctionName() {
            return "lower";
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Any arguments after the list must coerce to string, but only the list alone is
            // accepted.
            for (int i = 1; i < args.length; i++) {
                TypedExpr expr = args[i];
                if (Coercer.rateCoercion(expr.getType(), CType.STRING) == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
            }
            return args.length == 1 ? 0 : Long.MAX_VALUE;
        }

        @Override
        protected void genNonNullCase(GenerationContext nonNullCtxt, CValue list, CLValue res) {
            CListType listType = (CListType) list.getType();
            VarDecl index = new VarDecl(int.class, null, CG.literal(0));
            nonNullCtxt.add(index);
            listType.generateNewArrays(res, listType.getLength(list), nonNullCtxt);

            // Walks the list's external form; each lowered value goes into a STRING variable
            // before it is stored in the result.
            nonNullCtxt = nonNullCtxt.startForEach(list.toExternalExpression(nonNullCtxt), listType.getElementType().getExternalExpressionType());
            Expr forEachElement = nonNullCtxt.getForEachElement();
            CVarDecl var = new CVarDecl(CType.STRING, null, nonNullCtxt, StrGen.toCV(CG.staticCall(StrUtil.class, "toLowerCase", forEachElement)));
            // index advances with the for-each, so each lowered value is written to the result at
            // the position of the element it came from.
            listType.getElementLValue(res, index).assignFrom(nonNullCtxt, var);
            nonNullCtxt.add(Op.PREINCR(index));
            nonNullCtxt = nonNullCtxt.endForEach();
        }
    };

    /**
     * Evaluates the list arguments and generates a check that all non-null
     * lists have the same length, which is stored in lengthVar (-1 if all
     * lists are null).
     */
    public static CValue[] genCheckListArgsLengthsEqual(GenerationContext genCtxt,
            AggregateExpr[] args, int startIndex, int endIndex, VarDecl lengthVar) {
        // endIndex is exclusive, so this evaluates args[startIndex] up to args[endIndex - 1], in
        // order, and returns their values. lengthVar must already be declared by the caller; it is
        // set to -1 here.
        int numLists = endIndex - startIndex;
        CValue retLists[] = new CValue[numLists];
        genCtxt.add(lengthVar.assign(CG.literal(-1)));
        for (int i = 0; i < numLists; i++) {
            retLists[i] = args[i + startIndex].calculate(genCtxt);
            // The nested ifs close again at the end of each pass, so every list is evaluated
            // outside the previous list's branches. Example: lengths null, 3, 3 give lengthVar 3;
            // lengths 3 and 4 throw.
            genCtxt = genCtxt.startIf(Op.NOT(retLists[i].nullExpr()));
            VarDecl currLength = new VarDecl(Type.INT, CG.unique("currLen")).addTo(genCtxt);
            genCtxt.add(currLength.assign(((CListType) retLists[i].getType()).getLength(retLists[i])));
            // The first non-null list sets the expected length, and each later non-null list must
            // match it.
            genCtxt = genCtxt.startIf(Op.EQ(lengthVar, CG.literal(-1)));
            genCtxt.add(lengthVar.assign(currLength));
            genCtxt = genCtxt.addElse();
            genCtxt = genCtxt.startIf(Op.NOT(Op.EQ(lengthVar, currLength)));
            genCtxt.add(new Throw(EvalException.class, "All input lists to this function must have the same length"));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
        }
        return retLists;
    }

    /**
     * Pads the shorter non-null argument lists with null elements up to the
     * length of the longest one, which is stored in maxLength.
     */
    public static CValue[] genPadShorterArgsLists(GenerationContext genCtxt,
            AggregateExpr[] args, int startIndex, int endIndex, VarDecl maxLength) {

        // The first pass stores the greatest length among the non-null lists in maxLength.
        // maxLength is only ever raised here and is never given a starting value, so the caller
        // must initialize it.
        int numLists = endIndex - startIndex;

        CValue retLists[] = new CValue[numLists];
        for (int i = 0; i < numLists; i++) {
            VarDecl currLength = new VarDecl(Type.INT, CG.unique("currLen")).addTo(genCtxt);
            retLists[i] = args[i + startIndex].calculate(genCtxt);
            genCtxt = genCtxt.startIf(Op.NOT(retLists[i].nullExpr()));
            genCtxt.add(currLength.assign(((CListType) retLists[i].getType()).getLength(retLists[i])));
            genCtxt = genCtxt.startIf(Op.LT(maxLength, currLength));
            genCtxt.add(maxLength.assign(currLength));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
        }
        for (int i = 0; i < numLists; i++) {
            VarDecl currLength = new VarDecl(Type.INT, CG.unique("currLen")).addTo(genCtxt);
            CValue currList = retLists[i];
            CListType lType = (CListType) retLists[i].getType();
            // Starts as null, so a null input list stays null in the returned array.
            CVarDecl newList = new CVarDecl(lType.getDeclType(), CG.unique("newList"), genCtxt, CValue.NULL);
            genCtxt = genCtxt.startIf(Op.NOT(retLists[i].nullExpr()));
            genCtxt.add(currLength.assign(lType.getLength(retLists[i])));
            // Only shorter lists are copied. Example: with maxLength 4, a list [a,b] becomes
            // [a,b,null,null], and a list that is already 4 long is used as it is.
            genCtxt = genCtxt.startIf(Op.LT(currLength, maxLength));
            lType.generateNewArrays(newList, maxLength.ref(), genCtxt);
            lType.generateArrayCopy(genCtxt, currList, CG.literal(0), newList, CG.literal(0), currLength.ref());
            // Fills the positions from the old length up to maxLength with null.
            GenerationContext forCtxt = genCtxt.startForCounter(currLength.ref(), maxLength.ref());
            lType.getElementLValue(newList, forCtxt.getForCounter()).assignFrom(forCtxt, CValue.NULL);
            forCtxt.endFor();
            genCtxt = genCtxt.addElse();
            newList.assignFrom(genCtxt, currList);
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
            retLists[i] = newList;
        }
        return retLists;
    }

    /**
     * Replaces one argument with a function argument.
     *
     * @param args Unchanged AggregateExpr[] set.
     * @param indexOfBuiltin Index of the argument to be replaced with a
     * function.
     * @param inputSchema The input schema of the added function.
     * @param retType The return type of the added function.
     */
    public static AggregateExpr[] convertBuiltinArgsToFunctions(AggregateExpr[] args,
            int indexOfBuiltin,
            Schema inputSchema, CType retType) {
        return convertBuiltinArgsToFunctions(args, indexOfBuiltin, new CFunctionType(inputSchema, retType));
    }

    /**
     * Version of the above function that takes an explicit
     * CFunctionType instead of requiring a new one be made.
     *
     * @param args Unchanged AggregateExpr[] set.
     * @param indexOfBuiltin Index of the argument to be replaced with a
     * function.
     * @param funcType The type of the added function.
     */
    public static AggregateExpr[] convertBuiltinArgsToFunctions(AggregateExpr[] args,
            int indexOfBuiltin,
            CFunctionType funcType) {
        // Copies the array first so that the caller's array stays unchanged; only the chosen slot
        // is replaced, by the same argument coerced to the function type. indexOfBuiltin must be a
        // valid index into args.
        AggregateExpr[] newArgs = new AggregateExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            newArgs[i] = args[i];
        }

        newArgs[indexOfBuiltin] = Coercer.coerce(args[indexOfBuiltin], funcType);
        return newArgs;
    }

    public static CValue genPermutedList(GenerationContext genCtxt, AggregateExpr list,
            AggregateExpr seed) {
        assert list.getType().isList();
        // Shuffles a copy of the list, so the original list's elements stay in their order.
        CValue original = list.calculate(genCtxt);
        CListType lType = (CListType) original.getType();
        CVarDecl newList = new CVarDecl(lType.getDeclType(), CG.unique("newList"), genCtxt, CValue.NULL);
        lType.generateNewArrays(newList, lType.getLength(original), genCtxt);
        lType.generateArrayCopy(genCtxt, original, CG.literal(0), newList, CG.literal(0), lType.getLength(original));

        Expr randomCGExpr;
        // With a seed, java.util.Random gives the same sequence for the same seed, so the
        // permutation can be repeated; without one, each run uses a new unseeded Random.
        if (seed != null) {
            randomCGExpr = new New(Random.class, false,
                    new Expr[]{seed.calculate(genCtxt).toExternalExpression(genCtxt)});
        } else {
            randomCGExpr = new New(Random.class);
        }
        VarDecl random = genCtxt.addVariable(Random.class, CG.unique("random"), randomCGExpr);

        // Forward Fisher–Yates shuffle: at each counter value i, picked is drawn from 0 to i
        // inclusive and elements i and picked are swapped. Example: for 3 elements, step 0 always
        // picks 0, step 1 picks 0 or 1, and step 2 picks 0, 1 or 2.
        genCtxt = genCtxt.startForCounter(CG.literal(0), lType.getLength(original));

        VarDecl picked = genCtxt.addVariable(int.class, CG.unique("picked"),
                random.call("nextInt", Op.ADD(genCtxt.getForCounter(), CG.literal(1))));

        CVarDecl temp = new CVarDecl(Location.NOWHERE, lType.getElementType(), genCtxt);

        CLValue lhs = lType.getElementLValue(newList, picked);
        CLValue rhs = lType.getElementLValue(newList, genCtxt.getForCounter());
        // Swaps through a temporary of the element type, because assigning one slot straight to
        // the other would lose the first value.
        temp.assignFrom(genCtxt, lhs);
        lhs.assignFrom(genCtxt, rhs);
        rhs.assignFrom(genCtxt, temp);

        genCtxt = genCtxt.endFor();
        return newList;
    }
}
