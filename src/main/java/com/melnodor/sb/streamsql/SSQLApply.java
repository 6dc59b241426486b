/*
 * Turns an APPLY clause into a statement that adds either a module reference or a Java operator to
 * the application. createStatement checks the name, picks the alias or a generated name, and
 * returns an anonymous SSQLStatement whose modifyApp calls addModuleReference or addJavaOperator,
 * so nothing is looked up in the application until that statement is applied. The module path maps
 * each dispatch port to an outer item and resolves the module against the schemas and tables
 * found. The Java path wires the FROM and INTO streams to a new operator and typechecks it with
 * the APPLY parameters as properties.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * APPLY MODULE|JAVA name [AS alias] (parameters) FROM inner = outer, ... INTO outer = inner, ...:
 * a module reference reading and writing the streams (and tables) of the application, or a Java
 * operator.
 */
public final class SSQLApply {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private SSQLApply() {
    }

    /**
     * @param app the application
     * @param applyAst the APPLY node
     * @param mdd the dispatch of the module: its ports say which outer item feeds which inner one
     * @param kind "module" or "java"
     * @param name the module or the Java class
     * @param alias the name of the reference or operator, or null
     * @param params the parameters
     * @param fromOuter the outer streams read, in order
     * @param intoOuter the outer streams written, in order
     * @return the statement that adds the reference or operator
     */
    public static SSQLStatement createStatement(SSQLApplication app, AST applyAst, final ModuleDispatchDescriptor mdd,
            String kind, final LocatedString name, LocatedString alias, final SSQLParameterList params,
            final List<LocatedString> fromOuter, final List<LocatedString> intoOuter) throws SSQLException {
        // A missing name is rejected while parsing, before any statement exists.
        if (name == null) {
            throw new SSQLException("APPLY needs a module or class name", applyAst);
        }
        // Without an alias, the name comes from app.generateName with the lowercased kind plus "_"
        // as prefix, so kind "MODULE" gives a name built from "module_", located at the APPLY
        // node.
        final LocatedString refName = alias != null ? alias
                : LocatedString.wrap(app.generateName(kind.toLowerCase() + "_"), LocUtil.fromAST(applyAst));
        // The kind is compared ignoring case, and the work is deferred to modifyApp, so the
        // streams and tables named by the ports or by FROM and INTO must exist only when the
        // statement is applied.
        if ("module".equalsIgnoreCase(kind)) {
            return new SSQLStatement() {
                @Override
                public void modifyApp(SSQLApplication app) throws StreamBaseException {
                    addModuleReference(app, this, refName, name, mdd, params);
                }
            };
        }
        if (JavaParamsIr.TYPE.equalsIgnoreCase(kind)) {
            return new SSQLStatement() {
                @Override
                public void modifyApp(SSQLApplication app) throws StreamBaseException {
                    addJavaOperator(app, this, refName, name, params, fromOuter, intoOuter);
                }
            };
        }
        // Any kind other than the two handled above is rejected here, at the APPLY node's
        // location.
        throw new SSQLException(Msg.format("Unknown kind of APPLY: {0}", kind), applyAst);
    }

    /**
     * A null parameter list yields an empty Params, and pairs are added in list order.
     */
    private static Params toParams(SSQLParameterList params) {
        Params ret = new Params();
        if (params != null) {
            for (SSQLParameterPair p : params.getParameters()) {
                ret.addParam(p.getName(), p.getValue());
            }
        }
        return ret;
    }

    private static void addModuleReference(SSQLApplication app, SSQLStatement stmt, LocatedString refName,
            LocatedString module, ModuleDispatchDescriptor mdd, SSQLParameterList params) throws StreamBaseException {
        // LinkedHashMap keeps the inner names in port order for the module's parse context.
        Map<LocatedString, Schema> inputSchemas = new LinkedHashMap<LocatedString, Schema>();
        Map<LocatedString, Relation> inputTables = new LinkedHashMap<LocatedString, Relation>();
        List<Stream> outputs = new ArrayList<Stream>();
        // Table inputs pass the Relation itself, stream inputs pass only their schema, and output
        // ports collect the outer streams the reference will write.
        for (ModuleDispatchDescriptor.PortDispatchDescriptor port : mdd.getPortDescriptors()) {
            Item outer = app.getItem(port.getOuterName());
            if (port instanceof ModuleDispatchDescriptor.BasicInputTableDispatch) {
                inputTables.put(port.getInnerName(), (Relation) outer);
            } else if (port.isInputStream()) {
                inputSchemas.put(port.getInnerName(), ((Stream) outer).getSchema());
            } else if (port instanceof ModuleDispatchDescriptor.BasicOutputStreamDispatch) {
                Stream s = app.getStream(port.getOuterName());
                // An output stream not declared yet is created with a null schema and marked
                // internally generated.
                if (s == null) {
                    s = app.addStream(port.getOuterName(), null);
                    s.setInternallyGenerated(true);
                }
                outputs.add(s);
            }
        }
        // The context carries the container-scope parameter values, the APPLY parameters and the
        // input schemas and tables, so the module is resolved against what this reference actually
        // feeds it.
        ModuleParseContext moduleCtxt = new ModuleParseContext(app,
                app.getModuleParseContext().getContainerScopeParameterValues(), toParams(params), inputSchemas,
                inputTables, null, ModuleParseContext.InterfaceMode.NORMAL, 0);
        App subApp = app.resolveModule(module, moduleCtxt, null);
        // The error stream is optional; without one, the reference gets null.
        LocatedString errorStream = stmt.getErrorStream() == null ? null : stmt.getErrorStream().getLocatedName();
        ModuleReference ref = new ModuleReference(app, refName, module, subApp, mdd, errorStream, moduleCtxt, null);
        ref.setLocation(stmt.getLocation());
        app.addItem(ref);
    }

    private static void addJavaOperator(SSQLApplication app, SSQLStatement stmt, LocatedString refName,
            LocatedString javaClass, SSQLParameterList params, List<LocatedString> fromOuter,
            List<LocatedString> intoOuter) throws StreamBaseException {
        // Inputs are resolved in FROM order, and an unknown name fails at that name's own
        // location.
        List<Stream> ins = new ArrayList<Stream>();
        for (LocatedString n : fromOuter) {
            Stream s = app.getStream(n);
            if (s == null) {
                throw new SSQLException(Msg.format("Unknown stream {0}", n), n);
            }
            ins.add(s);
        }
        Operator op = new Operator(app, refName, JavaParamsIr.TYPE, null, null);
        op.setLocation(stmt.getLocation());
        // inputs[i] is the tuple item for the i-th FROM stream, which is how the typecheck sees
        // the inputs.
        TupleItem[] inputs = new TupleItem[ins.size()];
        for (int i = 0; i < inputs.length; ++i) {
            inputs[i] = op.addInputStream(ins.get(i));
        }
        for (LocatedString n : intoOuter) {
            op.addOutputStream(app, n);
        }
        // A statement's error stream is flagged as one before the operator is pointed at it.
        if (stmt.getErrorStream() != null) {
            stmt.getErrorStream().setErrorStream(true);
            op.setErrorStream(stmt.getErrorStream());
        }
        // The operator is added before typechecking, and its typecheck info is set only after all
        // checks pass.
        app.addItem(op);
        Map<LocatedString, LocatedString> properties = new LinkedHashMap<LocatedString, LocatedString>();
        if (params != null) {
            properties.putAll(params.getParametersByName());
        }
        // Typecheck problems are collected, and only the first is thrown.
        TypecheckErrors errors = new TypecheckErrors();
        JavaTypecheckInfo info = JavaTypecheckInfo.createTypecheckInfo(refName, app.newExprContext(), app, inputs,
                javaClass, Loc.wrap(Boolean.TRUE, javaClass), null, false, null, 0L, null, StorageMethod.NONE,
                StorageMethod.HEAP, properties, stmt, errors);
        errors.throwFirstError();
        // More INTO streams than the class has outputs is an error; for example, 1 output with 2
        // INTO streams fails, while 2 outputs with 1 INTO stream passes.
        if (info.getOutputSchemaCount() < intoOuter.size()) {
            throw new SSQLException(Msg.format("Operator {0} has {1} outputs, but {2} are written", refName,
                    info.getOutputSchemaCount(), intoOuter.size()), stmt);
        }
        op.setTypecheckInfo(info);
    }
}
