/*
 * Checks that the operator has one input and two outputs, reads its settings from the remaining
 * parameters as a map of strings, and converts the optional log level. It then passes the
 * settings, a new expression context and the progress monitor through a builder whose finish call
 * yields the typecheck info. Boolean settings go through Util.isTrue; the other values are passed
 * on as their raw text.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.typecheck.TibcoAMSTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecks the AMS operator: commands come in on its one input, artifacts go out on its first
 * output and statuses on its second. Its settings are box parameters, named as the decision table
 * operator names the same settings; the operator expands into the AMS module.
 */
public class TibcoAMSTypechecker extends OpTypechecker {
    public static final String TYPE_NAME = "tibco-ams";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // Both port checks run because of |, so both can be reported before the typecheck stops
        // with null.
        if (!requireInputs(1) | !requireOutputs(2)) {
            return null;
        }
        JavaParamsIr params = (JavaParamsIr) ctxt.getOperatorIr().getOpParams();
        Map<String, String> settings = params.remainder();
        String level = settings.get("log-level");
        Operator.LogLevel logLevel = null;
        // A missing or empty log-level leaves logLevel null. Otherwise the text is trimmed and
        // upper-cased, so " debug " becomes DEBUG, and a name outside Operator.LogLevel is
        // reported and ends the typecheck.
        if (!Util.isEmpty(level)) {
            try {
                logLevel = Operator.LogLevel.valueOf(level.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                errorIfTrue(true, this, "Unknown log level {0}", level);
                return null;
            }
        }
        return TibcoAMSTypecheckInfo.createTibcoAMSTypecheckInfo(ctxt, getErrors())
                .setLoadAtStartup(Util.isTrue(settings.get("load-at-startup")))
                .setAMSServerHostName(settings.get("ams-server-host-name"))
                .setAMSServerPortNumber(settings.get("ams-server-port-number"))
                .setAMSServerSecure(Util.isTrue(settings.get("ams-server-secure-channel")))
                .setAMSServerUsername(settings.get("ams-server-username"))
                .setAMSServerPassword(settings.get("ams-server-password"))
                .setAMSProjectName(settings.get("ams-project-name"))
                .setAMSArtifactPath(settings.get("ams-artifact-path"))
                .setAMSArtifactVersion(settings.get("ams-artifact-version"))
                .setReportDownstreamStatus(Util.isTrue(settings.get("report-downstream-status")))
                .setLogLevel(logLevel)
                .setExprContext(ctxt.newExprContext())
                .setMonitor(monitor)
                .finish();
    }
}
