package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class that (at runtime) handles the High Availability data distribution of DTM querytable partitions.
 */
public class DTMTablePartitioning
{

    private static final Logger _LOGGER = LoggerFactory.getLogger(DTMTablePartitioning.class);

    /**
     * Read once when the class loads. Null means the property is not set, and
     * generateDataDistributionPolicy then treats the process as running outside the engine JVM and
     * does nothing.
     */
    private static final String ENGINE_DATA_AREA = System.getProperty("com.tibco.ep.dtm.engine.data.area");

    public static final String TYPECHECK_DATAMAPPER_REQUIRED = "Data distribution requires a mapper type.";
    public static final String TYPECHECK_DATA_DISTRIBUTION_POLICY_NAME_REQUIRED = "Data distribution requires a data distribution policy name.";
    public static final String TYPECHECK_PARTITIONING_FIELD_OR_KEY_REQUIRED = "A distributed hash mapper type requires a partition key on a primary or secondary index, or a partition field on field in the query table.";
    public static final String TYPECHECK_ONLY_ONE_OF_PARTITIONING_FIELD_OR_KEY_ALLOWED = "Too many partitioning keys or fields are specified for the distributed hash mapper type.  Only a single partitioning key or field is supported.";

    private final String m_tableName;
    private final String m_dataDistributionPolicyName;
    private final TablePartitioningIr.DataMapperType m_dataMapperType;
    private final TableSchemaIr m_tableSchemaIr;
    private final SchemaIr m_partitioningFieldsIr;
    /**
     * Set only for DISTRIBUTED_HASH, by setDistributedHashData. At most one of m_keyName and
     * m_fieldName ends up non-null.
     */
    private String m_keyName = null;
    private String m_fieldName = null;

    /**
     * Keyed by table name and filled by both constructors. A later construction for the same name
     * replaces the earlier entry.
     */
    private static final HashMap<String, DTMTablePartitioning> _TABLES = new HashMap<>();

    /**
     * Constructs a structure to handle the partitioning during runtime.
     *
     * @param tableName the name of the table
     * @param tableSchemaIr a container type to tables, indexes, and schemas
     * @param partitioningFieldsIr a container of field schemas
     * @param queryDataParamsIr the node that defined the TablePartitioningIr
     * @throws TypecheckException partitioning typecheck failures happen here
     */
    public DTMTablePartitioning(String tableName, TableSchemaIr tableSchemaIr, SchemaIr partitioningFieldsIr,
        QueryDataParamsIr queryDataParamsIr) throws TypecheckException
    {
        m_tableName = tableName;
        assert queryDataParamsIr.storageMethod().get() == StorageMethod.TRANSACTIONAL_MEMORY : queryDataParamsIr.storageMethod().get();

        TablePartitioningIr tablePartitioningIr = queryDataParamsIr.tablePartitioning();
        // An empty partitioning leaves every partitioning member null and never registers the
        // table, so isPartitioned returns false for it.
        if (tablePartitioningIr.isEmpty()) {
            m_dataDistributionPolicyName = null;
            m_dataMapperType = null;
            m_tableSchemaIr = null;
            m_partitioningFieldsIr = null;
            return;
        }

        assert partitioningFieldsIr != null : tablePartitioningIr;
        assert tableSchemaIr != null : tablePartitioningIr;
        m_tableSchemaIr = tableSchemaIr;
        m_partitioningFieldsIr = partitioningFieldsIr;

        m_dataDistributionPolicyName = tablePartitioningIr.dataDistributionPolicyName().get();
        m_dataMapperType = tablePartitioningIr.dataMapperType().get();

        // Runs before setDistributedHashData, which relies on at most one partitioning key or
        // field. Because it runs before _TABLES.put, a table that fails typecheck is never
        // registered.
        doTypecheck(tablePartitioningIr);

        if (m_dataMapperType == TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH) {
            setDistributedHashData();
        }

        _TABLES.put(tableName, this);
    }

    /**
     * Constructs a structure to handle the HA partitioning policy interaction with a round robin mapper.
     *
     * @param tableName the name of the table
     * @param dataDistributionPolicyName a name known by DTM's {@link com.tibco.ep.dtm.ha.DataDistributionPolicy}
     */
    public DTMTablePartitioning(String tableName, String dataDistributionPolicyName)
    {
        // This constructor always uses ROUND_ROBIN, performs no typecheck and leaves the schema
        // members null. A null or empty policy name is not rejected here;
        // generateDataDistributionPolicy skips it later.
        m_tableName = tableName;
        m_dataDistributionPolicyName = dataDistributionPolicyName;
        m_dataMapperType = TablePartitioningIr.DataMapperType.ROUND_ROBIN;
        m_partitioningFieldsIr = null;
        m_tableSchemaIr = null;

        _TABLES.put(tableName, this);
    }

    /**
     * Constructs a structure to handle the HA partitioning policy interaction with a distributed hash
     * mapper, from the key or field that {@link #getHashKeyAndField} gave when the table was generated.
     *
     * @param tableName the name of the table
     * @param dataDistributionPolicyName a name known by DTM's {@link com.tibco.ep.dtm.ha.DataDistributionPolicy}
     * @param keyName the partitioning key, or null
     * @param fieldName the partitioning field, used when there is no key
     */
    public DTMTablePartitioning(String tableName, String dataDistributionPolicyName, String keyName, String fieldName)
    {
        m_tableName = tableName;
        m_dataDistributionPolicyName = dataDistributionPolicyName;
        m_dataMapperType = TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH;
        m_partitioningFieldsIr = null;
        m_tableSchemaIr = null;
        m_keyName = keyName;
        m_fieldName = fieldName;

        _TABLES.put(tableName, this);
    }

    /**
     * Return the name of the HA policy used by the querytable partitioning.
     *
     * @return policy name
     */
    public String getDataDistributionPolicyName()
    {
        return m_dataDistributionPolicyName;
    }

    /**
     * Returns the type of the data mapper defined by the querytable partitioning.
     *
     * @return enum representing the mapper type
     */
    public TablePartitioningIr.DataMapperType getDataMapperType()
    {
        return m_dataMapperType;
    }

    /**
     * Builds a data distribution policy mapper for the specified table and registers the policy with its
     * availability zones.  For a DistributedHash mapper, the partitioning key or field is used.
     *
     * @param tableName the name of the partitioned table
     * @param tableClassName the class name of the partitioned table
     * @throws HighAvailabilityException if the mapper cannot be created or registered
     */
    public static void generateDataDistributionPolicy(String tableName, String tableClassName)
        throws HighAvailabilityException
    {
        // An unregistered table and a null or empty policy name are all quiet no-ops, logged only
        // at debug.
        DTMTablePartitioning tablePartitioning = _TABLES.get(tableName);
        if (tablePartitioning == null
            || tablePartitioning.getDataDistributionPolicyName() == null
            || tablePartitioning.getDataDistributionPolicyName().isEmpty()) {
            _LOGGER.debug("No HA data distribution policy to generate for TM querytable {}", tableName);
            return;
        }

        // An unconfigured policy leaves the table unpartitioned rather than failing.
        if (!DataDistributionPolicy.exists(tablePartitioning.getDataDistributionPolicyName())) {
            // we're not using HA in this case
            _LOGGER.warn("Not enabling partitioning on table {} - data distribution policy {} not configured",
                tableName, tablePartitioning.getDataDistributionPolicyName());
            return;
        }

        // Skip when not running inside the engine JVM
        if (ENGINE_DATA_AREA == null)
        {
            _LOGGER.debug("Not running in DTM JVM, skipping HA data distribution policy to generate for DTM querytable {}",
                tableName);
            return;
        }

        String dataDistributionPolicyName = tablePartitioning.getDataDistributionPolicyName();
        TablePartitioningIr.DataMapperType dataMapperType = tablePartitioning.getDataMapperType();
        String keyName = tablePartitioning.m_keyName;
        String fieldName = tablePartitioning.m_fieldName;

        _LOGGER.debug("generating querytable {} data distribution policy", dataMapperType);
        DataDistributionPolicy policy = DataDistributionPolicy.get(dataDistributionPolicyName);
        // A CUSTOM mapper gets no mapper from this method, but its policy is still registered with
        // the availability zones below.
        if (dataMapperType == TablePartitioningIr.DataMapperType.ROUND_ROBIN) {
            policy.createRoundRobinMapper(tableClassName);
        } else if (dataMapperType == TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH) {
            // The key takes precedence over the field. setDistributedHashData sets the field only
            // when no key was found.
            if (keyName != null) {
                policy.createHashMapperByKey(tableClassName, keyName);
            } else  {
                assert fieldName != null : tablePartitioning;
                policy.createHashMapperByField(tableClassName, fieldName);
            }
        } else {
            assert dataMapperType == TablePartitioningIr.DataMapperType.CUSTOM : "unknown DataMapperType " + dataMapperType;
        }

        for (AvailabilityZone availabilityZone : policy.getAvailabilityZones()) {
            availabilityZone.registerDataDistributionPolicy(policy);
        }
    }

    /**
     * Returns the partitioning key and field of the table's distributed hash mapper (one of them
     * null), or null if the table has no such mapper registered
     *
     * @param tableName the name of the table
     * @return key and field, or null
     */
    public static String[] getHashKeyAndField(String tableName)
    {
        DTMTablePartitioning tablePartitioning = _TABLES.get(tableName);
        if (tablePartitioning == null
            || tablePartitioning.m_dataMapperType != TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH) {
            return null;
        }
        return new String[] { tablePartitioning.m_keyName, tablePartitioning.m_fieldName };
    }

    /**
     * Returns true if a partitioning has been registered for the table
     *
     * @param tableName the name of the table the check
     * @return boolean indicator
     */
    public static boolean isPartitioned(String tableName)
    {
        return _TABLES.containsKey(tableName);
    }

    /**
     * Counts the primary partitioning key, every secondary partitioning key and every partitioning
     * field. DISTRIBUTED_HASH needs exactly one. For example, a partitioning primary key plus one
     * partitioning field counts 2 and fails. Other mapper types accept any count, including zero.
     */
    private void doTypecheck(TablePartitioningIr tablePartitioningIr) throws TypecheckException
    {
        // throwTypecheckException always throws, so the first failed check ends the method.
        if (tablePartitioningIr.dataMapperType().isEmpty()) {
            throwTypecheckException(tablePartitioningIr, TYPECHECK_DATAMAPPER_REQUIRED);
        }

        if (tablePartitioningIr.dataDistributionPolicyName().isEmpty()) {
            throwTypecheckException(tablePartitioningIr, TYPECHECK_DATA_DISTRIBUTION_POLICY_NAME_REQUIRED);
        }

        IndexIr primaryIndex = primaryPartitioningKey();
        ArrayList<IndexIr> secondaryPartitioningKeys = secondaryPartitioningKeys();
        ArrayList<SchemaFieldIr> partitioningFields = getPartitioningFields();
        int numPartitioningElements = 0;
        if (primaryIndex != null) {
            numPartitioningElements++;
        }
        numPartitioningElements += secondaryPartitioningKeys.size();
        numPartitioningElements += partitioningFields.size();

        if (m_dataMapperType == TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH) {
            if (numPartitioningElements == 0) {
                throwTypecheckException(tablePartitioningIr, TYPECHECK_PARTITIONING_FIELD_OR_KEY_REQUIRED);
            } else if (numPartitioningElements > 1) {
                throwTypecheckException(tablePartitioningIr, TYPECHECK_ONLY_ONE_OF_PARTITIONING_FIELD_OR_KEY_ALLOWED);
            }
        }
    }

    private ArrayList<SchemaFieldIr> getPartitioningFields()
    {
        ArrayList<SchemaFieldIr> partitioningFields = new ArrayList<>();
        for (SchemaFieldIr fieldIr : m_partitioningFieldsIr.fields()) {
            // Assumes every field carries a partitioning flag.
            if (fieldIr.getPartitioningField().get().booleanValue()) {
                partitioningFields.add(fieldIr);
            }
        }
        return partitioningFields;
    }

    /**
     * Returns the primary partitioning key for the table, or null if none has been declared.
     * @return the primary partitioning key, or null
     */
    private IndexIr primaryPartitioningKey() {
        // Assumes the table always has a primary index whose partitioning flag is present.
        IndexIr index = m_tableSchemaIr.primaryIndex();
        if (index.getPartitioningKey().get().booleanValue()) {
            return index;
        }
        return null;
    }

    /**
     * Returns the secondary indexes in the table which are partitioning keys.
     * @return list of secondary partitioning keys
     */
    private ArrayList<IndexIr> secondaryPartitioningKeys() {
        ArrayList<IndexIr> indexIrs = new ArrayList<>();

        for (IndexIr indexIr : m_tableSchemaIr.secondaryIndexes()) {
            if (indexIr.getPartitioningKey().get().booleanValue()) {
                indexIrs.add(indexIr);
            }
        }
        return indexIrs;
    }

    private void throwTypecheckException(TablePartitioningIr tablePartitioningIr, String error) throws TypecheckException
    {
        // For example, a table "T" with no mapper type fails with "Table T: Data distribution
        // requires a mapper type."
        throw new TypecheckException(tablePartitioningIr, "Table " + this.m_tableName + ": " + error);
    }

    /**
     * Order of precedence: primary key, then the first secondary partitioning key, then the single
     * partitioning field.
     */
    private void setDistributedHashData()
    {
        m_keyName = primaryIndexKeyName();
        if (m_keyName == null) {
           m_keyName = secondaryIndexKeyName();
        }
         if (m_keyName == null) {
           m_fieldName = partitionFieldName();
        }
    }

    /*
     * Retrieve the key name of the usable primary partitioning key, or null
     */
    private String primaryIndexKeyName()
    {
        String keyName = null;
        IndexIr indexIr = m_tableSchemaIr.primaryIndex();
        if (indexIr.getPartitioningKey().get()) {
            // This name is what createHashMapperByKey receives for the primary index.
            keyName = "Primary";
        }
        return keyName;
    }

    /*
     * Get the key name of the first usable secondary partitioning key, or null
     */
    private String secondaryIndexKeyName()
    {
        String keyName = null;
        int indexNumber = 0;
        for (IndexIr indexIr : m_tableSchemaIr.secondaryIndexes()) {
            // The number counts every secondary index, not only partitioning ones. If only the
            // third secondary index is a partitioning key, the name is "Secondary_3".
            indexNumber += 1;  // secondary key names are numbered from 1
            if (indexIr.getPartitioningKey().get()) {
                keyName = "Secondary_" + indexNumber;
                break;
            }
        }

        return keyName;
    }

    /*
     * Get the fieldname of the partitioning field, or null
     */
    private String partitionFieldName()
    {
        ArrayList<SchemaFieldIr> fieldIrs = getPartitioningFields();
        if (fieldIrs.size() != 0) {
            // doTypecheck allows at most one partitioning element for DISTRIBUTED_HASH, so at most
            // one field reaches here.
            assert fieldIrs.size() == 1 : "typecheck let too many partitioning fields through: " + fieldIrs.size();
            return fieldIrs.get(0).getName();
        }

        return null;
    }

    @Override
    public String toString()
    {
        return "DTMTablePartitioning [m_tableName=" + m_tableName + ", m_dataDistributionPolicyName="
            + m_dataDistributionPolicyName + ", m_dataMapperType=" + m_dataMapperType + ", m_tableSchemaIr="
            + m_tableSchemaIr + ", m_partitioningFieldsIr=" + m_partitioningFieldsIr + ", m_keyName=" + m_keyName
            + ", m_fieldName=" + m_fieldName + "]";
    }
}
