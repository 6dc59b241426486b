package com.melnodor.sb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class StreamBaseURITest {

    @Test
    public void parses() throws URIException {
        StreamBaseURI uri = new StreamBaseURI("sb://node1:10000/app;user=u");
        assertEquals("node1", uri.getHost());
        assertEquals(10000, uri.getPort());
        assertEquals("app", uri.getContainer());
        assertEquals("sb://node1:10000/app;user=u", uri.toString());

        uri = new StreamBaseURI("sb://node1");
        assertEquals(-1, uri.getPort());
        assertNull(uri.getContainer());

        for (String bad : new String[] {"http://node1:10000", "sb:///app", "sb://node1/a/b", "sb://no de"}) {
            try {
                new StreamBaseURI(bad);
                fail(bad);
            } catch (URIException expected) {
                // malformed
            }
        }
    }
}
