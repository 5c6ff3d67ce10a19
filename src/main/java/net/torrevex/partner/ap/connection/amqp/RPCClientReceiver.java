package net.torrevex.partner.ap.connection.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.torrevex.partner.ap.receiver.Receiver;
import net.torrevex.partner.ap.receiver.ReceiverHandler;
import net.torrevex.partner.ap.sender.Sender;

/**
 * Consumes this connection's reply queue: a message with a correlation id is a reply and goes to Sender by
 * token, one without is a push and goes to Receiver by its AMQP type (the listener key).
 */
public class RPCClientReceiver {
    private static RPCClientReceiver instance;
    private static String replyQueueName = "";

    private RPCClientReceiver() {
    }

    public static synchronized RPCClientReceiver getInstance() {
        if (instance == null) {
            instance = new RPCClientReceiver();
        }
        return instance;
    }

    public static void setReplyQueueName(String name) {
        replyQueueName = name;
    }

    public static String getReplyQueueName() {
        return replyQueueName;
    }

    void start(Channel channel) throws IOException {
        // the receivers must be listening before the first push can arrive
        ReceiverHandler.getInstance();
        setReplyQueueName(channel.queueDeclare().getQueue());
        channel.basicConsume(replyQueueName, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                String message = new String(body, StandardCharsets.UTF_8);
                if (properties.getCorrelationId() != null) {
                    Sender.getInstance().fireSenderListener(properties.getCorrelationId(), message);
                } else if (properties.getType() != null) {
                    Receiver.getInstance().fireReceiverListener(properties.getType(), message);
                }
            }
        });
    }

    /**
     * On logout: closes the connection (and with it the reply queue) and drops the receivers of the old account.
     */
    public void reSetMessageQueuse() {
        ReceiverHandler.reset();
        RPCClientSender.getInstance().close();
    }
}
