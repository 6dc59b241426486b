package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;

/**
 * This is the specialization of QueryTableGen that generates an ImportQueryTable.
 * It doesn't generate its own table class declaration.
 * What's unique is that it delegates to an explicit RuntimeTable implementation class,
 * which it instantiates with the source table's path.
 */ 
public abstract class ImportQueryTableGen extends QueryTableGen {
    
    private final ImportQueryTable m_importQueryTable;
    private Class<? extends RuntimeTable> m_implClass = null;
    private final App m_module;

    public ImportQueryTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table, RuntimeTable.class);
        this.m_importQueryTable = table;
        this.m_module = app;
    }
    
    /**
     * Must be called before generate(). createNewTableExpr instantiates this class.
     */
    public final void setImplClass(Class<? extends RuntimeTable> implClass) {
        m_implClass = implClass;
    }

    public void generate() {
        // Checked only when assertions are enabled. Otherwise a missing impl class reaches
        // createNewTableExpr.
        assert m_implClass != null : this;
        super.generate();
    }
    
    public void addTableClassDeclaration() {
        // no table class is declared for imported tables
    }

    @Override
    protected Expr createNewTableExpr() {
        // We need to instantiate the proxy table with a reference to the table in its source module.
        Expr tablePath = new MethodCall("getPathUnchecked", CG.literal(m_importQueryTable.getName()));
        Expr hiddenSchema = CG.literal(m_importQueryTable.getHiddenSchema());
        Expr visibleSchema = CG.literal(m_importQueryTable.getVisibleSchema());
        Expr storageMethod = CG.literal(m_importQueryTable.getStorageMethod());
        Expr newProxyExpr = new New(m_implClass,
                new Expr[] {tablePath, hiddenSchema, visibleSchema, storageMethod, new This(), getSourceTablePath()});
        return newProxyExpr;
    }
    
    final ImportQueryTable getImportQueryTable() {
        return m_importQueryTable;
    }
    
    final App getApp() {
        return m_module;
    }
    
    /**
     * This method is used to retrieve the TablePath of the table to operate on, 
     * as an <b>expression</b> which may evaluate to a TablePath instance.  Used 
     * when instantiating the implementation class.
     */
    abstract Expr getSourceTablePath();

    @Override
    public String toString() {
        return "ImportQueryTableGen [m_importQueryTable=" + m_importQueryTable
                + ", m_implClass=" + m_implClass 
                + ", m_module=" + m_module
                + "] -> " + super.toString();
    }
    
}
