/*
 * Emits source for an optional per-type object pool inside a generated class, plus helpers that
 * emit allocation and release statements through it. With caching on, the constructor adds an
 * inner pool subclass, a final field holding one instance, its assignment in the enclosing
 * constructor and its deletion in the shutdown block. The alloc, free and freeAll helpers then
 * route through that field, and otherwise fall back to plain construction.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.runtime.HeapObjectPool;
import com.melnodor.sb.runtime.ManagedObjectPool;
import com.melnodor.sb.runtime.Pool;

import java.lang.reflect.Modifier;

public class ObjectPoolGenerator {
    private final ClassDecl m_enclosingClass;
    private final Type m_type;
    /**
     * Null exactly when caching is off; each helper below tests it to choose pooled or plain code.
     */
    private final FieldDecl m_poolField;

    public ObjectPoolGenerator(ItemGenerationContext itemContext, ClassDecl enclosingClass, Expr enclosingObjRef, Type type, boolean heapFastPoolSupportsOverlappingLifetimes, String poolName, boolean cacheOn, Pool.Concurrent concurrent) {
        m_enclosingClass = enclosingClass;
        m_type = type;
        // With caching off no pool class, field, constructor assignment or shutdown call is
        // emitted.
        if (!cacheOn) {
            m_poolField = null;
            return;
        }

        // The managed pool base is chosen when overlapping object lifetimes must be supported, the
        // heap pool base otherwise.
        Class<?> parent = heapFastPoolSupportsOverlappingLifetimes ? ManagedObjectPool.class : HeapObjectPool.class;
        InnerClassDecl poolClass = new InnerClassDecl(m_enclosingClass, poolName, 0, parent);
        enclosingClass.add(poolClass);

        VarDecl nameDecl = new VarDecl(String.class, "name");
        VarDecl moduleDecl = new VarDecl(com.melnodor.sb.runtime.Module.class, "module");
        VarDecl concurrentDecl = new VarDecl(Pool.Concurrent.class, "concurrency");
        CtorMethodDecl ctor = new CtorMethodDecl(poolClass, 0, nameDecl, moduleDecl, concurrentDecl);
        poolClass.add(ctor);

        // Forwards the three constructor arguments to the base class and appends the pooled type's
        // class expression as a fourth.
        ctor.add(new CallConstructor.CallSuper(nameDecl, moduleDecl, concurrentDecl, type.toClassExpr()));

        MethodDecl newItemDecl = new MethodDecl("newItem", Modifier.PUBLIC, m_type);
        MethodCall partition = new MethodCall("getPartitionString");
        VarDecl path = new VarDecl(Type.STRING, "uniquePath", new MethodCall("getUniqueItemPath"));
        newItemDecl.add(path);
        // The generated factory builds a fresh item through the enclosing object reference,
        // passing the unique path from getUniqueItemPath and the result of getPartitionString.
        newItemDecl.add(new Return(new New(enclosingObjRef, m_type, path, partition)));
        poolClass.add(newItemDecl);

        m_poolField = new FieldDecl(poolClass.getType(), AppGenUtil.mangleUnique("pool_" + poolName), 0);
        // Final, so it must be assigned exactly once, which the next step does in the enclosing
        // class's constructor.
        m_poolField.setFinal();
        m_enclosingClass.add(m_poolField);

        // The pool instance receives the pool name as a literal, the enclosing instance as its
        // module argument and the chosen concurrency enum.
        Expr init = poolClass.getType().New(CG.literal(poolName), new This(), new EnumRef(concurrent));
        m_enclosingClass.getCtorMethodDecl().add(m_poolField.assign(init));

        // Pairs the construction above with a delete call run from the item's shutdown block.
        MethodCall operation = new MethodCall(m_poolField.ref(), "delete");
        itemContext.getShutdownBlock().add(operation);
    }

    public void free(IStmtContainer block, Expr obj) {
        free(block, new This(), obj);
    }

    /**
     * Returns obj to the pool when caching is on; in both cases the generated code then sets obj
     * to null, so the variable no longer refers to a released item.
     */
    public void free(IStmtContainer block, Expr poolObj, Expr obj) {
        if (m_poolField != null) {
            block.add(m_poolField.ref(poolObj).call("add", obj));
        }
        block.add(new Op.Assign(obj, CG.Null));
    }

    public void freeAll(IStmtContainer block, Expr listExpr) {
        freeAll(block, new This(), listExpr);
    }

    /**
     * With caching off no statement is emitted and the list is left untouched.
     */
    public void freeAll(IStmtContainer block, Expr poolObj, Expr listExpr) {
        if (m_poolField != null) {
            block.add(m_poolField.ref(poolObj).call("addAll", listExpr));
        }
    }

    public Expr alloc(IStmtContainer block, boolean autoDelete) {
        return alloc(block, new This(), autoDelete);
    }

    public Expr alloc(IStmtContainer block, Expr poolObj, boolean autoDelete) {
        Expr initializer;
        if (m_poolField == null) {
            initializer = m_type.New();
        } else {
            // getWithAutoDelete is requested when the caller asks for autoDelete, plain get
            // otherwise; the result is cast to the pooled type.
            String method = autoDelete ? "getWithAutoDelete" : "get";
            initializer = m_poolField.ref(poolObj).call(method).cast(m_type);
        }

        // The declaration is added to the block and returned itself as the expression callers use
        // to refer to the new variable.
        VarDecl decl = new VarDecl(m_type, null, initializer);
        decl.addTo(block);
        return decl;
    }

    public boolean cacheOn() {
        return m_poolField != null;
    }

    public Stmt assertNoOverlap(Expr poolObj, Expr table) {
        return new Assert(m_poolField.ref(poolObj).call("isNoOverlap", table));
    }
}
