package com.melnodor.sb.qt.dtm.gen;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.typedescriptor.FieldDescriptor;
import com.kabira.platform.typedescriptor.TypeDescriptor;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.CtorMethodDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.qt.dtm.runtime.DTMIndex;
import com.melnodor.sb.qt.dtm.runtime.DTMTable;
import com.melnodor.sb.qt.dtm.runtime.DTMTableConfig;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.qt.dtm.runtime.DtmField;
import com.melnodor.sb.qt.gen.ConcreteQueryTableGen;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Path;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Generates a DTM-backed query table. It builds a table class whose constructor registers one
 * generated class per index, a createDataClass override, and an openTable method that opens the
 * table into the table field once.
 */
public class DTMQueryTableGen extends ConcreteQueryTableGen {

    
    /**
     * For one secondary index, this records the position of each key field within the hidden
     * schema. These positions become the int array passed to DTMTableConfig.addIndex.
     */
    private class DiskSecondaryIndex {
        private final Expr[] ranges;
        private final TableIndex basedOn; // The app table index this disk index is based on.

        /**
         * Setup all the information required to call a DTMTableConfig's addIndex method.
         * @param index The index of the secondary index.
         * @param itemGenCtxt Generation context for tracking future exprs.
         */
        DiskSecondaryIndex(int index, ItemGenerationContext itemGenCtxt) {
            basedOn = getAppTable().getIndex(index);
            Schema valueSchema = getHiddenSchema();
            Schema.Field[] keyFields = basedOn.getKeySchema().getFields();
            ranges = new Expr[keyFields.length];
            for (int i = 0; i < keyFields.length; i++) {
                String fieldName = keyFields[i].getName();
                if (basedOn.isMetaDataIndex()) {
                    // MetaData index key fields and the fields in the valueSchema have
                    // different names so convert before the final getFieldIndex.
                    fieldName = MetaDataEntry.getFieldNameForAlias(fieldName);
                }
                // Every key field must exist in the hidden schema. For example, a key field at
                // hidden position 2 yields ranges[i] = literal 2.
                int positionInValueSchema = valueSchema.getFieldIndex(fieldName);
                assert positionInValueSchema >= 0;
                ranges[i] = CG.literal(positionInValueSchema);
            }
        }

        public TableIndex getAppTableIndex() {
            return this.basedOn;
        }
        
        public Expr[] getRanges() {
            return this.ranges;
        }
    }
    
    
    /**
     * @param itemGenCtxt Generation context for tracking future exprs.
     * @param relation The working QueryTable.
     */
    public DTMQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        super(itemGenCtxt, relation, DTMTable.class);
    }

    @Override
    public void generate() {
        super.generate();
        this.generateTableMethods();
    }

    @Override
    protected Expr createNewTableExpr() {
        MethodDecl openTable = this.createOpenTable();
        getContainingClass().add(openTable);
        // The generated openTable takes no arguments.
        return openTable.call((Expr) null);
    }

    @Override
    public String toString() {
        return "DTMQueryTableGen [m_namesToFields=" + m_namesToFields + "]->" + super.toString();
    }

    /**
     * Used to add indexes to the DTMTableConfig that we create.
     */
    private List<DiskSecondaryIndex> setupSecondaryIndexes(
            ItemGenerationContext itemGenCtxt, Relation appTable) {
        // The count includes the primary index at 0. A count of 1 yields an empty list.
        int indexCount = appTable.getDelegateAppQueryTable().getIndexCount();
        List<DiskSecondaryIndex> secondaryIndexes = new ArrayList<DiskSecondaryIndex>(indexCount);
        // We start at '1' because '0' is the primary index...the one we don't want
        // to add to the configuration.
        for (int i = 1; i < indexCount; i++) {
            DiskSecondaryIndex di = new DiskSecondaryIndex(i, itemGenCtxt);
            secondaryIndexes.add(di);
        }
        // Return a read-only version.
        return Collections.unmodifiableList(secondaryIndexes);
    }

    /**
     * Generate all the methods for the table class.
     */
    private void generateTableMethods() {
        tableClass.add(this.createTableClassCtor());
        tableClass.add(genCreateDataClass());
    }

    /**
     * Map the schemas to DTM fields and add those fields to the type descriptor.
     */
    private void createFields(
            final Schema hiddenSchema,
            final Schema keyScm,
            TypeDescriptor td,
            final String typeName,
            final List<DtmField> valueFields,
            final Map<String, DtmField> namesToFields) {
        // An empty prefix, null parent and depth 0 map the schemas at top level. valueFields and
        // namesToFields are filled as outputs.
        DTMTable.mapSchemaToFields(typeName,
                hiddenSchema, keyScm, "", // StringBuilder form of nestPath (prefix).
                null, // parentField. Null == root; i.e., not nested.
                0, valueFields, namesToFields);
        
        /*
         * record the schema-to-ManagedObject field mapping in the type descriptor
         */
        for (DtmField field : valueFields) {
            // Each DTM field gets one descriptor, added in valueFields order.
            td.addField(new FieldDescriptor(field.getDtmFieldName(), field.getSignature()));
        }
    }

    /**
     * Filled by createTableClassCtor during generate(); it is empty before that.
     */
    private final Map<String, DtmField> m_namesToFields = new HashMap<>(); // Field names -> DtmFields.

    public Map<String, DtmField> getNamesToFieldsMap() {
        return m_namesToFields;
    }
    

    /**
     * Create the constructor of the table class.
     */
    private MethodDecl createTableClassCtor() {
        
        // For example, owner type "MyApp" and table "Orders" give "MyApp.Orders", which also
        // serves as the DTM type name.
        final String path =
            getRelation().getOwnerApp().getTypeName() + "." + getRelation().getName(); //$NON-NLS-1$
        final Schema schema = getHiddenSchema();
        // The key schema we use is not the index passed in, but rather the table key schema.
        final Schema keyScm = getAppTable().getKeySchema();

        TypeDescriptor td = new TypeDescriptor(path.toString(), ManagedObject.class.getName());

        // FIELDS needed by DTMTable on construction.
        List<DtmField> valueFields = new LinkedList<>();

        createFields(schema, keyScm, td,
            // 'Well known' method of constructing the typeName.
            path, valueFields, m_namesToFields);

        // Constructor's arguments
        VarDecl moduleDecl = new VarDecl(com.melnodor.sb.runtime.Module.class, "containingModule");
        VarDecl pathVar = new VarDecl(Path.class, "path");
        VarDecl config = new VarDecl(DTMTableConfig.class, "config");
        
        // Constructor
        MethodDecl tableCtor = new CtorMethodDecl(tableClass, Modifier.PUBLIC,
            config, moduleDecl, pathVar);

        // arguments to the call to super
        Expr hiddenSchemaExpr = CG.literal(this.getHiddenSchema());
        Expr visibleSchemaExpr = CG.literal(this.getVisibleSchema());
        Expr description = CG.literal(this.getAppTable().getDescription());
        Expr isShared = CG.literal(this.getAppTable().isShared());
        Expr dataLocation = CG.literal(this.getAppTable().getDataLocation());
        Expr isDataDistributed = CG.literal(this.getAppTable().isDataDistributed());
        Expr dataDistributionPolicy = CG.literal(this.getAppTable().getDataDistributionPolicy());
        Expr dataMapperType = CG.literal(this.getAppTable().getDataMapperType());
        Expr readOnly = CG.literal(this.getAppTable().isReadOnly());
        Expr storageMethod = CG.literal(this.getAppTable().getStorageMethod());
        // The argument order must match the superclass constructor being called.
        tableCtor.add(new CallConstructor.CallSuper(config, storageMethod, moduleDecl, pathVar, 
                hiddenSchemaExpr, visibleSchemaExpr, description,
                isShared, dataLocation, isDataDistributed, dataDistributionPolicy,
                dataMapperType, readOnly));
        tableCtor.addThrows(StreamBaseException.class);

        // Every index, including the primary, gets its own generated class and is registered,
        // unlike setupSecondaryIndexes, which skips index 0.
        for (TableIndex index: getAppTable().getIndexes()) {

            ClassDecl indexClass = this.genIndexClass(index);

            Expr keySchemaExpr = CG.literal(index.getGenKeySchema());
            Expr type = new EnumRef(index.getType());
            Expr comparators = this.genComparators(index);
            Expr indexFields = index.createIndexFieldArray();
            Expr newIndex= indexClass.getType().New(new This(),
                    keySchemaExpr, type, 
                    CG.literal(index.getNumber()), comparators,
                    indexFields);
            tableCtor.add(new This().call("registerIndex", newIndex));
        }

        // The descriptor is removed once the fields have been added and is not kept past this
        // method.
        TypeDescriptor.removeType(td);

        return tableCtor;
    }

    /**
     * Generate a class for an index.
     * 
     * @param index The index to generate the class for.
     * @return The generated index class.
     */
    private ClassDecl genIndexClass(TableIndex index) {

        int indexNum = index.getNumber();
        // The name is made unique from the index number, e.g. index 2 is based on "Index2".
        InnerClassDecl indexClass = new InnerClassDecl(tableClass, createUniqueName("Index" + indexNum), 0, DTMIndex.class);
        tableClass.add(indexClass);
        indexClass.addSuperConstructorCall();
        return indexClass;
    }

    /**
     * Generate the override of createDataClass.
     * @return The method
     * @see DTMTable#createDataClass()
     */
    private MethodDecl genCreateDataClass() {
        MethodDecl m = MethodDecl.override(DTMTable.class, "createDataClass");
        m.add(new Return(getRowDataClass().New()));
        return m;
    }

    /**
     * Create a method to open and provide the table to callers.
     * @return the opened table.
     */
    private MethodDecl createOpenTable() {
        FieldDecl myTableField = getTableField();
        MethodDecl openTable = new MethodDecl(
                getGloballyUniqueName("openTable"),
                Modifier.PUBLIC,
                myTableField.getType(),
                VarDecl.NO_ARGS);
        IStmtContainer block = openTable;

        // Setup the DTMTableConfig instance.
        Expr type = new EnumRef(getAppTable().getKeyType());
        // This path expression matches the one passed to the table constructor below.
        Expr[] parameters = {
                new This().call("getPath").call("child", CG.literal(getName())).call("toString"),
                CG.literal(getHiddenSchema()),
                CG.literal(getAppTable().getKeySchema()),
                type };
        VarDecl tableConfig = new VarDecl(DTMTableConfig.class, createName("config"), new New(DTMTableConfig.class, parameters));
        block.add(tableConfig);
        // A server that loads the archive has not typechecked the table's partitioning
        String[] hash = DTMTablePartitioning.getHashKeyAndField(getName());
        if (hash != null) {
            block.add(tableConfig.call("setHashPartitioning", CG.literal(hash[0]), CG.literal(hash[1])));
        }

        // The flag is a field of the containing class, so it persists across openTable calls and
        // truncation is requested only on the first call.
        FieldDecl tableInitializedField = new FieldDecl(Type.BOOLEAN, this.getGloballyUniqueName("initialized"), 0);
        getContainingClass().add(tableInitializedField);

        if (getAppTable().truncateOnStartup()) {
            If ifInit = new If();
            block.add(ifInit);
            Block notInit = ifInit.addCondition(new Op.Not(tableInitializedField));
            notInit.add(tableConfig.call("setTruncate", CG.literal(this.getAppTable().truncateOnStartup())));
            notInit.add(tableInitializedField.assign(CG.literal(true)));
        }

        If ifRestore = new If();
        block.add(ifRestore);

        // Add the try/catch block to open the table
        Try restoreTry = new Try();

        // The table is constructed only while the field is null; later calls return the existing
        // table. The StreamBaseException is promoted to a runtime exception, so openTable declares
        // no throws.
        ifRestore.addCondition(myTableField.isNull()).add(restoreTry);
        restoreTry.promoteToRuntime(StreamBaseException.class);

        // Construct a DiskSecondaryIndex for each secondary index, create a NewArray from the ranges,
        // then add it to the DTMTableConfig
        List<DiskSecondaryIndex> secondaryIndexes =
            this.setupSecondaryIndexes(this.getGenerationContext(), this.getRelation());
        // Indexes are added to the config inside the try, before the table is constructed, so the
        // table opens with its secondary indexes.
        for (DiskSecondaryIndex index : secondaryIndexes) {
            TableIndex basedOn = index.getAppTableIndex();
            restoreTry.getBlock().add(
                    tableConfig.call("addIndex", CG.literal(basedOn.getKeySchema()),
                            new NewArray(int[].class, index.getRanges()), new EnumRef(basedOn.getType())));
        }

        // Now restore the existing or create a new table of the desired name.
        restoreTry.getBlock().add(
            myTableField.assign(
                new New(tableClass.getType(), tableConfig, new This(),
                    new This().call("getPath").call("child", CG.literal(getName())))));

        block.add(new Return(myTableField));
        return openTable;
    }
}
