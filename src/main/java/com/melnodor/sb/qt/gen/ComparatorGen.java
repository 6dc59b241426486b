/*
 * Generates Comparator classes that order data-class objects by an OrderDefinition. makeComparator
 * creates a uniquely named top-level class tied to the main class, whose compare casts both
 * objects to the value class and compares the ordered fields one by one. It returns the first
 * non-zero result, negated for descending fields, and 0 when every field compares equal. An empty
 * order gives null and no class. A static no-op comparator is also exposed, both as a runtime
 * instance and as an expression for generated code.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.MetaDataEntry;

import java.lang.reflect.Modifier;
import java.util.Comparator;

public class ComparatorGen
{
    private final MainClassDecl mainClass;
    private final DataClassGen  valueClass;
    private final Schema        schema;

    public ComparatorGen( MainClassDecl mainClass, DataClassGen valueClass, Schema schema )
    {
        this.mainClass = mainClass;
        this.valueClass = valueClass;
        this.schema = schema;
    }

    public static Expr getNoopComparatorExpr()
    {
        return new StaticVarRef(NoopComparator.class, "INSTANCE");
    }

    public static Comparator<?> getNoopComparator()
    {
        return NoopComparator.INSTANCE;
    }

    public Type makeComparator(OrderDefinition order)
    {
        // Callers get null for an empty order and must handle having no comparator.
        if (order.isEmpty())
            return null;

        // The name is made unique within the main class's package.
        Type type = Type.unique(mainClass.getType().getPackage(), "Comparator");
        TopClassDecl compClass = new TopClassDecl(type, Modifier.PUBLIC, mainClass);
        compClass.addImplements(Comparator.class);
        // The comparator class is recorded as associated with the main class.
        mainClass.addAssociatedCompilable(compClass);

        final VarDecl o1 = new VarDecl(Object.class, "o1");
        final VarDecl o2 = new VarDecl(Object.class, "o2");
        MethodDecl comp = new MethodDecl("compare", Modifier.PUBLIC, int.class, new VarDecl[] { o1, o2 });
        compClass.add(comp);

        GenerationContext compCtxt = new GenerationContext(comp, compClass);

        Type valueType = valueClass.getType();

        VarDecl v1 = valueType.VarDecl("v1", o1.cast(valueType)).addTo(compCtxt);
        VarDecl v2 = valueType.VarDecl("v2", o2.cast(valueType)).addTo(compCtxt);

        // One ret variable is declared and reused for every ordered field.
        VarDecl ret = Type.INT.VarDecl("ret").addTo(compCtxt);

        for ( OrderDefinition.OrderElement oe : order.getElements()) {
            String fieldName = oe.getField();
            // Metadata elements give an alias, which is mapped to its schema field name before the
            // index lookup.
            if ( oe.isMetadata() ) {
                fieldName = MetaDataEntry.getFieldNameForAlias(fieldName);
            }
            int fieldIndex = schema.getFieldIndex(fieldName);
            assert fieldIndex >= 0 : "get field name " + fieldName;
            Direction d = oe.getDirection();

            // Both values are read from the same field index of the two cast objects.
            CValue a = valueClass.getValue(v1.ref(), fieldIndex);
            CValue b = valueClass.getValue(v2.ref(), fieldIndex);

            compCtxt.add(ret.assign(a.compareToExpr(b, compCtxt)));
            If ifNotEqual = new If();
            compCtxt.add(ifNotEqual);

           IStmtContainer notEqualBlock = ifNotEqual.addCondition(new Op.NotEqual(ret.ref(), CG.literal(0)));
           // Descending fields return the negated result: a result of 1 becomes -1, so the greater
           // value sorts first.
           if( d == Direction.DESCENDING )
           {
               notEqualBlock.add(new Return(new Op.UMinus(ret.ref())));
           }
           else
           {
               notEqualBlock.add(new Return(ret.ref()));
           }
        }
        // Reached only when every ordered field compared equal.
        compCtxt.add(new Return(CG.literal(0)));

        return type;
    }
}
