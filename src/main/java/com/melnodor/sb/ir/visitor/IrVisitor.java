/*
 * Defines the dispatch hooks that every IR walk builds on. Each IR class calls its matching accept
 * method from visit, and each default implementation passes the object up a chain of more general
 * methods. For example, acceptJavaParams goes to acceptOpParams, then acceptElement, then
 * acceptDefault, so a subclass that overrides acceptOpParams also handles Java and decision table
 * parameters unless it overrides those as well. No method here walks into children by itself; a
 * subclass that wants the whole tree calls visitChildren.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.AnnotationsIr;
import com.melnodor.sb.ir.BaseInputOutputStreamIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.ParameterBindingsIr;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;

/**
 * Visits IR objects by double dispatch ({@link IrObj#visit}). Each method falls back to a more
 * general one, ending at {@link #acceptDefault}, so a visitor overrides only what it treats
 * specially.
 *
 * @param <E> the exception the visitor may throw
 */
public abstract class IrVisitor<E extends Exception> {

    /** Every object not handled by a more specific method ends up here. */
    public abstract void acceptDefault(IrObj obj) throws E;

    /** Visits the children of obj in order. */
    protected void visitChildren(IrObj obj) throws E {
        // Each child dispatches through its own visit, so the most specific accept method runs for
        // it rather than this visitor's view of its type.
        for (IrObj child : obj.getChildren()) {
            child.visit(this);
        }
    }

    /**
     * Every Attr subtype ends here unless its own method is overridden, so overriding acceptAttr
     * covers string, boolean, int and enum attributes at once.
     */
    public void acceptAttr(Attr<?> attr) throws E {
        acceptDefault(attr);
    }

    public void acceptAttrString(AttrString attr) throws E {
        acceptAttr(attr);
    }

    public void acceptAttrBool(AttrBool attr) throws E {
        acceptAttr(attr);
    }

    public void acceptAttrInt(AttrInt attr) throws E {
        acceptAttr(attr);
    }

    public void acceptAttrEnum(AttrEnum<?> attr) throws E {
        acceptAttr(attr);
    }

    /** A list of strings held as repeated parameters. */
    public void acceptListStringParam(ListStringParamIr list) throws E {
        acceptDefault(list);
    }

    /** Name/value pairs held as parameters. */
    public void acceptNamedValueMap(NamedValueMapIr map) throws E {
        acceptDefault(map);
    }

    public void acceptList(ListIrObjs<?> list) throws E {
        acceptDefault(list);
    }

    /**
     * Constants and parameter bindings are lists, so an override of acceptList handles them too
     * unless these methods are overridden.
     */
    public void acceptConstants(ConstantsIr constants) throws E {
        acceptList(constants);
    }

    public void acceptParameterBindings(ParameterBindingsIr bindings) throws E {
        acceptList(bindings);
    }

    public void acceptObjPtr(ObjPtrIr<?> ptr) throws E {
        acceptDefault(ptr);
    }

    /**
     * References fall straight to acceptDefault, not to acceptElement, so element handlers do not
     * see them.
     */
    public void acceptReference(ReferenceIr<?, ?> ref) throws E {
        acceptDefault(ref);
    }

    /** Any other IR object made of children. */
    public void acceptElement(IrObj obj) throws E {
        acceptDefault(obj);
    }

    public void acceptAnnotations(AnnotationsIr annotations) throws E {
        acceptElement(annotations);
    }

    public void acceptSchema(SchemaIr schema) throws E {
        acceptElement(schema);
    }

    public void acceptSchemaField(SchemaFieldIr field) throws E {
        acceptElement(field);
    }

    public void acceptIndex(IndexIr index) throws E {
        acceptElement(index);
    }

    public void acceptStream(BaseInputOutputStreamIr stream) throws E {
        acceptElement(stream);
    }

    public void acceptOperator(OperatorIr operator) throws E {
        acceptElement(operator);
    }

    public void acceptTargetList(TargetListIr targetList) throws E {
        acceptElement(targetList);
    }

    /**
     * Sections reach acceptElement directly, not acceptTargetList, so they are handled apart from
     * the target list that holds them.
     */
    public void acceptTargetListSections(TargetListIr.TargetListSections sections) throws E {
        acceptElement(sections);
    }

    public void acceptOpParams(BaseOpParamsIr params) throws E {
        acceptElement(params);
    }

    public void acceptJavaParams(JavaParamsIr params) throws E {
        acceptOpParams(params);
    }

    public void acceptDecisionTableParams(DecisionTableParamsIr params) throws E {
        acceptOpParams(params);
    }

    public void acceptJoinParams(JoinParamsIr params) throws E {
        acceptOpParams(params);
    }

    /**
     * Query data parameters go straight to acceptElement and not to acceptOpParams, so handlers of
     * operator parameters do not see them.
     */
    public void acceptQueryDataParams(QueryDataParamsIr params) throws E {
        acceptElement(params);
    }

    public void acceptQueryDataPreloadedData(QueryDataParamsIr.PreloadedData data) throws E {
        acceptElement(data);
    }
}
