package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;

import org.junit.Test;

/**
 * Builds StreamSQL applications from their text.
 */
public class SSQLApplicationTest {

    private static SSQLApplication create(String text) throws StreamBaseException {
        return SSQLApplication.create(text, "test.ssql",
                new AppParseContext(new EmptyModuleResolver(), TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(6), null);
    }

    @Test
    public void selectWhereIntoOutputStream() throws StreamBaseException {
        SSQLApplication app = create("CREATE INPUT STREAM In (a int, b string);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT a * 2 AS c, b FROM In WHERE a > 10 INTO Out;\n");
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());

        Stream in = app.getStream("In");
        Stream out = app.getStream("Out");
        assertTrue(in.isInputStream() && out.isOutputStream());
        assertArrayEquals(new String[] { "a", "b" }, in.getSchema().getFieldNames());
        assertArrayEquals(new String[] { "c", "b" }, out.getSchema().getFieldNames());
        assertEquals(DataType.INT, out.getSchema().getField(0).getDataType());

        // In -> filter -> map -> Out
        Operator map = (Operator) out.getSource().getBox();
        assertTrue(map.getTypecheckInfo() instanceof MapTypecheckInfo);
        Operator filter = (Operator) map.getInputStreams().get(0).getSource().getBox();
        assertTrue(filter.getTypecheckInfo() instanceof FilterTypecheckInfo);
        assertEquals(in, filter.getInputStreams().get(0));
    }

    @Test
    public void reportsUnknownStreamWithItsLine() throws StreamBaseException {
        SSQLApplication app = create("CREATE INPUT STREAM In (a int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT a FROM Nowhere INTO Out;\n");
        assertFalse(app.getErrors().isEmpty());
        StreamBaseException e = app.getErrors().getFirst();
        assertTrue(e.getMessage(), e.getMessage().contains("Nowhere"));
        assertTrue(e.getLocation().toHumanReadableString(), e.getLocation().toHumanReadableString().contains("3"));
    }
}
