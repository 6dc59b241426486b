/*
 * Declares a stream as the module's error input or as its single error output, flagging it as an
 * error stream and as an explicit input or output.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Msg;

/**
 * CREATE ERROR INPUT|OUTPUT STREAM name: the stream errors of the module arrive on (input) or that
 * the module sends its errors to when it is used by another (output).
 */
public class SSQLCreateErrorStream extends SSQLStatement {

    private final AST name;
    private final boolean isInput;

    public SSQLCreateErrorStream(AST name, boolean isInput) {
        this.name = name;
        this.isInput = isInput;
        setLocation(name);
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // The stream is added and flagged before the output check runs.
        Stream s = app.addStream(LocUtil.wrap(name), null);
        s.setLocation(getLocation());
        s.setErrorStream(true);
        if (isInput) {
            s.setExplicitInputStream(true);
        } else {
            // A module has at most one error output stream, so a second one is rejected and the
            // message names the first.
            if (app.getErrorOutputStream() != null) {
                throw new SSQLException(Msg.format("The module has an error output stream already: {0}",
                        app.getErrorOutputStream().getName()), this);
            }
            s.setExplicitOutputStream(true);
            app.setErrorOutputStream(s);
        }
    }
}
