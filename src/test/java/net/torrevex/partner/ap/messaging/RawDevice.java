package net.torrevex.partner.ap.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.torrevex.partner.ap.AppConfiguration;

import org.json.JSONObject;

/** The other user's device, a bare AMQP client on the stand-in broker. */
final class RawDevice implements AutoCloseable {
    private final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();
    private final Connection connection;
    private final Channel channel;
    private final String queue;
    private final String key;

    /** Connects as cashewnutId and syncs, so the backend knows this device is live. */
    RawDevice(String cashewnutId) throws Exception {
        String[] hostPort = AppConfiguration.AMQPREQAPI.split(":");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(hostPort[0]);
        factory.setPort(Integer.parseInt(hostPort[1]));
        connection = factory.newConnection();
        channel = connection.createChannel();
        queue = channel.queueDeclare().getQueue();
        Base64.Encoder b64 = Base64.getEncoder();
        key = b64.encodeToString(("t" + cashewnutId).getBytes()) + ":" + b64.encodeToString("pw".getBytes()) + ":"
                + b64.encodeToString(cashewnutId.getBytes());
        channel.basicConsume(queue, true, (tag, delivery) -> {
            String body = new String(delivery.getBody(), StandardCharsets.UTF_8);
            if (delivery.getProperties().getCorrelationId() != null) {
                replies.add(new JSONObject(body));
            } else {
                pushes.add(new String[] {delivery.getProperties().getType(), body});
            }
        }, tag -> { });
        request(new JSONObject().put("cmd", 5).put("since", ""));
    }

    JSONObject request(JSONObject data) throws Exception {
        String token = "raw-" + System.nanoTime();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(token).replyTo(queue)
                .headers(Collections.singletonMap("key", key)).build();
        channel.basicPublish("", "cashew_request", props, data.put("token", token).toString().getBytes(StandardCharsets.UTF_8));
        return replies.poll(10, TimeUnit.SECONDS);
    }

    /** The next push of this type whose text contains the given text, or null after 10 s. */
    JSONObject push(String type, String containing) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        String[] push;
        while ((push = pushes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.equals(push[0]) && push[1].contains(containing)) {
                return new JSONObject(push[1]);
            }
        }
        return null;
    }

    /** The number of pushes of this type containing the text that arrive within 3 s. */
    int count(String type, String containing) throws Exception {
        int n = 0;
        String[] push;
        while ((push = pushes.poll(3, TimeUnit.SECONDS)) != null) {
            n += type.equals(push[0]) && push[1].contains(containing) ? 1 : 0;
        }
        return n;
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
