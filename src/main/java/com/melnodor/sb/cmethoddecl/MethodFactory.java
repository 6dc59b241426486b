package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

/**
 * Factory operations for creating an instance of a
 * {@link com.melnodor.sb.cmethoddecl.CMethodDecl}.
 */

@SkipForCodeGenComments
public class MethodFactory {

    /**
     * The implementation of the {@link com.melnodor.sb.cmethoddecl.CMethodArguments CMethodArguments}
     * interface using an array of {@link com.melnodor.sb.expr.CValue CValues}.
     */
    private static final class CValueMethodArguments implements CMethodArguments {

        /**
         * Holds the caller's array itself, so later changes to that array show through here.
         */
        private final CValue[] args;
        /**
         * Created on the first stashArguments call and reused afterwards. unstashArguments reads
         * it, so it must run after a stash; with at least one argument and no stash yet, fields[i]
         * throws NullPointerException.
         */
        private CFieldDecl[] fields;

        private CValueMethodArguments(CValue[] args) {
            this.args = args;
        }

        @Override
        public Expr[] getSimpleExprs() {
            return null;
        }

        @Override
        public CValue[] getCValues() {
            return args;
        }

        @Override
        public void stashArguments(ClassDecl clazz, Expr obj, GenerationContext block) {
            // if we have not created fields before, create them now.
            if (fields == null) {
                // One field per argument, at the same index, so stash and unstash pair up by
                // position.
                fields = new CFieldDecl[args.length];
                for (int i = 0; i < args.length; i++) {
                    fields[i] = new CFieldDecl(args[i].getType(), 0);
                }
            }
            // now for each of the fields, add to the given class and assign from the arguments.
            for (int i = 0; i < args.length; i++) {
                // Runs on every call, so a second stash adds the same field declarations to the
                // given class again instead of creating new ones.
                fields[i].addTo(clazz);
                // Emits one assignment per argument into block, in argument order, writing into
                // the fields of obj.
                fields[i].select(obj).assignFrom(block, args[i]);
            }
        }

        @Override
        public CMethodArguments unstashArguments(Expr obj, IStmtContainer block) {
            // create an array of CValues from the defined fields and the given object.
            CValue[] unstashed = new CValue[args.length];
            for (int i = 0; i < args.length; i++) {
                // The result wraps field-read expressions on obj, not the original values.
                unstashed[i] = fields[i].select(obj);
            }
            // The new instance starts with null fields, so it has to be stashed before it can
            // itself be unstashed.
            return new CValueMethodArguments(unstashed);
        }

        @Override
        public Expr getDataClassInstance(GenerationContext genCtxt) {
            // The data class is built from the argument types, in argument order.
            DataClassGen gen = DataClassCache.createSharedDataClass(CUtil.toCTypes(args));
            VarDecl decl = gen.newVarDecl(CG.unique("args"));
            // The declaration is added before its fields are set, so it comes before the
            // assignments in the generated code.
            genCtxt.add(decl);
            // Field values are taken from args in the same order as the types passed to the data
            // class.
            gen.callSetFields(genCtxt, decl, new CExprList(args));
            return decl;
        }

        @Override
        public boolean ignoreSimpleFields() {
            return false;
        }

    }

    /**
     * Only static factory methods; no instances.
     */
    private MethodFactory() { /* hidden constructor */ }

    /**
     * Creates a new CMethodDecl instance of the given return-type and signature.
     *
     * @param ret the return-type
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param schema the schema
     */
    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers, Schema schema, ClassDecl enclosingClass) {
        // No simple types, and ignoreSimpleTypes is false; the schema fields become the C types.
        return newDecl(ret, name, modifiers, Type.NO_TYPES, CUtil.toCTypes(schema), enclosingClass, false);
    }

    /**
     * Creates a new CMethodDecl instance of the given return-type and signature.
     *
     * @param ret the return-type
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param types the arguments
     */
    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers, CType[] types, ClassDecl enclosingClass) {
        return newDecl(ret, name, modifiers, Type.NO_TYPES, types, enclosingClass, false);
    }

    /**
     * Creates a new CMethodDecl instance with a void return-type and the given signature.
     *
     * Neither <strong>simpleTypes</strong> nor <strong>cTypes</strong> may contain a null entry.
     *
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param simpleTypes the types not converted to data classes
     * @param schema the schema
     * @param enclosingClass the containing class
     * @param ignoreSimpleTypes If true, simple types are not used in identifying overloads.
     */
    public static CMethodDecl newDecl(String name, int modifiers,
                                      Type[] simpleTypes, Schema schema,
                                      ClassDecl enclosingClass, boolean ignoreSimpleTypes) {
        return newDecl(void.class, name, modifiers, simpleTypes, CUtil.toCTypes(schema), enclosingClass, ignoreSimpleTypes);
    }

    /**
     * Creates a new CMethodDecl instance with a void return-type and the given signature.
     *
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param simpleTypes the types not converted to data classes
     * @param schema the schema
     */
    public static CMethodDecl newDecl(String name, int modifiers,
                                      Type[] simpleTypes, Schema schema, ClassDecl enclosingClass) {
        return newDecl(void.class, name, modifiers, simpleTypes, CUtil.toCTypes(schema), enclosingClass, false);
    }

    /**
     * Creates a new CMethodDecl instance with a void return-type and the given signature.
     *
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param schema the schema
     */
    public static CMethodDecl newDecl(String name, int modifiers, Schema schema, ClassDecl enclosingClass) {
        return newDecl(void.class, name, modifiers, Type.NO_TYPES, CUtil.toCTypes(schema), enclosingClass, false);
    }

    /**
     * Creates a new CMethodDecl instance with a void return-type and the given signature.
     *
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param allowRefactoring true, if method refactoring by code generation is allowed
     * @param schema the schema
     */
    public static CMethodDecl newDecl(String name, int modifiers, boolean allowRefactoring, Schema schema,
                                      ClassDecl enclosingClass) {
        // Here allowRefactoring comes from the caller. The seven-argument overload always passes
        // true.
        return newDecl(void.class, name, modifiers, Type.NO_TYPES, CUtil.toCTypes(schema),
                       enclosingClass, allowRefactoring, false);
    }

    /**
     * Creates a new CMethodDecl instance of void return-type and the given signature.
     *
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param types the arguments
     */
    public static CMethodDecl newDecl(String name, int modifiers, CType[] types, ClassDecl enclosingClass) {
        return newDecl(void.class, name, modifiers, Type.NO_TYPES, types, enclosingClass, false);
    }

    /**
     * Creates a new CMethodDecl instance of the given return-type and signature.
     *
     * Neither <strong>simpleTypes</strong> nor <strong>cTypes</strong> may contain a null entry.
     *
     * @param ret the return-type
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param simpleTypes the types not converted to data classes
     * @param schema the schema
     * @param enclosingClass the containing class
     */
    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers,
                                      Type[] simpleTypes, Schema schema,
                                      ClassDecl enclosingClass) {
        // Checked only when assertions are enabled; otherwise a null reaches the constructor.
        assert(enclosingClass != null) : "Enclosing class is null";
        // Unlike the other overloads, this goes straight to the seven-argument constructor, so
        // neither allowRefactoring nor ignoreSimpleTypes is passed.
        return new DataClassMethodDecl(ret, name, modifiers, simpleTypes, CUtil.toCTypes(schema),
                                       0, enclosingClass);
    }

    /**
     * Creates a new CMethodDecl instance of the given return-type and signature.
     *
     * Neither <strong>simpleTypes</strong> nor <strong>cTypes</strong> may contain a null entry.
     *
     * @param ret the return-type
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param simpleTypes the types not converted to data classes
     * @param types the arguments
     * @param enclosingClass the containing class
     * @param ignoreSimpleTypes If true, simple types are not used in identifying overloads.
     */
    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers,
                                      Type[] simpleTypes, CType[] types, ClassDecl enclosingClass,
                                      boolean ignoreSimpleTypes) {
        // Refactoring is always allowed through this overload.
        return newDecl(ret, name, modifiers, simpleTypes, types, enclosingClass, true, ignoreSimpleTypes);
    }

    /**
     * Creates a new CMethodDecl instance of the given return-type and signature.
     *
     * Neither <strong>simpleTypes</strong> nor <strong>cTypes</strong> may contain a null entry.
     *
     * @param ret the return-type
     * @param name the method identifier
     * @param modifiers the modifiers
     * @param simpleTypes the types not converted to data classes
     * @param types the arguments
     * @param enclosingClass the containing class
     * @param allowRefactoring true, if method refactoring by code generation is allowed
     * @param ignoreSimpleTypes If true, simple types are not used in identifying overloads.
     */
    public static CMethodDecl newDecl(Class<?> ret, String name, int modifiers,
                                      Type[] simpleTypes, CType[] types, ClassDecl enclosingClass,
                                      boolean allowRefactoring, boolean ignoreSimpleTypes) {
        assert(enclosingClass != null) : "Enclosing class is null";
        return new DataClassMethodDecl(ret, name, modifiers, simpleTypes, types,
                                       0, enclosingClass, allowRefactoring, ignoreSimpleTypes);
    }

    /**
     * Represents the provided {@link com.melnodor.sb.expr.CValue CValues}.
     *
     * @param args the arguments.
     */
    public static CMethodArguments toMethodArgs(CValue... args) {
        // Calling with no arguments gives an empty array, so nothing is stashed and no fields are
        // created.
        return new CValueMethodArguments(args);
    }

}
