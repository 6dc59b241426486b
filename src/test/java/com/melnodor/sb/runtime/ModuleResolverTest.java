/*
 * Checks module lookup through a chain of resolvers and the small readers that sit beside it. A
 * MultipleModuleResolver asks its resolvers in order: the first one that finds a name supplies the
 * text, and the resolver remembers where it found that name. A named resolver can be appended only
 * once per name, and a name no resolver knows raises ModuleNotFoundException, which carries that
 * name. The other tests check how RunnableText spots deployment text, by its suffix or by its root
 * element, and how CompilationInfo picks a main class from manifest attributes.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ModuleResolverTest {

    private static File dirWith(String name, String text) throws Exception {
        File dir = Files.createTempDirectory("modres").toFile();
        // File.deleteOnExit deletes in reverse order of registration, so the file registered below
        // is removed before this directory, which must be empty to be deleted.
        dir.deleteOnExit();
        // Each call makes a fresh temporary directory, so two calls with the same name give two
        // distinct files, and the test below relies on that.
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.deleteOnExit();
        return dir;
    }

    @Test
    public void firstResolverThatFindsWinsAndIsRemembered() throws Exception {
        File d1 = dirWith("a.sbapp", "one");
        File d2 = dirWith("a.sbapp", "two");
        // The EmptyModuleResolver finds nothing, so the locator answers, and the test expects it
        // to search d1 before d2 and return "one".
        MultipleModuleResolver r = new MultipleModuleResolver(new EmptyModuleResolver(), new FileModuleLocator(d1, d2));
        assertEquals("one", r.findModule("a.sbapp").getText());
        assertEquals(new File(d1, "a.sbapp").toURI(), r.locatePreviouslyFoundModule("a.sbapp"));
        assertTrue(r.modulesFound().contains("a.sbapp"));

        // append answers true for a name not yet used and false for a repeated one, so the second
        // "mem" is refused and the memory resolver stays in the chain.
        assertTrue(r.append("mem", new MemoryModuleResolver("b.ssql", "create stream s (x int);")));
        assertFalse(r.append("mem", new EmptyModuleResolver()));
        assertEquals("create stream s (x int);", r.findModule("b.ssql").getText());
        // found in memory: no file to point at
        assertNull(r.locatePreviouslyFoundModule("b.ssql"));

        // A name that no resolver in the chain knows must end in the exception, with fail()
        // catching a lookup that returns instead.
        try {
            r.findModule("missing.sbapp");
            fail();
        } catch (ModuleNotFoundException e) {
            assertEquals("missing.sbapp", e.getModuleName());
        }
    }

    @Test
    public void deployTextIsRecognised() {
        // The .sbdeploy suffix alone is enough, even for empty text.
        assertTrue(new RunnableText("", "x.sbdeploy").isDeploy());
        // With no telling suffix, the text counts as a deployment when its root element is deploy,
        // after an XML declaration and a comment.
        assertTrue(new RunnableText("<?xml version=\"1.0\"?>\n<!-- c -->\n<deploy xmlns=\"x\"/>", "x").isDeploy());
        // A root named deployment is not deploy, and an .sbapp name does not make it one.
        assertFalse(new RunnableText("<deployment/>", "x.sbapp").isDeploy());
        // A null name with plain statement text is not a deployment.
        assertFalse(new RunnableText("create stream s (x int);", null).isDeploy());
    }

    @Test
    public void compilationInfoPrefersTheContainersMainClass() {
        java.util.jar.Manifest m = new java.util.jar.Manifest();
        java.util.jar.Attributes a = new java.util.jar.Attributes();
        a.putValue("StreamBase-MainClass", "app.Main");
        a.putValue("StreamBase-ContainerMain-c1", "app.C1");
        a.putValue("StreamBase-Deploy", "deploy.sbdeploy");
        m.getEntries().put("StreamBase-MainClass", a);
        CompilationInfo ci = new CompilationInfo(m, null);
        // The container-specific attribute wins for c1; c2 has none, so the lookup falls back to
        // the general main class.
        assertEquals("app.C1", ci.getMainClassName("c1"));
        assertEquals("app.Main", ci.getMainClassName("c2"));
        assertEquals("deploy.sbdeploy", ci.getDeploymentPath());
        // A manifest without a vendor attribute gives an empty string, not null.
        assertEquals("", ci.getJvmVendor());
    }
}
