package com.melnodor.sb.ir.builder;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.parameters.QueryOperatorParamsIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ModuleParameterSubstitution;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Retrieves type information for IR objects by parsing and typechecking them.
 */
public class IrTypecheck {

	/**
	 * Typecheck a JDBC query. Returns null if typecheck monitor is cancelled.
	 */
	public static JDBCTypecheckInfo typecheckJdbc(
			CharSequence sbapp,
			AppParseContext ctxt,
			IProgressMonitor monitor) throws StreamBaseException {
		// The 100 units are split by typecheckOp: 20 for creating the application and 80 for
		// typechecking the operator.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		monitor.beginTask("Typechecking JDBC query", 100);
		return (JDBCTypecheckInfo) typecheckOp(sbapp, ctxt, monitor);
	}

	/**
	 * Gets the field map of the INSERT values, or of the UPDATE values (the INSERT values when the fail action is FORCE).
	 * @param sbapp Source code of the query
	 * @param ctxt Context with {@code TypecheckEnv} information
	 * @param monitor Progress monitor for cancellation
	 * @param params Write query params describing the purpose of a query
	 * @return a Map describing various fields and values, or null if the typecheck was cancelled or produced no field map.
	 * @throws StreamBaseException
	 */
	public static Map<String, LocatedItem> getTargetListWriteFieldMap(
			CharSequence sbapp,
			AppParseContext ctxt,
			IProgressMonitor monitor,
			QueryOperatorParamsIr params) throws StreamBaseException {
		// The operator must yield WriteQueryTypecheckInfo, or the cast throws ClassCastException.
		WriteQueryTypecheckInfo info = (WriteQueryTypecheckInfo) typecheckOp(sbapp, ctxt, monitor);
		if (info == null) {
			return null;
		}
		QueryTypecheckInfo.WriteType writeType = Loc.unwrap(params.getWriteType());
		QueryTypecheckInfo.WriteFailMode writeFailAction = Loc.unwrap(params.getWriteFailAction());
		NamedSimpleExprBindings exprBindings;
		switch(writeType) {
		case INSERT:
			exprBindings = info.getInsertValues();
			break;
		case UPDATE:
			// An UPDATE whose fail action is FORCE reports the INSERT values.
			if (writeFailAction == QueryTypecheckInfo.WriteFailMode.FORCE) {
				exprBindings = info.getInsertValues();
			} else {
				exprBindings = info.getUpdateValues();
			}
			break;
		default:
			// Only INSERT and UPDATE are accepted.
			throw new TypecheckException("Unrecognized type " + writeType);
		}
		return exprBindingsToMap(exprBindings);
	}

	/**
	 * Gets the field map of the operation exception (fallback) values of a query.
	 * @param sbapp Source code of the query
	 * @param ctxt Context with {@code TypecheckEnv} information
	 * @param monitor Progress monitor for cancellation
	 * @param params Query params describing the purpose of a query
	 * @return a Map describing various fields and values, or null if no fallback values are supplied or the typecheck was cancelled.
	 * @throws StreamBaseException
	 */
	public static Map<String, LocatedItem> getTargetListFallbackFieldMap(
			CharSequence sbapp,
			AppParseContext ctxt,
			IProgressMonitor monitor,
			QueryOperatorParamsIr params) throws StreamBaseException {
		QueryTypecheckInfo info = (QueryTypecheckInfo) typecheckOp(sbapp, ctxt, monitor);
		if (info != null) {
			NamedSimpleExprBindings exprBindings = info.getOperationExceptionValues(params);
			if (exprBindings != null) {
				return exprBindingsToMap(exprBindings);
			}
		}
		return null;
	}

	/**
	 * Get the types of the specified expressions, after parsing them in the context of the schema accessed via
	 * a qualifier. For example parse
	 * <ul>
	 * <li>{@code qualifier=Input1, schema={ "Value":INT }, expr="Input1.Value"}</li>
	 * <li>{@code qualifier=StreamA, schema={ "One":INT, "Two":STRING }, expr="StreamA.One + 3"}</li>
	 * </ul>
	 * @param env context information
	 * @param schema schema of input
	 * @param qualifier qualifier for schema
	 * @param exprs expressions to parse and get types for
	 * @param errors expression errors are accumulated in here
	 * @return the types of the corresponding expressions in {@code exprs}
	 */
	public static Map<LocatedString, CType> getTypesForExprs(
			TypecheckEnv env,
			Schema schema,
			String qualifier,
			Collection<LocatedString> exprs,
			List<TypecheckException> errors) {
		// A failing expression is recorded in errors and left out of the map, so the result may
		// have fewer entries than exprs; equal expressions share one entry.
		Map<LocatedString, CType> ret = new HashMap<>(exprs.size());
		ExprContext ctxt = new ExprContext(env);
		TupleItem tupleItem = TupleItemFactory.create(schema, "IrTypecheck");
		ctxt.addFieldReferences(qualifier, tupleItem);
		for (LocatedString exprString : exprs) {
			try {
				CExpr expr = ctxt.parse(exprString);
				ret.put(exprString, expr.getType());
			} catch (ExprException e) {
				errors.add(new TypecheckException(e));
			}
		}
		return ret;
	}


	private static TypecheckInfo typecheckOp(
			CharSequence sbapp,
			AppParseContext ctxt,
			IProgressMonitor monitor) throws StreamBaseException {
		// A null monitor becomes a no-op one, so the cancellation checks and sub-monitors below
		// always have a target.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// Container parameters from the typecheck environment are copied into container scope so
		// their references can be expanded before parsing.
		ModuleParseContext moduleCtxt = new ModuleParseContext(AppGenUtil.TOP_LEVEL_FLAGSET);
		for (Map.Entry<LocatedString, LocatedString> ent : ctxt.getTypecheckEnv().getContainerParameters().entrySet()) {
			moduleCtxt.getContainerScopeParameterValues().addParam(ent.getKey(), ent.getValue());
		}

		// The expanded text replaces sbapp, so both application creation and the box XML parse
		// below see substituted values.
		sbapp = new ModuleParameterSubstitution(new RunnableText(sbapp, null),
        moduleCtxt.getContainerScopeParameterValues(), 
        moduleCtxt.getModuleScopeParameterValues(),
		    ctxt).expandModuleParameterReferences(monitor).getText();

		App app = EventFlowApplication.create(sbapp, null, ctxt, moduleCtxt, new SubProgressMonitor(monitor, 20));
		// Any other kind of App yields null, the same result as cancellation.
		if (app instanceof EventFlowApplication) {

			Document document = Xml.parseString(sbapp);
			Iterator<Element> boxes = Xml.elements(Xml.onlyTag(document.getDocumentElement()), "box");
			// Cancellation is checked after the application is created and before the costlier
			// operator typecheck.
			if (monitor.isCanceled()) {
				return null;
			}
			// Only the first box is typechecked; a document with no box makes next() throw
			// NoSuchElementException.
			Element elt = boxes.next();
			OperatorIr opIr = XmlVisitorIr.In.readFromElement(elt, OperatorIr.class);

			Operator op = EventFlowApplication.createAndTypecheckOperator((EventFlowApplication)app, opIr, new SubProgressMonitor(monitor, 80));
			return op.getTypecheckInfo();
		}
		return null;
	}

	private static Map<String, LocatedItem> exprBindingsToMap(NamedSimpleExprBindings exprBindings) throws ApplicationValidationException {
		// Null is returned when there are no bindings, the count is zero, or the first binding has
		// no bind context.
		Map<String, LocatedItem> fieldMap = null;
		if (exprBindings != null && exprBindings.exprCount() > 0) {
			// Only the field map of the first binding is used
			NamedSimpleExprBinding namedSimpleExprBinding = exprBindings.getBindings().get(0);
			TargetList.BindContext bindContext = namedSimpleExprBinding.getBindContext();
			if (bindContext != null) {
				fieldMap = bindContext.getFieldMap();
			}
		}
		return fieldMap;
	}
}
