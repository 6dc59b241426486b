package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

/**
 * A SSQLCreateInputStream is a declaration of a stream that will receive
 * tuples from an outside source.
 */

public class SSQLCreateInputStream extends SSQLExpression
{
    private final LocatedString name;
    private final Schema schema;
    private final com.melnodor.sb.runtime.Module.Scope scope;

    /**
     * Create a new SSQLCreateInputStream
     * @param name
     * @param schema
     * @param scope
     */
    public SSQLCreateInputStream(LocatedString name,Schema schema,
                                 com.melnodor.sb.runtime.Module.Scope scope)
    {
        this.name = name;
        this.schema = schema;
        this.scope = scope;
    }


    /**
     * The declared name is applied first, and the remaining properties are then set on the renamed
     * stream.
     */
    @Override
    public void modifyApp(SSQLApplication app,Stream stream) throws StreamBaseException
    {
        app.renameStream(stream,Loc.unwrap(name));
        stream.setExplicitInputStream(true);
        stream.setSchema(schema);
        // Marks the stream as user-declared input rather than generated.
        stream.setInternallyGenerated(false);
        stream.setScope(scope);
        // The stream handed in must already carry a location; this is checked only when assertions
        // are enabled.
        assert(stream.getLocation() != null) :
            "Stream " + stream.getName() + " lacks a location";
    }

    @Override
    public Schema getOutputSchema()
    {
        return schema;
    }
}
