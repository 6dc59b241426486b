/*
 * For one LockSet, adds two fields to the given generated class: a public HashMap created with new
 * HashMap, and an int counter with no modifiers that starts at zero. It also gets the shared data
 * class for the lockset's key schema. Both field names carry the lockset's mangled name, so each
 * lockset gets its own fields.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.runtime.LockSet;

import java.lang.reflect.Modifier;
import java.util.HashMap;

public class LockSetGen {
    public final LockSet lockset;
    public final FieldDecl sizeField;
    public DataClassGen keyClass;
    public FieldDecl hashDecl;

    LockSetGen(LockSet lockset, ClassDecl clazz) {
        this.lockset = lockset;
        // Obtained from DataClassCache, so locksets with the same key schema can share one
        // generated key class.
        keyClass = DataClassCache.createSharedDataClass(lockset.getKeySchema());
        hashDecl = new FieldDecl(HashMap.class, hashFieldName(),
                Modifier.PUBLIC, new New(HashMap.class));
        clazz.add(hashDecl);
        // Modifier value 0 leaves the field with package access, unlike the public hash field.
        sizeField = new FieldDecl(Type.INT, "ls_size_" + mangleName(),
                0, CG.literal(0));
        clazz.add(sizeField);
    }

    private final String hashFieldName() {
        return "ls_h_" + mangleName();
    }
    
    private final String mangleName() {
        return AppGenUtil.mangle(lockset.getName());
    }
}
