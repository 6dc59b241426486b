/*
 * Generates a public class implementing Hasher that hashes and compares values of one data class
 * using only the fields of a given key schema. Key field names are turned into positions in the
 * schema given to the constructor. Each makeHasher call creates a new uniquely named class,
 * registers it with the main top class and returns its type.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

import java.lang.reflect.Modifier;

/**
 * Generates code for a Hasher which hashes objects of a value type and tests two of them for equality
 */
public class HasherGen {

    private final MainClassDecl mainClass;
    private final DataClassGen valueClass;
    private final Schema schema;

    public HasherGen(MainClassDecl mainClass, DataClassGen valueClass, Schema schema) {
        this.mainClass = mainClass;
        this.valueClass = valueClass;
        this.schema = schema;
    }

    /**
     * The fields argument picks the key fields and sets their order. The value class and the
     * constructor schema locate those fields.
     */
    public Type makeHasher(Schema fields) {

        TopClassDecl h = new TopClassDecl(
                Type.unique(mainClass.getTopClassDecl().getType().getPackage(), "Hasher"),
                Modifier.PUBLIC, mainClass.getTopClassDecl().getMainClassDecl());
        mainClass.getTopClassDecl().addAssociatedCompilable(h);
        h.addImplements(Hasher.class);

        // Create the hash method

        int[] keyIndexes = getKeyIndexes(fields);

        Type valueType = valueClass.getType();
        VarDecl o = new VarDecl(Type.OBJECT, "o");
        MethodDecl hash = new MethodDecl("hash", Modifier.PUBLIC | Modifier.FINAL, Type.INT, new VarDecl[] {o});
        h.add(hash);
        
        // The argument is cast to the value class with no type check, so a value of another class
        // fails with a ClassCastException at run time.
        VarDecl v = new VarDecl(valueType, "v", new Cast(valueType,  o.ref()));
        hash.add(v);

        // Hash = 0 if key is empty
        if (keyIndexes.length == 0) {
            // With an empty key every value hashes to 0, and isEqual returns true for any pair
            // because its condition stays the literal true.
            hash.add(new Return(CG.literal(0)));
        } else {
            VarDecl ret = new VarDecl(Type.INT);
            hash.add(ret);
            // The first field's hash is assigned directly, which also gives ret its first value.
            // Each later field folds in as ret * 97 + h, so for fields with hashes h1, h2 and h3
            // the result is (h1 * 97 + h2) * 97 + h3.
            for (int i = 0; i < keyIndexes.length; i++) {
                Expr thisHash = valueClass.getValue(v, keyIndexes[i]).hashExpr(hash);
                if (i != 0) {
                    // hash = hash * 97 + thisHash
                    thisHash = Op.ADD(Op.MULTIPLY(ret.ref(), CG.literal(97)), thisHash);
                }
                hash.add(ret.assign(thisHash));
            }
            hash.add(new Return(ret.ref()));
        }

        MethodDecl equals = MethodDecl.override(Hasher.class, "isEqual");
        h.add(equals);

        //if (object1 == object2) return true
        If ifEq = new If().addTo(equals);
        // A reference-equality shortcut, emitted before the casts.
        Expr objEq = new Op.Equal(equals.getArg(0), equals.getArg(1));
        ifEq.addCondition(objEq).add(new Return(CG.literal(true)));

        GenerationContext equalsCtxt = new GenerationContext(equals, h);
        VarDecl v1 = new VarDecl(valueType, "v1", new Cast(valueType, equals.getArg(0)));
        VarDecl v2 = new VarDecl(valueType, "v2", new Cast(valueType, equals.getArg(1)));
        equalsCtxt.add(v1);
        equalsCtxt.add(v2);
        // Starts from true and ANDs in one equality test per key field.
        Expr ret = CG.literal(true);
        for (int i = 0; i < keyIndexes.length; i++) {
            CValue a = valueClass.getValue(v1.ref(), keyIndexes[i]);
            CValue b = valueClass.getValue(v2.ref(), keyIndexes[i]);
            ret = Op.AND(ret, a.equalsExpr(b, equalsCtxt));
        }
        equalsCtxt.add(new Return(ret));
        return h.getType();
    }

    private int[] getKeyIndexes(Schema keySchema) {
        // The array is sized by the key schema and filled in the order of its fields, each mapped
        // by name to its position in the constructor schema.
        int ret[] = new int[keySchema.getFieldCount()];
        int i = 0;
        for (Schema.Field f : keySchema) {
            ret[i] = schema.getFieldIndex(f.getName());
            i++;
        }
        return ret;
    }
}
