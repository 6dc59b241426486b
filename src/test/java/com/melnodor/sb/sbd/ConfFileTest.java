/*
 * Expands ${...} references in configuration text and records each substitution in the caller's
 * map, under a key that reduces to a valid manifest attribute name. Strict expansion of an unset
 * variable with no default must throw.
 */
package com.melnodor.sb.sbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;

import org.junit.Test;

import com.melnodor.sb.StreamBaseException;

/**
 * Environment variable substitution of configuration files, and the keys under which the
 * substitutions are recorded (the SBAR manifest names the variables after them).
 */
public class ConfFileTest {

    @Test
    public void substitutionsAreRecordedUnderKeysTheManifestCanName() throws StreamBaseException {
        Map<String, String> subs = new LinkedHashMap<String, String>();
        // GIVEN_VAR is put in the map with the value g beforehand, and the expected a=g shows the
        // expansion resolves it from there.
        subs.put(ConfFile.substitutionKey("GIVEN_VAR", null), "g");
        String out = ConfFile.expand("a=${GIVEN_VAR} b=${INTEG_RT_UNSET_VAR:=dflt}", subs, true);
        assertEquals("a=g b=dflt", out);
        // Two entries: the seeded key is not added again, and the := default used for the unset
        // variable is recorded as well.
        assertEquals(2, subs.size());
        for (String key : subs.keySet()) {
            // the same stripping as SBARGenerator applies to the keys
            String name = key.replace("\\$\\{", "").replaceAll("(:=.*)?\\\\}", "");
            assertTrue(name, name.equals("GIVEN_VAR") || name.equals("INTEG_RT_UNSET_VAR"));
            // The Attributes.Name constructor throws IllegalArgumentException for a name a
            // manifest cannot hold, which fails the test.
            new Attributes.Name(name); // a valid manifest attribute name
        }
    }

    @Test(expected = StreamBaseException.class)
    public void strictExpansionRejectsAnUnsetVariable() throws StreamBaseException {
        // With strict set and no := default, the unset variable must raise StreamBaseException.
        ConfFile.expand("${INTEG_RT_UNSET_VAR}", new LinkedHashMap<String, String>(), true);
    }
}
