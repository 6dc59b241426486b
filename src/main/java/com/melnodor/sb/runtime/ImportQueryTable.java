/*
 * Models a placeholder query table in an app that stands in for a table supplied by a submodule
 * connection or an input port. Instances come from the static factories. A placeholder is bound
 * either by setOverrideTable, which copies the schemas, indexes and read filter of a plannable
 * table and records its name, or by setOverrideTableHygienic, which first rewrites captured
 * schemas through the module's bindings. Once a source name is recorded, addIndex only accepts
 * indexes already present. checkAsInputTable, checkTableSchemaCompatibility and
 * checkOverridingTable verify that a concrete table fits the placeholder; the first two throw,
 * while checkOverridingTable records problems in a TypecheckErrors and keeps checking.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App.AppAnnotation;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An ImportQueryTable represents an import (placeholder) table in an app.
 * It is bound to a table coming from a submodule connection or an input.
 */
public class ImportQueryTable extends QueryTableImpl implements AppQueryTable {
    /** Type of import: submodule, or input port. */
    private TableSourceDefinition m_source;

    /**
     * Name of the table that this table overrides, if any.
     */
    private String m_sourceTableName;

    /**
     * Fixed at construction and returned by getStorageMethod; createHygenicSubmoduleTable copies
     * it from the source table, unlike the mutable source and override name.
     */
    private final StorageMethod m_storageMethod;

    /**
     * Private so that every instance is built through one of the static factories, each of which
     * decides whether a source, schema and indexes are known up front.
     */
    private ImportQueryTable(LocatedString name,
                             App ownerApp,
                             Schema declaredSchema,
                             List<? extends TableIndex> declaredIndexes,
                             StorageMethod storageMethod,
                             TableVisibility visibility,
                             TableSourceDefinition source,
                             TypecheckErrors errors,
                             DeltaStreamPortIr delta) {
        super(ownerApp,
              name,
              null,
              declaredSchema,
              declaredIndexes,
              visibility,
              errors,
              delta);
        // Only the source and storage method are kept here; schema, indexes, visibility and delta
        // are handed to the superclass.
        m_source = source;
        m_storageMethod = storageMethod;
    }


    /**
     * Create a hygienic input table with the declared schema and indexes.
     */
    public static ImportQueryTable createHygenicInputTable(LocatedString name,
                                                           App ownerApp,
                                                           Schema declaredSchema,
                                                           List<? extends TableIndex> declaredIndexes,
                                                           StorageMethod storageMethod,
                                                           TableVisibility visibility,
                                                           TableSourceDefinition source,
                                                           TypecheckErrors errors,
                                                           DeltaStreamPortIr delta) {
        // Input tables must know their source; this check only runs when assertions are enabled.
        assert source != null;
        return new ImportQueryTable(name,
                                    ownerApp,
                                    declaredSchema,
                                    declaredIndexes,
                                    storageMethod,
                                    visibility,
                                    source,
                                    errors,
                                    delta);
    }

    /**
     * Create an inner table of a hygienic module, bound to the given source table.
     */
    public static ImportQueryTable createHygenicSubmoduleTable(LocatedString name,
                                                               App ownerApp,
                                                               AppQueryTable sourceTable,
                                                               CapturedSchemas bindings,
                                                               TableVisibility visibility,
                                                               TableSourceDefinition source,
                                                               TypecheckErrors errors)
        throws StreamBaseException {
        // The source is asserted non-null because setOverrideTableHygienic below asserts it is a
        // submodule source.
        assert source != null;
        // Starts with no schema and no indexes, so everything visible on the result comes from the
        // hygienic override.
        ImportQueryTable ret = createUnboundImportTable(name,
                                                        ownerApp,
                                                        sourceTable.getStorageMethod(),
                                                        visibility,
                                                        errors);
        // Must be assigned before setOverrideTableHygienic, whose assertion reads
        // getTableSource().
        ret.m_source = source;
        // Exceptions from the override propagate to the caller here, unlike createOverriddenTable,
        // which records them.
        ret.setOverrideTableHygienic(sourceTable, bindings);
        return ret;
    }

    public static ImportQueryTable createOverriddenTable(LocatedString name,
                                                         PlannableTable overrideTable,
                                                         App ownerApp,
                                                         StorageMethod storageMethod,
                                                         TableVisibility visibility,
                                                         TableSourceDefinition source,
                                                         TypecheckErrors errors,
                                                         DeltaStreamPortIr delta) {
        // The table name is used as the assertion message so a failure identifies the table.
        assert source != null : name;
        assert overrideTable != null : name;
        // The constructor already receives the override table's schema and indexes;
        // setOverrideTable then replaces them and records the source table's name.
        ImportQueryTable importQueryTable = new ImportQueryTable(name,
                                                                 ownerApp,
                                                                 overrideTable.getSchema(),
                                                                 overrideTable.getIndexes(),
                                                                 storageMethod,
                                                                 visibility,
                                                                 source,
                                                                 errors,
                                                                 delta);

        // An override failure is recorded in errors rather than thrown, so the caller always gets
        // a table back, even if the override stopped part way.
        try {
            importQueryTable.setOverrideTable(overrideTable);
        } catch (StreamBaseException e) {
            errors.error(e);
        }

        return importQueryTable;
    }

    public static ImportQueryTable createUnboundImportTable(LocatedString name,
                                                            App ownerApp,
                                                            StorageMethod storageMethod,
                                                            TableVisibility visibility,
                                                            TypecheckErrors errors) {
        // Source, schema, indexes and delta are all null; isInput reports false until a source is
        // set through setTableSource or a hygienic factory.
        return new ImportQueryTable(name,
                                    ownerApp,
                                    null,
                                    null,
                                    storageMethod,
                                    visibility,
                                    null,
                                    errors,
                                    null); // delta
    }

    /**
     * Get a description for this table.
     *
     * @return The table's description, or an empty string if there is none.
     */
    public String getDescription() {
        // describe() is evaluated twice; a null description becomes an empty string so callers can
        // concatenate the result.
        return (describe() == null) ? "" : describe();
    }

    /**
     * Check if this query table is shared, that is, if its visibility is exposed.
     *
     * @return True if the table is shared.
     */
    public boolean isShared() {
        // Sharing follows only the visibility passed at construction.
        return getVisibility().isExposed();
    }

    /**
     * Get the location information for this table.
     *
     * @return The location information string
     */
    public String getDataLocation() {
        // Built from the source type's string form, a single space, then the source path, so it
        // needs a non-null source.
        StringBuilder dataLocation = new StringBuilder();
        dataLocation.append(m_source.getType());
        dataLocation.append(" ");
        // source type followed by the source path
        dataLocation.append(m_source.getPath());

        return dataLocation.toString();
    }

    /**
     * Import tables are never distributed.
     */
    public boolean isDataDistributed() {
        // Always false, regardless of the source table.
        return false;
    }

    /**
     * No distribution policy applies, so an empty string is returned rather than null.
     */
    public String getDataDistributionPolicy() {
        return "";
    }

    public String getDataMapperType() {
        return "";
    }

    /**
     * Import tables are never truncated on startup.
     *
     * @return Indicates if the port is to be truncated on startup.
     */
    public boolean truncateOnStartup() {
        // Constant, independent of any overriding table's settings.
        return false;
    }

    /**
     * Import tables are never truncated on shutdown.
     *
     * @return Indicates if the port is to be truncated on shutdown.
     */
    public boolean truncateOnShutdown() {
        return false;
    }

    public void setTruncateOnShutdown(boolean truncate) {
        // With assertions disabled this call silently does nothing, so the value from
        // truncateOnShutdown stays false.
        assert false : "not supported on ImportQueryTables";
    }

    /**
     * An import table is its own delegate; checkOverridingTable uses this method to reach the
     * table whose indexes are compared.
     */
    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        return this;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return m_storageMethod;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        // Double dispatch: visitors get a dedicated callback for import tables rather than the
        // generic query table one.
        visitor.visitImportTable(this, visitContext);
    }

    @Override
    public String describeForError() {
        return "import query table";
    }

    /**
     * Get the name of the query table that is this table is overriding.
     *
     * @return The name of the query table that is this table is overriding.
     */
    public String getOverrideName() {
        // Null until setOverrideTable runs; the hygienic override path never sets it, so addIndex
        // keeps its unrestricted branch there.
        return m_sourceTableName;
    }

    /**
     * Set the source of this table. Only submodule sources may be set.
     *
     * @param source The submodule source of this table.
     */
    public void setTableSource(TableSourceDefinition source) {
        // Only submodule sources may be set here; input sources can only come from the factories.
        assert source.getType() == TableSourceType.SUBMODULE;
        m_source = source;
    }

    /**
     * @return The target of the table connection.
     */
    public TableSourceDefinition getTableSource() {
        return m_source;
    }

    /**
     * Override this table with the contents of inputTable.
     *
     * @param inputTable The table to set this table to override.
     * @throws StreamBaseException If the input table cannot override this table.
     */
    public void setOverrideTable(PlannableTable inputTable) throws StreamBaseException {
        // first throw everything out; we replace this table with the input table
        hiddenSchema = inputTable.getHiddenSchema();

        // Replaces the visible schema with the source table's, right after the hidden schema.
        setVisibleSchema(inputTable.getSchema());

        // Old indexes are dropped before copying so the result holds exactly the source table's
        // indexes, in its order.
        indexList.clear();
        for (TableIndex ind : inputTable.getIndexes()) {
            // Runs while the source name is still unset on a first override, so these indexes go
            // through the superclass add rather than the match check.
            addIndex(ind);
        }

        setReadFilter(inputTable.getReadFilter());

        // Recorded last; from here on addIndex only accepts indexes matching an existing one.
        m_sourceTableName = inputTable.getName();
    }

    /**
     * Binds a hygienic submodule placeholder to an outer table: the outer visible and hidden
     * schemas are pushed through the captured bindings with raw-to-flat coercion, and the flat
     * result is then mapped back onto the outer schema with flat-to-raw coercion to prove the
     * binding is reversible. Because the computations and the mapping check come before any
     * assignment, an exception from them leaves this table's schemas unchanged.
     */
    public void setOverrideTableHygienic(AppQueryTable table, CapturedSchemas bindings) throws StreamBaseException {
        assert getTableSource().getType() == TableSourceType.SUBMODULE;
        // Create a visible schema from the overridden table that can be bound to this placeholder
        Schema outerVisible = SchemaUtil.computeOutputSchema(getLocation(),
                                                             new Schema[] { table.getSchema() },
                                                             EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                             bindings,
                                                             "Output table " + table.getName());
        // The hidden schema goes through the same capture conversion as the visible one, so both
        // stay consistent with the same bindings.
        Schema outerHidden = SchemaUtil.computeOutputSchema(getLocation(),
                                                            new Schema[] { table.getHiddenSchema() },
                                                            EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                            bindings,
                                                            "Output table " + table.getName());

        // The mapped result is not kept; the call serves only as a check that the converted schema
        // maps back onto the original.
        FieldMapUtil.map(getLocation(),
                         outerVisible,
                         "Original table " + table.getName(),
                         table.getSchema(),
                         "Output table " + table.getName(),
                         EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), bindings);

        // Both schemas are assigned only after all conversions above have succeeded.
        hiddenSchema = outerHidden;
        setVisibleSchema(outerVisible);

        // Each source index is converted with the same bindings, so index key schemas line up with
        // the converted visible schema.
        for (TableIndex ind : table.getIndexes()) {
            TableIndex newIndex = transformIndex(table.getName(),
                                                 bindings,
                                                 ind,
                                                 EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                 getLocation());
            // Goes through this class's addIndex, so if a source name was already recorded each
            // converted index must match an existing index.
            addIndex(newIndex);
        }

        // transfer predicate outside into predicate inside
        setReadFilter(table.getReadFilter());
    }

    /**
     * Transform an index whose key schema has captures into one with the computed output key schema;
     * other indexes are returned unchanged.
     */
    public static TableIndex transformIndex(String tableName,
                                            CapturedSchemas bindings,
                                            TableIndex ind,
                                            EnumSet<CoercionOptions> options,
                                            Location loc)
    throws SemanticValidationException {
        // Indexes with no captured fields need no conversion and are returned as the same
        // instance, which keeps equality checks cheap.
        if (SchemaUtil.hasCapture(ind.getKeySchema())) {
            Schema indexVisibleSchema = SchemaUtil.computeOutputSchema(loc,
                                                                       new Schema[] { ind.getKeySchema() },
                                                                       options,
                                                                       bindings,
                                                                       "Output table " + tableName + " index "
                                                                           + ind.getNumber());
            // The rebuilt index keeps number, type and visibility, gets the converted key schema
            // and takes the given location, not the original index's.
            return new IndexImpl(ind.getNumber(), indexVisibleSchema, ind.getType(), ind.isVisible(), loc);
        } else {
            return ind;
        }
    }

    /**
     * Metadata indexes are skipped entirely unless the owner app is annotated hygienic; for other
     * apps this override adds nothing.
     */
    @Override
    protected void addMetadataIndex(int indexNumber,
                                    Set<? extends TableIndex> existingIndices) throws StreamBaseException {
        // metadata indexes are only added in hygienic modules
        if (getOwnerApp().hasAnnotation(AppAnnotation.HYGIENIC)) {
            super.addMetadataIndex(indexNumber, existingIndices);
        }
    }

    /**
     * Before an override the index is added normally; after one, the call only validates and never
     * grows the index list.
     */
    @Override
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        // Once overridden, an index must already exist on the source table
        if (Util.isEmpty(m_sourceTableName)) {
            return super.addIndex(newIndex);
        } else {
            // Looks up an existing index with the same type and key fields; a null result means
            // the source table has no such index.
            if (getIndex(newIndex.getType(), newIndex.getKeySchema().fields()) == null) {
                throw new TypecheckException(getLocation(),
                                             Msg.format("Index on input table {0} does not match any index on source table {1}",
                                                        getName(),
                                                        m_sourceTableName));
            }
            // The caller's index is returned, not the matching existing one, and nothing is added.
            return newIndex;
        }
    }

    /**
     * Checks this table as the inner side of a connection from outerTable, delegating the schema
     * and index comparison to checkTableSchemaCompatibility.
     */
    void checkAsInputTable(Location loc,
                           AppQueryTable outerTable,
                           CapturedSchemas schemas)
                            throws StreamBaseException {
        try {
            checkTableSchemaCompatibility(loc,
                                          outerTable.getName(),
                                          outerTable.getTableSchema(),
                                          this.getName(), // name of input table (generally "inner" table)
                                          this.getTableSchema(),
                                          schemas);
        } catch (SchemaMismatchException e) {
            // For a materialized window the generic mismatch is replaced by a message explaining
            // the real cause, missing visible primary indexes; any other mismatch is rethrown
            // unchanged.
            if (outerTable.getOriginalItem() instanceof AppMaterializedWindow) {
                throw new TypecheckException(outerTable.getLocation(), "Materialized windows may not be connected to" +
                        " hygienic module input tables, because they lack visible primary indexes.");
            }
            throw e;
        }
    }

    /**
     * Checks whether outerSchema can be used as a concrete table for an import
     * (placeholder) table with the given innerSchema: the schemas must coerce into each other,
     * the primary indexes must match, and the inner indexes must match the outer ones in order.
     */
    static void checkTableSchemaCompatibility(Location loc,
                                              String outerName, // name of the "outer" table
                                              TableSchema outerSchema,
                                              String innerName, // name of the input ("inner") table
                                              TableSchema innerSchema,
                                              CapturedSchemas schemas)
        throws TypecheckException {

        // These labels appear in the mapping error messages, so users can tell which side failed.
        String outerTableName = "outer table " + outerName;
        String innerTableName = "input table " + innerName;
        // 1. one schema can coerce into the other
        FieldMapUtil.map(loc, outerSchema.getSchema(), outerTableName,
                     innerSchema.getSchema(), innerTableName, EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), schemas);
        // 2. the other schema can coerce into the first
        FieldMapUtil.map(loc, innerSchema.getSchema(), innerTableName,
                         outerSchema.getSchema(), outerTableName, EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), schemas);

        // Are primary index schemas compatible?
        TableIndex transformedPrimary = transformIndex(innerName, schemas, innerSchema.getPrimaryKey(), EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), loc);
        // The inner primary key is converted with the captured bindings before comparison, so a
        // key on a captured field can still match the outer key.
        if (!transformedPrimary.sameAs(outerSchema.getPrimaryKey())) {
            throw new SchemaMismatchException(loc,
                                              Msg.format("Primary index of table {0} does not match primary index of input table {1}",
                                                         outerName, innerName),
                                              transformedPrimary.getKeySchema(),
                                              outerSchema.getPrimaryKey().getKeySchema());
        }

        // Indexes are matched in order, position by position
        List<? extends TableIndex> innerIndexes = innerSchema.getIndexes();
        List<? extends TableIndex> outerIndexes = outerSchema.getIndexes();
        // Only the case where the inner table has more indexes is rejected; the outer table may
        // have extra ones. For example, inner 3 and outer 2 fails with a message ending "(3>2".
        if (innerIndexes.size() > outerIndexes.size()) {
            throw new TypecheckException(Msg.format("Indexes of inner table {0} cannot be mapped to the indexes of concrete table {1}. {0} " +
                                                    "has more indexes ({2}>{3}", innerName, outerName,
                                                    innerIndexes.size(), outerIndexes.size()));
        }
        // A single outer iterator is advanced once per inner index, so inner index i is compared
        // only with outer index i; with inner 2 and outer 3, the outer third index is never
        // examined.
        Iterator<? extends TableIndex> oItr = outerIndexes.iterator();
        for (TableIndex iIndex : innerIndexes) {
            TableIndex transformedInd = transformIndex(innerName,
                                                       schemas,
                                                       iIndex,
                                                       EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                       loc);
            // The size check above guarantees next() has an element for every inner index.
            if (!transformedInd.sameAs(oItr.next())) {
                throw new TypecheckException(Msg.format("Input table index {0} cannot be mapped to an index in the concrete table {1}."
                  + " Indexes must be specified in the same order in the input table and concrete table",
                                                        innerName, outerName));
            }
        }
    }

    public boolean isInput() {
        // A null source, as on an unbound table, counts as not an input.
        return m_source != null && m_source.getType() == TableSourceType.INPUT;
    }

    @Override
    public boolean isReplicated() {
        return false;
    }

    @Override
    public void markReplicated() {
        // Import tables report not replicated and reject being marked, unlike concrete tables.
        throw new UnsupportedOperationException("Only concrete query tables are replicated.");
    }

    /**
     * Validates a connected relation against this placeholder, recording every problem in errors
     * instead of throwing. Schemas are checked first; a non-hygienic schema mismatch ends the
     * check, while a hygienic mapping failure is recorded and the index checks still run.
     */
    public void checkOverridingTable(Relation overridingRelation, TypecheckErrors errors) {
        Schema overrideSchema = overridingRelation.getSchema();
        Schema placeholderSchema = getVisibleSchema();
        // The captured bindings are needed for both the hygienic schema mapping and the per-index
        // conversion below.
        CapturedSchemas bindings = getOwnerApp().getModuleParseContext().getCapturedSchemaBindings();
        // Only a hygienic module that is not the main module maps the outer schema through
        // captures; the main module and non-hygienic modules require identical fields.
        if (getOwnerApp().hasAnnotation(AppAnnotation.HYGIENIC) && !getOwnerApp().getModuleParseContext().isMainModule()) {
            // hygienic submodule: the outer schema must map onto the placeholder schema
            try {
                FieldMapUtil.map(this,
                                 overrideSchema,
                                 "outer schema",
                                 placeholderSchema,
                                 "inner schema",
                                 EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW),
                                 bindings);
            } catch (TypecheckException e) {
                errors.error(e);
            }

        } else {
            // non-hygienic: the fields must have the same names and types
            assert !SchemaUtil.hasCapture(placeholderSchema);
            // Field names and types must match exactly; the assertion above records that
            // non-hygienic placeholders never contain captures.
            if (!placeholderSchema.sameFieldsAs(overrideSchema)) {
                errors.error(new SchemaMismatchException(this,
                                                         Msg.format("Schema of connected table {0} does not match placeholder table {1}",
                                                                    overridingRelation.getName(),
                                                                    getName()),
                                                         placeholderSchema,
                                                         overrideSchema));
                return; // skip the rest checks
            }
        }

        AppQueryTable overridingTable = overridingRelation.getDelegateAppQueryTable();
        // Index errors are reported only when the lists differ as a whole and also fail the looser
        // positional match that ignores the trailing metadata index.
        if (!getIndexes().equals(overridingTable.getIndexes()) && !hackMatchIndexes(this, overridingTable)) {
            // On a count mismatch one error lists both index sets instead of reporting per
            // position.
            if (getIndexCount() != overridingTable.getIndexCount()) {
                String overridingIndexes = stringifyIndexes(overridingTable);
                String importIndexes = stringifyIndexes(this);
                errors.error(this, Msg.format("Connected table {0} has {1} indexes {2} while placeholder "
                          + "table {3} has {4} indexes {5}",
                                              overridingRelation.getName(),
                                              overridingTable.getIndexCount(),
                                              overridingIndexes,
                                              getName(),
                                              getIndexCount(),
                                              importIndexes));
            } else {
                // With equal counts each position is checked separately, so several mismatches
                // produce several errors.
                for (int i = 0; i < getIndexCount(); i++) {
                    try {
                        TableIndex overridingIndex = overridingTable.getIndex(i);
                        TableIndex importIndex = getIndex(i);
                        TableIndex transformedIndex = transformIndex(getName(),
                                                                     bindings,
                                                                     importIndex,
                                                                     EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                                                                     getLocation());
                        // Casting to Object selects the equals(Object) overload, so the comparison
                        // is plain object equality, not any TableIndex-specific overload.
                        if (!((Object) overridingIndex).equals(transformedIndex)) {
                            errors.error(this, Msg.format("Connected table {0} index number {1} {2}"
                                                          + " does not match placeholder table "
                                                          + "{3} index number {1} {4}",
                                                          overridingRelation.getName(),
                                                          i,
                                                          overridingIndex, getName(),
                                                          importIndex));
                        }
                    } catch (SemanticValidationException e) {
                        // A failed conversion is recorded and the loop moves on to the next index.
                        errors.error(e);
                    }
                }
            }
        }
    }

    /**
     * Matches indexes of an import table and an overriding table position by position,
     * ignoring the trailing metadata index unless row modify counts are disabled.
     */
    private static boolean hackMatchIndexes(ImportQueryTable importQueryTable, AppQueryTable overridingTable) {

        // Copies are taken because the metadata indexes are removed below and the tables' own
        // lists must stay intact.
        List<TableIndex> placeholderIndexes = new ArrayList<>(importQueryTable.getIndexes());
        List<TableIndex> overridingIndexes = new ArrayList<>(overridingTable.getIndexes());
        // Unless row modify counts are disabled, both lists are expected to end with a metadata
        // index; both must be non-empty here, since remove(size() - 1) needs an element.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            // Both tables have a metadata index as their last index
            TableIndex pti = placeholderIndexes.remove(placeholderIndexes.size() - 1);
            TableIndex oti = overridingIndexes.remove(overridingIndexes.size() - 1);
            assert (pti.sameAs(oti)) : "removed metadata indexes didn't match";
        }

        // Check that the remaining indexes match
        int size = Math.min(placeholderIndexes.size(), overridingIndexes.size());
        // Only the common prefix is compared; with 3 placeholder and 4 overriding indexes and the
        // flag unset, 2 and 3 remain and only the first 2 are checked, so extra indexes on the
        // longer side never cause a mismatch.
        for (int i = 0; i < size; i++) {
            TableIndex pti = placeholderIndexes.get(i);
            TableIndex oti = overridingIndexes.get(i);
            // Same Object-level equality as in checkOverridingTable, with no capture conversion
            // applied to the placeholder index.
            if (!((Object) pti).equals(oti)) {
                return false;
            }
        }

        return true;
    }

    private static String stringifyIndexes(AppQueryTable table) {
        // Wraps the indexes' string forms, joined by a comma and space, in brackets for the
        // count-mismatch message.
        return "[" + Util.join(", ", table.getIndexes()) + "]";
    }
}
