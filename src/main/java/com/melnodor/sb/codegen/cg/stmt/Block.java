/*
 * Holds an ordered list of generated statements and, when the refactor context says a method is
 * too big, splits it into sub-methods. doRefactor first creates, once per context, a stack-holder
 * class and its instance variable, and moves local variable declarations into public fields on
 * that class. refactorMethod then cuts the statements into chunks of at most the configured size;
 * each chunk becomes a public static final sub-method, and the parent list calls it. Return
 * statements are given an early-return flag by the pre-analysis visitor, so each call site checks
 * that flag and returns too. Blocks that are not split themselves are queued on the context until
 * splitting starts, and the list is rendered as a Janino block with statement sequences flattened.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.RefactorException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IRefactorable;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.IVarsContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the container, refactorable and variable-container roles over one mutable list.
 */
public class Block extends Stmt implements IStmtContainer, IRefactorable, IVarsContainer {

    private static final Logger _LOGGER = LoggerFactory.getLogger(Block.class);

    public static final Logger LOGGER = LoggerFactory.getLogger(Block.class);

    /**
     * Only the comment-and-type constructor sets this. It is read from the context's top block to
     * type value-returning chunks and the final default return.
     */
    private final Type retType;

    /**
     * Not final because refactor replaces it with the split list. The one-argument constructor
     * keeps the caller's list object itself, so later adds and refactors change that list as well.
     */
    private List<Stmt> statementList;

    /**
     * Guards refactorLocalVars so declarations are moved to stack fields at most once, however
     * often it is called.
     */
    private boolean refactoredVars = false;

    public Block() {
        this(new ArrayList<Stmt>(2));
    }

    public Block(List<Stmt> statements) {
        statementList = statements;
        retType = null;
    }
    
    public Block(String comment) {
        this();
        addComment(comment);
    }

    public Block(String cm, Type ret) {
        statementList = new ArrayList<Stmt>(2);
        addComment(cm);
        retType = ret;
    }

    /**
     * Copies into the existing list instead of replacing it, so holders of that list see the new
     * contents. Passing this block's own list clears it first and leaves it empty.
     */
    public void updateStatementList(List<Stmt> statementList) {
        this.statementList.clear();
        this.statementList.addAll(statementList);
    }

    /**
     * Replaces every top-level VarDecl in the list with what registerLocalVar returns, and leaves
     * nested blocks to their own calls. Replacements are keyed by index and written back after the
     * scan. The context's fake stack is registered only if at least one declaration was found.
     */
    static void doRefactorLocalVars(RefactorContext ctxt, List<Stmt> statementList) {

        TopClassDecl fakeStackClass = ctxt.getFakeStackClass();

        VarDecl packedVars = ctxt.getPackedVars();

        Map<Integer, Stmt> rewritten = new HashMap<Integer, Stmt>();

        int i = 0;

        for (Stmt st : statementList) {
            if (st instanceof VarDecl) {
                rewritten.put(i, registerLocalVar((VarDecl) st, fakeStackClass, packedVars));
            }
            ++i;
        }

        if (!rewritten.isEmpty()) {

            // Registered only once per context; later blocks that move locals reuse the context's
            // stack class.
            if (!ctxt.fakeStackAdded()) {
                ctxt.addFakeStack();
            }

            for (Map.Entry<Integer, Stmt> entry : rewritten.entrySet()) {
                statementList.set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns the list the caller must keep: a new parent list when this container is split,
     * otherwise the same list after its refactorable children were processed. A container that
     * isn't split moves its variables right away once the context has refactored. Otherwise it is
     * parked with addToWaitingList, and refactorVarsOnWaiters is called before every split.
     */
    static List<Stmt> doRefactor(RefactorContext ctxt, List<Stmt> statements, IVarsContainer varsContainer,
            boolean isTop) {

        if (ctxt.shouldRefactor(statements, varsContainer)) {

            // The stack class and its instance are created lazily on the first split in a context;
            // the assert checks that both are still unset together.
            if (ctxt.getPackedVars() == null) {

                assert ctxt.getFakeStackClass() == null : ctxt;

                String name = ctxt.getNameWithSignature() != null ? ctxt.getNameWithSignature() : ctxt.getName();
                
                int uniqueID = ctxt.getUniqueID();
                
                // Example: a method foo with unique id 7 gives foo_7, used for the instance
                // variable vars_foo_7 and the class header comment.
                name += "_" + uniqueID;

                // The class goes into a refactor subpackage of the top class's package. For
                // example, package a.b, containing class Foo and id 7 give
                // a.b.refactor.Foo_Stack_7.
                TopClassDecl fakeStackClass = new TopClassDecl(Type.forName(ctxt.getContainingClass().getTopClassDecl()
                        .getType().getPackage()
                        + ".refactor."
                        + ctxt.getContainingClass().getType().getLastComponent() + "_Stack_" + uniqueID), Modifier.PUBLIC, null);

                ctxt.setFakeStackClass(fakeStackClass);

                VarDecl packedVars = new VarDecl(fakeStackClass.getType(), ("vars_" + name), new New(
                        fakeStackClass.getType()));

                ctxt.setPackedVars(packedVars);

                addRefactorStackComments(ctxt, name);
            }

            // Order matters: queued containers and this one move their locals to stack fields
            // before refactorMethod moves statements into sub-methods, so the moved statements
            // refer to the shared stack instance instead of method locals.
            ctxt.refactorVarsOnWaiters();

            varsContainer.refactorLocalVars(ctxt);

            statements = refactorMethod(ctxt, statements, isTop);

        } else {

            if (ctxt.hasRefactored()) {

                varsContainer.refactorLocalVars(ctxt);

            } else {

                ctxt.addToWaitingList(varsContainer);
            }

            // Even without a split here, nested blocks and loops may exceed the limit, so each
            // refactorable child is refactored with the same context.
            for (Stmt st : statements) {
                if (st instanceof IRefactorable) {
                    ((IRefactorable) st).refactor(ctxt);
                }
            }
        }
        return statements;
    }

    /**
     * Writes header comments on the stack class naming the method, the top-level and containing
     * classes, the nesting depth and the signature-based name.
     */
    private static void addRefactorStackComments(RefactorContext context, String name) {

        final TopClassDecl klass = context.getFakeStackClass();

        assert klass != null : context;

        klass.addComment("Method name:      " + context.getName());
        klass.addComment("Top-Level Class:  " + context.getTopLevelClass().getName());
        klass.addComment("Containing Class: " + context.getContainingClass().getName());
        klass.addComment("Depth:            " + context.getLevelCount());
        klass.addComment("Signature:        " + name);
    }

    /**
     * Walks the statements once, filling chunks of up to maximumNumberOfStatements and adding a
     * sub-method call for each chunk to the returned parent list. A stay-in-parent statement or an
     * atomic breakable one closes the current chunk: the first is copied into the parent
     * unchanged, the second gets a sub-method of its own. A leading super call is removed from the
     * input list.
     */
    private static List<Stmt> refactorMethod(RefactorContext ctxt, List<Stmt> statementList, boolean isTop) {

        int stmtCount = statementList.size();

        final int maximumNumberOfStatements = ctxt.getMaximumNumberOfStatements();
        
        // Only used to flag the last chunk. For example, 25 statements with a limit of 10 give 3,
        // so the third method created counts as last. Placeholders, atomic and stay-in-parent
        // statements are not subtracted.
        final int numberMethods = stmtCount / maximumNumberOfStatements + 1;

        String topName = ctxt.getName();
                
        // Methods whose name contains fromTuple are returned unsplit, so their original list stays
        // in place.
        if (topName.contains("fromTuple")) {
            _LOGGER.debug("Skipping fromTuple.  FIX THIS - XYZ: SB-43042");
            return statementList;
        }
        
        _LOGGER.debug("Refactoring " + topName + " into " + numberMethods + " methods");
        
        List<Stmt> parentStatements = new ArrayList<Stmt>(statementList.size());

        // The top block's parent list reserves two slots. Slot 0 is later overwritten in refactor
        // with the stack instance declaration, and slot 1 takes a leading super call so that it
        // still runs first in the original method. Unused slots stay placeholders.
        if (isTop) {

            parentStatements.add(CG.EMPTY_STATEMENT);
            parentStatements.add(CG.EMPTY_STATEMENT);

            if (statementList.get(0) instanceof MethodCall.SuperMethodCall) {

                assert ((MethodCall.SuperMethodCall) statementList.get(0)).getName().equals(topName) : topName;

                parentStatements.set(1, statementList.remove(0));

                // stmtCount shrinks with the list so the loop bound stays valid.
                stmtCount--;
            }
        }

        int methodIdx = 0;

        // Set once any chunk returns a value; it is passed to the context, and refactor then
        // appends a final default return to the top block.
        boolean hasReturn = false;

        // True when the previous chunk stopped in front of a statement without consuming it. That
        // statement then opens the next chunk without being run through the pre-analysis visitor a
        // second time.
        boolean checked = false;

        // Null when the context reports pre-analysis done; both uses below are guarded by the same
        // test.
        final IStatementContainerVisitor visitor = ctxt.donePreAnalysis() ? null : new PreAnalyseVisitor(ctxt);

        for (int stmtIdx = 0; stmtIdx < stmtCount;) {

            List<Stmt> subStmts = new LinkedList<Stmt>();

            OUT: {

                Stmt atomic = null;

                Stmt stayInparent = null;

                // The chunk's return type: null for a chunk without returns, VOID for bare
                // returns, or the top block's retType once a value return is included.
                Type retType = null;

                // Placeholders are skipped without using a slot, so a chunk holds up to the limit
                // of real statements.
                IN: for (int subMethodIdx = 0; subMethodIdx < maximumNumberOfStatements && stmtIdx < stmtCount;) {

                    Stmt statement = statementList.get(stmtIdx);

                    if (statement == CG.EMPTY_STATEMENT) {
                        stmtIdx++;
                        continue;
                    }

                    if (!ctxt.donePreAnalysis() && !checked) {
                        visitor.reset();
                        visitor.visit(statement);
                    }

                    checked = false;

                    // stayInParent is tested before atomicity, so a statement that is both stays
                    // in the parent.
                    if (statement.stayInParent()) {
                        stayInparent = statement;
                        stmtIdx++;
                        break;
                    }

                    if (statement instanceof IBreakable && ((IBreakable) statement).isAtomic()) {
                        atomic = statement;
                        stmtIdx++;
                        break;
                    }

                    if (statement instanceof StmtSequence) {
                        ((StmtSequence) statement).refactorLocalVars(ctxt);
                    }

                    if (statement.hasReturn()) {

                        boolean seenBefore = retType != null;

                        // A bare return makes the chunk VOID; the assert rejects mixing it with a
                        // value return in the same chunk.
                        if (statement.getRetVal() == null) {

                            assert (retType == null) || (retType == Type.VOID) : "expected VOID, see " + retType;

                            retType = Type.VOID;

                            subStmts.add(statement);

                            subMethodIdx++;

                            stmtIdx++;

                            continue;
                        }

                        retType = ctxt.getTop().retType;

                        hasReturn = true;

                        assert retType != null : ctxt.getTop();

                        // A value-returning chunk reserves its last slot for the artificial return
                        // added in createRefactoredMethod, so a return that would fill that slot
                        // is left for the next chunk. With a limit of 10, a return arriving as the
                        // tenth statement ends the chunk at nine. If it was the chunk's first
                        // return, the chunk is reset to return nothing.
                        if (subMethodIdx != maximumNumberOfStatements - 1) {
                            subStmts.add(statement);
                            subMethodIdx++;
                            stmtIdx++;
                            continue;
                        }

                        checked = true;

                        if (!seenBefore) {
                            hasReturn = false;
                            retType = null;
                        }

                        break IN;

                    } else if (retType != null && subMethodIdx == maximumNumberOfStatements - 1) {
                        checked = true;
                        break IN;
                    } else {
                        subStmts.add(statement);
                        subMethodIdx++;
                        stmtIdx++;
                        continue;
                    }
                }

                if (!subStmts.isEmpty()) {

                    // methodIdx counts the sub-methods made so far, including atomic ones; the
                    // chunk is last once the count reaches the estimate.
                    boolean lastMethod = ++methodIdx >= numberMethods;

                    createRefactoredMethod(ctxt, lastMethod, retType, subStmts, parentStatements);
                }

                if (atomic != null) {
                    createAtomicMethod(ctxt, atomic, parentStatements);
                    methodIdx++;
                    // Leaves only the labeled block; the outer loop goes on with the next
                    // statement.
                    break OUT;
                }

                if (stayInparent != null) {

                    parentStatements.add(stayInparent);

                    // The kept statement is refactored under a pushed child context named stay
                    // plus the current index, so its own body can still be split.
                    if (stayInparent instanceof IRefactorable) {
                        ((IRefactorable) stayInparent).refactor(ctxt.push("stay" + stmtIdx, true));
                    }
                }
            }
        }

        if (hasReturn) {
            ctxt.setHasReturn();
        }

        return parentStatements;
    }

    /**
     * Puts one atomic statement alone into a void sub-method and rewrites it against its owner:
     * the containing class type for static methods, the first parameter for instance ones. Then it
     * appends a static call with computed arguments to the parent. Unlike createRefactoredMethod,
     * it adds no early-return check and does not refactor the new method further.
     */
    private static void createAtomicMethod(RefactorContext context, Stmt atomicStatement, List<Stmt> parentStatements) {

        MethodDecl meth = createSubMethod(context, Type.VOID);

        LOGGER.debug("Creating atomic method: {}", meth.getName());

        final boolean isStatic = Modifier.isStatic(context.getModifiers());

        Type type = context.getContainingClass().getType();
        Expr val = null;
        if (!isStatic) {
            type = meth.getArg(0).getType();
            val = meth.getArg(0);
        }

        if (!atomicStatement.isRefactored()) {
            atomicStatement.doRefactorStatement(context, type, val, isStatic);
        }

        meth.add(atomicStatement);

        // The call is built against the type of the class that addToClass returns.
        final Type containedType = context.addToClass(context.getContainingClass(), meth).getType();

        parentStatements.add(new StaticMethodCall(containedType, meth.getName(), context
                .computeSubMethodArgs(isStatic)));
    }

    /**
     * Moves a chunk into a new sub-method and appends its call to the parent. With no return type
     * this is a plain call; for VOID it is the call followed by if (flag) return; for a value type
     * it is tmp = call followed by if (flag) return tmp. The flag is the context's early-return
     * variable. The new method is then refactored with a child context so that it can be split
     * again.
     */
    private static void createRefactoredMethod(RefactorContext context, boolean lastMethod, final Type retType,
            List<Stmt> statements, List<Stmt> parentStatements) {

        assert !statements.isEmpty() : context;

        final VarDecl earlyReturn = retType == null ? null : context.getEarlyReturnFlag();

        MethodDecl subMethod = createSubMethod(context, retType);

        LOGGER.debug("Creating submethod: {}", subMethod.getName());

        // Whether the context already carries an artificial return; together with lastMethod it
        // decides below whether another default return is appended.
        boolean addedReturn = context.hasArtificialReturn();

        final TopClassDecl contained = context.addToClass(context.getContainingClass(), subMethod);

        final boolean isStatic = Modifier.isStatic(context.getModifiers());

        Type type;

        Expr expression;

        // Static methods rewrite statements against the top-level class type, instance methods
        // against the first parameter's type; both use the first parameter as the instance
        // expression.
        if (isStatic) {
            type = context.getTopLevelClass().getType();
            expression = subMethod.getArg(0);
        } else {

            type = subMethod.getArg(0).getType();
            expression = subMethod.getArg(0);
        }

        for (Stmt s : statements) {

            if (!s.isRefactored()) {
                s.doRefactorStatement(context, type, expression, isStatic);
            }
            subMethod.add(s);
        }

        if (retType == null) {

            parentStatements.add(new StaticMethodCall(contained.getType(), subMethod.getName(), context
                    .computeSubMethodArgs(isStatic)));

        } else {

            final Expr mcall = new StaticMethodCall(contained.getType(), subMethod.getName(), context
                    .computeSubMethodArgs(isStatic));

            if (retType == Type.VOID) {

                parentStatements.add(mcall);

                final If ifEarlyReturn = new If();

                parentStatements.add(ifEarlyReturn);

                ifEarlyReturn.addCondition(earlyReturn).add(new Return());

            } else {

                // A value chunk needs a real type for its temporary; Type.NULL or a type without
                // components raises RefactorException.
                if (retType == Type.NULL || retType.getComponents() == null) {
                    throw new RefactorException("trying to create null field as return value for " + context.getName(), (Stmt) null);
                }

                final VarDecl retVal = context.getTempVar(retType);

                parentStatements.add(retVal.assign(mcall));

                final If ifEarlyReturn = new If();

                parentStatements.add(ifEarlyReturn);

                ifEarlyReturn.addCondition(earlyReturn).add(new Return(retVal));

                // Java rejects a value method that can fall off its end, so a default-value return
                // is appended. The only exception is when an artificial return already exists,
                // this is the last chunk and the method ends with Return. A middle chunk therefore
                // always gets one.
                if (!addedReturn || !lastMethod
                        || !(subMethod.getBlock().statementList.get(subMethod.getBlock().statementList.size() - 1) instanceof Return)) {

                    Return returnStm = new Return(CG.getDefaultValue(retType));

                    returnStm.addComment("artificial return");

                    subMethod.add(returnStm);

                    addedReturn = true;
                }
            }
        }

        // The child context is bound to the class holding the sub-method and carries whether an
        // artificial return has been added.
        subMethod.refactorWithPreparedContext(context.createSubMethodContext(contained, subMethod.getName())
                .setHasArtificialReturn(addedReturn));
    }

    /**
     * Names the method s_ plus the unique id, an underscore and the signature name (or plain
     * name), and makes it public static final. The return type is VOID when none is given;
     * parameters follow the owning method's static-ness, and the throws clause is taken from the
     * context.
     */
    private static MethodDecl createSubMethod(RefactorContext context, final Type retType) {

        return new MethodDecl("s_" + context.getUniqueID() + "" + "_"
                + (context.getNameWithSignature() != null ? context.getNameWithSignature() : context.getName()),

                Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL,

                retType == null ? Type.VOID : retType,

                true,

                context.computeSubMethodParams(Modifier.isStatic(context.getModifiers())))

                .addThrows(context.getThrows());
    }

    /**
     * Adds a public field with a unique name derived from the local's name to the stack class, and
     * redirects the local to that field on the stack instance. It returns what replaces the
     * declaration: an assignment of the initial value at the field's location, or
     * CG.EMPTY_STATEMENT when there is no initial value, which refactorMethod skips.
     */
    private static Stmt registerLocalVar(VarDecl localVar, TopClassDecl fakeStack, VarDecl instance) {

        boolean needAssignment = true;

        FieldDecl field = new FieldDecl(localVar.getType(), CG.unique(localVar.getName()), Modifier.PUBLIC, null);

        field.setLocation(localVar.getLocation());

        fakeStack.add(field);

        VarDecl directedExpr = field.ref(instance);

        localVar.setDirectedVar(directedExpr);

        needAssignment = (localVar.getInitialVal() != null);

        if (needAssignment) {
            Stmt ret = directedExpr.assign(localVar.getInitialVal());
            ret.setLocation(field.getLocation());
            return ret;
        }

        return CG.EMPTY_STATEMENT;
    }

    /**
     * Rewrites each child not yet refactored against the same owner type and instance.
     */
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {

        for (Stmt st : statementList) {
            if (!st.isRefactored()) {
                st.doRefactorStatement(context, type, ins, isStatic);
            }
        }
    }

    @Override
    public void refactor(RefactorContext ctxt) {

        // Identity with the context's top block decides whether this block is the method body
        // itself.
        boolean isTop = this == ctxt.getTop();

        List<Stmt> newStmts = doRefactor(ctxt, statementList, this, isTop);

        // In the top block after any split, the stack instance declaration must come first: it
        // overwrites placeholder slot 0 if the body was split, or is inserted at the front
        // otherwise. A split body with value returns also gets a trailing default return, since
        // each call site returns only when the flag is set.
        if (isTop && ctxt.hasRefactored()) {

            // Reaching here means the context refactored, so the stack instance must exist; a
            // missing one throws.
            if (ctxt.getPackedVars() == null) {
                throw new RuntimeException("should not be null");
            }

            if (newStmts != statementList) {
                if (ctxt.fakeStackAdded()) {
                    newStmts.set(0, ctxt.getPackedVars());
                }
                if (ctxt.hasReturn()) {
                    newStmts.add(new Return(CG.getDefaultValue(retType)));
                }
            } else if (ctxt.fakeStackAdded()) {
                newStmts.add(0, ctxt.getPackedVars());
            }
        }

        statementList = newStmts;
    }

    @Override
    public void refactorLocalVars(RefactorContext ctxt) {
        if (!refactoredVars) {
            doRefactorLocalVars(ctxt, statementList);
            refactoredVars = true;
        }
    }

    /**
     * Returns its argument so callers can chain. Null is caught only by the assert, while
     * insertFirst always throws IllegalArgumentException.
     */
    @Override
    public <T extends Stmt> T add(T stmt) {
        assert stmt != null;
        statementList.add(stmt);
        return stmt;
    }

    @Override
    public void insertFirst(Stmt stmt) {
        if (stmt != null) {
            statementList.add(0, stmt);
        } else {
            throw new IllegalArgumentException("Statement cannot be null");
        }
    }

    @Override
    public boolean isEmpty() {
        return statementList.isEmpty();
    }

    /**
     * Visits only direct children in stored order, without flattening sequences.
     */
    @Override
    public void accept(IStatementContainerVisitor v) {

        for (Stmt st : getUnExpandedStatements()) {
            v.visit(st);
        }

    }

    /**
     * Returns a new list in which each direct StmtSequence is replaced by its statements; for
     * example, a, seq(b, c), d becomes a, b, c, d. The stored list is left unchanged.
     */
    @Override
    public List<Stmt> getStatements() {
        List<Stmt> res = new ArrayList<Stmt>();

        for (Stmt s : statementList) {
            if (s instanceof StmtSequence) {
                StmtSequence ss = (StmtSequence) s;
                res.addAll(ss.getStatements());
            } else {
                res.add(s);
            }
        }
        return res;
    }

    /**
     * Returns the live stored list, so changes made through it affect this block.
     */
    public List<Stmt> getUnExpandedStatements() {
        return statementList;
    }

    /**
     * Builds a Janino block at this block's location from the flattened statements, dropping any
     * child that yields null.
     */
    @Override
    public Java.Block createBlockStatement(OptimizationContext opCtxt) throws CompileException {
        Java.Block res = new Java.Block(getLocation());
        for (Stmt s : getStatements()) {
            Java.BlockStatement bs;
            bs = s.createBlockStatement(opCtxt);
            if (bs != null) {
                res.addStatement(bs);
            }
        }
        return res;
    }

    /**
     * Walks statements before a split. Break and continue are handed to the context, and each
     * return gets a step that sets the early-return flag to true. Each container receives, through
     * setRetVal, the value of the last return found inside it. hasReturn and retVal are kept per
     * nesting level by saving them around each container.
     */
    private static class PreAnalyseVisitor implements IStatementContainerVisitor {

        private final RefactorContext ctxt;

        private boolean hasReturn = false;

        private Expr retVal = null;

        public PreAnalyseVisitor(RefactorContext ctxt) {
            this.ctxt = ctxt;
        }

        @Override
        public void reset() {
            hasReturn = false;
            retVal = null;
        }

        @Override
        public void visit(Stmt stm) {

            if (stm instanceof Break || stm instanceof Continue) {

                ctxt.handleTermination(stm);

            } else if (stm instanceof Return) {

                final VarDecl earlyReturnFlag = ctxt.getEarlyReturnFlag();

                Return retStmt = (Return) stm;

                // The flag assignment is attached to the return with setFinally; the call sites
                // built in createRefactoredMethod test this flag.
                retStmt.setFinally(earlyReturnFlag.assign(CG.BOOL_TRUE));

                hasReturn = true;

                retVal = retStmt.getRetVal();

            } else if (stm instanceof IStmtContainer) {

                // The outer state is saved so the container's own result comes from its children
                // only.
                boolean currentHasReturn = hasReturn;

                Expr currentRetVal = retVal;

                hasReturn = false;

                retVal = null;

                ctxt.pushParent(stm);

                ((IStmtContainer) stm).accept(this);

                // If the children returned, the container records their value and the outer level
                // keeps hasReturn true; otherwise the saved outer state is restored.
                if (hasReturn) {
                    stm.setRetVal(retVal);
                } else if (currentHasReturn) {
                    hasReturn = true;
                    retVal = currentRetVal;
                }

                ctxt.popParent(stm);
            }
        }
    }
}
