/*
 * Holds the settings of a query table as attribute objects, each built from a static descriptor
 * that fixes its name, its default and whether it is written as an XML attribute. All attributes
 * are created in the constructor against the same location, and getChildren hands them out in a
 * fixed order for traversal. The nested PreloadedData groups the settings for preloaded rows: a
 * mode, a file or inline CDATA text, a format and header handling. visit dispatches each object to
 * its own visitor callback.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.TableSourceType;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadFormat;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadHeaderHandling;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.PreloadedMode;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

import java.util.List;

public class QueryDataParamsIr extends DataParamsIr
{
    /**
     * Returned by getDataRefId as the kind of data parameters this object describes.
     */
    public static final String TYPE = "querytable";
    
    /**
     * Mode, file, format and header are XML attributes of the "preload" element, while the row
     * text is its CDATA content.
     */
    @ElementDescriptor(name="preload")
    public static class PreloadedData extends BaseIr
    {
        /**
         * Defaults: mode EMPTY, file "", text "", format CSV, header KEEP.
         */
        private static final EnumDesc<PreloadedMode> PRELOAD_MODE =
            EnumDesc.create("mode", PreloadedMode.EMPTY).xmlAttr();
        private static final Desc<String> PRELOAD_FILE = new Desc<String>("file", "").xmlAttr();
        private static final Desc<String> PRELOAD_TEXT = new Desc<String>("CDATA", "").xmlCData();
        private static final EnumDesc<PreloadFormat> PRELOAD_FORMAT =
            EnumDesc.create("format", PreloadFormat.CSV).xmlAttr();
        /**
         * Only the header setting is marked noSerializeDefault; the other four descriptors are
         * not.
         */
        private static final EnumDesc<PreloadHeaderHandling> PRELOAD_HEADER_HANDLING =
            EnumDesc.create("header", PreloadHeaderHandling.KEEP).xmlAttr().noSerializeDefault();

        private final AttrEnum<PreloadedMode> preloadMode;
        private final AttrString preloadFile;
        private final AttrString preloadText;
        private final AttrEnum<PreloadFormat> format;
        private final AttrEnum<PreloadHeaderHandling> headerHandling;

        /**
         * All five settings share the location given for the group.
         */
        public PreloadedData(LocatedItem location)
        {
            super(location);

            this.preloadMode = new AttrEnum<>(PRELOAD_MODE, location);
            this.preloadFile = new AttrString(PRELOAD_FILE, location);
            this.preloadText = new AttrString(PRELOAD_TEXT, location);
            this.format = new AttrEnum<PreloadFormat>(PRELOAD_FORMAT, location);
            this.headerHandling = new AttrEnum<>(PRELOAD_HEADER_HANDLING, location);
        }

        /**
         * Copies each of the five settings from value into this object's own attribute objects.
         * The fields are final, so references already handed out by the accessors stay attached to
         * this instance.
         */
        public void set(QueryDataParamsIr.PreloadedData value)
        {
            preloadMode().set(value.preloadMode());
            fileForRows().set(value.fileForRows());
            textForRows().set(value.textForRows());
            format().set(value.format());
            headerHandling().set(value.headerHandling());
        }

        /**
         * Uses Location.NOWHERE for a group that has no source position; every setting keeps its
         * descriptor default.
         */
        public static PreloadedData createEmpty() {
            return new PreloadedData(Location.NOWHERE);
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor)
            throws T
        {
            visitor.acceptQueryDataPreloadedData(this);
        }

        @Override
        public List<? extends IrObj> getChildren()
        {
            // Traversal visits the settings in this order, which matches the field order.
            return children(preloadMode, preloadFile, preloadText, format, headerHandling);
        }

        public AttrEnum<PreloadedMode> preloadMode()
        {
            return preloadMode;
        }

        /**
         * Backed by the "file" attribute; textForRows is backed by the CDATA text.
         */
        public AttrString fileForRows()
        {
            return preloadFile;
        }

        public AttrString textForRows()
        {
            return preloadText;
        }

        public AttrEnum<PreloadFormat> format()
        {
            return format;
        }

        public AttrEnum<PreloadHeaderHandling> headerHandling()
        {
            return headerHandling;
        }
    }

    /**
     * source defaults to CONCRETE, and replicated, truncate and shared default to false.
     * connection and table-schema are given no default. Only source, connection and shared are
     * marked as XML attributes.
     */
    private static final EnumDesc<TableSourceType> SOURCE_TYPE =
        EnumDesc.create("source", TableSourceType.CONCRETE).xmlAttr();
    private static final Desc<Boolean> REPLICATED = new Desc<>("replicated", false);
    private static final Desc<Boolean> TRUNCATE = new Desc<>("truncate", false);
    private static final Desc<String> CONNECTION_PATH = new Desc<String>("connection").xmlAttr();
    private static final Desc<String> TABLE_SCHEMA = new Desc<String>("table-schema");
    private static final Desc<Boolean> SHARED = new Desc<>("shared", false).xmlAttr();

    private final ObjPtrIr<DeltaStreamPortIr> deltaStreamPort;
    private final TablePartitioningIr tablePartitioning;
    private final AttrStorageMethod storageMethod;
    private final AttrEnum<TableSourceType> sourceType;
    private final AttrString connectionPath;
    private final TableSchemaReferenceIr tableSchemaRef;
    private final AttrBool truncate;
    private final AttrBool replicated;
    private final AttrBool shared;
    private final PreloadedData preloadedData;


    /**
     * Every part shares this object's location; preloadedData starts with its own defaults.
     */
    public QueryDataParamsIr(LocatedItem location)
    {
        super(location);
        this.deltaStreamPort = ObjPtrIr.create(location, DeltaStreamPortIr.class);
        this.storageMethod = new AttrStorageMethod(location);
        this.replicated = new AttrBool(REPLICATED, location);
        this.shared = new AttrBool(SHARED, location);
        this.sourceType = new AttrEnum<TableSourceType>(SOURCE_TYPE, location);

        this.connectionPath = new AttrString(CONNECTION_PATH, location);
        this.tableSchemaRef = new TableSchemaReferenceIr(TABLE_SCHEMA, location);

        this.tablePartitioning = new TablePartitioningIr(location);
        this.truncate = new AttrBool(TRUNCATE, location);
        this.preloadedData = new PreloadedData(location);
    }
    
    @Override
	public String getDataRefId()
	{
        return TYPE;
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptQueryDataParams(this);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Traversal order differs from field order: replicated and shared come before sourceType,
        // and tablePartitioning comes last.
        return children(deltaStreamPort, storageMethod, replicated, shared, sourceType, connectionPath,
            tableSchemaRef, truncate, preloadedData, tablePartitioning);
    }

    public AttrStorageMethod storageMethod()
    {
        return storageMethod;
    }

    public AttrBool replicated()
    {
        return replicated;
    }

    public AttrEnum<TableSourceType> sourceType()
    {
        return sourceType;
    }

    /**
     * True only when the source type is INPUT, so the CONCRETE default gives false.
     */
    public boolean isPlaceholder()
    {
        return sourceType.get() == TableSourceType.INPUT;
    }

    public AttrString connectionPath()
    {
        return connectionPath;
    }

    public TableSchemaReferenceIr tableSchemaRef()
    {
        return tableSchemaRef;
    }

    public AttrBool truncate()
    {
        return truncate;
    }

    public AttrBool shared()
    {
        return shared;
    }

    public PreloadedData preloadedData()
    {
        return preloadedData;
    }

    public ObjPtrIr<DeltaStreamPortIr> deltaStreamPort()
    {
        return deltaStreamPort;
    }

    public TablePartitioningIr tablePartitioning()
    {
        return tablePartitioning;
    }
}
