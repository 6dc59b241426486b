/*
 * Finds the first object in an IR tree that a predicate accepts. Each object is tested before its
 * children, and its children are searched before any schema that a named reference leads to. Only
 * acceptDefault is overridden, so every accept method of the base class ends there and all objects
 * are searched the same way. The visitor keeps the current path on a stack and the schemas already
 * followed in a set. The whole walk stops once result is set.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.util.Predicate;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Searches an IR tree depth first for the first object a predicate accepts. Named schema
 * references are followed into the schemas the provider resolves them to, each schema once.
 */
public class LookupVisitorIr extends IrVisitor<RuntimeException> {
    private final IrObj exclude;
    private final SchemaIrProvider provider;
    private final Predicate<IrObj> predicate;
    private final Deque<IrObj> stack;
    /**
     * Shared across the whole walk, so a schema reached from several references, or from inside
     * itself, is searched once.
     */
    private final Set<SchemaIr> followed = new HashSet<SchemaIr>();
    private IrObj result;

    private LookupVisitorIr(IrObj exclude, SchemaIrProvider provider, Predicate<IrObj> predicate, Deque<IrObj> stack) {
        this.exclude = exclude;
        this.provider = provider;
        this.predicate = predicate;
        this.stack = stack;
    }

    /**
     * @param root where the search starts; it may match itself
     * @param exclude an object not searched, nor what it holds; null for none
     * @param provider resolves named schema references; null to not follow them
     * @return the first match, or null
     */
    public static <T extends IrObj> T lookup(IrObj root, IrObj exclude, SchemaIrProvider provider,
                                             Predicate<IrObj> predicate) {
        return lookup(root, exclude, provider, predicate, new ArrayDeque<IrObj>());
    }

    /**
     * Like {@link #lookup(IrObj, IrObj, SchemaIrProvider, Predicate)}; on a match, stack holds the
     * objects from root down to the match's parent, the parent on top.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IrObj> T lookup(IrObj root, IrObj exclude, SchemaIrProvider provider,
                                             Predicate<IrObj> predicate, Deque<IrObj> stack) {
        LookupVisitorIr v = new LookupVisitorIr(exclude, provider, predicate, stack);
        root.visit(v);
        return (T) v.result;
    }

    /**
     * @return a predicate accepting only the given object
     */
    public static Predicate<IrObj> createEquals(final IrObj target) {
        return new Predicate<IrObj>() {
            @Override
            public boolean evaluate(IrObj object) {
                return object == target;
            }
        };
    }

    @Override
    public void acceptDefault(IrObj obj) {
        // Once a match exists, every remaining visit returns at once. The excluded object is
        // neither tested nor descended into.
        if (result != null || obj == exclude) {
            return;
        }
        if (predicate.evaluate(obj)) {
            result = obj;
            return;
        }
        // The early returns below leave this object on the stack, and that is how the path to a
        // match survives. The closing pop runs only when nothing under obj matched.
        stack.push(obj);
        for (IrObj child : obj.getChildren()) {
            child.visit(this);
            if (result != null) {
                return;
            }
        }
        // The schema is searched after the reference's own children and while the reference is
        // still on the stack, so a match inside the schema lists the reference among its
        // ancestors.
        if (obj instanceof SchemaReferenceIr && provider != null) {
            SchemaReferenceIr ref = (SchemaReferenceIr) obj;
            if (ref.isNamed()) {
                SchemaIr s = ref.getReferenced(provider);
                if (s != null && followed.add(s)) {
                    s.visit(this);
                    if (result != null) {
                        return;
                    }
                }
            }
        }
        stack.pop();
    }
}
