/*
 * Checks that starting FRExtensionMain with an extension directory parameter sets the bundle path,
 * and that NioEnableTracer rewrites that bundle in place. Each test starts a new service on a
 * JUnit temporary folder. getBundlePath is static, so a value set in one test stays for the next,
 * and the missing-folder test compares against whatever was there before.
 */
package com.ca.apm.extensions.forgerock;

import com.ca.apm.extensions.forgerock.helper.FRExtensionMain;
import com.ca.apm.extensions.forgerock.http.NioEnableTracer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.trace.ProbeIdentification;
import com.wily.util.properties.AttributeListing;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExtensionFolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IAgent agent = new IAgent(new Properties());

    private void start(File directory) throws Exception {
        new FRExtensionMain().IAgentService_startService(agent,
                Collections.singletonMap(IAgent.ExtensionAdministrator.DIRECTORY, directory.getPath()));
    }

    @Test
    public void serviceKeepsTheBundleOfTheNamedFolder() throws Exception {
        start(folder.getRoot());
        assertEquals(new File(folder.getRoot(), "bundle.properties").getAbsolutePath(), FRExtensionMain.getBundlePath());
    }

    @Test
    public void serviceWithoutFolderLogsAndStops() throws Exception {
        // A folder that does not exist is not a directory, so the extension directory is null; the
        // service must log the message on System.err and leave the static path unchanged.
        String before = FRExtensionMain.getBundlePath();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is restored in finally, so a failing start cannot leave later output going
        // into the buffer.
        System.setErr(new PrintStream(log, true));
        try {
            start(new File(folder.getRoot(), "missing"));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("Cannot determine extension directory"));
        assertEquals(before, FRExtensionMain.getBundlePath());
    }

    @Test
    public void nioTracerSwitchesNioOnAndKeepsTheRestOfTheBundle() throws Exception {
        File bundle = folder.newFile("bundle.properties");
        // é is one byte in ISO-8859-1, and other=true is unrelated. The expected text differs only
        // in disable=true becoming disable=false, so a changed byte, a re-encoded character or a
        // lost line fails the test.
        String before = "# Forgerock extension \u00e9\nintroscope.agent.apache.nio.disable=true\nother=true\n";
        Files.write(bundle.toPath(), before.getBytes(ISO_8859_1));
        start(folder.getRoot());
        ProbeIdentification init = new ProbeIdentification("org.forgerock.http.servlet.HttpFrameworkServlet", "init");
        new NioEnableTracer(agent, new AttributeListing(), init, null).ITracer_startTrace(0, new InvocationData(init, null));
        assertEquals(before.replace("disable=true", "disable=false"),
                new String(Files.readAllBytes(bundle.toPath()), ISO_8859_1));
    }
}
