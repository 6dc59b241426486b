/*
 * Generates code for an intrusive doubly linked list. The list's next and previous links become
 * fields of the element class, and its first and last links become fields that getState hands to
 * the owner. Each method returns a code tree (Expr or Stmt) rather than acting on data. In managed
 * mode a link is stored as a String: toReference turns an element into that string, and toObject
 * turns it back through ManagedObject.referenceToObject plus a cast. In heap mode both conversions
 * pass the expression through unchanged.
 */
package com.melnodor.sb.invasive;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.ByReference;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.ClassLiteralRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Null;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;

import java.lang.reflect.Modifier;

/**
 * Imitates invasive behavior of LinkedList
 */
public class InvLinkedList {
    private final Type elementType;
    private final Type actualElementType;
    private final FieldDecl next;
    private final FieldDecl prev;
    private final FieldDecl first;
    private final FieldDecl last;
    private final boolean isManaged;

    /**
     * Adds the name+"Next" and name+"Previous" fields to the element class itself. The first and
     * last fields are only created here with the given modifiers, and the owner obtains them
     * through getState.
     */
    public InvLinkedList(String name, ClassDecl element, int firstLastModifiers, boolean managed) {
        this.isManaged = managed;
        // elementType is the type of a stored link, while actualElementType is the type code works
        // with once a link is converted.
        this.elementType = isManaged ? Type.STRING : element.getType();
        this.actualElementType = element.getType();
        next = new FieldDecl(elementType, name + "Next", Modifier.PUBLIC);
        element.add(next);
        prev = new FieldDecl(elementType, name + "Previous", Modifier.PUBLIC);
        element.add(prev);
        first = new FieldDecl(elementType, name + "First", firstLastModifiers);
        last = new FieldDecl(elementType, name + "Last", firstLastModifiers);
        if (!isManaged) {
            // Only heap-mode head and tail fields get the ByReference annotation; managed mode
            // stores them as strings.
            first.addAnnotation(ByReference.class);
            last.addAnnotation(ByReference.class);
        }
    }

    public FieldDecl[] getState() {
        return new FieldDecl[] { first, last };
    }

    /**
     * The list counts as empty whenever the first link is null; last is not checked.
     */
    public Expr isEmpty(Expr obj) {
        return first.ref(obj).isNull();
    }

    public Expr getFirst(Expr obj) {
        VarDecl entryRef = first.ref(obj);
        return isManaged ? toObject(entryRef) : entryRef;
    }

    public Expr getLast(Expr obj) {
        VarDecl entryRef = last.ref(obj);
        return isManaged ? toObject(entryRef) : entryRef;
    }

    public Expr hasPrevious(Expr entry) {
        return prev.ref(entry).isNotNull();
    }

    public Expr previous(Expr entry) {
        VarDecl entryRef = prev.ref(entry);
        return (isManaged) ? toObject(entryRef) : entryRef;
    }

    public Expr hasNext(Expr entry) {
        return next.ref(entry).isNotNull();
    }

    public Expr next(Expr entry) {
        VarDecl entryRef = next.ref(entry);
        return (isManaged) ? toObject(entryRef) : entryRef;
    }

    /**
     * In the non-empty branch the element's prev is set from the old last before last is
     * reassigned. Reading last.ref(obj) after the reassignment would make the element point to
     * itself.
     */
    public Stmt addLast(Expr obj, Expr element) {
        Block block = getBlock("InvLinkedList.addLast");

        If ifEmpty = new If();
        block.add(ifEmpty);
        IStmtContainer empty = ifEmpty.addCondition(isEmpty(obj));
        empty.add(first.assign(obj, toReference(element)));
        empty.add(last.assign(obj, toReference(element)));
        empty.add(next.assign(element, CG.Null));
        empty.add(prev.assign(element, CG.Null));
        IStmtContainer notEmpty = ifEmpty.getElseBlock();
        notEmpty.add(next.assign(element, CG.Null));
        // last.ref(obj) is already a stored link, so it is assigned without conversion; it goes
        // through toObject only when dereferenced on the next line.
        notEmpty.add(prev.assign(element, last.ref(obj)));
        notEmpty.add(next.assign(toObject(last.ref(obj)), toReference(element)));
        notEmpty.add(last.assign(obj, toReference(element)));

        return block;
    }

    /**
     * Assumes a non-empty list, because the old first is dereferenced unconditionally. When the
     * new first is null the list has become empty, so last is cleared; otherwise the new head's
     * prev link is nulled.
     */
    public Stmt removeFirst(Expr obj) {
        Block block = getBlock("InvLinkedList.removeFirst");

        VarDecl oldFirst = new VarDecl(actualElementType, "oldFirst", toObject(first.ref(obj)));
        block.add(oldFirst);
        VarDecl newFirst = new VarDecl(actualElementType, "newFirst", toObject(next.ref(oldFirst)));
        block.add(newFirst);
        block.add(first.assign(obj, toReference(newFirst))); // newFirst == null works
        If ifLast = new If();
        block.add(ifLast);
        ifLast.addCondition(new Op.Equal(newFirst, CG.Null)).add(last.assign(obj, CG.Null));
        // TODO should clear next to help GC?
        ifLast.getElseBlock().add(prev.assign(newFirst, CG.Null));

        return block;
    }

    /**
     * Unlinks the element through its own prev and next links. Each end that the element occupied
     * moves first or last to its neighbour. The link values are assigned directly and are
     * converted only to reach the neighbouring element. The element's own links are left
     * unchanged.
     */
    public Stmt remove(Expr obj, Expr element) {
        Block block = getBlock("InvLinkedList.remove");

        Expr prevRef = prev.ref(element);
        Expr nextRef = next.ref(element);
        If ifFirst = new If();
        block.add(ifFirst);
        IStmtContainer isFirst = ifFirst.addCondition(prevRef.isNull());
        isFirst.add(first.assign(obj, nextRef));
        ifFirst.getElseBlock().add(next.assign(toObject(prevRef), nextRef));

        If ifLast = new If();
        block.add(ifLast);
        IStmtContainer isLast = ifLast.addCondition(nextRef.isNull());
        isLast.add(last.assign(obj, prevRef));
        ifLast.getElseBlock().add(prev.assign(toObject(nextRef), prevRef));

        return block;
    }

    /**
     * If position was last, element becomes last; otherwise the old successor's prev is pointed at
     * element. The element's links must be set before position's next is overwritten, since
     * element.next is copied from it.
     */
    public Stmt addAfter(Expr obj, Expr position, Expr element) {
        Block block = getBlock("InvLinkedList.addAfter");
        If ifLast = new If();
        block.add(ifLast);
        IStmtContainer isLast = ifLast.addCondition(next.ref(position).isNull());
        isLast.add(last.assign(obj, toReference(element)));
        ifLast.getElseBlock()
                .add(prev.assign(
                        toObject(next.ref(position)),
                        toReference(element)));
        block.add(next.assign(element, next.ref(position)));
        block.add(prev.assign(element, toReference(position)));
        block.add(next.assign(position, toReference(element)));
        return block;
    }

    /**
     * Mirror image of addAfter: the head, or the old predecessor's next, is updated first. The
     * element copies position's prev before position's prev is replaced.
     */
    public Stmt addBefore(Expr obj, Expr position, Expr element) {
        Block block = getBlock("InvLinkedList.addBefore");
        If ifFirst = new If();
        block.add(ifFirst);
        IStmtContainer isFirst = ifFirst.addCondition(prev.ref(position).isNull());
        isFirst.add(first.assign(obj, toReference(element)));
        ifFirst.getElseBlock()
                .add(next.assign(
                        toObject(prev.ref(position)),
                        toReference(element)));
        block.add(prev.assign(element, prev.ref(position)));
        block.add(next.assign(element, toReference(position)));
        block.add(prev.assign(position, toReference(element)));
        return block;
    }

    /**
     * Appends the builder setup and a while loop over the list to the caller's block, and returns
     * an expression for the result, for example "[a, b]". The local boolean named first shadows
     * the field inside this method. While it is true, the separator is skipped for the opening
     * entry.
     */
    public Expr stringExpr(Expr obj, IStmtContainer block) {
        block.add(new Comment("InvLinkedList.stringExpr"));
        VarDecl buffer = new VarDecl(StringBuilder.class, null, new New(StringBuilder.class));
        block.add(buffer);
        block.add(buffer.call("append", CG.literal("[")));
        VarDecl first = new VarDecl(Type.BOOLEAN, null, CG.literal(true));
        block.add(first);
        VarDecl entry = actualElementType.VarDecl(null, getFirst(obj));
        block.add(entry);
        While w = new While(entry.isNotNull());
        block.add(w);
        If ifNotFirst = new If();
        w.add(ifNotFirst);
        IStmtContainer notFirst = ifNotFirst.addCondition(Op.NOT(first));
        notFirst.add(buffer.call("append", CG.literal(", ")));
        ifNotFirst.getElseBlock().add(first.assign(CG.literal(false)));
        w.add(buffer.call("append", entry));
        w.add(entry.assign(next(entry)));
        block.add(buffer.call("append", CG.literal("]")));
        return buffer.call("toString");
    }

    @Override
    public String toString() {
        return "InvLinkedList [elementType=" + elementType + ", actualElementType=" + actualElementType + ", next=" + next + ", prev=" + prev + ", first=" + first + ", last=" + last + ", isManaged=" + isManaged + "]";
    }

    /**
     * Each generated block starts with a comment naming the storage mode and the operation.
     */
    private Block getBlock(String comment) {
        Block block = new Block();
        block.add(new Comment((isManaged ? "Managed " : "Heap ") + comment));
        return block;
    }

    /**
     * In managed mode, produces (T) ManagedObject.referenceToObject(T.class, ref) for element type
     * T.
     */
    private Expr toObject(Expr reference) {
        return isManaged ? new Cast(actualElementType,
                new StaticMethodCall(ManagedObject.class, "referenceToObject",
                        new ClassLiteralRef(actualElementType),
                        reference)) : reference;
    }

    /**
     * Converts an element of actualElementType to a reference of type elementType,
     * keeping null as null
     */
    private Expr toReference(Expr element) {
        Expr value;
        if (isManaged) {
            // The null test keeps a missing element as a null link instead of calling toString on
            // it.
            value = new Op.Ternary(new Op.Equal(element, new Null()), CG.Null, new MethodCall(element, "toString"));
        } else {
            value = element;
        } 
        return value;
    }
}
