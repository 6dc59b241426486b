/*
 * Generates code for a query table backed by a delegate table, without declaring a table class of
 * its own. The constructor keeps the relation's delegate as a ConcreteQueryTable, and
 * createNewTableExpr builds an expression that constructs an ActiveVoiceTable at runtime from the
 * delegate's name, table schema and hidden schema. The table schema is embedded as an XML string
 * that the generated code parses back when it runs.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.qt.runtime.ActiveVoiceTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableSchema;

public class ActiveVoiceQueryTableGen extends QueryTableGen
{
    protected ConcreteQueryTable table;

    public ActiveVoiceQueryTableGen(ItemGenerationContext itemGenCtxt,
                                    Relation relation) {
        super(itemGenCtxt, relation, RuntimeTable.class);
        // Every later method reads the table's name and schemas from this delegate.
        table = (ConcreteQueryTable)relation.getDelegateAppQueryTable();
    }

    @Override
    public void generate() {
        super.generate();
    }

    @Override
    public void addTableClassDeclaration() {
        // Intentionally empty: no table class declaration is added.
    }

    @Override
    protected Expr createNewTableExpr() {
        // The path is looked up by table name when the generated code runs, through
        // getPathUnchecked on the generated object.
        Expr tablePath =
            new MethodCall("getPathUnchecked", CG.literal(table.getName()));
        Expr hiddenSchema = CG.literal(table.getHiddenSchema());
        Expr tableSchema = literal(table.getTableSchema());
        // Only the table schema is passed, so the visible schema is expected to be the same as the
        // schema inside it.
        assert table.getVisibleSchema().equals(table.getTableSchema().getSchema());
        // Constructor arguments in order: the generated object, the table path, the table schema,
        // the hidden schema and a false flag.
        return new New(ActiveVoiceTable.class,
                       new Expr[] {
                           new This(),
                           tablePath,
                           tableSchema,
                           hiddenSchema,
                           CG.literal(false)
                       });
    }

    private Expr literal(TableSchema tableSchema)
    {
        // The schema is serialized to XML while generating, and the generated code rebuilds it
        // with TableSchema.fromXmlString.
        return new StaticMethodCall(TableSchema.class, "fromXmlString", CG.literal(tableSchema.toXmlString()));
    }
}
