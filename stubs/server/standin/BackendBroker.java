/* Stand-in for the messaging backend's AMQP 0-9-1 broker (not the product's code): Qpid Broker-J embedded. */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.qpid.server.SystemLauncher;
import org.apache.qpid.server.SystemLauncherListener;
import org.apache.qpid.server.model.Broker;
import org.apache.qpid.server.model.Port;
import org.apache.qpid.server.model.Queue;
import org.apache.qpid.server.model.SystemConfig;
import org.apache.qpid.server.model.VirtualHost;
import org.apache.qpid.server.model.VirtualHostNode;

final class BackendBroker {

    private static final String CONFIG = "{\"name\":\"standin\",\"modelVersion\":\"8.0\","
            + "\"authenticationproviders\":[{\"name\":\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],"
            + "\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
            + "\"ports\":[{\"name\":\"AMQP\",\"port\":0,\"bindingAddress\":\"127.0.0.1\","
            + "\"protocols\":[\"AMQP_0_9_1\"],\"authenticationProvider\":\"plain\","
            + "\"virtualhostaliases\":[{\"name\":\"nameAlias\",\"type\":\"nameAlias\"},"
            + "{\"name\":\"defaultAlias\",\"type\":\"defaultAlias\"}]}],"
            + "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":\"true\","
            + "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}";

    private static VirtualHost<?> host;

    private BackendBroker() {
    }

    /** Starts the broker on a free port of 127.0.0.1 and returns that port. */
    static int start() throws Exception {
        Path work = Files.createTempDirectory("standin-qpid");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(work)));
        Path config = work.resolve("config.json");
        Files.write(config, CONFIG.getBytes(StandardCharsets.UTF_8));
        SystemConfig<?>[] system = new SystemConfig<?>[1];
        SystemLauncher launcher = new SystemLauncher(new SystemLauncherListener.DefaultSystemLauncherListener() {
            @Override
            public void onContainerResolve(SystemConfig<?> systemConfig) {
                system[0] = systemConfig;
            }
        });
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("type", "Memory");
        attributes.put("initialConfigurationLocation", config.toUri().toString());
        attributes.put("startupLoggedToSystemOut", false);
        attributes.put("context", Map.of("qpid.work_dir", work.toString()));
        launcher.startup(attributes);
        Broker<?> broker = (Broker<?>) system[0].getContainer();
        host = broker.getChildByName(VirtualHostNode.class, "default").getVirtualHost();
        return broker.getChildByName(Port.class, "AMQP").getBoundPort();
    }

    /** Whether a client consumes the queue now (a reply queue lives as long as its connection). */
    static boolean consumed(String queue) {
        Queue<?> q = (Queue<?>) host.getChildByName(Queue.class, queue);
        return q != null && q.getConsumerCount() > 0;
    }

    private static void delete(Path dir) {
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // left for the system's temp cleaner
        }
    }
}
