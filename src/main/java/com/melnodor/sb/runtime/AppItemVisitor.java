/*
 * Declares one callback per kind of application item, so callers can handle each kind by double
 * dispatch. An item's visit method calls its matching callback with itself and the caller's
 * context, as the JDBC table and the materialized window do. E lets an implementation throw its
 * own checked exception, and O carries whatever state one pass threads through its visits.
 */
package com.melnodor.sb.runtime;

/**
 * Visits the items of an application, one method per kind of item.
 *
 * @param <E> the exception the visit methods may throw
 * @param <O> the type of the context passed to each visit
 */
public interface AppItemVisitor<E extends Exception, O> {
    void visitStream(Stream item, O visitContext) throws E;

    void visitOperator(Operator item, O visitContext) throws E;

    void visitModuleReference(ModuleReference item, O visitContext) throws E;

    void visitConcreteTable(ConcreteQueryTable item, O visitContext) throws E;

    void visitImportTable(ImportQueryTable item, O visitContext) throws E;

    /**
     * Reached from AppMaterializedWindow.visit, which passes the window itself rather than its
     * delegate table.
     */
    void visitMaterializedWindow(AppMaterializedWindow item, O visitContext) throws E;

    void visitJDBC(AppJDBCTable item, O visitContext) throws E;

    void visitLockSet(LockSet item, O visitContext) throws E;

    void visitConstant(ConstantItem item, O visitContext) throws E;

    void visitNamedSchema(NamedSchemaItem item, O visitContext) throws E;

    void visitUnnamedSchema(SchemaItem item, O visitContext) throws E;

    void visitTableSchema(TableSchemaItem item, O visitContext) throws E;

    void visitImplements(ImplementsItem item, O visitContext) throws E;
}
