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
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * The start as a user does it: the MIDlet is started from its JAD in MicroEmulator (headless),
 * each run in a JVM of its own (StartProbe), against the stand-in page server or against a port
 * where nothing listens. Its public static helpers are the harness of every end-to-end test.
 */
public class StartTest {

    private static final File DIR = new File("target/start-test");
    private static File jar;

    /** The MIDlet suite jar, built once from the compiled classes and resources (the stubs stay out). */
    public static synchronized File buildSuite() throws IOException {
        if (jar != null) {
            return jar;
        }
        DIR.mkdirs();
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
        // Written aside and moved in whole, as several test runs may share the directory.
        File tmp = File.createTempFile("client", ".jar.tmp", DIR);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(tmp), manifest);
        try {
            addTree(out, new File("target/classes"), "");
        } finally {
            out.close();
        }
        File built = new File(DIR, "client.jar");
        Files.move(tmp.toPath(), built.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        jar = built;
        return jar;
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

    /**
     * src/main/jad/client.jad with the build's values, Client-URL at the given port, plus the
     * extra "Name: value" lines.
     */
    public static File writeJad(int port, String... extraJadLines) throws IOException {
        File suite = buildSuite();
        File jad = File.createTempFile("client-" + port + "-", ".jad", DIR);
        BufferedReader in = new BufferedReader(new FileReader("src/main/jad/client.jad"));
        FileWriter out = new FileWriter(jad);
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.replace("${project.version}", "1.0.0").replace("${project.build.finalName}.jar", suite.getName())
                        .replace("${server.port}", String.valueOf(port));
                out.write(line + "\n");
            }
            for (String line : extraJadLines) {
                out.write(line + "\n");
            }
        } finally {
            in.close();
            out.close();
        }
        return jad;
    }

    /** A port where nothing listens now. */
    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /** The stand-in page server in this JVM, serving stubs/app.txt. */
    public static HttpServer startServer(int port) throws IOException {
        return startServer(port, new File("stubs/app.txt"));
    }

    /** An application data file for the stand-in, target/NAME/app.txt with the given lines. */
    public static File writeApp(String name, String lines) throws IOException {
        File dir = new File("target/" + name);
        dir.mkdirs();
        File app = new File(dir, "app.txt");
        FileWriter out = new FileWriter(app);
        try {
            out.write(lines);
        } finally {
            out.close();
        }
        return app;
    }

    /** The stand-in page server in this JVM, serving the data file. */
    public static HttpServer startServer(int port, File appFile) throws IOException {
        return PageServer.start(new PageServer.State(AppData.load(appFile)), port);
    }

    /**
     * Runs the scenario in a JVM of its own against the stand-in page server serving the
     * application file, with the JAD's extra lines; the probe's exit code.
     */
    public static int runOn(File appFile, Class scenario, String... extraJadLines) throws Exception {
        int port = freePort();
        HttpServer server = startServer(port, appFile);
        try {
            return runProbe(Collections.<String>emptyList(), scenario.getName(), writeJad(port, extraJadLines).getAbsolutePath());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs StartProbe in a JVM of its own with the JVM options; args: the scenario class name, its
     * own args, the JAD path last. Prints the child's output; returns its exit code (0 = passed).
     * Without a proxy among the options, one where nothing listens is set, so that an ad link
     * asks no address but 127.0.0.1.
     */
    public static int runProbe(List<String> jvmOptions, String... args) throws Exception {
        String cp = probeClassPath();
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-Djava.awt.headless=true");
        if (!jvmOptions.toString().contains("-Dhttp.proxyHost=")) {
            cmd.add("-Dhttp.proxyHost=127.0.0.1");
            cmd.add("-Dhttp.proxyPort=" + freePort());
        }
        cmd.addAll(jvmOptions);
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add(StartProbe.class.getName());
        for (String a : args) {
            cmd.add(a);
        }
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(new Runnable() {
            public void run() {
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                try {
                    for (String line; (line = r.readLine()) != null;) {
                        System.out.println("  | " + line);
                    }
                } catch (IOException e) {
                    // the child is gone
                }
            }
        });
        reader.start();
        if (!p.waitFor(90, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            reader.join(5000);
            return -1;
        }
        reader.join(5000);
        return p.exitValue();
    }

    private static String probeClassPath;

    /**
     * The test class path with its directories copied once aside: other builds in the same tree
     * rewrite target/classes and target/test-classes while a probe runs.
     */
    private static synchronized String probeClassPath() throws IOException {
        if (probeClassPath == null) {
            final Path root = Files.createTempDirectory(DIR.toPath(), "cp");
            StringBuilder cp = new StringBuilder();
            String[] entries = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                    .split(File.pathSeparator);
            for (int i = 0; i < entries.length; i++) {
                String entry = entries[i];
                if (new File(entry).isDirectory()) {
                    final Path from = new File(entry).toPath();
                    final Path to = root.resolve(String.valueOf(i));
                    Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                            Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                            return FileVisitResult.CONTINUE;
                        }

                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            Files.copy(file, to.resolve(from.relativize(file).toString()));
                            return FileVisitResult.CONTINUE;
                        }
                    });
                    entry = to.toString();
                }
                cp.append(i == 0 ? "" : File.pathSeparator).append(entry);
            }
            probeClassPath = cp.toString();
        }
        return probeClassPath;
    }

    /** The main page (app 1001, page 1 of stubs/app.txt) becomes current with the login batch's fonts. */
    public static class MainPageShown implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final Object pageClient = probe.get(probe.client, "pageClient");
            return probe.waitUntil(30000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object page = probe.currentPage();
                    return page != null && Boolean.TRUE.equals(probe.get(pageClient, "fontsLoaded"))
                            && ((Long) probe.get(page, "mapX")).longValue() == 1001L
                            && ((Long) probe.get(page, "id")).longValue() == 1L;
                }
            });
        }
    }

    /** With nothing at the server's port, the start ends in an error dialog. */
    public static class ErrorDialogShown implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final Class dialog = probe.type("unnamed.Dialog");
            return probe.waitUntil(30000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return dialog.isInstance(probe.topElement());
                }
            });
        }
    }

    @Test
    public void startsAndShowsTheMainPage() throws Exception {
        int port = freePort();
        HttpServer server = startServer(port);
        try {
            assertEquals(0, runProbe(Collections.<String>emptyList(), MainPageShown.class.getName(), writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void showsTheErrorDialogWhenTheServerIsDown() throws Exception {
        assertEquals(0, runProbe(Collections.<String>emptyList(), ErrorDialogShown.class.getName(), writeJad(freePort()).getAbsolutePath()));
    }
}
