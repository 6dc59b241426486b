package com.melnodor.sb.codegen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IBreakable;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.IVarsContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.control.Continue;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.google.common.collect.Sets;
import com.melnodor.sb.runtime.CompilerProperties;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes the covariate data for the refactoring algorithm RefactorVisitor.
 *
 */
public class RefactorContext
{
    /**
     * Empty set of exceptions.
     */
    public static final Set<Type> EMPT_EXCEPTION = new HashSet<>();
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RefactorContext.class);

    /**
     * Shared by all contexts and threads; the atomic increment keeps IDs unique.
     */
    private static AtomicInteger _GLOBALLY_UNIQUE_COUNTER = new AtomicInteger(0);

    private final ClassDecl containingClass;
    private final ClassDecl topLevelClass;

    private Map<Type, VarDecl> tempVars;
    private final Set<Type> exceptions;
    private final VarDecl[] vars;

    private final RefactorContext parent;

    private final List<TopClassDecl> newClassDecls;
    private final CurrentLocation currentLocation;

    /**
     * Shared with pushed children; cleared up the chain once refactoring has run.
     */
    private List<IVarsContainer> waitingToRefactor = new LinkedList<>();

    private final int modifiers;
    private final String name;
    private final boolean alreadyChecked;
    private final int nLevel;

    private VarDecl earlyReturnFlag;
    private VarDecl packedVars;

    private TopClassDecl fakeStackClass;
    private boolean stackClassAdded = false;
    
    private Block topLevel;

    private String topLevelUniqueName = null;

    /** Whether any contained statements have been refactored. */
    private boolean hasRefactored = false;

    private boolean hasReturn = false;

    private VarDecl[] params = null;
    private Expr[] actualArgs = null;

    private boolean addedArtificialReturn = false;
    /**
     * -1 means no limit has been computed or inherited yet.
     */
    private int maximumStatements = -1;

    /**
     * Stack of open statements, innermost first, shared with pushed children.
     */
    private LinkedList<Stmt> parents = new LinkedList<>();

    private RefactoringMarkers refactoringMarkers;

    /**
     * Constructor for a fresh RefactorContext for the top-level of a Callable.
     * 
     * @param newClassDecls A list of the new top-level classes that contain refactored methods.
     * @param modifiers The modifiers of the enclosed method.
     */
    public RefactorContext(List<TopClassDecl> newClassDecls, CurrentLocation currentLoc, ClassDecl containingClass, int modifiers, ClassDecl topLevelClass)
    {
        this(newClassDecls, currentLoc, null, containingClass, EMPT_EXCEPTION, null, null, false, null, null, modifiers, 1, topLevelClass);
    }

    /**
     * Constructor for a fresh RefactorContext for the top-level of a Callable.
     * 
     * @param newClassDecls A list of the new top-level classes that contain refactored methods.
     * @param modifiers The modifiers of the enclosed method.
     */
    public RefactorContext(List<TopClassDecl> newClassDecls, CurrentLocation currentLoc, ClassDecl containingClass, int modifiers)
    {
        this(newClassDecls, currentLoc, null, containingClass, EMPT_EXCEPTION, null, null, false, null, null, modifiers, 1, null);
    }


    private RefactorContext(List<TopClassDecl> newDecls, CurrentLocation currentLoc, RefactorContext parent, ClassDecl containingClass, Set<Type> exceptions,
            VarDecl[] args, String name, boolean checked, VarDecl outputParam, Map<Type, VarDecl> temp, int mods, int nLevels, ClassDecl topLevelClass)
    {
        this.parent = parent;
        this.containingClass = containingClass;
        this.exceptions = exceptions;
        this.vars = args;
        this.name = name;
        this.alreadyChecked = checked;
        this.earlyReturnFlag = outputParam;
        tempVars = temp;
        this.modifiers = mods;
        this.nLevel = nLevels;
        this.newClassDecls = newDecls;
        this.currentLocation = currentLoc;
        this.topLevelClass = topLevelClass;
    }
    
    public static String getInstanceVarName()
    {
        return "__instanceVar_";
    }
    
    public static String getOuterVarName()
    {
        return "__outerInstanceVar__";
    }

    /**
     * Look up the configured refactoring override for a given class and
     * method combination.
     * Returns Optional.empty() if no override is configured.
     */
    static Optional<Integer> getRefactoringFactorFor(String className, String methodName)
    {
        final Map<String, Integer> brokenMethodNames = CompilerProperties.getInstance().CODEGEN.BROKEN_METHOD_NAMES;
        Optional<Integer> factor;
        // An exact "Class.method" key takes priority over a bare method-name key. The result is
        // empty when neither key is present.
        factor = Optional.ofNullable(   brokenMethodNames.get(className + "." + methodName) != null ?
                                        brokenMethodNames.get(className + "." + methodName) : 
                                        brokenMethodNames.get(methodName));
        if (! factor.isPresent())
        {
            final Map<String, Integer> brokenMethodWildcards = CompilerProperties.getInstance().CODEGEN.BROKEN_METHOD_WILDCARDS;
            // Wildcard keys containing a dot are prefixes of "Class.method"; keys without a dot
            // are prefixes of the method name alone. If several keys match, the first one in the
            // key set's iteration order is used.
            Optional<String> match = brokenMethodWildcards.keySet().stream()
                    .filter(k -> k.contains("."))
                    .filter((className+"."+methodName)::startsWith)
                    .findFirst();
            if (! match.isPresent())
            {
                match = brokenMethodWildcards.keySet().stream()
                        .filter(k -> !k.contains("."))
                        .filter(methodName::startsWith)
                        .findFirst();                                  
            }
            // The factor is read from the names map under the matched wildcard plus "*". If that
            // entry is absent, the result is empty even though a wildcard matched.
            factor = match.map(matchingWildCard -> brokenMethodNames.get(matchingWildCard + "*"));
        }
        return factor;
    }
    
    /**
     * Create a new RefactorContext for a method recently split off of the current context's method.
     * The resulting context has everything from the parent that might not change and provides slots
     * to track information that will differ. 
     * @param realContainingClass The class in which this method's contents are contained
     * @param name The name of the method
     * @return A fresh RefactorContext
     */
    public RefactorContext createSubMethodContext(TopClassDecl realContainingClass, String name)
    {
        // A split-off method lives in a new top-level class, so it gets no parent, level 1 and the
        // STATIC modifier. Its parameters are computed from this context's static flag, so for an
        // instance method the receiver becomes an explicit first parameter.
        RefactorContext ret = new RefactorContext(newClassDecls, currentLocation, null, realContainingClass, exceptions,
                computeSubMethodParams(Modifier.isStatic(getModifiers())), name, true, earlyReturnFlag, tempVars, modifiers
                        | Modifier.STATIC, 1, getTopLevelClass());
        ret.maximumStatements = this.maximumStatements;
        return ret;
    }

    /**
     * Create a new RefactorContext for for a refactored block with no new variables or exceptions.
     * 
     * @param name Optional name for flagging a specifically named block.
     * 
     * @param checked {@code true} if pre-analysis has been done. 
     * @return A new RefactorContext for a block that has been refactored to a method
     */
    public RefactorContext push(String name, boolean checked)
    {
        // Names are chained with "_": a parent named "a" pushing "b" gives "a_b".
        RefactorContext ret = new RefactorContext(newClassDecls, currentLocation, this, containingClass, exceptions, vars, this.name==null?name:this.name+"_"+name, checked, earlyReturnFlag, tempVars,
                modifiers, nLevel + 1, null);
        populateInheritableFields(ret);
        // The variables in scope are the same, so the parent's computed parameters stay valid.
        ret.actualArgs = actualArgs;
        ret.params = params;
        return ret;
    }
    
    /**
     * Create a new RefactorContext for a refactored block. 
     * @param vars The local variables for this block.
     * @param exceptions The possible exceptions requiring a catch.
     * @param name Optional name for flagging a specifically named block
     * @return A new RefactorContext for the block that has been refactored to a method.
     */
    public RefactorContext push(VarDecl[] vars, Set<Type> exceptions, String name)
    {
        // The new exceptions are joined with the enclosing ones. The new variables go after the
        // enclosing ones, so outer locals come first in parameter lists.
        RefactorContext ret = new RefactorContext(newClassDecls, currentLocation, this, containingClass, Sets.union(this.exceptions, exceptions), combine(
                this.vars, vars), this.name==null?name:this.name+"_"+name, alreadyChecked, earlyReturnFlag, tempVars, modifiers, nLevel + 1, null);
        populateInheritableFields(ret);
        return ret;
    }
    
    public ClassDecl getTopLevelClass()
    {
        // A context without its own top-level class inherits the nearest one from its parents.
        if (topLevelClass != null)
        {
            return topLevelClass;
        }
        RefactorContext context = parent;
        ClassDecl value = null;
        while (context != null)
        {
            if (context.topLevelClass != null)
            {
                value = context.topLevelClass;
                break;
            }
            context = context.parent;
        }
        assert value != null : this;
        return value;
    }

    /**
     * The waiting list and the parent stack are shared by reference, so changes made through the
     * child also affect this context. The other fields are copied as they stand at push time.
     */
    private void populateInheritableFields(RefactorContext kid)
    {
        kid.setFakeStackClass(fakeStackClass);
        kid.setPackedVars(packedVars);
        kid.setTop(topLevelUniqueName, topLevel);
        kid.hasRefactored = hasRefactored;
        kid.waitingToRefactor = waitingToRefactor;
        kid.parents = this.parents;
        kid.stackClassAdded = stackClassAdded;
        kid.maximumStatements = maximumStatements;
        kid.refactoringMarkers = refactoringMarkers;
    }

    private VarDecl[] combine(VarDecl[] args, VarDecl[] extra)
    {
        // When only one side is non-null, that array itself is returned without copying; when both
        // are null, the result is null.
        VarDecl[] ret = null;
        if (args == null && extra == null)
        {
            return ret;
        }
        else if (args == null && extra != null)
        {
            ret = extra;
        }
        else if (extra == null && args != null)
        {
            ret = args;
        }
        else
        {
            ret = new VarDecl[args.length + extra.length];

            for (int i = 0; i < args.length; i++)
            {
                ret[i] = args[i];
            }

            for (int i = 0, j = args.length; i < extra.length; i++, j++)
            {
                ret[j] = extra[i];
            }

            return ret;
        }
        return ret;
    }

    /**
     * Get the class that encloses the code blocks in this RefactorContext's scope.
     * 
     * @return The ClassDecl of the contained scope.
     */
    public ClassDecl getContainingClass()
    {
        return containingClass;
    }

    /**
     * Get THe types of checked exceptions that may have to be caught.
     * 
     * @return The Set of exceptions.
     */
    public Set<Type> getThrows()
    {
        return exceptions;
    }

    /**
     * Get the container for local variables from the enclosing method. Note: This is for all enclosing
     * scopes, so there is also one maintained in the first parent RefactorContext.
     * 
     * @return A VarDecl that is an instance of the top-level class.
     */
    public VarDecl getPackedVars()
    {
        return packedVars;
    }

    /**
     * Set the container for local variables for this context, and propagate to all parents.
     */
    public void setPackedVars(VarDecl packedVars)
    {
        this.packedVars = packedVars;
        if (parent != null)
        {
           parent.setPackedVars(packedVars);
        }
    }

    /**
     * Return true if there is a fake stack associated with this scope, false otherwise.
     * 
     * @return {@code true} if the fake stack has been added.
     */
    public boolean fakeStackAdded()
    {
        return stackClassAdded;
    }

    /**
     * Add the fake stack to the set of top-level classes to be generated.
     */
    public void addFakeStack()
    {
        assert !fakeStackAdded() : "expect the class to not have been added " + this;
        newClassDecls.add(fakeStackClass);
        notifyStackAdded();
    }

    /**
     * Adding the fake stack adds a trailing packed-vars parameter, so the cached params and args
     * of this context and all its parents are dropped.
     */
    private void notifyStackAdded()
    {
        stackClassAdded = true;
        // changed this stack class that could effect what parameters
        // are generated for a subMethod.
        params = null;
        actualArgs = null;
        if (parent != null)
        {
           parent.notifyStackAdded();
        }
    }

    /**
     * If an early addition of the stack class occurred, undo it now.
     */
    public void clearStackAdded()
    {
        // Resets only this context; parents and the cached parameters are left unchanged.
        this.stackClassAdded = false;
    }

    /**
     * Return the class that represents the fake stack for this scope. Note: Fake stack is shared
     * between parent and childs of containing scopes.
     * 
     * @return A TopClassDecl.
     */
    public TopClassDecl getFakeStackClass()
    {
        return fakeStackClass;
    }

    /**
     * Associate the new fake stack with this scope and all enclosing scopes.
     */
    public void setFakeStackClass(TopClassDecl clazz)
    {
        this.fakeStackClass = clazz;
        if (parent != null)
        {
            parent.setFakeStackClass(clazz);
        }
    }

    /**
     * A null name is reported as an empty string so it can be joined into generated names.
     */
    public String getName()
    {
        return name == null ? "" : name;
    }
    
    public String getNameWithSignature()
    {
        return topLevelUniqueName;
    }

    /**
     * Create the parameter set, including instance and local vars from scope,
     * and the passable arguments.
     * 
     * @param isStatic
     */
    public VarDecl[] computeSubMethodParams(boolean isStatic)
    {
        // Cached on first use: later calls return the same array whatever isStatic is, until
        // notifyStackAdded clears the cache.
        if (params == null)
        {
            doCreateParams(isStatic);
        }
        return params;
    }

    /**
     * Create the parameter set, including instance and local vars from scope,
     * and the passable arguments.
     * 
     * @param isStaticMethod
     */
    public Expr[] computeSubMethodArgs(boolean isStaticMethod)
    {
        // Only params is tested because doCreateParams always fills params and actualArgs
        // together.
        if (params == null)
        {
            doCreateParams(isStaticMethod);
        }
        return actualArgs;
    }

    public Expr getRefactoredInstance(Expr instance, VarDecl variable)
    {
        Expr value = instance;
        // Inside an inner class that declares no field of this name, the variable is reached
        // through the outer-instance field.
        if (getContainingClass() instanceof InnerClassDecl && !((InnerClassDecl) getContainingClass()).hasField(variable.getName()))
        {
            value = new FieldRef(instance, getOuterVarName());
        }
        return value;
    }

    private VarDecl createInstanceVar(Expr thisVal)
    {
        return new VarDecl(getContainingClass().getType(), getInstanceVarName(), thisVal).setFinal();
    }

    private Expr createThisExpr()
    {
        return new This(getContainingClass().getType());
    }

    private void doCreateParams(boolean isStaticMethod)
    {
        // Parameter order is receiver, then scope locals, then packed vars. An instance method
        // with 2 locals and the fake stack added gets 1 + 2 + 1 = 4 slots.
        params = new VarDecl[(isStaticMethod ? 0 : 1) + (vars == null ? 0 : vars.length) + (fakeStackAdded() ? 1 : 0)];
        actualArgs = new Expr[params.length];
        int i = 0;
        if (!isStaticMethod)
        {
            // The receiver parameter has no initializer; the caller passes this.
            params[i] = createInstanceVar(null);
            actualArgs[i++] = createThisExpr();
        }
        if (vars != null)
        {
            for (VarDecl var : vars)
            {
                params[i] = var.copyDeclaration().setFinal();
                actualArgs[i] = var;
                i++;
            }
        }
        if (fakeStackAdded())
        {
            params[i] = getPackedVars().copyDeclaration().setFinal();
            actualArgs[i] = getPackedVars();
        }
    }

    public RefactorContext setTop(String uniqueueName, Block top)
    {
        this.topLevelUniqueName = uniqueueName;
        this.topLevel = top;
        return this;
    }

    public Block getTop()
    {
        return topLevel;
    }

    public void addToWaitingList(IVarsContainer variables)
    {
        assert waitingToRefactor != null : this;
        waitingToRefactor.add(variables);
    }

    /**
     * Every waiter is refactored against this context, then the list is cleared and all parents
     * are flagged.
     */
    public void refactorVarsOnWaiters()
    {
        assert waitingToRefactor != null : this;
        if (!waitingToRefactor.isEmpty())
        {
            for (IVarsContainer bl : waitingToRefactor)
            {
                bl.refactorLocalVars(this);
            }
        }
        setRefactored();
    }
    
    public boolean hasRefactored()
    {
        return hasRefactored;
    }

    private void setRefactored()
    {
        this.hasRefactored = true;
        assert waitingToRefactor != null : this;
        waitingToRefactor.clear();
        if (parent != null)
        {
            parent.setRefactored();
        }
    }

    public int getUniqueID()
    {
        return _GLOBALLY_UNIQUE_COUNTER.incrementAndGet();
    }

    public boolean donePreAnalysis()
    {
        return alreadyChecked;
    }

    public VarDecl getEarlyReturnFlag()
    {
        if (earlyReturnFlag == null)
        {
            // create the early return flag
            FieldDecl field = new FieldDecl(Type.BOOLEAN, CG.unique("early"), Modifier.PUBLIC, CG.BOOL_FALSE);
            // Created on first request as a boolean field of the fake stack class, read through
            // the packed vars; both must already be set. Adding the stack here also clears the
            // cached parameters.
            getFakeStackClass().add(field);
            earlyReturnFlag = field.ref(getPackedVars());
            if (!this.fakeStackAdded())
            {
                this.addFakeStack();
            }
        }
        return earlyReturnFlag;
    }

    public VarDecl getTempVar(Type type)
    {
        VarDecl ret;
        // A missing map is taken from the parent chain, and created at the outermost context when
        // none exists, so pushed contexts and their parents share one map.
        if ( tempVars == null)
        {
            tempVars = sharedTempVars();
            ret = tempVars.get(type);
        }
        else
        {
            ret = tempVars.get(type);
        }
        if (ret == null)
        {
            // create the temp var
            FieldDecl field = new FieldDecl(type, "temp_" + type.getLastComponent(), Modifier.PUBLIC, null);
            this.getFakeStackClass().add(field);
            ret = field.ref(getPackedVars());
            tempVars.put(type, ret);
        }
        return ret;
    }

    private Map<Type, VarDecl> sharedTempVars()
    {
        if (tempVars == null)
        {
            tempVars = parent != null ? parent.sharedTempVars() : new HashMap<>();
        }
        return tempVars;
    }

    /**
     * @return the modifiers for the method currently enclosed by this context.
     */
    public int getModifiers()
    {
        return modifiers;
    }

    /**
     * Notify this context that the method has a return. This is possible if this method was marked
     * as so or any enclosed method returns.
     */
    public void setHasReturn()
    {
        this.hasReturn = true;
    }

    /**
     * @return {@code true} if this marked or any enclosed method was marked as returning.
     */
    public boolean hasReturn()
    {
        return this.hasReturn;
    }

    /**
     * Mark the parent of subsequent blocks to be visited. Note, do not mark substatements while
     * checked, this would throw the parent stack out of whack.
     * 
     * @param p The statement that will be the parent of all subsequent children node until pop()
     *            is called.
     */
    public void pushParent(Stmt p)
    {
        // A pre-analysed context never changes the shared parent stack, so pushParent and
        // popParent stay balanced.
        if (alreadyChecked)
        {
            return;
        }
        // Most recent first, so iteration in handleTermination goes from the innermost construct
        // outward.
        this.parents.addFirst(p);
    }

    public void popParent(Stmt p)
    {
        if (alreadyChecked)
        {
            return;
        }
        Stmt removed = this.parents.removeFirst();
        assert removed == p : "expecting " + p + " at top of stack but saw " + removed;
    }

    /**
     * Searches the open constructs from the innermost outward for the first IBreakable that st
     * terminates. st and every construct nested inside that target must stay in their parent.
     * Moving them into a split-off method would separate the break or continue from its loop.
     */
    public void handleTermination(Stmt st)
    {
        assert st instanceof Break || st instanceof Continue;
        ListIterator<Stmt> it = parents.listIterator();
        while (it.hasNext())
        {
            Stmt p = it.next();
            if (p instanceof IBreakable && ((IBreakable)p).terminateThis(st))
            {
                st.markStayInParent();
                // now go back to all proceeding things an marks them as neet to stay in parent scope.
                Stmt prev = it.previous();
                assert prev == p;
                while (it.hasPrevious())
                {
                    prev = it.previous();
                    prev.markStayInParent();
                }
                return;
            }
        }
        // Reached when no enclosing construct accepts the break or continue.
        throw new RefactorException("termination statement not enclosed by legal construct", st);
    }

    public int getLevelCount()
    {
        return this.nLevel;
    }

    public boolean hasArtificialReturn()
    {
        return this.addedArtificialReturn;
    }

    public RefactorContext setHasArtificialReturn(boolean flag)
    {
        this.addedArtificialReturn = flag;
        return this;
    }

    public int getMaximumNumberOfStatements()
    {
        // The recomputed limit is stored because sub-contexts copy maximumStatements when they are
        // created.
        maximumStatements = checkForOverride();
        return maximumStatements;
    }
    
    private int checkForOverride()
    {
        String className = getContainingClass().getType().getName();
        String methodName = getName();
        Optional<Integer> factor = getRefactoringFactorFor(className, methodName);
        // A configured factor divides the global limit with integer division; a limit of 500 and a
        // factor of 4 give 125. A factor of 0 throws ArithmeticException. Without an override, an
        // inherited positive limit is kept; otherwise the global limit applies.
        return factor.map(intFactor ->
            CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT / intFactor)
            .orElseGet(() ->
                maximumStatements > 0
                    ? maximumStatements
                    : CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT
             );
    }

    /**
     * Add the method to the current generated class, starting a new class when the current one is full.
     * 
     * @param origin
     * @param method
     * @return the class to which the method was added.
     */
    public TopClassDecl addToClass(ClassDecl origin, MethodDecl method)
    {
        // A new class is started only once the count exceeds 50, so a class holds 51 methods
        // before rollover. Classes are named after the root with an increasing suffix: root_0,
        // root_1 and so on.
        if (currentLocation.currentClass == null || currentLocation.currentCount > CurrentLocation._MAX_MEMBERS)
        {
            currentLocation.currentClass = new TopClassDecl(Type.forName(origin.getTopClassDecl().getType().getPackage() + "." + currentLocation.rootName + "_" + currentLocation.uniqueId++), Modifier.PUBLIC,
                    null);
            currentLocation.currentCount = 0;
            newClassDecls.add(currentLocation.currentClass);
        }
        currentLocation.currentClass.add(method);
        currentLocation.currentCount++;
        return currentLocation.currentClass;
    }


    public static class CurrentLocation
    {
        private static final int _MAX_MEMBERS = 50;
        private final String rootName;
        private int uniqueId = 0;
        private TopClassDecl currentClass = null;
        private int currentCount;

        public CurrentLocation(String root)
        {
            this.rootName = root;
        }
    }

    @Override
    public String toString()
    {
        return "RefactorContext [containingClass=" + containingClass + ", tempVars=" + tempVars + ", exceptions=" + exceptions + ", vars=" + Arrays.toString(vars)
                + ", parent=" + parent + ", newClassDecls=" + newClassDecls + ", currentLocation=" + currentLocation + ", waitingToRefactor=" + waitingToRefactor
                + ", modifiers=" + modifiers + ", name=" + name + ", alreadyChecked=" + alreadyChecked + ", nLevel=" + nLevel + ", earlyReturnFlag=" + earlyReturnFlag
                + ", packedVars=" + packedVars + ", fakeStackClass=" + fakeStackClass + ", stackClassAdded=" + stackClassAdded + ", topLevel=" + topLevel
                + ", topLevelUniqueName=" + topLevelUniqueName + ", hasRefactored=" + hasRefactored + ", hasReturn=" + hasReturn + ", params=" + Arrays.toString(params)
                + ", actualArgs=" + Arrays.toString(actualArgs) + ", addedArtificialReturn=" + addedArtificialReturn + ", maximumStatements=" + maximumStatements
                + ", parents=" + parents + "]";
    }

    public void initializeRefactoringMarkers(MethodDecl method)
    {
        assert this.refactoringMarkers == null;
        // The markers must belong to the method whose block is this context's top.
        assert method.getBlock() == this.topLevel : method + ":" + topLevel;
        this.refactoringMarkers = new RefactoringMarkers(method);
    }

    /**
     * Determine if the set of statements exceeds threshold and should be refactored.
     */
    public boolean shouldRefactor(List<Stmt> statements, IVarsContainer container)
    {
        // When the size is within the limit, initializeRefactoringMarkers must already have run.
        if (statements.size() > getMaximumNumberOfStatements())
        {
            return true;
        }
        return this.refactoringMarkers.shouldRefactor(statements, container);
    }


    private static class RefactoringMarkers 
    {
        private final Set<Stmt> firstStatementOrBlockToRefactor = new HashSet<Stmt>();
        private final String methodDetails;
        private final MethodDecl method;
        private final long topLevelBlockCount;

        private RefactoringMarkers(MethodDecl method)
        {
            this.method = method;
            methodDetails = method.getMethodDetails();
            List<Stmt> statements = method.getBlock().getStatements();
            // Construction scans the whole method and may rewrite its top-level block.
            topLevelBlockCount = getNumberOfStatementsAndSetRefactor(CompilerProperties.getInstance().CODEGEN.EFFECTIVE_STATEMENTS_LIMIT, statements, true);
        }

        boolean shouldRefactor(List<Stmt> statements, IVarsContainer container)
        {
            if (statements.isEmpty())
            {
                return false;
            }
            final Stmt stmt = statements.get(0);
            assert container instanceof Stmt : container;
            final Stmt containerStmt = (Stmt) container;
            // A marker is removed when it matches, so each marked statement triggers at most one
            // refactoring. Both the list's first statement and its container are tried.
            return firstStatementOrBlockToRefactor.remove(stmt) || firstStatementOrBlockToRefactor.remove(containerStmt);
        }

        @Override
        public String toString()
        {
            return "RefactoringMarkers{" +
                    "methodDetails='" + methodDetails + '\'' +
                    ", topLevelBlockCount=" + topLevelBlockCount +
                    "}";
        }

        /**
         * Counts the statements under stmts, nested ones included, and marks lists that go over
         * the limit. Starts from the number of direct statements and adds what each nested
         * container reports. A marked list reports only 1 to its caller, because it will become a
         * single call.
         */
        private long getNumberOfStatementsAndSetRefactor(long maximumNumberOfEffectiveStatements, List<Stmt> stmts, boolean isStatementListTopLevel)
        {
            long count = stmts.size();
            boolean markForRefactoring = false;
            for (int statementIndex = 0; statementIndex < stmts.size(); statementIndex++)
            {
                Stmt s = stmts.get(statementIndex);
                if (s instanceof IStmtContainer)
                {
                    if (s instanceof If)
                    {
                        count += getNumberOfStatementsAndSetRefactor(maximumNumberOfEffectiveStatements, (If)s, false);
                    } 
                    else
                    {
                        IStmtContainer container = (IStmtContainer) s;
                        List<Stmt> statementList = container.getStatements();
                        count += getNumberOfStatementsAndSetRefactor(maximumNumberOfEffectiveStatements, statementList, false);
                    }

                    if (count > maximumNumberOfEffectiveStatements)
                    {
                        if (! isStatementListTopLevel)
                        {
                            markForRefactoring = true;
                        }
                        else if (method.getRetType() == Type.VOID)
                        {
                            // Only a void method's top-level list is split, and only when the
                            // limit is passed before its last statement. A non-void method's top
                            // level is never split or marked here.
                            if (statementIndex != stmts.size() - 1)
                            {
                                // With 10 statements and the limit passed at index 3, statements 0
                                // to 3 stay in place and statements 4 to 9 become a new Block
                                // added as the fifth statement.
                                List<Stmt> remainingStatements = new ArrayList<>(stmts.subList(statementIndex + 1, stmts.size()));
                                Block remainingBlock = new Block(remainingStatements);
                                stmts = new ArrayList<>(stmts.subList(0, statementIndex + 1));
                                stmts.add(remainingBlock);
                                method.getBlock().updateStatementList(stmts);
                                LOGGER.debug("Refactoring top level block of {}", methodDetails);
                                // The tail is counted as a nested list, so it can be marked for
                                // refactoring itself. The loop then stops, because stmts now ends
                                // with that block.
                                count += getNumberOfStatementsAndSetRefactor(maximumNumberOfEffectiveStatements, remainingStatements, false);
                                break;
                            }
                        }
                    }
                }
            }
            if (markForRefactoring)
            {
                assert ! stmts.isEmpty();
                // Only the first statement is marked; shouldRefactor matches a list by its first
                // statement.
                markStatement(stmts.get(0));
                LOGGER.debug("Marked for refactoring {} with statement count: {}", methodDetails, count);
                count = 1;
            }
            return count;
        }

        private void markStatement(Stmt statementToMark)
        {
            firstStatementOrBlockToRefactor.add(statementToMark);
        }

        /**
         * Each branch of an If is budgeted on its own. Example with a limit of 100 and two
         * branches of 60 and 70: the count starts at 2 and becomes 62; 62 + 70 is over 100, so the
         * second block is marked and the count becomes 63.
         */
        private long getNumberOfStatementsAndSetRefactor(long maximumNumberOfEffectiveStatements, If ifStatement, boolean isStatementListTopLevel)
        {
            // Every child of an If is cast to Block; any other statement type throws
            // ClassCastException.
            List<Block> conditionBlocks = ifStatement.getStatements().stream()
                    .map(Block.class::cast)
                    .collect(Collectors.toList());

            long count = conditionBlocks.size();

            for (int conditionIndex = 0; conditionIndex < conditionBlocks.size(); conditionIndex++)
            {
                Block block = conditionBlocks.get(conditionIndex);
                long blockCount = getNumberOfStatementsAndSetRefactor(maximumNumberOfEffectiveStatements, block.getStatements(), false);
                if (count + blockCount > maximumNumberOfEffectiveStatements)
                {
                    markStatement(block);
                    count++;
                }
                else
                {
                    count += blockCount;
                }
            }
            return count;
        }

    }

}
