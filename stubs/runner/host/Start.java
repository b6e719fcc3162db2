package host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The host runner's start (not part of the app): Robolectric is the host. This starts the server
 * stand-in on loopback as its own process, points the app at it through the setting that
 * app.endpoint.Endpoints reads (system property lorvalix.endpoint=127.0.0.1:PORT: portal and
 * login on PORT, chat socket on PORT+1, files on PORT+2), then runs {@link HostRunner} in
 * Robolectric's sandbox, which starts the app from its launcher intent and takes commands on
 * standard input. Started by the README's start command (exec plugin, test class path).
 *
 * Settings (system properties): host.port (PORT; 0 or unset picks three free ports),
 * host.server (the server stand-in's main class; "none" starts no server), host.templates (a
 * form-template file the server stand-in serves and posts, see LoopbackServer), host.catalog (a
 * catalog file the server stand-in shows as the catalog, as stubs/catalog/market.json),
 * host.enterprise (an enterprise file the server stand-in serves, as stubs/enterprise/acme.json).
 */
public final class Start {

    static final String DEFAULT_SERVER = "server.LoopbackServer";

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 0);
        if (port <= 0) {
            port = freePorts();
        }
        String server = System.getProperty("host.server", DEFAULT_SERVER);
        Process process = null;
        if (!server.isEmpty() && !"none".equals(server)) {
            process = startServer(server, port);
        }
        System.setProperty("lorvalix.endpoint", "127.0.0.1:" + port);
        System.setProperty("host.runner", "on");
        // The window manager places a window at the size it asks for where its gravity puts it (a popup
        // shown at the bottom), as a device's does; Robolectric's default puts each at its x and y.
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        System.out.println("host: app endpoint 127.0.0.1:" + port + (process == null ? " (no server started)" : ""));
        Result result;
        try {
            result = new JUnitCore().run(HostRunner.class);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        for (Failure failure : result.getFailures()) {
            System.out.println("host: stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the server stand-in's main class with the port, in a JVM of its own on this class path. */
    static Process startServer(String mainClass, int port) throws IOException, InterruptedException {
        try {
            Class.forName(mainClass, false, Start.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the server stand-in " + mainClass
                    + " is not on the class path (-Dhost.server=none starts without it)");
        }
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // -Dhost.minBuild=N: the stand-in refuses an app build older than N (the upgrade notice).
        command.add("-Dserver.minBuild=" + Integer.getInteger("host.minBuild", 0));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.add(String.valueOf(port));
        String templates = System.getProperty("host.templates", "");
        String catalog = System.getProperty("host.catalog", "");
        String enterprise = System.getProperty("host.enterprise", "");
        if (!templates.isEmpty() || !catalog.isEmpty() || !enterprise.isEmpty()) {
            command.add(templates.isEmpty() ? "" : new File(templates).getAbsolutePath());
        }
        if (!catalog.isEmpty() || !enterprise.isEmpty()) {
            command.add(catalog.isEmpty() ? "" : new File(catalog).getAbsolutePath());
        }
        if (!enterprise.isEmpty()) {
            command.add(new File(enterprise).getAbsolutePath());
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        // Its console (where the verification code appears in place of the SMS) is this one.
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        process.getOutputStream().close();
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // The app is started once the portal port takes connections.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return process;
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    throw new IllegalStateException("the server stand-in ended with exit code " + process.exitValue());
                }
                if (System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IllegalStateException("the server stand-in did not listen on port " + port);
                }
                Thread.sleep(200);
            }
        }
    }

    /** A port p with p, p+1 and p+2 free on loopback. */
    static int freePorts() throws IOException {
        for (int tries = 0; tries < 50; tries++) {
            int port;
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
            if (port > 65533) {
                continue;
            }
            if (free(port) && free(port + 1) && free(port + 2)) {
                return port;
            }
        }
        throw new IOException("no three free ports in a row");
    }

    static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress("127.0.0.1", port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Start() {
    }
}
