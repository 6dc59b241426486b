package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LocationTest {

    @Test
    public void refineAgainstParent() {
        // an expression found at line 3, column 10 of app.sbapp
        TextLocation parent = new TextLocation("app.sbapp", 3, 10);
        // the expression's own line 1 starts at the parent's column
        assertEquals(new TextLocation("app.sbapp", 3, 14, 3, 17), parent.refineLocation(new TextLocation(null, 1, 5, 1, 8)));
        // later lines keep their columns
        assertEquals(new TextLocation("app.sbapp", 4, 2), parent.refineLocation(new TextLocation(null, 2, 2)));
        // a child with its own file, and NOWHERE
        TextLocation other = new TextLocation("b.ssql", 1, 1);
        assertSame(other, parent.refineLocation(other));
        assertSame(parent, parent.refineLocation(Location.NOWHERE));
        assertSame(other, Location.NOWHERE.refineLocation(other));
    }

    @Test
    public void superSetSpansItems() {
        TextLocation a = new TextLocation("f", 2, 5, 2, 9);
        TextLocation b = new TextLocation("f", 1, 3, 1, 4);
        TextLocation c = new TextLocation("f", 4, 1, 4, 7);
        assertEquals(new TextLocation("f", 1, 3, 4, 7), Location.superSet(a, null, Location.NOWHERE, b, c));
        assertEquals(new TextLocation("f", 1, 3, 2, 9), Location.superSet(Arrays.asList(LocatedString.wrap("x", a), b)));
        // another file: the first known location
        assertSame(a, Location.superSet(a, new TextLocation("g", 1, 1)));
        assertSame(Location.NOWHERE, Location.superSet((LocatedItem) null));
    }

    @Test
    public void locatedStrings() {
        TextLocation l1 = new TextLocation("f", 1, 1);
        LocatedString s = LocatedString.wrap("abc", l1);
        // equality, hashing and ordering look at the text only
        assertEquals(LocatedString.wrap("abc"), s);
        assertEquals("abc".hashCode(), s.hashCode());
        assertNotEquals(LocatedString.wrap("abd", l1), s);
        assertNull(LocatedString.wrap((String) null, l1));
        assertNull(LocatedString.unwrap(null));
        // concat and substrings keep the first known location
        LocatedString c = LocatedString.concat("w_", s, "_1");
        assertEquals("w_abc_1", c.toString());
        assertSame(l1, c.getLocation());
        assertSame(l1, s.subSequence(1, 2).getLocation());
        assertSame(Location.NOWHERE, LocatedString.wrap("x").getLocation());
        assertEquals("abc", Loc.unwrap(s));
    }

    @Test
    public void xmlNodesKnowTheirLines() throws Exception {
        Document doc = Xml.parseString("<application>\n  <box name=\"b1\">\n    <param name=\"p\" value=\"v\"/>\n  </box>\n</application>");
        Element box = Xml.elements(doc.getDocumentElement(), "box").next();
        Element param = Xml.onlyTag(box);
        assertEquals(2, XmlLocation.forNode(box).getLineNumber());
        assertEquals(3, XmlLocation.forNode(param).getLineNumber());
        LocatedString value = Xml.attributeLoc(param, "value", Xml.REQUIRED);
        assertEquals("v", value.toString());
        assertEquals(3, value.getLocation().getLineNumber());
        assertNull(Xml.attribute(param, "missing", Xml.NOT_REQUIRED));
        try {
            Xml.attribute(param, "missing", Xml.REQUIRED);
            org.junit.Assert.fail();
        } catch (com.melnodor.sb.StreamBaseException e) {
            assertEquals(3, e.getLocation().getLineNumber());
        }
    }
}
