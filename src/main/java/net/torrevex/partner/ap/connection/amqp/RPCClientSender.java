/*
 * Keeps one lazily opened broker connection and channel, and publishes each request with a token
 * as correlation id and the reply queue's name as reply-to, so RPCClientReceiver can route the
 * answer back to Sender. Opening a channel also starts a consumer on a new reply queue. close
 * drops both, so the next publish reconnects. publish, close and channel are synchronized on the
 * one instance.
 */
package net.torrevex.partner.ap.connection.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.torrevex.partner.ap.AppConfiguration;
import net.torrevex.partner.ap.connection.ReceiverConnection;
import net.torrevex.partner.ap.receiver.ReceiverHandler;
import net.torrevex.partner.ap.sender.Sender;

/**
 * Publishes requests to the broker's request queue (AppConfiguration.AMQPREQAPI, "host[:port]"), connecting
 * lazily; replies and pushes come back on the reply queue that RPCClientReceiver consumes.
 */
public class RPCClientSender {
    /**
     * Publishing to the default exchange with this routing key puts the message straight into the
     * queue of this name.
     */
    public static final String REQUEST_QUEUE = "cashew_request";
    private static RPCClientSender instance;
    private Connection connection;
    private Channel channel;

    private RPCClientSender() {
    }

    public static synchronized RPCClientSender getInstance() {
        if (instance == null) {
            instance = new RPCClientSender();
        }
        return instance;
    }

    /**
     * null starts the request queue: connect, then sync so the server learns this reply queue.
     */
    public void send(String message) {
        try {
            if (message != null) {
                // Each message sent this way gets priority 0 and the token that Sender holds at
                // this moment.
                publish(message, Sender.getInstance().getToken(), 0);
            } else {
                channel();
                ReceiverHandler.getInstance().syncMessages();
            }
        } catch (Exception e) {
            // Failures such as an unreachable broker are printed and not passed to the caller.
            e.printStackTrace();
        }
    }

    public synchronized void publish(String body, String token, int priority) throws IOException, TimeoutException {
        // This call comes before the properties are built, so any reconnect it makes has already
        // set the new reply queue name that replyTo reads.
        Channel ch = channel();
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("key", ReceiverConnection.authKey());
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .correlationId(token)
                .replyTo(RPCClientReceiver.getReplyQueueName())
                .priority(priority)
                .contentType("application/json")
                .headers(headers)
                .build();
        ch.basicPublish("", REQUEST_QUEUE, props, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Forgets the connection at once and closes it off the calling thread.
     */
    public synchronized void close() {
        // The fields are cleared under the lock before the slow close runs, so a publish that
        // follows opens a fresh connection instead of using the closing one.
        final Connection old = connection;
        connection = null;
        channel = null;
        if (old != null) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        old.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private synchronized Channel channel() throws IOException, TimeoutException {
        if (channel == null || !channel.isOpen()) {
            // A connection whose channel has closed is dropped before a new one replaces it.
            close();
            // "h:5673" gives host h and port 5673. With no colon the factory's default port is
            // kept, and a non-numeric port throws NumberFormatException.
            String[] hostPort = AppConfiguration.AMQPREQAPI.split(":");
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(hostPort[0]);
            if (hostPort.length > 1) {
                factory.setPort(Integer.parseInt(hostPort[1]));
            }
            factory.setConnectionTimeout(5000);
            // With recovery off, a broken connection is replaced only here, on the next call that
            // finds the channel closed.
            factory.setAutomaticRecoveryEnabled(false);
            connection = factory.newConnection();
            channel = connection.createChannel();
            // Each new channel declares and consumes a new server-named reply queue, so replyTo
            // changes after every reconnect.
            RPCClientReceiver.getInstance().start(channel);
        }
        return channel;
    }
}
