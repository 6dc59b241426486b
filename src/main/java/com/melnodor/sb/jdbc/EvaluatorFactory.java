/*
 * Checks a JDBC operator's parameters and builds its Evaluator from them. The SQL must be
 * non-empty and the data source known. The query timeout text is parsed into milliseconds, and an
 * explicit result set schema is resolved through the schema provider. Each failure is raised as a
 * TypecheckException at the parameters' location, so no evaluator is built from bad input.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Makes the {@link Evaluator} of a JDBC operator from its parameters.
 */
public class EvaluatorFactory {

	private EvaluatorFactory() {
	}

	/**
	 * @param params the parameters of the operator: SQL, query timeout, result set specification
	 * @param dataSourceInfo the data source named by the parameters
	 * @param schemaProvider resolves a named result set schema
	 * @return the evaluator of the statement (its expressions are bound by Evaluator.typecheck)
	 */
	public static Evaluator makeEvaluator(JdbcParamsIr params, DataSourceInfo dataSourceInfo,
			SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
		LocatedString sql = params.getSql();
		if (Util.isEmpty(sql)) {
			throw new TypecheckException(params, "No SQL statement given");
		}
		if (dataSourceInfo == null) {
			throw new TypecheckException(params, Msg.format("Unknown data source \"{0}\"", params.getDataSourceName()));
		}
		// Stays 0 unless the timeout text holds an integer; Evaluator reads 0 as "use the data
		// source's query timeout".
		int queryTimeoutMs = 0;
		LocatedString timeout = params.getQueryTimeoutMs();
		if (!Util.isEmpty(timeout)) {
			try {
				// Negative values are clamped, so "-500" gives 0; the text is trimmed first, so "
				// 250 " gives 250.
				queryTimeoutMs = Math.max(0, Integer.parseInt(timeout.getString().trim()));
			} catch (NumberFormatException e) {
				// reported by the typechecker; the data source's timeout applies
			}
		}
		// Stays null unless the specification is EXPLICIT and the reference is non-empty; null
		// makes Evaluator read the schema from the database.
		Schema explicitSchema = null;
		if (Loc.unwrap(params.getResultSetSpecification()) == JdbcParamsIr.ResultSet.EXPLICIT
				&& !params.getResultSetSchemaRef().isEmpty()) {
			TypecheckErrors errors = new TypecheckErrors();
			explicitSchema = params.getResultSetSchemaRef().resolveSchema(schemaProvider, errors);
			errors.throwFirstError();
		}
		return new Evaluator(sql, dataSourceInfo, queryTimeoutMs, explicitSchema);
	}
}
