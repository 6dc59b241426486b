/*
 * Fills one TargetListIr through a fluent API: field sections choose all or none of the fields
 * from a named source, and an ordered list holds include, replace and remove changes. Each with
 * method changes the wrapped target list and returns the same builder. withAll and withNone return
 * a FieldSectionSelector, whose from method applies the selection to a source and hands back the
 * builder. build returns the wrapped instance itself, so later calls still change it.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * Builder for the target-list element
 *
 */
public class TargetListIrBuilder {

    public static final String INPUT = "input";
    public static final String OLD = "old";
    public static final String NEW = "new";

    private final TargetListIr targetList;

    public TargetListIrBuilder(final LocatedItem location) {
        this(new TargetListIr(location));
    }

    public TargetListIrBuilder() {
        this(Location.NOWHERE);
    }

    /**
     * Wraps an existing target list, so the builder edits it in place.
     */
    public TargetListIrBuilder(final TargetListIr targetList) {
        this.targetList = targetList;
    }

    @Deprecated
    public TargetListIrBuilder withNewFieldSection (final String name, final TargetListParams.Selection allOrNone) {
        final TargetListSectionIr section = new TargetListSectionIr(this.targetList);
        section.name().set(name);
        section.selection().set(allOrNone);
        this.targetList.addFieldSection(section);
        return this;
    }

    /*
     * Fluent API to specify in which streams to select / deselect all fields.
     */

    public FieldSectionSelector withAll() {
        return new FieldSectionSelector(Selection.ALL);
    }

    public FieldSectionSelector withNone() {
        return new FieldSectionSelector(Selection.NONE);
    }

    @Deprecated
    public TargetListIrBuilder withExpression (final Action action, final String fieldName, final String expression) {
        final TargetFieldChangeIr change = new TargetFieldChangeIr(action, fieldName, expression);
        this.targetList.additionalExpressions().add(change);
        return this;
    }

    public TargetListIrBuilder withInclude (final String fieldName, final String expression) {
        withExpression(Action.INCLUDE, fieldName, expression);
        return this;
    }

    public TargetListIrBuilder withReplace (final String fieldName, final String expression) {
        withExpression(Action.REPLACE, fieldName, expression);
        return this;
    }

    public TargetListIrBuilder withRemove (final String fieldName) {
        withExpression(Action.REMOVE, fieldName, null);
        return this;
    }

    /**
     * @return the constructed target list.
     */
    public TargetListIr build() {
        return this.targetList;
    }

    /**
     * Looks up the section by source name and updates it if present. For example,
     * withAll().fromInput() followed by withNone().fromInput() leaves one "input" section set to
     * NONE, not two sections.
     */
    private TargetListIrBuilder processFieldSelection(final Selection selection, final String source) {
        final TargetListSectionIr section = this.targetList.fieldSections().getSectionMap().get(source);
        if (section != null) {
            section.selection().set(selection);
        } else {
            withNewFieldSection(source, selection);
        }
        return this;
    }

    /**
     * Non-static so each selector applies its selection to the builder that created it.
     */
    public class FieldSectionSelector {

        /**
         * The source name that fromCurrent selects from, held here rather than beside INPUT, OLD
         * and NEW.
         */
        public static final String CURRENT = "current";

        private final Selection selection;

        private FieldSectionSelector(final Selection selection) {
            this.selection = selection;
        }

        public TargetListIrBuilder fromInput() {
            return processFieldSelection(this.selection, INPUT);
        }

        public TargetListIrBuilder fromOld() {
            return processFieldSelection(this.selection, OLD);
        }

        public TargetListIrBuilder fromNew() {
            return processFieldSelection(this.selection, NEW);
        }

        public TargetListIrBuilder fromCurrent() {
            return processFieldSelection(this.selection, CURRENT);
        }


    }
  }
