package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class PathTest {

    @Test
    public void componentsOfDottedNames() {
        Path p = new Path("default.sub.in");
        assertEquals(Arrays.asList("default", "sub", "in"), p.getComponents());
        assertEquals("default", p.getFirstComponent());
        assertEquals("in", p.getLastComponent());
        assertEquals(new Path("default.sub"), p.getAllButLastComponent());
        assertEquals("default.sub.in.x", p.child("x").toString());
        // components may themselves be dotted; empty ones are dropped
        assertEquals(p, new Path("default", "", "sub.in"));
        assertEquals(p.hashCode(), new Path(new String[] { "default.sub", "in" }).hashCode());
    }

    @Test
    public void emptyPath() {
        assertEquals(0, new Path("").getNumComponents());
        assertEquals(Path.EMPTY_PATH, new Path((String) null));
        assertNull(Path.EMPTY_PATH.getFirstComponent());
        assertSame(Path.EMPTY_PATH, new Path("a").getAllButLastComponent());
        assertEquals("a", Path.EMPTY_PATH.child("a").toString());
    }
}
