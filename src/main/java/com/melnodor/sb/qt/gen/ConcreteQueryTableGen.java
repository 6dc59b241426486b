/*
 * Generates the public inner table class for an application query table, which extends the runtime
 * table implementation given to the constructor, and emits the code that fills hidden index
 * fields, builds per-index comparator arrays and optionally preloads rows at startup. generate()
 * runs the superclass generation first and then adds a fillHiddenFields override to tableClass.
 * createFillHiddenFieldsMethod, genComparators and registerAndInitializeTable all dereference
 * tableClass, so addTableClassDeclaration must have run before any of them. Preloading reads rows
 * from inline text or a classpath resource, guarded by a compiler property that is checked when
 * the generated code runs.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.util.Comparator;

/**
 * Generates code for the top-level (application) query tables
 */
public class ConcreteQueryTableGen extends QueryTableGen
{
    /**
     * Set only by addTableClassDeclaration; the assert in registerAndInitializeTable relies on it
     * being non-null by then.
     */
    protected InnerClassDecl tableClass; // null initially
    private Class<? extends RuntimeTableImpl<?>> superClass;

    public ConcreteQueryTableGen(ItemGenerationContext itemGenCtxt,
                         Relation relation,
                         Class<? extends RuntimeTableImpl<?>> superClass)
    {
        // The superclass generator is handed RuntimeTable.class, while superClass is kept
        // separately as the parent type of the generated inner table class.
        super(itemGenCtxt, relation, RuntimeTable.class);
        this.superClass = superClass;
    }
    
    @Override
	public void generate()
    {
        super.generate();
        createFillHiddenFieldsMethod();
    }

    @Override
    public void addTableClassDeclaration()
    {
        // The inner class name comes from createName("TableClass"), and the class extends the
        // runtime implementation passed at construction.
        this.tableClass = new InnerClassDecl(
            this.getContainingClass(), createName("TableClass"), Modifier.PUBLIC,
            this.superClass);
        this.getContainingClass().add(this.tableClass);
    }

    @Override
    protected Expr createNewTableExpr()
    {
        // No table creation expression is generated here
    	return null;
    }

    private void createFillHiddenFieldsMethod()
    {
        // The override's statements come entirely from the indexes, appended in the order
        // getIndexes returns them; with no indexes the method body stays empty.
        MethodDecl m = MethodDecl.override(RuntimeTableImpl.class, "fillHiddenFields");
        GenerationContext genCtxt = this.newGenerationContext(m, this.tableClass);

        for (TableIndex index : this.getAppTable().getIndexes())
        {
            index.genFillHiddenFields(m, this.getRowDataClass(), getHiddenSchema(), genCtxt, null);
        }

        this.tableClass.add(m);
    }

    public Expr genComparators(TableIndex index)
    {
    	// Hash indexes need no ordering, so a null literal is emitted in place of a comparator
    	// array.
    	if (index.getType()==IndexType.HASH)
    	{
    		return CG.Null; // No comparators expr is needed
    	}
    	MainClassDecl mainClass = this.tableClass.getTopClassDecl().getMainClassDecl();
        ComparatorGen cg = new ComparatorGen(mainClass, this.getRowDataClass(), this.getAppTable().getHiddenSchema());
        // There is one comparator for each key prefix length from 0 to n inclusive. For example, a
        // key of 2 fields gives an array of 3 comparators, for prefixes of length 0, 1 and 2.
        Expr[] exprs = new Expr[index.getGenKeySchema().getFieldCount() + 1];
        OrderDefinition order = index.getOrder();
        for (int i = 0; i < exprs.length; i++)
        {
            Type comparatorType = cg.makeComparator(order.prefix(i));
            // When makeComparator yields no type for a prefix, the no-op comparator expression
            // fills that slot, so the array has no null entries.
            exprs[i] = (comparatorType == null ? ComparatorGen.getNoopComparatorExpr() : comparatorType.New());
        }

        return new NewArray(Type.forClass(Comparator.class).array(), exprs);
    }

    @Override
    protected void registerAndInitializeTable(IStmtContainer initBlock)
    {
        assert (this.tableClass != null);
        // Registration from the superclass is emitted first, so the load statement added below
        // runs after it in the init block.
        super.registerAndInitializeTable(initBlock);

        // Check if we should preload the table
        QueryDataParamsIr.PreloadedData preloadData = this.getRelation().getPreloadedData();
        Expr reader = null;
        switch (preloadData.preloadMode().get())
        {
            case EMPTY:
            {
                // No rows to load, so no guard or load statement is emitted.
                return;
            }
            
            case TEXT:
            {
                // The rows text is embedded in the generated code as a string literal and read
                // through a StringReader.
                reader = new New(StringReader.class, new Expr[]{CG.literal(preloadData.textForRows().get())});
                break;
            }

            case FILE:
            {
                Expr resolver = new MethodCall(null, "getClass");
                // The leading "/" makes Class.getResourceAsStream resolve the file from the
                // classpath root instead of relative to the generated class's package.
                Expr initialDataStream = resolver.call("getResourceAsStream", CG.literal("/" + preloadData.fileForRows().get()));
                reader = new New(InputStreamReader.class, new Expr[]{initialDataStream});
                break;
            }

            default:
                break;
        }

        If ifStmt = new If();

        // The condition reads CompilerProperties.getInstance().MISC.LOAD_INITIAL_DATA in the
        // generated code, so loading is decided at run time, not at generation time.
        Expr condition = new StaticMethodCall(CompilerProperties.class, "getInstance").field("MISC")
                            .field("LOAD_INITIAL_DATA");
        Block ifLoad = ifStmt.addConditionNoOptimize(condition);

        // The format and header-handling settings are passed as enum literals along with the
        // reader.
        ifLoad.add(getTableField().call("loadInitialData", reader,
            CG.literal((Enum) preloadData.format().get()),
            CG.literal((Enum) preloadData.headerHandling().get())));

        initBlock.add(ifStmt);
    }

    @Override
    public String toString() {
    	// Appends the superclass's toString after "->", so the output shows both levels of state.
    	return "ConcreteQueryTableGen [" + 
    			"tableClass=" + tableClass 
    			+ ", superClass=" + superClass + "]" 
    			+ "->" + super.toString();
    }
}
