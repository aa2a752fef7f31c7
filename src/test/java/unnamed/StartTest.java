package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * The start as a user does it: the MIDlet is started from its JAD in MicroEmulator (headless),
 * each run in a JVM of its own (StartProbe), against the stand-in page server or against a port
 * where nothing listens.
 */
public class StartTest {

    private static File dir;
    private static File jar;

    /** The MIDlet suite jar, built from the compiled classes and resources (the stubs stay out). */
    @BeforeClass
    public static void buildSuite() throws IOException {
        dir = new File("target/start-test");
        dir.mkdirs();
        jar = new File(dir, "client.jar");
        // MicroEmulator opens a suite only with a manifest: the JAD's MIDlet attributes.
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("MIDlet-Name", "Velteto");
        main.putValue("MIDlet-Version", "1.0.0");
        main.putValue("MIDlet-Vendor", "Velteto");
        main.putValue("MIDlet-1", "Velteto,,com.velteto.client.Client");
        main.putValue("MicroEdition-Profile", "MIDP-2.0");
        main.putValue("MicroEdition-Configuration", "CLDC-1.1");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            File classes = new File("target/classes");
            addTree(out, classes, "");
        } finally {
            out.close();
        }
    }

    private static void addTree(JarOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                addTree(out, files[i], name.length() == 0 ? files[i].getName() : name + "/" + files[i].getName());
            }
        } else if (!name.startsWith("stubs/") && !name.startsWith("javax/") && !name.startsWith("org/microemu/")) {
            out.putNextEntry(new JarEntry(name));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    /** src/main/jad/client.jad with the build's values, Client-URL at the given port. */
    private static File writeJad(int port) throws IOException {
        File jad = new File(dir, "client-" + port + ".jad");
        BufferedReader in = new BufferedReader(new FileReader("src/main/jad/client.jad"));
        FileWriter out = new FileWriter(jad);
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.replace("${project.version}", "1.0.0").replace("${project.build.finalName}.jar", jar.getName())
                        .replace("${server.port}", String.valueOf(port));
                out.write(line + "\n");
            }
        } finally {
            in.close();
            out.close();
        }
        return jad;
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static int runProbe(String... args) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add(StartProbe.class.getName());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = r.readLine()) != null;) {
            System.out.println("  | " + line);
        }
        if (!p.waitFor(70, TimeUnit.SECONDS)) {
            p.destroy();
            return -1;
        }
        return p.exitValue();
    }

    @Test
    public void startsAndShowsTheMainPage() throws Exception {
        int port = freePort();
        HttpServer server = PageServer.start(new PageServer.State(AppData.load(new File("stubs/app.txt"))), port);
        try {
            // app 1001, main page 1 in stubs/app.txt
            assertEquals(0, runProbe("page", "1001", "1", writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsTheErrorDialogWhenTheServerIsDown() throws Exception {
        assertEquals(0, runProbe("error", writeJad(freePort()).getAbsolutePath()));
    }
}
