/*
 * Reads an EventFlow application document into the IR, checks the parsed values, writes it back
 * and reads it again. read and write pair the In and Out halves of XmlVisitorIr with Xml parsing
 * and serialization, so a round trip is read, write, read, write. The tests also check that a
 * clone shares nothing a change to the copy could reach, that an unknown enumerated value is
 * refused, and that a ${...} module parameter is kept as text with no typed value.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.InputStreamIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.targetlist.TargetFieldChangeIr;
import com.melnodor.sb.ir.targetlist.TargetListSectionIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.util.Xml;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XmlVisitorIrTest {

    /**
     * A minimal module: one named schema that the input stream uses by reference, and a Map with a
     * target list and a parameter that the Map does not define, which is kept as a legacy
     * parameter. It also has an output stream with an inline schema whose field is a list of int.
     */
    private static final String APP =
        "<modify>\n"
        + " <add>\n"
        + "  <type-metadata>\n"
        + "   <param name='type' value='module'/>\n"
        + "   <param name='fully-qualified-name' value='test.Simple'/>\n"
        + "  </type-metadata>\n"
        + "  <named-schemas>\n"
        + "   <schema name='Trade'>\n"
        + "    <field name='symbol' type='string'/>\n"
        + "    <field name='price' type='double'/>\n"
        + "   </schema>\n"
        + "  </named-schemas>\n"
        + "  <stream name='In' schema='Trade'/>\n"
        + "  <box name='Map' type='map'>\n"
        + "   <input port='1' stream='In'/>\n"
        + "   <output port='1' stream='Out'/>\n"
        + "   <param name='legacy' value='kept'/>\n"
        + "   <target-list>\n"
        + "    <item name='input' selection='all'/>\n"
        + "    <expressions>\n"
        + "     <change action='include' field='total'>price * 2</change>\n"
        + "    </expressions>\n"
        + "   </target-list>\n"
        + "  </box>\n"
        + "  <output-stream name='Out'>\n"
        + "   <schema><field name='n' type='list'><element-type type='int'/></field></schema>\n"
        + "  </output-stream>\n"
        + " </add>\n"
        + "</modify>\n";

    private static AppIr read(String text) throws StreamBaseException {
        return XmlVisitorIr.In.readApplicationDoc(Xml.parseString(text));
    }

    private static String write(AppIr app) {
        return Xml.serialize(XmlVisitorIr.Out.createApplicationDoc(app, "modify"));
    }

    @Test
    public void readWriteRead() throws Exception {
        AppIr app = read(APP);

        assertEquals("test.Simple", app.typeMetaData().fullyQualifiedName().get());
        SchemaIr trade = app.namedSchemas().getByName("Trade");
        assertEquals(DataType.DOUBLE, trade.fields().getByName("price").getDataType());
        InputStreamIr in = app.inputStreams().getByName("In");
        assertEquals("Trade", in.schemaRef().getSchemaName());
        // The reference resolves to the same SchemaIr object held in the named schemas, not to an
        // equal copy.
        assertTrue(in.schemaRef().getReferenced(app.namedSchemas()) == trade);

        OperatorIr map = app.operators().getByName("Map");
        MapParamsIr params = (MapParamsIr) map.getOpParams();
        // Ports stay 1-based: port='1' reads back as 1.
        assertEquals(Integer.valueOf(1), map.inputPorts().get(0).port1Based().get());
        assertEquals("Out", map.outputPorts().get(0).stream().get());
        TargetListSectionIr input = params.getTargetList().getSection("input");
        assertEquals(Selection.ALL, input.selection().get());
        TargetFieldChangeIr change = params.getTargetList().getAdditionalExpressions().get(0);
        assertEquals(Action.INCLUDE, change.action().get());
        assertEquals("price * 2", change.expression().get());
        // The target list is already in the current form, so it needs no upgrade.
        assertFalse(params.getTargetList().needsUpgrade());
        assertEquals("kept", params.getLegacyParams().get("legacy").getString());

        // The output stream's schema is written inline, so it is reached as a private schema
        // rather than by name.
        SchemaIr outSchema = app.outputStreams().getByName("Out").schemaRef().getPrivate();
        assertEquals("list(int)", outSchema.fields().get(0).fieldType().stringRep());

        String once = write(app);
        AppIr again = read(once);
        // The second write is compared with the first, not with APP. The writer may format the XML
        // its own way, but the result must be stable.
        assertEquals(once, write(again));
        // Target lists compare equal by value after the round trip.
        assertEquals(params.getTargetList(), ((MapParamsIr) again.operators().get(0).getOpParams()).getTargetList());
    }

    @Test
    public void copiesAreDeep() throws Exception {
        AppIr app = read(APP);
        AppIr copy = (AppIr) app.clone();
        // Equal text shows the copy is complete; the changes below show it is separate.
        assertEquals(write(app), write(copy));

        // Renaming and clearing the copy must leave the original's name and its two fields
        // untouched.
        copy.operators().get(0).name().set("Other");
        copy.namedSchemas().get(0).fields().clear();
        assertEquals("Map", app.operators().get(0).getName());
        assertEquals(2, app.namedSchemas().get(0).fields().size());
    }

    @Test
    public void badValuesAndModuleParameters() throws Exception {
        try {
            // The error has to name the bad value so the document can be corrected.
            read(APP.replace("selection='all'", "selection='some'"));
            fail("unknown enum value accepted");
        } catch (StreamBaseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("some"));
        }

        // A ${...} value is not checked against the enum when it is read.
        AppIr app = read(APP.replace("selection='all'", "selection='${SEL}'"));
        TargetListSectionIr input = ((MapParamsIr) app.operators().get(0).getOpParams()).getTargetList().getSection("input");
        assertTrue(input.selection().isModuleParam());
        // A module parameter has no typed value, so get returns null while isModuleParam is true.
        assertNull(input.selection().get());
        // The writer emits the parameter text unchanged, in a double-quoted attribute.
        assertTrue(write(app).contains("selection=\"${SEL}\""));
    }
}
