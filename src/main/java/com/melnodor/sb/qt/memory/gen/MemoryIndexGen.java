package com.melnodor.sb.qt.memory.gen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.qt.gen.HasherGen;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.memory.runtime.UniqueRuntimeIndex;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;

import java.lang.reflect.Modifier;

/** A MemoryIndex generator does the low-level work to define a single index and the method-level API calls to manage it: 
 * creation of instances by constructing the appropriate class, insert update delete to the index.
 *  */
public abstract class MemoryIndexGen {

    private final MemoryQueryTableGen qt;
    private final TableIndex appIndex;
    private final InnerClassDecl indexClass;
    private final FieldDecl indexField;
    
    // Subclasses choose the runtime index class through getIndexClass.
    public MemoryIndexGen(final MemoryQueryTableGen memoryQueryTable, final TableIndex index, final ClassDecl tableClass)
    {
        this.qt = memoryQueryTable;
        this.appIndex = index;
        
        // The class name goes through createUniqueName. The field name "index" plus the number
        // depends on index numbers being distinct within the table.
        final String name = qt.createUniqueName("Index"+appIndex.getNumber());
        // getIndexClass is called while this constructor runs, before subclass field initializers,
        // so implementations may rely only on their arguments.
        this.indexClass = new InnerClassDecl(tableClass, name, Modifier.PUBLIC, getIndexClass(appIndex.getType(), isPrimary()));
        tableClass.add(indexClass);
        indexField = new FieldDecl(indexClass.getType(), "index"+appIndex.getNumber(), Modifier.PUBLIC);
        tableClass.add(indexField);
    }
    
    public void createRuntimeIndex(final ClassDecl tableClass, final MethodDecl tableCtor)
    {
        final MethodDecl cons = new MethodDecl(indexClass.getType().getLastComponent(), Modifier.PUBLIC, null);
        indexClass.add(cons);
        
        MainClassDecl mainClass = tableClass.getTopClassDecl().getMainClassDecl();
        
        final Expr keySchema = CG.literal(appIndex.getGenKeySchema());
        final Expr key = CG.literal(appIndex.getNumber());
        
        // The array of the index's fields, passed to the runtime index constructor.
        final Expr indexFields = appIndex.createIndexFieldArray();
        // BTREE indexes get generated comparators. Any other type must be HASH and gets a hasher
        // generated over the index key schema.
        if (appIndex.getType() == IndexType.BTREE) {
            cons.add(new CallConstructor.CallSuper(new This(tableClass.getType()), keySchema, key,
                    qt.genComparators(appIndex),
                    indexFields));
        }
        else {
            assert appIndex.getType() == IndexType.HASH;
            HasherGen hashGen = new HasherGen(mainClass, this.qt.getRowDataClass(), qt.getAppTable().getHiddenSchema());
            final Expr hasher = hashGen.makeHasher(appIndex.getGenKeySchema()).New();
            cons.add(new CallConstructor.CallSuper(new This(tableClass.getType()), keySchema, key, hasher, indexFields));
        }
        
        // Override deleteOtherIndexes() with the code from qt.removeIndexes(), which removes
        // the row from every index except this one.
        final MethodDecl deleteOther = MethodDecl.override(MemoryRuntimeIndex.class, "deleteOtherIndexes");
        indexClass.add(deleteOther);
        deleteOther.add(qt.removeIndexes(deleteOther.getArg(0), this));
            
        // The table constructor creates the index and registers it under its number.
        // getRuntimeIndex looks it up by that same number.
        tableCtor.add(indexField.assign(new This(), indexClass.getType().New()));
        tableCtor.add(new This().call("registerIndex", key, indexField));
    }
    
    public boolean isPrimary()
    {
        // Index number 0 is treated as the primary index.
        return appIndex.getNumber() == 0;
    }
    
    protected abstract Class getIndexClass(final IndexType indexType, final boolean isPrimary);

    
    public Expr getRuntimeIndex()
    {
        return new Cast(MemoryRuntimeIndex.class, qt.getRuntimeTable().call("getIndex", CG.literal(appIndex.getNumber())));
    }
    
    Stmt insert(final Expr value)
    {
        return getRuntimeIndex().call("add", value);
    }
    Stmt removeThis(final Expr value)
    {
        return getRuntimeIndex().call("removeThis", value);
    }
    
    Expr getRowByKey(final Expr key)
    {
        // Key lookup goes through UniqueRuntimeIndex, which is only valid for the primary index.
        assert(isPrimary());
        return getRuntimeIndex().cast(UniqueRuntimeIndex.class).call("getByKey", key).cast(qt.getRowDataClass().getType());
    }
    
    /** Removes the row with the given key from this (primary) index and returns it as a row of the table's row class.
     */
    public Expr removeRowByKey(final Expr key)
    {
        assert(isPrimary());

        return getRuntimeIndex().cast(UniqueRuntimeIndex.class).call("removeByKey", key).cast(qt.getRowDataClass().getType());
    }
    
}
