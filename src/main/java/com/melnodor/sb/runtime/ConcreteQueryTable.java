/*
 * Holds the runtime settings of a query table (storage method, truncate flags, data distribution
 * policy and mapper type, preload data, replication and input flags) and exposes them through the
 * table interface. setPreloadData checks preload rows against the table schema as soon as they are
 * set. Inline text and classpath resource files in CSV, TSV or JSON are parsed into tuples, and
 * any parse error becomes a typecheck error carrying a location and a line number. The static
 * validators are public and can also be called on their own.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Concrete implementation of a <tt>QueryTable</tt>. 
 */
public class ConcreteQueryTable extends QueryTableImpl implements AppQueryTable {
    private static final int FILE_LINES_TO_CHECK = 50;

    private final StorageMethod storageMethod;

    private boolean truncateOnStartup;

    private boolean truncateOnShutdown;

    /**
     * Both stay empty until setTablePartitioning supplies values; an empty policy name makes
     * isDataDistributed false, and both getters then return an empty string.
     */
    private Optional<String> dataDistributionPolicyName = Optional.empty();
    private Optional<TablePartitioningIr.DataMapperType> dataMapperType = Optional.empty();

    private QueryDataParamsIr.PreloadedData preloadedData = QueryDataParamsIr.PreloadedData.createEmpty();
    private boolean replicated = false;

	/**
	 * When true the table is a placeholder and setPreloadData rejects any non-EMPTY preload, so
	 * this flag must be set before the preload data for that check to apply.
	 */
	private boolean isInput = false;
    
    public ConcreteQueryTable(App ownerApp,
    		LocatedString name,
            String description,
            Schema baseSchema,
            StorageMethod storageMethod,
            List<? extends TableIndex> indexes,
            TableVisibility visibility,
            DeltaStreamPortIr delta) throws StreamBaseException {
        super(ownerApp,
              name,
              description,
              baseSchema,
              indexes,
              visibility,
              ownerApp.getErrors(),
              delta);
        this.storageMethod = storageMethod;
    }

    public void setTruncate(boolean doTruncate) {
        truncateOnStartup = doTruncate;
    }

    @Override
    public void setTruncateOnShutdown(boolean truncate) {
        truncateOnShutdown = truncate;
    }

    public void setTablePartitioning(DTMTablePartitioning tablePartitioning){
        assert tablePartitioning != null;

        // ofNullable turns a null policy name or mapper type into an empty Optional instead of
        // failing.
        this.dataDistributionPolicyName = Optional.ofNullable(tablePartitioning.getDataDistributionPolicyName());
        this.dataMapperType = Optional.ofNullable(tablePartitioning.getDataMapperType());
    }
    
    @Override
	public boolean isInput() {
		return isInput;
	}

	public void setInput(boolean isInput) {
		this.isInput = isInput;
	}

    @Override
    public String getDescription() {
        // describe() may return null, and the description is then an empty string.
        return describe() == null ? "" : describe();
    }

    @Override
    public boolean isShared() {
        return getVisibility().isExposed();
    }

    @Override
    public String getDataLocation() {
    	// Always reports a local data location, whatever the partitioning settings are.
    	return "Local";
    }

    @Override
    public boolean isDataDistributed(){
        return this.dataDistributionPolicyName.isPresent();
    }

    @Override
    public String getDataDistributionPolicy(){
        return this.dataDistributionPolicyName.orElse("");
    }

    @Override
    public String getDataMapperType(){
        if(!this.dataMapperType.isPresent()){
            return "";
        }

        return this.dataMapperType.get().toString();
    }

    @Override
    public String toString() {
        return super.toString() + "[storageMethod=" + storageMethod +
                ", truncateOnStartup=" + truncateOnStartup +
                ", preloadedData=" + preloadedData +
                ", replicated=" + replicated +
                ", dataDistributionPolicyName=" + this.dataDistributionPolicyName.orElse("") +
                ", dataMapperType=" + (this.dataMapperType.isPresent() ? this.dataMapperType.get() : "") +
                ", isInput=" + isInput +
                "]";
    }

    public void setPreloadData(QueryDataParamsIr.PreloadedData preloadedData) throws StreamBaseException {
    	
    	
    	if(preloadedData.preloadMode().get() != QueryTypecheckInfo.PreloadedMode.EMPTY &&
    			this.isInput()) {
    		throw new StreamBaseException(this,"Cannot preload data to a query table that is a placeholder");
    	}
    	
        this.preloadedData = preloadedData;

        Schema schema = getSchema();
        // EMPTY returns without any validation; TEXT validates the inline rows; FILE reads the
        // rows from a classpath resource.
        switch (preloadedData.preloadMode().get()) {
            case EMPTY:
                return; // nothing to do
            case TEXT: {
                switch (preloadedData.format().get()) {
                    case CSV:
                        validateDelimited(schema, preloadedData.textForRows().getLocated(), CSV.DEFAULT_FORMAT);
                        break;
                    case TSV:
                        validateDelimited(schema, preloadedData.textForRows().getLocated(), CSV.TAB_FORMAT_INFO);
                        break;
                    case JSON:
                        validateJson(schema, preloadedData.textForRows().getLocated());
                        break;
                    default:
                        throw new StreamBaseException("Unrecognized preload format " + preloadedData.format().get());
                }
                break;
            }
            case FILE: {
                // The file name must be relative; a leading slash is added so
                // Class.getResourceAsStream resolves it from the classpath root instead of this
                // class's package, e.g. data/rows.csv becomes /data/rows.csv.
                assert !(preloadedData.fileForRows().get().startsWith("/")) : preloadedData.fileForRows().get();
                String resourceName = "/" + preloadedData.fileForRows().get();
                InputStream stream = null;
                try {
                    {
                        // a: Try to load using the classloader which loaded this class.
                        stream = getClass().getResourceAsStream(resourceName);
                    }
                    if (stream == null) {
                        // b: If a didn't work, ask the Thread classloader
                        stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName.substring(1));
                    }

                    if (stream == null) {
                        throw new StreamBaseException("Could not find preload file " + preloadedData.fileForRows().get() +
                                                      " for table " + getName());
                    }

                    BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                    switch (preloadedData.format().get()) {
                        case CSV:
                            if (QueryTypecheckInfo.PreloadHeaderHandling.IGNORE == preloadedData.headerHandling().get()) {
                                try {
                                    Msg.debug("Skipping header: ", br.readLine());
                                } catch (IOException ex) {
                                    throw new StreamBaseException(ex);
                                }
                            }
                            validateDelimited(schema, br, preloadedData.fileForRows().getLocation(), CSV.DEFAULT_FORMAT);
                            break;
                        case TSV:
                            validateDelimited(schema, br, preloadedData.fileForRows().getLocation(), CSV.TAB_FORMAT_INFO);
                            break;
                        case JSON:
                            try {
                                LocatedString fileContents;
                                // A JSON file is read whole into one string that carries the
                                // file's location for errors, whereas delimited files are checked
                                // line by line.
                                fileContents = LocatedString.wrap(Util.readStream(br).toString(),
                                                                  preloadedData.fileForRows().getLocated());
                                validateJson(schema, fileContents);
                            } catch (IOException ex) {
                                throw new StreamBaseException(ex);
                            }
                            break;
                        default:
                            throw new StreamBaseException("Unrecognized preload format " + preloadedData.format().get());
                    }
                } finally {
                    // The stream is closed on every exit from the try, including when validation
                    // throws.
                    Util.close(stream);
                }
                break;
            }
        }
    }



    public static void validateDelimited(Schema schema, LocatedString delimitedString,
                                          CSV.FormatInfo formatInfo) throws StreamBaseException {
        int lineNumber = 0;

        String input = LocatedString.unwrap(delimitedString);
        // the input may be null, so treat it as empty
        String[] tok = (input!=null?input:"").split("\n");
        for (String line : tok) {
            lineNumber++;
            ConcreteQueryTable.validateDelimitedLine(schema, line, lineNumber, delimitedString.getLocation(),
                                                     formatInfo);
        }
    }


    public static void validateDelimited(Schema schema, BufferedReader reader, Location loc,
                                          CSV.FormatInfo formatInfo) throws StreamBaseException {
        int lineNumber = 0;

        try{
            // lineNumber counts lines already checked; once it reaches FILE_LINES_TO_CHECK the
            // loop breaks without validating the line it has just read.
            for (String line; (line = reader.readLine()) != null;) {
                if (lineNumber < FILE_LINES_TO_CHECK) {
                    lineNumber++;
                    ConcreteQueryTable.validateDelimitedLine(schema, line, lineNumber, loc, formatInfo);
                } else {
                    break;
                }
            }
        } catch (IOException  e) {
            throw new StreamBaseException(e);
        }
    }



    public static void validateDelimitedLine(Schema schema, String line, int lineNumber, Location loc,
                                              CSV.FormatInfo formatInfo) throws StreamBaseException {
        try {
            // A line that yields no tokens is skipped; otherwise the tokens are converted into a
            // tuple of the schema only to detect errors, and the tuple is discarded.
            String[] toks = CSV.readCSVLine(line, formatInfo);
            if (toks.length > 0) {
                schema.createTuple(toks, 0, toks.length, formatInfo);
            }
        } catch (StreamBaseException ex) {
            throw new TypecheckException(loc, Msg.format("parsing error in line {0} : {1}", lineNumber,
                                                         ex.getMessage()), ex);
        }
    }

    public static void validateJson(Schema schema, LocatedString jsonString) throws StreamBaseException {
        try {
            // The text is parsed into tuples only to detect errors, and the resulting tuples are
            // discarded.
            String fixupJson = fixupInitJson(LocatedString.unwrap(jsonString));
            TupleJSONUtil.getTuplesFromJSON(schema, fixupJson);
        } catch (StreamBaseException ex) {
            throw new TypecheckException(jsonString, ex);
        }
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitConcreteTable(this, visitContext);
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        // A concrete table is its own delegate.
        return this;
    }

    @Override
    public boolean truncateOnStartup() {
        return truncateOnStartup;
    }

    @Override
    public boolean truncateOnShutdown() {
        return truncateOnShutdown;
    }


    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        return preloadedData;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    @Override
    public String describeForError() {
        // Errors name the table by its plain name.
        return getName();
    }

    /**
     * Adds the items produced by query table replication to those of the superclass.
     */
    @Override
    public List<Item> postProcess() throws TypecheckException {
        List<Item> result = super.postProcess();

        List<Item> additionalItems = new QueryTableReplication(this).process();
        // If the superclass yields nothing, the replication items are returned as they are;
        // otherwise both lists are merged into a new list, so the superclass's list is left
        // untouched.
        if (result == null || result.isEmpty()) {
            result = additionalItems;
        } else if (additionalItems != null && !additionalItems.isEmpty()) {
            result = new ArrayList<>(result);
            result.addAll(additionalItems);
        }
        return result;
    }

    @Override
    public boolean isReplicated() {
        return replicated;
    }

    @Override
    public void markReplicated() {
        // A one-way flag: nothing in this class clears it once set.
        replicated = true;
    }

    // wraps the JSON text in brackets so it is read as an array of json objects
    public static String fixupInitJson(String json) {
        // Surrounding whitespace is trimmed first, so ' {"a":1},{"a":2} ' becomes
        // '[{"a":1},{"a":2}]'.
        return "[" + json.trim() + "]";
    }
    
}
