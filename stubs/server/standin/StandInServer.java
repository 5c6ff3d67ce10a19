/*
 * Stand-in for the app's outside servers (not the product's code): the account server's HTTP routes, the
 * push-token route, the message statistics and version routes, and the messaging backend with its embedded
 * AMQP 0-9-1 broker. One process on 127.0.0.1 only; it stops by itself after --max-seconds.
 *
 * Start: java -cp <test class path> standin.StandInServer [--port N] [--max-seconds N] [--version X.Y.Z]
 * (--version: the newest app version that version.php reports). A recovery key is printed as
 * "RECOVERY <email> http://127.0.0.1:<port>/account/recovery?username=<email>&key=<key>".
 * Prints "LISTENING <http port> <amqp port>" when ready.
 */
package standin;

public final class StandInServer {

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = 0;
        long maxSeconds = 3600;
        String version = "1.0";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--max-seconds")) {
                maxSeconds = Long.parseLong(args[i + 1]);
            } else if (args[i].equals("--version")) {
                version = args[i + 1];
            }
        }
        State state = new State();
        state.version = version;
        int http = HttpRoutes.start(state, port);
        int amqp = MessagingBackend.start(state);
        System.out.println("LISTENING " + http + " " + amqp);
        System.out.flush();
        Thread stdin = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // the parent keeps standard input open while it wants the server
                }
            } catch (java.io.IOException ignored) {
                // parent gone
            }
            System.exit(0);
        });
        stdin.setDaemon(true);
        if (System.console() == null) {
            stdin.start();
        }
        Thread.sleep(maxSeconds * 1000);
        System.exit(0);
    }
}
