/*
 * Sets up replication for a query table by turning it into a reference to a replication module,
 * but only when the table is replicated and the configuration's high-availability "enabled"
 * setting is TRUE or AUTO. process first decides that from the configuration file, then gathers
 * the module parameters: check interval, batch size, an in-memory import file name, any
 * table-replication overrides and primary-key match expressions. It then registers module
 * resolvers on the owner app's parse context, resolves the module, and binds the table's delta
 * stream and the table itself to the module's ports. Registering the resolvers must come before
 * resolveModule, since resolution reads through them.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;

public class QueryTableReplication {
    private final QueryTableImpl qt;

    public QueryTableReplication(final QueryTableImpl qt) {
        this.qt = qt;
    }

    /**
     * Returns a one-element list holding the ModuleReference, or null when replication does not
     * apply. Every StreamBaseException is reported as a TypecheckException.
     */
    public List<Item> process() throws TypecheckException {
        App inApp = this.qt.getOwnerApp();
        boolean haConfFlag = true;

        try {
            // With no configuration file the value falls back to OFF, so replication is off.
            // Upper-casing lets a value written in lower case still match the enum constant names.
            String enabledString = (inApp.getAppParseContext().getConfFile() == null ? SBDConf.HA.EnabledValues.OFF.toString() : inApp.getAppParseContext().getConfFile().
                getParameter(SBDConf.HA.EnabledValues.OFF.toString(), "high-availability", "enabled")).toUpperCase();
            SBDConf.HA.EnabledValues enabled;
            try {
                // valueOf throws on any unknown text, which is reported with the full list of
                // allowed values.
                enabled = SBDConf.HA.EnabledValues.valueOf(enabledString);
            } catch (IllegalArgumentException e) {
                throw new TypecheckException(Msg.format("{0}: \"{1}\" section, Invalid value \"{2}\" for param \"{3}\", valid values {4}",
                    "HA setup error", "high-availability", enabledString, "enabled",
                    Arrays.asList(SBDConf.HA.EnabledValues.values())));
            }
            // Only TRUE and AUTO turn replication on; every other constant turns it off,
            // overwriting the initial true.
            switch (enabled) {
                case TRUE:
                case AUTO:
                    haConfFlag = true;
                break;
                default:
                    haConfFlag = false;
                break;
            }
        } catch (IllegalArgumentException e) {
            throw new TypecheckException(e);
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }

        if (haConfFlag && this.qt.isReplicated()) {
            try {

                // Since we have a replicated qt we want to set up a module that
                // will process its delta stream.

                // Unique name of the in-memory module holding the table's schema imports
                final String REPL_TABLE_IMPORTS = CG.unique(
                    new StringBuilder("_SB").append(this.qt.getName()).toString()
                    ) + "REPL_TABLE_IMPORTS.ssql";

                // The fixed defaults are added first, and any parameters from the
                // table-replication section are added after them.
                Params moduleParams = new Params();
                moduleParams.addParam("REPL_CHECK_INTERVAL", CompilerProperties.getInstance().TABLEREPLICATION.CHECK_INTERVAL, this.qt.getLocation());
                moduleParams.addParam("REPL_BATCH_SIZE", CompilerProperties.getInstance().TABLEREPLICATION.BATCH_SIZE, this.qt.getLocation());
                moduleParams.addParam("REPL_IMPORT_FILE", REPL_TABLE_IMPORTS, this.qt.getLocation());

                if (inApp.getAppParseContext().getConfFile() != null) {
                    for (Pair<String, String> param : inApp.getAppParseContext().getConfFile().
                        getAllParameters(Xml.NOT_REQUIRED, "high-availability", "table-replication")) {
                        moduleParams.addParam(param.first, param.second, this.qt.getLocation());
                    }
                }

                Schema keySchema = this.qt.getPrimaryIndex().getKeySchema();
                SQLRep primaryKeyNewExpression = new SQLRep();
                SQLRep primaryKeyOldExpression = new SQLRep();

                // Builds one equality per key field, joined by &&. For key fields a and b and
                // configured table name T, the new expression reads T.a == new.a && T.b == new.b,
                // apart from any quoting printIdentifier adds, and the old expression uses old.
                // instead.
                for(int i = 0; i < keySchema.getFieldCount(); ++i) {
                    if (i > 0) {
                        primaryKeyNewExpression.print(" && ");
                        primaryKeyOldExpression.print(" && ");
                    }

                    String keyName = keySchema.getField(i).getName();
                    primaryKeyNewExpression.printIdentifier(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME).print(".").printIdentifier(keyName);
                    primaryKeyNewExpression.print(" == new.").printIdentifier(keyName);
                    primaryKeyOldExpression.printIdentifier(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME).print(".").printIdentifier(keyName);
                    primaryKeyOldExpression.print(" == old.").printIdentifier(keyName);
                }

                moduleParams.addParam("REPL_PRIMARY_KEY_NEW_EXPRESSION", primaryKeyNewExpression.toString(), this.qt.getLocation());
                moduleParams.addParam("REPL_PRIMARY_KEY_OLD_EXPRESSION", primaryKeyOldExpression.toString(), this.qt.getLocation());

                Map<LocatedString, Relation> inputTables = new HashMap();
                // Inside the module the table is seen only under the configured TABLE_NAME, which
                // the key expressions above also use.
                inputTables.put(LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME), this.qt);
                Map<LocatedString, Schema> inputStreamSchemas = Collections.emptyMap();
                ModuleParseContext moduleContext = new ModuleParseContext(inApp, new Params(), moduleParams, inputStreamSchemas, inputTables, Collections.emptyMap(), ModuleParseContext.InterfaceMode.NORMAL, 0);

                String resolverName = "ReplTableResolver";
                // A configured APP_DIR means the module is loaded from that directory; otherwise
                // it comes from the class loader under APP_JAR_DIR.
                if (CompilerProperties.getInstance().TABLEREPLICATION.APP_DIR != null) {
                    // use a FileModuleLocator
                    File replDir = new File(CompilerProperties.getInstance().TABLEREPLICATION.APP_DIR);
                    inApp.getAppParseContext().appendModuleResolver(resolverName, new FileModuleLocator(replDir));
                } else {
                    // else it will be a jar
                    inApp.getAppParseContext().appendModuleResolver(resolverName, new ClassLoaderModuleResolver(this.getClass().getClassLoader(), CompilerProperties.getInstance().TABLEREPLICATION.APP_JAR_DIR));
                }

                SQLRep importsApp = new SQLRep();
                // The generated import text declares the table's row schema as TABLE_SCHEMA and
                // its table schema as TABLE_INTERFACE. It is served from memory under
                // REPL_TABLE_IMPORTS, the name passed to the module as REPL_IMPORT_FILE.
                importsApp.printNamedSchemaDecl(new Schema(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_SCHEMA, this.qt.getSchema()));
                importsApp.println();
                importsApp.printNamedTableSchemaDecl(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_INTERFACE, this.qt.getTableSchema());
                Msg.debug("{0}: creating import app: {1}", new Object[]{this.qt.getName(), importsApp});
                inApp.getAppParseContext().appendModuleResolver(REPL_TABLE_IMPORTS, new MemoryModuleResolver(REPL_TABLE_IMPORTS, importsApp));
                App moduleApp;
                try {
                    moduleApp = inApp.resolveModule(LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.APP, this.qt.getLocation()), moduleContext, new NullProgressMonitor());
                } catch (StreamBaseException e) {
                    // If SSQL conversion produced warnings, they are the likely cause and are
                    // attached to the error. Otherwise the exception is rethrown and wrapped by
                    // the outer handler.
                    if (importsApp.getWarningCount() > 0) {
                        throw new TypecheckException(Msg.format("Encountered SSQL conversion problems: {0}", new Object[]{importsApp.getAllWarnings()}), e);
                    }

                    throw e;
                }

                // An existing delta stream is reused so a second one is not created for the same
                // table.
                Stream deltaStream = this.qt.checkDeltaStream();
                if (deltaStream == null) {
                    deltaStream = this.qt.createDeltaStream();
                }

                LocatedString errorOutputStreamName = inApp.getErrorOutputStream() == null ? null : inApp.getErrorOutputStream().getLocatedName();
                TypecheckErrors errors = new TypecheckErrors();
                ModuleDispatchDescriptor mdd = new ModuleDispatchDescriptor((LocatedString)null, new MultiplicityIr(Location.NOWHERE), errors);
                // Raises any error recorded while the dispatch descriptor was being built, before
                // ports are added.
                errors.throwFirstError();
                // The table's delta stream feeds the module's DELTA_STREAM input, and the table is
                // bound by its own name to the module's TABLE_NAME.
                mdd.addPort(new ModuleDispatchDescriptor.SingletonStreamDispatch(deltaStream.getLocatedName(), LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.DELTA_STREAM)));
                mdd.addPort(new ModuleDispatchDescriptor.BasicInputTableDispatch(LocatedString.wrap(this.qt.getName()), LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.TABLE_NAME)));
                // The module reference is named _SB_<table>_Replication and is tied back to the
                // table so it can be traced to it.
                ModuleReference ref = new ModuleReference(inApp, LocatedString.wrap("_SB_" + this.qt.getName() + "_Replication", this.qt.getLocation()), LocatedString.wrap(CompilerProperties.getInstance().TABLEREPLICATION.APP), moduleApp, mdd, errorOutputStreamName, moduleContext, new NullProgressMonitor());
                ref.setOriginalItem(this.qt);
                return Arrays.asList(new Item[]{ref});
            } catch (StreamBaseException e) {
                throw new TypecheckException(this.qt.getLocation(), Msg.format("Error setting up replication on table {0}", new Object[]{this.qt.getName()}), e);
            }
        } else {
            return null;
        }
    }
}
