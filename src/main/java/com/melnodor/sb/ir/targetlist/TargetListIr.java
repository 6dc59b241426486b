/*
 * Models a possibly named target list: field sections kept in insertion order and keyed by section
 * name, a sequence of additional expressions, and a goal schema reference. The nested
 * TargetListSections wraps a LinkedHashMap, and all section lookup, replacement and removal goes
 * through it. A visited flag starts false; buildTargetList, set and setImpl turn it on, and
 * needsUpgrade reports its inverse. expectedSections lists names that createExpectedSections adds
 * as empty NONE sections when they are missing. equals compares sections by name without regard to
 * order, but compares additional expressions in sequence.
 */
package com.melnodor.sb.ir.targetlist;

import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListBuilder;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DeepOrShallowCopy;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.SBCloneable;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ElementDescriptor(name = "target-list")
public class TargetListIr extends BaseIr implements SBCloneable, GuidSegmentProvider
{
    /**
     * name has no default and may be null; goal-schema defaults to "".
     */
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr();
    private static final Desc<String> GOAL_SCHEMA = new Desc<String>("goal-schema", "").xmlAttr();
    public static final ListDesc<TargetFieldChangeIr> EXPRS = ListDesc.create("expressions",
        TargetFieldChangeIr.class);

    private final TargetListSections fieldSections;
    private final ListIrObjs<TargetFieldChangeIr> additionalExpressions;
    private final SchemaReferenceIr goalSchema;
    private final AttrString name;

    /**
     * Starts false, so needsUpgrade is true until the list is built or copied.
     */
    private boolean visited;
    /**
     * May be null when passed in through the three-argument constructor or setExpectedSections;
     * createExpectedSections then adds nothing.
     */
    private String[] expectedSections;

    /**
     * No name and an empty expected-section array.
     */
    public TargetListIr(LocatedItem location)
    {
        this(location, null, new String[0]);
    }

    public TargetListIr(LocatedItem location, String[] expectedSectionNames)
    {
        this(location, null, expectedSectionNames);
    }

    public TargetListIr(LocatedItem location, String name, String[] expectedSectionNames)
    {
        super(location);
        this.fieldSections = new TargetListSections(location);
        this.additionalExpressions = new ListIrObjs<TargetFieldChangeIr>(EXPRS, location);
        this.goalSchema = new SchemaReferenceIr(GOAL_SCHEMA, location);
        this.name = new AttrString(NAME, location);

        this.expectedSections = expectedSectionNames;
        this.name.set(name);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor)
        throws T
    {
        visitor.acceptTargetList(this);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return children(name, fieldSections, additionalExpressions, goalSchema);
    }

    /**
     * Can return null when the list was built without a name.
     */
    @Override
    public String getGuidSegment()
    {
        return getName();
    }

    /**
     * Clears first, then clones every section and additional expression of targetList, so the two
     * lists share no section or change objects. The name and expected sections are not copied. The
     * list is marked visited.
     */
    public void set(TargetListIr targetList)
    {
        fieldSections().clear();
        additionalExpressions().clear();

        for (TargetListSectionIr rhsSection : targetList.getFieldSections())
        {
            addFieldSection((TargetListSectionIr) Util.clone(rhsSection));
        }
        for (TargetFieldChangeIr rhsChange : targetList.getAdditionalExpressions())
        {
            getAdditionalExpressions().add((TargetFieldChangeIr) Util.clone(rhsChange));
        }

        goalSchema().set(targetList.goalSchema());
        setVisited(true);
    }

    public Iterable<TargetListSectionIr> getFieldSections()
    {
        return fieldSections().values();
    }

    public boolean sectionExists(String name)
    {
        return fieldSections().containsKey(name);
    }

    public TargetListSectionIr getSection(String name)
    {
        return fieldSections().get(name);
    }

    /**
     * Counts sections regardless of content, so a list holding one NONE section with no changes is
     * not empty, even though hasOutputs returns false for it.
     */
    public boolean isEmpty()
    {
        return (getFieldSectionCount() == 0 && getAdditionalExpressions().isEmpty());
    }

    /**
     * Returns true at the first section whose selection is not NONE or that has field changes;
     * otherwise the result depends only on additional expressions.
     */
    public boolean hasOutputs()
    {
        for (TargetListSectionIr section : fieldSections().values())
        {
            if (section.selection().get() != Selection.NONE || !section.fieldChanges().isEmpty())
                return true;
        }

        return getAdditionalExpressions().size() > 0;
    }

    /**
     * Removing before putting sends a replaced section to the end of the order. For example, with
     * sections a then b, recreating a gives the order b then a.
     */
    public TargetListSectionIr createFieldSection(LocatedString name, Loc<Selection> selection)
    {
        TargetListSectionIr section = new TargetListSectionIr(name, selection);
        fieldSections().remove(name.getValue());
        fieldSections().put(name.getValue(), section);
        return section;
    }

    /**
     * The name takes this list's location.
     */
    public TargetListSectionIr createFieldSection(String name, Loc<Selection> selection)
    {
        return createFieldSection(LocatedString.wrap(name, this), selection);
    }

    /**
     * Returns true only when a section was added; an existing section keeps its selection.
     */
    public boolean createFieldSectionIfNeeded(String name, Selection selection)
    {
        if (!sectionExists(name))
        {
            createFieldSection(LocatedString.wrap(name, this), Loc.wrap(selection, this));
            return true;
        }
        return false;
    }

    /**
     * Keyed by the section's own name. Replacing an existing key keeps that key's original
     * position, unlike createFieldSection.
     */
    public void addFieldSection(TargetListSectionIr section)
    {
        fieldSections().put(section.name().get(), section);
    }

    public TargetListSectionIr removeFieldSection(String name)
    {
        return fieldSections().remove(name);
    }

    public int getFieldSectionCount()
    {
        return fieldSections().size();
    }

    public List<TargetFieldChangeIr> getAdditionalExpressions()
    {
        return additionalExpressions();
    }

    /**
     * The current list is cleared before copying, so passing this list's own
     * getAdditionalExpressions() result leaves it empty.
     */
    public void setAdditionalExpressions(List<TargetFieldChangeIr> additionalExpressions)
    {
        additionalExpressions().clear();
        additionalExpressions().addAll(additionalExpressions);
    }

    /**
     * Only sections and additional expressions are compared; name, goal schema and visited take no
     * part. A section present on one side only is compared against null, which makes the result
     * false under the equals contract.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;

        if (obj instanceof TargetListIr)
        {
            TargetListIr rhs = (TargetListIr) obj;

            ret = true;

            // There is no guarantee that both TargetList's have the
            // same number of sections so we compare each in turn treating
            // them as Maps as that is what they are conceptually.
            //
            Set<String> sectionNames = new HashSet<String>();
            for (TargetListSectionIr lhsSection : getFieldSections())
            {
                TargetListSectionIr rhsSection = rhs.getSection(lhsSection.name().get());

                ret = ret && (lhsSection.equals(rhsSection));
                sectionNames.add(lhsSection.name().get());
            }

            // Only names missing from this list are checked here; names found in the first loop
            // were already compared.
            for (TargetListSectionIr rhsSection : rhs.getFieldSections())
            {
                if (!sectionNames.contains(rhsSection.name().get()))
                {
                    TargetListSectionIr section = getSection(rhsSection.name().get());
                    ret = ret && (rhsSection.equals(section));
                }
            }

            // Sequence matters here for additional expressions
            ret = ret && (getAdditionalExpressions().equals(rhs.getAdditionalExpressions()));
        }

        return ret;
    }

    @Override
    public String toString()
    {
        // Produces output such as "TargetList (n): " followed by a tab-indented goal schema line,
        // one line per section, and an "Additional:" line.
        final StringBuffer buf = new StringBuffer();
        buf.append("TargetList");
        if (getName() != null) {
            buf.append(" (");
            buf.append(getName());
            buf.append(")");
        }
        buf.append(": ");
        if (!goalSchema().isEmpty())
        {
            buf.append("\n\tGoal Schema: ");
            buf.append(goalSchema());
        }
        for (Map.Entry<String, TargetListSectionIr> entry : fieldSections().entrySet())
        {
            buf.append("\n\t");
            buf.append(entry.getValue().toString());
        }
        if (getAdditionalExpressions().size() > 0)
        {
            buf.append("\n\tAdditional:");
            for (TargetFieldChangeIr change : additionalExpressions())
            {
                buf.append(" ");
                buf.append(change);
            }
        }

        buf.append("\n");

        return buf.toString();
    }

    /**
     * Empties additional expressions and the contents of each section but keeps the sections
     * themselves, so getFieldSectionCount is unchanged.
     */
    public void clear()
    {
        getAdditionalExpressions().clear();
        for (TargetListSectionIr section : getFieldSections())
        {
            section.clear();
        }
    }

    public boolean needsUpgrade()
    {
        return !visited;
    }

    /**
     * The builder works on a build proxy of this list. visited is set even when typecheck errors
     * come back, and those errors go to the caller.
     */
    public List<TypecheckException> buildTargetList(TargetListBuilder<RuntimeException> builder)
    {
        final List<TypecheckException> typecheckErrors = builder
            .buildTargetList(TargetList.getIrBuildProxy(this));
        visited = true;
        return typecheckErrors;
    }

    /**
     * Writing the call before "|| ret" makes sure every expected name is processed; the reverse
     * order would short-circuit after the first addition. Returns true if any section was added.
     */
    public boolean createExpectedSections()
    {
        boolean ret = false;

        if (expectedSections != null)
        {
            for (String expected : expectedSections)
            {
                ret = createFieldSectionIfNeeded(expected, Selection.NONE) || ret;
            }
        }
        return ret;
    }

    public void setVisited(boolean visited)
    {
        this.visited = visited;
    }

    public String[] getExpectedSections()
    {
        return expectedSections;
    }

    public TargetListSections fieldSections()
    {
        return fieldSections;
    }

    public ListIrObjs<TargetFieldChangeIr> additionalExpressions()
    {
        return additionalExpressions;
    }

    public SchemaReferenceIr goalSchema()
    {
        return goalSchema;
    }

    public String getName()
    {
        return name.get();
    }

    public AttrString name()
    {
        return name;
    }

    /**
     * After the base copy, this list takes other's expected-section array by reference, so both
     * lists share one array, and the list is marked visited.
     */
    @Override
    protected void setImpl(IrObj other, LocatedItem location,
        DeepOrShallowCopy deepOrShallow)
        throws CloneNotSupportedException
    {
        super.setImpl(other, location, deepOrShallow);
        TargetListIr targetList = ((TargetListIr) other);
        setExpectedSections(targetList.getExpectedSections());
        setVisited(true);
    }

    public void setExpectedSections(String[] expectedSections)
    {
        this.expectedSections = expectedSections;
    }

    /**
     * Section order is the LinkedHashMap insertion order, which getChildren, values and entrySet
     * all follow.
     */
    public static class TargetListSections extends BaseIr
    {
        private final LinkedHashMap<String, TargetListSectionIr> sections = new LinkedHashMap<>();

        public TargetListSections(LocatedItem location)
        {
            super(location);
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
        {
            visitor.acceptTargetListSections(this);
        }

        /**
         * Clears, then adds other's sections keyed by each section's own name. Only a DEEP copy
         * clones them; otherwise both maps hold the same section objects.
         */
        @Override
        protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException
        {
            TargetListSections targetListSections = (TargetListSections) other;
            clear();
            for (TargetListSectionIr section : targetListSections.values())
            {
                if (deepOrShallow == DeepOrShallowCopy.DEEP)
                {
                    section = IrUtil.clone(section);
                }
                put(section.name().get(), section);
            }
        }

        @Override
        public List<? extends IrObj> getChildren()
        {
            // Returns a fresh list, so changes to it do not reach the map.
            return new ArrayList<>(sections.values());
        }

        /**
         * Exposes the live map; the methods below all delegate to it.
         */
        public LinkedHashMap<String, TargetListSectionIr> getSectionMap()
        {
            return sections;
        }

        public Iterable<TargetListSectionIr> values()
        {
            return getSectionMap().values();
        }

        public void clear()
        {
            getSectionMap().clear();
        }

        public boolean containsKey(String name)
        {
            return getSectionMap().containsKey(name);
        }

        public void put(String value, TargetListSectionIr section)
        {
            getSectionMap().put(value, section);
        }

        public TargetListSectionIr get(String name)
        {
            return getSectionMap().get(name);
        }

        public TargetListSectionIr remove(String name)
        {
            return getSectionMap().remove(name);
        }

        public int size()
        {
            return getSectionMap().size();
        }

        public Set<Map.Entry<String, TargetListSectionIr>> entrySet()
        {
            return getSectionMap().entrySet();
        }
    }
}
