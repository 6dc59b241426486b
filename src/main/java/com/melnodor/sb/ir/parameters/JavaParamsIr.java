/*
 * Holds the settings of a Java operator: seven descriptor-backed holders for its class, its start
 * and its cluster-aware behaviour, and a separate map of property values. The holders are the
 * children that getOperatorParams lists. The property map is not a child, so a visitor reaches it
 * through acceptJavaParams and remainder() rather than through getChildren. setImpl copies both,
 * the holders through the superclass and then the property map.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.DeepOrShallowCopy;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of an operator written in Java: its class, how it starts, and the values of its
 * properties (the remainder), written as parameters named by the properties. It has no legacy
 * parameters: every parameter that is not a setting of the operator is a property.
 */
public class JavaParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "java";

    /**
     * The class name is flagged as an identifier and has no default; none of these descriptors is
     * xmlAttr.
     */
    private static final Desc<String> JAVA_CLASS = new Desc<String>("java-class").identifier();
    /**
     * Defaults to true; with noSerializeDefault it is written only when false.
     */
    private static final Desc<Boolean> START_WITH_APP = new Desc<Boolean>("start-with-application", true).noSerializeDefault();
    /**
     * TRUE is the default and is left out of the XML; any other constant is written.
     */
    private static final EnumDesc<ClusterAwareIr.ClusterAwareType> CLUSTER_AWARE =
        EnumDesc.create("cluster-aware", ClusterAwareIr.ClusterAwareType.TRUE).noSerializeDefault();
    /**
     * A text setting with a null default and no noSerializeDefault flag, as is ACTIVE_ZONE.
     */
    private static final Desc<String> ACTIVE_PARTITIONS = new Desc<String>("cluster-aware-active-partitions");
    private static final Desc<String> ACTIVE_ZONE = new Desc<String>("cluster-aware-active-availability-zone");
    /**
     * Defaults to 0, which is not written; any other count is.
     */
    private static final Desc<Integer> ACTIVE_NODES = new Desc<Integer>("cluster-aware-active-nodes", 0).noSerializeDefault();
    /**
     * Defaults to false and is written only when true.
     */
    private static final Desc<Boolean> QUORUM_LOST = new Desc<Boolean>("cluster-aware-quorum-lost", false).noSerializeDefault();

    private final AttrString javaClass;
    private final AttrBool startWithApp;
    private final AttrEnum<ClusterAwareIr.ClusterAwareType> clusterAware;
    private final AttrString activePartitions;
    private final AttrString activeZone;
    private final AttrInt activeNodes;
    private final AttrBool quorumLost;
    /**
     * Plain strings keyed by property name, not located values; LinkedHashMap keeps them in the
     * order they were added.
     */
    private final Map<String, String> remainder = new LinkedHashMap<String, String>();

    public JavaParamsIr(LocatedItem location) {
        super(location);
        javaClass = new AttrString(JAVA_CLASS, location);
        startWithApp = new AttrBool(START_WITH_APP, location);
        clusterAware = new AttrEnum<ClusterAwareIr.ClusterAwareType>(CLUSTER_AWARE, location);
        activePartitions = new AttrString(ACTIVE_PARTITIONS, location);
        activeZone = new AttrString(ACTIVE_ZONE, location);
        activeNodes = new AttrInt(ACTIVE_NODES, location);
        quorumLost = new AttrBool(QUORUM_LOST, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Overrides the acceptOpParams visit of BaseOpParamsIr so that visitors can handle the
        // property map as well.
        visitor.acceptJavaParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(javaClass, startWithApp, clusterAware, activePartitions, activeZone, activeNodes, quorumLost);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        super.setImpl(other, location, deepOrShallow);
        // The superclass copies the holders and the legacy map; clearing and then calling putAll
        // replaces the properties. Keys and values are strings, so deep and shallow copies end up
        // the same here.
        remainder.clear();
        remainder.putAll(((JavaParamsIr) other).remainder);
    }

    public AttrString javaClass() {
        return javaClass;
    }

    public AttrBool startWithApp() {
        return startWithApp;
    }

    public AttrEnum<ClusterAwareIr.ClusterAwareType> clusterAware() {
        return clusterAware;
    }

    /**
     * The partitions whose activity on this node starts the operator (cluster-aware
     * active_partitions), comma-separated.
     */
    public AttrString activePartitions() {
        return activePartitions;
    }

    /**
     * The availability zone whose activity on this node starts the operator (active_zone).
     */
    public AttrString activeZone() {
        return activeZone;
    }

    /**
     * The number of active nodes that starts the operator (active_multiple_nodes).
     */
    public AttrInt activeNodes() {
        return activeNodes;
    }

    /**
     * Whether the operator is also stopped and started as its zones lose and regain quorum.
     */
    public AttrBool quorumLost() {
        return quorumLost;
    }

    /**
     * @return the property values by property name, in order; the map itself
     */
    public Map<String, String> remainder() {
        // Changes to the returned map change this object's properties.
        return remainder;
    }
}
