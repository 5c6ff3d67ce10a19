package net.torrevex.partner.ap.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.StandIn;
import net.torrevex.partner.ap.connection.amqp.RPCClientReceiver;
import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;

import org.json.JSONObject;

/** The other user's device, a bare AMQP client on the stand-in broker. */
public final class RawDevice implements AutoCloseable {
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final BlockingQueue<String[]> pushes = new LinkedBlockingQueue<>();
    private final Connection connection;
    private final Channel channel;
    private final String queue;
    private final String key;

    /** Connects as cashewnutId and syncs, so the backend knows this device is live. */
    public RawDevice(String cashewnutId) throws Exception {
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
                replies.add(body);
            } else {
                pushes.add(new String[] {delivery.getProperties().getType(), body});
            }
        }, tag -> { });
        request(new JSONObject().put("cmd", 5).put("since", ""));
    }

    public JSONObject request(JSONObject data) throws Exception {
        String token = "raw-" + System.nanoTime();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(token).replyTo(queue)
                .headers(Collections.singletonMap("key", key)).build();
        channel.basicPublish("", "cashew_request", props, data.put("token", token).toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(replies.poll(30, TimeUnit.SECONDS));
    }

    /** The next push of this type whose text contains the given text, or null after 30 s. */
    public JSONObject push(String type, String containing) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String[] push;
        while ((push = pushes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.equals(push[0]) && push[1].contains(containing)) {
                return new JSONObject(push[1]);
            }
        }
        return null;
    }

    /** The number of pushes of this type containing the text that arrive within 3 s. */
    public int count(String type, String containing) throws Exception {
        int n = 0;
        String[] push;
        while ((push = pushes.poll(3, TimeUnit.SECONDS)) != null) {
            n += type.equals(push[0]) && push[1].contains(containing) ? 1 : 0;
        }
        return n;
    }

    /**
     * Signs this process's device in as cashewnutId (the profile cashewnutId@example.org, password "pw", and the
     * account), as the sign-in stores them, and points the app at the stand-in.
     */
    public static void signIn(String cashewnutId) {
        StandIn.point();
        String email = cashewnutId + "@example.org";
        ProfileStore.getInstance().insert(new TorrevexDataModel("A", "pw", email, email, "", "", "", ""));
        AccountsModel account = new AccountsModel();
        account.setCashewnutId(cashewnutId);
        DBAccountsMapper.getInstance().insert(account);
    }

    /** Closes this process's reply queue and the other device, if one was made. */
    public static void signOut(RawDevice other) throws Exception {
        RPCClientReceiver.setReplyQueueName("");
        RPCClientReceiver.getInstance().reSetMessageQueuse();
        if (other != null) {
            other.close();
        }
    }

    /** The next push the backend leaves under a push token (what Firebase would deliver), or null after 30 s. */
    JSONObject pendingPush(String token) throws Exception {
        String fcm = "fcm." + token;
        channel.queueDeclare(fcm, false, false, false, null);
        GetResponse push = null;
        for (int i = 0; i < 300 && (push = channel.basicGet(fcm, true)) == null; i++) {
            Thread.sleep(100);
        }
        return push == null ? null : new JSONObject(new String(push.getBody(), StandardCharsets.UTF_8));
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
