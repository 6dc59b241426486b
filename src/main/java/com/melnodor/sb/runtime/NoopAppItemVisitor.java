/*
 * Gives a visitor over application items in which every visit method falls through to one hook, so
 * a subclass overrides only the methods for the items it cares about and handles the rest in one
 * place. Calls chain upward. Each specific method calls visitDefault, except those for concrete
 * and import tables, which call visitQueryTable, which in turn calls visitDefault. Overriding
 * visitQueryTable therefore catches both table kinds, while overriding visitDefault catches every
 * item not handled more specifically.
 */
package com.melnodor.sb.runtime;

/**
 * An {@link AppItemVisitor} whose methods all end in {@link #visitDefault}, which does nothing.
 * Both kinds of query table go through {@link #visitQueryTable} first.
 */
public class NoopAppItemVisitor<E extends Exception, O> implements AppItemVisitor<E, O> {

    /**
     * Called for every item whose visit method is not overridden. Does nothing.
     */
    public void visitDefault(Item item, O visitContext) throws E {
    }

    /**
     * Called for concrete and import tables unless their own methods are overridden.
     */
    public void visitQueryTable(AppQueryTable item, O visitContext) throws E {
        // Forwarding here keeps tables reaching visitDefault when a subclass overrides neither
        // visitQueryTable nor the table methods.
        visitDefault(item, visitContext);
    }

    @Override
    public void visitStream(Stream item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitOperator(Operator item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitModuleReference(ModuleReference item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitConcreteTable(ConcreteQueryTable item, O visitContext) throws E {
        // Goes through visitQueryTable rather than visitDefault, so a subclass that overrides only
        // visitQueryTable sees this table too.
        visitQueryTable(item, visitContext);
    }

    @Override
    public void visitImportTable(ImportQueryTable item, O visitContext) throws E {
        visitQueryTable(item, visitContext);
    }

    @Override
    public void visitMaterializedWindow(AppMaterializedWindow item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitJDBC(AppJDBCTable item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitLockSet(LockSet item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitConstant(ConstantItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitNamedSchema(NamedSchemaItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitUnnamedSchema(SchemaItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitTableSchema(TableSchemaItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }

    @Override
    public void visitImplements(ImplementsItem item, O visitContext) throws E {
        visitDefault(item, visitContext);
    }
}
