/*
 * Stand-in for the messaging backend (not the product's code). It consumes the app's request queue "cashew_request"
 * on the embedded broker, keeps messages, contact requests and groups in memory, answers each request on its reply
 * queue with the request's correlation id, and pushes complete messages and contact records to every live reply
 * queue of the users concerned (AMQP type = the app's listener key). For a user with no live reply queue it leaves
 * a push, {"from":"standin","data":{"type":<listener key>}}, on the queue "fcm.<cashewnut id>": test code takes it
 * there and hands it to the Firebase messaging stand-in, as the push service would.
 */
package standin;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessagingBackend {

    private static final String REQUESTS = "cashew_request";

    private static final String HEADER = "cashew_header";

    private static final String CONTACT = "contact_header";

    private static final String[] ATTACHMENT_FIELDS = {"part", "attchment_name", "attachment_type", "attchment_size",
            "attchment_padding", "att_data"};

    private static final class Message {
        String id;
        String from;
        String clientParams;
        JSONObject header;
        JSONArray recipients;
        String body;
        final TreeMap<Integer, JSONObject> parts = new TreeMap<>();
        long updated;
        boolean complete;
    }

    private static final class Contact {
        JSONObject header;
        long updated;
    }

    private final State state;

    private final Channel out;

    private final Map<String, Message> messages = new LinkedHashMap<>();

    private final Map<String, Contact> contacts = new LinkedHashMap<>();

    private final Map<String, JSONObject> groups = new HashMap<>();

    /** cashewnut id -> the reply queues its requests came from */
    private final Map<String, Set<String>> queues = new HashMap<>();

    private int nextId = 1;

    private long clock;

    private MessagingBackend(State state, Channel out) {
        this.state = state;
        this.out = out;
    }

    /** Starts the broker and the backend; returns the broker's AMQP port on 127.0.0.1. */
    static int start(State state) {
        try {
            int port = BackendBroker.start();
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost("127.0.0.1");
            factory.setPort(port);
            Connection connection = factory.newConnection("standin-backend");
            MessagingBackend backend = new MessagingBackend(state, connection.createChannel());
            Channel in = connection.createChannel();
            in.queueDeclare(REQUESTS, false, false, false, null);
            in.basicConsume(REQUESTS, true, (tag, delivery) -> backend.handle(delivery), tag -> { });
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(Delivery delivery) {
        try {
            AMQP.BasicProperties props = delivery.getProperties();
            String user = user(props);
            register(user, props.getReplyTo());
            JSONObject request = new JSONObject(new String(delivery.getBody(), StandardCharsets.UTF_8));
            switch (request.optInt("cmd")) {
                case 1:
                    message(props, user, request);
                    break;
                case 2:
                    attachment(props, request);
                    break;
                case 3:
                    contact(props, request);
                    break;
                case 4:
                    group(props, user, request);
                    break;
                case 5:
                    sync(props, user, request.optString("since"));
                    break;
                case 15:
                    Message m = find(user, clientParams(request.opt("data")));
                    reply(props, m == null ? failed() : ids(m.id));
                    break;
                default:
                    reply(props, failed());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The cashewnut id in the request's "key" header: b64(torrevexId):b64(password):b64(cashewnutId). */
    private static String user(AMQP.BasicProperties props) {
        Object key = props.getHeaders() == null ? null : props.getHeaders().get("key");
        String[] parts = String.valueOf(key).split(":");
        return parts.length < 3 ? "" : lower(new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8));
    }

    private void register(String user, String queue) {
        if (queue == null) {
            return;
        }
        for (Set<String> set : queues.values()) {
            set.remove(queue);
        }
        queues.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(queue);
    }

    private void message(AMQP.BasicProperties props, String user, JSONObject request) throws IOException, JSONException {
        JSONObject header = request.getJSONObject("header");
        String params = clientParams(header.opt("client_params"));
        Message m = params.isEmpty() ? null : find(user, params);
        if (m == null) {
            m = new Message();
            m.id = String.valueOf(nextId++);
            m.from = user;
            m.clientParams = params;
            m.header = header.put("id", m.id).put("delete_status", 0);
            m.recipients = new JSONArray();
            JSONArray to = request.optJSONArray("recipients");
            for (int i = 0; to != null && i < to.length(); i++) {
                String id = to.getJSONObject(i).getString("rec_cashewnut_id");
                m.recipients.put(new JSONObject().put("rec_cashewnut_id", id).put("rec_read_status", 0)
                        .put("rec_ack_status", 0).put("rec_delete_status", 0));
                state.countMessage(id, "pending", 1);
            }
            m.body = request.optString("body_data", null);
            messages.put(m.id, m);
            state.countMessage(user, "sent", 1);
        }
        reply(props, ids(m.id));
        deliverIfComplete(m);
    }

    private void attachment(AMQP.BasicProperties props, JSONObject request) throws IOException, JSONException {
        Message m = messages.get(request.optString("message_id"));
        if (m == null) {
            reply(props, failed());
            return;
        }
        m.parts.put(request.getInt("part"), new JSONObject(request, ATTACHMENT_FIELDS));
        reply(props, ids(m.id));
        deliverIfComplete(m);
    }

    /** Header and body are parts 0 and 1; the attachments are parts 2 .. number_of_bodyParts - 1. */
    private void deliverIfComplete(Message m) throws IOException, JSONException {
        if (m.complete || 2 + m.parts.size() < m.header.optInt("number_of_bodyParts", 2)) {
            return;
        }
        m.complete = true;
        m.updated = tick();
        JSONObject push = push(m);
        for (int i = 0; i < m.recipients.length(); i++) {
            send(lower(m.recipients.getJSONObject(i).getString("rec_cashewnut_id")), HEADER, push, null);
        }
        send(m.from, HEADER, push, null);
        boolean delivered = false;
        for (int i = 0; i < m.recipients.length(); i++) {
            JSONObject r = m.recipients.getJSONObject(i);
            if (live(lower(r.getString("rec_cashewnut_id")))) {
                ack(r);
                delivered = true;
            }
        }
        if (delivered) {
            m.updated = tick();
            send(m.from, HEADER, push(m), null);
        }
    }

    private void ack(JSONObject recipient) throws JSONException {
        recipient.put("rec_ack_status", 1);
        state.countMessage(recipient.getString("rec_cashewnut_id"), "pending", -1);
        state.countMessage(recipient.getString("rec_cashewnut_id"), "received", 1);
    }

    private JSONObject push(Message m) throws JSONException {
        m.header.put("last_update_time", m.updated);
        return new JSONObject().put("header", m.header).put("recipients", m.recipients).put("body_data", m.body)
                .put("attachments", new JSONArray(m.parts.values())).put("last_sync_time", time(m.updated));
    }

    /** A new request (no id) or an answer (id, status 1 accept / 2 reject). */
    private void contact(AMQP.BasicProperties props, JSONObject request) throws IOException, JSONException {
        String id = request.optString("id");
        Contact c = contacts.get(id);
        if (id.isEmpty()) {
            c = new Contact();
            c.header = new JSONObject(request, new String[] {"from", "to", "phone", "email", "name"})
                    .put("id", String.valueOf(nextId++)).put("status", 0);
            contacts.put(c.header.getString("id"), c);
        } else if (c == null) {
            reply(props, failed());
            return;
        } else {
            c.header.put("status", request.optInt("status"));
        }
        c.updated = tick();
        reply(props, ids(c.header.getString("id")));
        JSONObject push = new JSONObject().put("header", c.header).put("last_sync_time", time(c.updated));
        send(lower(c.header.optString("to")), CONTACT, push, props.getReplyTo());
        send(lower(c.header.optString("from")), CONTACT, push, props.getReplyTo());
    }

    /** operation 0 create, 1 details, 5 rename; the reply echoes the caller's local group_id. */
    private void group(AMQP.BasicProperties props, String user, JSONObject request) throws IOException, JSONException {
        int operation = request.optInt("operation");
        JSONObject g = groups.get(request.optString("server_group_id"));
        if (operation == 0) {
            g = new JSONObject().put("server_group_id", String.valueOf(nextId++))
                    .put("group_name", request.optString("group_name"))
                    .put("group_created_by", request.optString("group_created_by", user))
                    .put("group_members", request.optJSONArray("group_members"));
            groups.put(g.getString("server_group_id"), g);
        } else if (g == null) {
            reply(props, failed());
            return;
        } else if (operation == 5) {
            g.put("group_name", request.optString("group_name"));
        }
        JSONObject group = new JSONObject(g.toString()).put("group_id", request.opt("group_id"));
        reply(props, ids(g.getString("server_group_id")).put("group", group));
    }

    /**
     * Pushes, to the asking connection only and in time order, every complete message and contact record of the
     * user changed at or after "since" ("" = all); a message it receives here counts as delivered.
     */
    private void sync(AMQP.BasicProperties props, String user, String since) throws Exception {
        long from = since.isEmpty() ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(since).getTime();
        TreeMap<Long, Object> due = new TreeMap<>();
        for (Message m : messages.values()) {
            if (m.complete && m.updated >= from && (m.from.equals(user) || recipient(m, user) != null)) {
                due.put(m.updated, m);
            }
        }
        for (Contact c : contacts.values()) {
            if (c.updated >= from && (lower(c.header.optString("from")).equals(user)
                    || lower(c.header.optString("to")).equals(user))) {
                due.put(c.updated, c);
            }
        }
        for (Object record : due.values()) {
            if (record instanceof Contact) {
                Contact c = (Contact) record;
                publish(props.getReplyTo(), CONTACT,
                        new JSONObject().put("header", c.header).put("last_sync_time", time(c.updated)));
                continue;
            }
            Message m = (Message) record;
            JSONObject r = recipient(m, user);
            boolean delivered = r != null && r.optInt("rec_ack_status") == 0;
            if (delivered) {
                ack(r);
                m.updated = tick();
            }
            publish(props.getReplyTo(), HEADER, push(m));
            if (delivered) {
                send(m.from, HEADER, push(m), null);
            }
        }
        reply(props, new JSONObject().put("status", 0));
    }

    private static JSONObject recipient(Message m, String user) throws JSONException {
        for (int i = 0; i < m.recipients.length(); i++) {
            if (lower(m.recipients.getJSONObject(i).getString("rec_cashewnut_id")).equals(user)) {
                return m.recipients.getJSONObject(i);
            }
        }
        return null;
    }

    private Message find(String user, String clientParams) {
        for (Message m : messages.values()) {
            if (m.from.equals(user) && m.clientParams.equals(clientParams)) {
                return m;
            }
        }
        return null;
    }

    /** The client_params object (or its text) in one compact form, "" when absent. */
    private static String clientParams(Object value) {
        String text = value == null || value == JSONObject.NULL ? "" : value.toString().trim();
        try {
            return text.isEmpty() ? "" : new JSONObject(text).toString();
        } catch (JSONException e) {
            return text;
        }
    }

    /** Whether a client consumes one of the user's reply queues now; forgets the queues that are gone. */
    private boolean live(String user) {
        Set<String> set = queues.computeIfAbsent(user, k -> new LinkedHashSet<>());
        set.removeIf(q -> !BackendBroker.consumed(q));
        return !set.isEmpty();
    }

    /**
     * Pushes to every live reply queue of the user but the one named; with none live, leaves a push for FCM under
     * each token registered for the user's devices (queue "fcm.<token>").
     */
    private void send(String user, String type, JSONObject body, String except) throws IOException, JSONException {
        if (!live(user)) {
            JSONObject fcm = new JSONObject().put("from", "standin").put("data", new JSONObject().put("type", type));
            synchronized (state) {
                State.Account account = state.accounts.get(user);
                for (String identifier : account == null ? Collections.<String>emptySet() : account.identifiers) {
                    String token = state.tokens.get(identifier);
                    if (token != null) {
                        out.queueDeclare("fcm." + token, false, false, false, null);
                        out.basicPublish("", "fcm." + token, null, fcm.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
            return;
        }
        for (String queue : queues.get(user)) {
            if (!queue.equals(except)) {
                publish(queue, type, body);
            }
        }
    }

    private void publish(String queue, String type, JSONObject body) throws IOException, JSONException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().type(type).contentType("application/json")
                .build();
        out.basicPublish("", queue, props, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void reply(AMQP.BasicProperties request, JSONObject answer) throws IOException, JSONException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().correlationId(request.getCorrelationId())
                .contentType("application/json").build();
        out.basicPublish("", request.getReplyTo(), props, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject ids(String id) throws JSONException {
        return new JSONObject().put("status", 0).put("msg_id", id).put("message_id", id);
    }

    private static JSONObject failed() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    private long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String lower(String id) {
        return id.trim().toLowerCase();
    }
}
