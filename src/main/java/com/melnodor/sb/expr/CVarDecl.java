package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Assert;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.type.CType;
import com.google.common.base.Objects;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Base class for StreamBase values backed by a variable decls.
 */
@SkipForCodeGenComments
public class CVarDecl extends CLValue {
    /**
     * The name is null for values built over existing decls; it is used only to name fresh decls
     * and for the string form.
     */
    private final LocatedString name;
    /**
     * This value covers only the window [start, end) of decls; the array may be larger, and its
     * VarDecl objects may be referenced elsewhere.
     */
    private final VarDecl[] decls;
    private final int start;
    private final int end;

    /**
     * @param type CType.
     */
    public CVarDecl(CType type) {
        this(Location.NOWHERE, type);
    }

    /**
     * @param type CType.
     */
    public CVarDecl(CType type, String name) {
        this(Location.NOWHERE, type, name);
    }

    /**
     * @param type CType.
     */
    public CVarDecl(CType type, IStmtContainer block) {
        this(Location.NOWHERE, type, block);
    }

    /**
     * @param type CType.
     */
    public CVarDecl(CType type, String name, IStmtContainer block, CValue initialValue) {
        this(Location.NOWHERE, type, name, block, initialValue);
    }

    /**
     * @param type CType.
     */
    public CVarDecl(CType type, String name, GenerationContext block, CValue initialValue) {
        this(Location.NOWHERE, type, name, block, initialValue);
    }

    /**
     * @param loc Location (can be NOWHERE)
     * @param type CType.
     */
    public CVarDecl(Location loc, CType type) {
        this(loc, type, (LocatedString)null);
    }

    @Override
    public boolean requiresFullInitialization() {
        return true;
    }

    /**
     * @param loc Location (can be NOWHERE)
     * @param type CType.
     */
    public CVarDecl(Location loc, CType type, IStmtContainer block) {
        this(loc, type);
        // The decls are declared in the block before anything is assigned to them.
        add(block);
    }


    /**
     * @param loc Location (can be NOWHERE)
     * @param type CType.
     */
    public CVarDecl(Location loc, CType type, String name, IStmtContainer block, CValue initialValue) {
        this(loc, type, name);
        add(block);
        assignFrom(block, initialValue);
    }

    /**
     * @param loc Location (can be NOWHERE)
     * @param type CType.
     */
    public CVarDecl(Location loc, CType type, String name, GenerationContext block, Expr initialValue) {
        this(loc, type, name);
        add(block);
        // The initial value arrives as an external expression and is converted to this type's
        // representation before assignment.
        assignFrom(block, type.fromExternalExpression(block, initialValue));
    }

    /**
     * @param type CType.
     * @param decl Generated Code variable decl
     */
    public CVarDecl(Location loc, CType type, VarDecl decl) {
        this(loc, type, new VarDecl[] {decl});
    }

    /**
     * @param type CType.
     * @param decls Generated Code array of generated code variable declarations.
     */
    public CVarDecl(Location loc, CType type, VarDecl[] decls, int start, int length) {
        super(loc, type.getDeclType());
        // The window must lie inside the array. For example, start 2 and length 3 over 4 decls
        // gives 5 > 4 and throws.
        if (start < 0 || length < 0 || start+length > decls.length) {
            throw new IllegalArgumentException(Msg.format("TableIndex range [{0},{1}] out of decl bounds {2}",
                                                          start, start+length, decls.length));
        }
        this.name = null;
        this.start = start;
        this.end = start + length;
        // The array is stored as given, not copied.
        this.decls = decls;
    }

    /**
     * @param type CType.
     * @param decls Generated Code array of generated code variable declarations.
     */
    public CVarDecl(Location loc, CType type, VarDecl[] decls) {
        this(loc, type, decls, 0, decls.length);
    }

    /**
     * @param type CType.
     * @param name Base name for the generated underlying variable decls.
     */
    public CVarDecl(Location loc, CType type, String name) {
        this(loc, type, LocatedString.wrap(name));
    }

    /**
     * @param type CType.
     * @param name Base name for the generated underlying variable decls.
     */
    public CVarDecl(Location loc, CType type, LocatedString name) {
        // The superclass receives the decl type, not type itself, so getType() may differ from the
        // argument.
        super(loc, type.getDeclType());
        CType myType = type.getDeclType();
        this.name = name;
        // There is one VarDecl per class of the decl type; a named value produces names of the
        // form name + "_" + class name.
        int classCount = myType.getClassCount();
        decls = new VarDecl[classCount];
        start = 0;
        end   = classCount;
        if (name != null) {
            for (int i = start; i < end; ++i) {
               decls[i]  = new VarDecl(myType.getClass(i),
                                       name.getString() + "_" + myType.getClassName(i));
            }
        } else {
            for (int i = start; i < end; ++i) {
                decls[i]  = new VarDecl(myType.getClass(i));
            }
        }
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        if (o instanceof CVarDecl) {
            CVarDecl rhs = (CVarDecl)o;
            int len = end - start;
            // Only the VarDecls in the two windows are compared, position by position; names and
            // array offsets do not matter.
            if (len      != rhs.end   - rhs.start) return false;
            for (int i = 0; i < len; ++i) {
                if (!decls[start+i].equals(rhs.decls[rhs.start+i])) return false;
            }
            // TODO: should we check the name??
            return true;
        } else {
            return false;
        }
    }

    private int hashVal   = 0;
    private boolean computed = false;
    @Override
    public int exprHashCode() {
        // The hash is cached after the first call; the window and decls never change after
        // construction.
        if (computed) return hashVal;
        int hash = Objects.hashCode(end-start);
        for (int i = start; i < end; ++i) {
            hash = Objects.hashCode(hash, decls[i]);
        }
        computed = true;
        return hashVal = hash;
    }

    public LocatedString getVariableName() {
        return name;
    }

    @Override
    protected String getStringRepImpl() {
        LocatedString name = getVariableName();
        StringBuilder sb = new StringBuilder(Util.isEmpty(name)
                                             ? "Unnamed CVarDecl"
                                             : name.getString());
        sb.append('[');
        if (start < end) {
            int i = start;
            sb.append(decls[i++]);
            while (i < end) {
                sb.append(',');
                sb.append(decls[i++]);
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Unwrap a Generated Code variable decl from a CValue
     * @param i component index
     * @return i'th decl
     */
    public VarDecl getDecl(int i) { return decls[i+start]; }

    /**
     * Unwrap the Generated Code variable decls from a CValue
     * @return array of decls
     */
    public VarDecl[] getDecls() {
        // This returns a copy of the window only, so index 0 here corresponds to start.
        VarDecl[] res = new VarDecl[end-start];
        System.arraycopy(decls, start, res, 0, res.length);
        return res;
    }

    /**
     * Add underlying generated code receivers to statement container
     * @param block block statement container
     */
    public CVarDecl add(IStmtContainer block) {
        // Only the window's decls are added, in order.
        for (int i = start; i < end; ++i) {
            block.add(decls[i]);
        }
        return this;
    }

    /**
     * Reference to the i'th component declaration
     *
     * @param i index of component
     */
    @Override
    public Expr componentRef(int i) { return decls[i+start].ref(); }

    @Override
    public Stmt assignImpl(int i, Expr expr) {
        // i is relative to the window, so component 0 is decls[start].
        return decls[i+start].assign(expr);
    }

    /**
     * Add underlying generated code receivers to block statement container
     * @param block block statement container
     * @return this
     */
    public CVarDecl addTo(IStmtContainer block) { add(block); return this; }

    /**
     * Create a new CValue based on this declaration with a new dataType
     * and a subset of declarations corresponding to the old type.
     * @param block block statement container.
     * @param parentType new desired dataType.
     * @param refOffset new offset inside of decls.
     * @param includeAssert whether to add a not-null assertion to the block
     * @return created decl
     */
    @Override
    public CLValue createSubDecl(IStmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
        if (includeAssert) {
            // The not-null assertion is emitted before the sub-value is created. It tests this
            // whole value, not the component at refOffset.
            assertNotNull(block, refOffset);
        }
        // refOffset is relative to this value's window, because getDecls() starts at start. For
        // example, start 1 and refOffset 2 begin at decls[3].
        return new CVarDecl(getLocation(), parentType, getDecls(), refOffset, parentType.getClassCount());
    }

    @Override
    public void assertNotNull(IStmtContainer block, int refOffset) {
        // A null block skips the assertion.
        if (block != null) { block.add(new Assert(Op.NOT(nullExpr()), DEFAULT_MSG));  }
    }
}
