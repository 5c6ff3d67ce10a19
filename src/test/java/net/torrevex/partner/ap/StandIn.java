package net.torrevex.partner.ap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (stubs/server) once per test JVM, in its own process, and points the app's
 * AppConfiguration at it on 127.0.0.1.
 */
public final class StandIn {

    private StandIn() {
    }

    /** Starts the server if needed and assigns AppConfiguration's addresses; call before the first activity. */
    public static synchronized void point() {
        String ports = System.getProperty("standin.ports");
        if (ports == null) {
            ports = launch();
            System.setProperty("standin.ports", ports);
        }
        String[] p = ports.split(" ");
        String base = "http://127.0.0.1:" + p[0];
        AppConfiguration.STHITHIAPI = base;
        AppConfiguration.UPLOADDOWNLOADAPI = base;
        AppConfiguration.MESSAGES_STATATICS_URL = base + "/getMessageStats.php";
        AppConfiguration.VERSION_URL = base + "/version.php";
        AppConfiguration.STHITHI_URL = base + "/sthithi/version";
        AppConfiguration.AMQPREQAPI = "127.0.0.1:" + p[1];
        AppConfiguration.AMQPMSGAPI = AppConfiguration.AMQPREQAPI;
        AppConfiguration.AMQPRESPAPI = AppConfiguration.AMQPREQAPI;
        AppConfiguration.AMQP_RESP_URL = base + "/";
    }

    /** The base URL of the stand-in's HTTP side, for test code that sets up its state. */
    public static String base() {
        point();
        return AppConfiguration.STHITHIAPI;
    }

    /** What the server has printed since it started (e.g. the recovery deep link). */
    public static String output() {
        synchronized (System.getProperties()) {
            return System.getProperty("standin.output", "");
        }
    }

    private static String launch() {
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "standin.StandInServer", "--port", "0", "--max-seconds", "1800");
            builder.redirectErrorStream(true);
            Process process = builder.start();
            BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null) {
                if (line.startsWith("LISTENING ")) {
                    Thread drain = new Thread(() -> {
                        try {
                            String printed;
                            while ((printed = out.readLine()) != null) {
                                synchronized (System.getProperties()) {
                                    System.setProperty("standin.output",
                                            System.getProperty("standin.output", "") + printed + "\n");
                                }
                            }
                        } catch (java.io.IOException ignored) {
                            // server gone
                        }
                    });
                    drain.setDaemon(true);
                    drain.start();
                    return line.substring("LISTENING ".length()).trim();
                }
            }
            throw new IllegalStateException("stand-in server did not start");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
