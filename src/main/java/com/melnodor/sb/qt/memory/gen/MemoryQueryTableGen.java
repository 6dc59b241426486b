/*
 * Generates a memory-based query table class on top of ConcreteQueryTableGen. generate adds a
 * constructor that passes the table's schemas and settings to super, then has each index generator
 * add its own instantiation and registration. Subclasses supply index generators through
 * indexGenImpl, and getIndexes creates them lazily, at most once. removeIndexes reuses those same
 * generators to build the removal block that each index's deleteOtherIndexes override runs, and
 * createNewTableExpr emits the expression that instantiates the generated class.
 */
package com.melnodor.sb.qt.memory.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.qt.gen.ConcreteQueryTableGen;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Generates a memory-based query table class, with one inner index class and index field per table index.
 */
public abstract class MemoryQueryTableGen extends ConcreteQueryTableGen{

    public MemoryQueryTableGen(ItemGenerationContext itemGenCtxt,
            Relation appTable, Class<? extends RuntimeTableImpl<?>> impl)
    {
        super(itemGenCtxt, appTable, impl);
    }
    
    /** Generates the table class and adds its constructor, which creates the indexes.
     */
    @Override
    public void generate()
    {
        super.generate();
        // Building the constructor also triggers getIndexes, and each index generator adds its
        // inner class and field to tableClass.
        tableClass.add(createTableClassCtor());
    }

    
    
    /**
     * Built once by getIndexes. Reusing the same generator objects is what lets removeIndexes
     * match a caller's skipIndex.
     */
    private List<MemoryIndexGen> indexes = null;    
    
    /* Lazily create one index generator per index of the table. Each one adds an inner index class
     * and an index field to the tableClass.
     * */
    private List<MemoryIndexGen> getIndexes()
    {
        if (indexes == null) {
            final List<MemoryIndexGen> idx = new ArrayList<MemoryIndexGen>(getAppTable().getIndexCount());
            for (int i = 0; i < getAppTable().getIndexCount(); i++) {
                TableIndex currIndex = getAppTable().getIndex(i);
                idx.add(indexGenImpl(this, currIndex, tableClass));
            }
            // Unmodifiable, so the index set cannot change after creation.
            this.indexes = Collections.unmodifiableList(idx);
        }
        return this.indexes;
    }
    
    protected abstract MemoryIndexGen indexGenImpl(final MemoryQueryTableGen tableGen, final TableIndex indexGen, final InnerClassDecl indexedtableClass);
    
    private MethodDecl createTableClassCtor() {
        // The table class constructor calls super with the table settings,
        // then instantiates and registers each index.
        final VarDecl moduleVar = new VarDecl(com.melnodor.sb.runtime.Module.class, "containingModule");
        final VarDecl pathVar = new VarDecl(Path.class, "path");
        // The two parameters match the arguments built in createNewTableExpr: a containing module
        // and a path.
        final MethodDecl tableCtor = new MethodDecl(tableClass.getInnerClassSimpleName(), Modifier.PUBLIC, Type.NULL, new VarDecl[]{moduleVar, pathVar});
        final Expr hiddenSchema = CG.literal(getHiddenSchema());
        final Expr visibleSchema = CG.literal(getVisibleSchema());
        final Expr truncateOnStartup = CG.literal(getAppTable().truncateOnStartup());
        final Expr description = CG.literal(getAppTable().getDescription());
        final Expr isShared = CG.literal(getAppTable().isShared());
        final Expr dataLocation = CG.literal(getAppTable().getDataLocation());
        final Expr isReadOnly = CG.literal(getAppTable().isReadOnly());
        // The table's schemas and settings are embedded as literals in the super call.
        tableCtor.add(new CallConstructor.CallSuper(moduleVar, pathVar, hiddenSchema, visibleSchema, truncateOnStartup, description, isShared, dataLocation, isReadOnly));
        for (MemoryIndexGen index : getIndexes()) {
            // Each index appends its instantiation and registerIndex call after the super call.
            index.createRuntimeIndex(this.tableClass, tableCtor);
        }

        
        return tableCtor;
    }    
    
    Stmt removeIndexes(final Expr value, final MemoryIndexGen skipIndex)
    {
        final Block block = new Block();
        for (MemoryIndexGen currIndex : getIndexes()) {
            // MemoryIndexGen does not override equals, so this skips by identity. For example,
            // with indexes 0, 1 and 2 and skipIndex being index 1, the block removes the value
            // from indexes 0 and 2 only.
            if (currIndex.equals(skipIndex)) {
                continue;
            }
            block.add(currIndex.removeThis(value));
        }
        return block;
    }

    @Override
    protected Expr createNewTableExpr()
    {
        // The new table receives this as its containing module and a child path named by getName,
        // matching the constructor's parameters.
        return new New(new This(), tableClass.getType(), new This(), new This().call("getPath").call("child", CG.literal(getName())));
    }
}
