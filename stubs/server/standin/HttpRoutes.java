/*
 * Stand-in for the account server's HTTP routes (not the product's code), with the push-token route at the root,
 * getMessageStats.php and version.php. Every answer is one JSON object with an integer "status" and a "comments"
 * string, computed from the State and the request. It grants no subscription and confirms no purchase.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
final class HttpRoutes {

    private static final String ID_PATTERN = "^([A-Z]|[a-z]|[0-9])+(\\.|_)?([A-Z]|[a-z]|[0-9])+$";

    private final State state;

    private final int port;

    private HttpRoutes(State state, int port) {
        this.state = state;
        this.port = port;
    }

    static int start(State state, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpRoutes routes = new HttpRoutes(state, server.getAddress().getPort());
        server.createContext("/", routes::handle);
        server.start();
        return routes.port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String raw = exchange.getRequestURI().getRawPath();
            String[] seg = raw.split("/", -1);
            for (int i = 0; i < seg.length; i++) {
                seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), "UTF-8");
            }
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            form.putAll(form(body.toString("UTF-8")));
            synchronized (state) {
                answer = route(exchange.getRequestMethod(), seg, form);
            }
        } catch (RuntimeException e) {
            answer = reply(500, "bad request: " + e);
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(((Integer) answer.get("status")) == 404 ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private JSONObject route(String method, String[] s, Map<String, String> f) {
        boolean post = method.equals("POST");
        String path = String.join("/", s);
        if (post && path.equals("/")) {
            return push(f);
        }
        if (post && path.equals("/getMessageStats.php")) {
            return stats(f);
        }
        if (path.equals("/version.php")) {
            return reply(0, "newest version", "version", state.version);
        }
        if (s.length < 3 || !s[1].equals("user")) {
            return reply(404, "no such route");
        }
        if (post && path.equals("/user/register")) {
            return register(f, false);
        }
        if (post && path.equals("/user/register/one/step")) {
            return register(f, true);
        }
        String u = s[2].toLowerCase();
        State.User user = state.users.get(u);
        String tail = String.join("/", java.util.Arrays.copyOfRange(s, 3, s.length));
        if (user == null || s.length < 4) {
            return user == null ? reply(10202, "unknown user") : reply(404, "no such route");
        }
        if (post && tail.equals("authenticate")) {
            return authenticate(user, f);
        }
        if (s[3].equals("device")) {
            return device(method, u, s, f);
        }
        if (s[3].equals("product") && s.length >= 8 && s[5].equals("device")) {
            State.Device d = state.device(u, s[6]);
            String rest = String.join("/", java.util.Arrays.copyOfRange(s, 7, s.length));
            if (!post && rest.equals("accounts/all")) {
                return accountsAll(u, d);
            }
            if (post && rest.equals("accounts/new/")) {
                return accountsNew(u, s[6], f.get("cashewnut_username"));
            }
            if (rest.equals("playstore/purchase")) {
                return post ? purchase(user, f) : subscription(u, user, d);
            }
        }
        if (post && s.length == 8 && tail.startsWith("otheruser/cashewnut/") && s[6].equals("getprofile")
                && s[7].isEmpty()) {
            if (!user.password.equals(f.get("password"))) {
                return reply(10203, "wrong password");
            }
            return s[5].equals("new") ? profiles(f.get("cashewnut_ids")) : profile(s[5].toLowerCase());
        }
        if (post && tail.equals("contact/cashew/search/")) {
            return user.password.equals(f.get("password")) ? search(u, f.get("contact"))
                    : reply(10203, "wrong password");
        }
        if (post && tail.equals("account")) {
            return editAccount(user, f);
        }
        if (post && tail.equals("password/change")) {
            user.password = f.get("password");
            return reply(0, "password changed");
        }
        if (tail.equals("account/recovery")) {
            return recovery(post, user, f);
        }
        return reply(404, "no such route");
    }

    private JSONObject register(Map<String, String> f, boolean oneStep) {
        String email = f.getOrDefault("primary_email", "").trim().toLowerCase();
        String mobile = f.getOrDefault("primary_mobile_number", "");
        if (!email.contains("@") || mobile.replaceAll("[^0-9]", "").length() < 7) {
            return reply(10104, "invalid e-mail or phone number");
        }
        if (state.users.containsKey(email)) {
            return reply(10102, "e-mail already registered");
        }
        String id = f.getOrDefault("cashew_id", "").trim().toLowerCase();
        if (oneStep) {
            if (!validId(id)) {
                return reply(30101, "malformed cashewnut id");
            }
            if (state.accounts.containsKey(id)) {
                return reply(30203, "cashewnut id taken");
            }
            if (!f.getOrDefault("promo_code", "").trim().isEmpty()) {
                return reply(80101, "unknown promo code");
            }
        }
        State.User user = new State.User();
        user.name = f.get("name");
        user.password = f.get("password");
        user.email = email;
        user.mobile = mobile;
        user.country = f.get("country_abbrev");
        user.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        state.users.put(email, user);
        if (oneStep) {
            String identifier = f.get("device_identifier");
            newDevice(email, identifier, f.get("device_name"), f.get("operating_system"));
            State.Account account = new State.Account();
            account.owner = email;
            account.identifiers.add(identifier);
            state.accounts.put(id, account);
        }
        return reply(0, "registered");
    }

    private static boolean validId(String id) {
        return id.length() >= 5 && id.length() <= 25 && id.matches(ID_PATTERN);
    }

    private State.Device newDevice(String user, String identifier, String name, String os) {
        State.Device d = new State.Device();
        d.deviceId = "D" + state.nextDevice++;
        d.identifier = identifier;
        d.name = name;
        d.os = os;
        state.devicesOf(user).add(d);
        return d;
    }

    private JSONObject authenticate(State.User user, Map<String, String> f) {
        if (!user.password.equals(f.get("password"))) {
            return reply(10203, "wrong password");
        }
        return reply(0, "authenticated", "name", user.name, "country", user.country, "userid", user.email,
                "primary_mobile_number", user.mobile);
    }

    private JSONObject device(String method, String u, String[] s, Map<String, String> f) {
        boolean post = method.equals("POST");
        if (post && s.length == 5 && s[4].equals("new")) {
            String identifier = f.getOrDefault("device_identifier", "");
            if (state.device(u, identifier) != null) {
                return reply(20102, "device already registered");
            }
            State.Device d = newDevice(u, identifier, f.get("device_name"), f.get("operating_system"));
            return reply(0, "device added", "device_id", d.deviceId, "device_name", d.name, "name", d.name);
        }
        if (!post && s.length == 7 && s[4].isEmpty()) {
            State.Account account = state.accounts.get(s[6].toLowerCase());
            if (account == null || !account.owner.equals(u)) {
                return reply(30002, "no such cashewnut id");
            }
            JSONArray list = new JSONArray();
            for (State.Device d : state.devicesOf(u)) {
                if (account.identifiers.contains(d.identifier)) {
                    list.add(json(d));
                }
            }
            return reply(0, "devices", "devices", list);
        }
        if (post && s.length == 6 && s[5].equals("deactivate")) {
            String[] ids = s[4].replaceAll("[\\[\\]\"\\s]", "").split(",");
            for (String id : ids) {
                if (state.device(u, id) == null) {
                    return reply(20001, "unknown device " + id);
                }
            }
            for (String id : ids) {
                state.device(u, id).state = "inactive";
            }
            return reply(0, "deactivated", "devices", devices(u, null));
        }
        State.Device d = s.length >= 5 ? state.device(u, s[4]) : null;
        if (d == null || post) {
            return d == null ? reply(20001, "unknown device") : reply(404, "no such route");
        }
        if (s.length == 5) {
            return reply(0, "device", "devices", devices(u, d));
        }
        if (s.length == 6 && s[5].equals("activate")) {
            d.state = "active";
            return reply(0, "device activated", "device_id", d.deviceId);
        }
        if (s.length == 6 && s[5].equals("wipeout")) {
            d.state = "wipe";
            return reply(0, "remote wipe set", "device_id", d.deviceId, "device_status", d.state);
        }
        return reply(404, "no such route");
    }

    /** The user's devices, the given one first. */
    private JSONArray devices(String u, State.Device first) {
        JSONArray list = new JSONArray();
        if (first != null) {
            list.add(json(first));
        }
        for (State.Device d : state.devicesOf(u)) {
            if (d != first) {
                list.add(json(d));
            }
        }
        return list;
    }

    private static JSONObject json(State.Device d) {
        return obj("device_id", d.deviceId, "name", d.name, "device_name", d.name, "device_identifier",
                d.identifier, "operating_system", d.os, "status", d.state);
    }

    private JSONObject accountsAll(String u, State.Device d) {
        if (d == null) {
            return reply(20001, "unknown device");
        }
        if (d.state.equals("wipe")) {
            d.state = "inactive";
            return reply(20004, "remote wipe applied");
        }
        if (d.state.equals("inactive")) {
            return reply(20003, "device not active");
        }
        JSONArray here = new JSONArray();
        JSONArray other = new JSONArray();
        for (String id : state.idsOf(u)) {
            (state.accounts.get(id).identifiers.contains(d.identifier) ? here : other).add(obj("username", id));
        }
        return reply(0, "accounts", "device_accounts", here, "other_accounts", other);
    }

    private JSONObject accountsNew(String u, String device, String name) {
        String id = name == null ? "" : name.trim().toLowerCase();
        if (!validId(id)) {
            return reply(30101, "malformed cashewnut id");
        }
        State.Account account = state.accounts.get(id);
        if (account != null && !account.owner.equals(u)) {
            return reply(30103, "cashewnut id taken");
        }
        if (account == null) {
            account = new State.Account();
            account.owner = u;
            state.accounts.put(id, account);
        }
        State.Device d = state.device(u, device);
        account.identifiers.add(d == null ? device : d.identifier);
        return reply(0, "account linked", "username", id);
    }

    private JSONObject subscription(String u, State.User user, State.Device d) {
        if (d == null) {
            return reply(20001, "unknown device");
        }
        if (d.state.equals("inactive")) {
            return reply(20003, "Your device is not active");
        }
        boolean linked = false;
        for (String id : state.idsOf(u)) {
            linked |= state.accounts.get(id).identifiers.contains(d.identifier);
        }
        if (!linked) {
            return reply(50209, "No Cashewnut account on this device");
        }
        return reply(0, "no active subscription", "subscription_status", "Expired", "subscription_id", "",
                "subscription_type", "T", "start_date", user.created, "end_date", "", "audi_video_feature", "0");
    }

    private JSONObject purchase(State.User user, Map<String, String> f) {
        if (!user.password.equals(f.get("password"))) {
            return reply(10203, "wrong password");
        }
        if (f.containsKey("bill-id")) {
            return reply(40210, "store response cannot be verified");
        }
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        return reply(0, "bill opened", "bill_id", "B" + state.nextBill++, "bill_date", date);
    }

    private JSONObject profile(String id) {
        State.Account account = state.accounts.get(id);
        if (account == null) {
            return reply(30002, "no such cashewnut id");
        }
        State.User owner = state.users.get(account.owner);
        return reply(0, "profile", "name", owner.name, "phone", owner.mobile, "email", owner.email);
    }

    private JSONObject profiles(String ids) {
        JSONObject data = new JSONObject();
        for (Object id : (List<Object>) JSONValue.parse(ids)) {
            State.Account account = state.accounts.get(String.valueOf(id).toLowerCase());
            State.User owner = account == null ? null : state.users.get(account.owner);
            data.put(String.valueOf(id), owner == null ? new JSONObject()
                    : obj("name", owner.name, "email", owner.email, "phone", owner.mobile));
        }
        return reply(0, "profiles", "data", data);
    }

    private JSONObject search(String u, String contact) {
        JSONArray matches = new JSONArray();
        for (Object key : ((Map<String, Object>) JSONValue.parse(contact)).keySet()) {
            String k = key.toString();
            String digits = k.replaceAll("[^0-9]", "");
            for (State.User other : state.users.values()) {
                String mobile = other.mobile.replaceAll("[^0-9]", "");
                boolean match = k.contains("@") ? k.trim().equalsIgnoreCase(other.email)
                        : digits.length() >= 7 && mobile.length() >= 7
                        && (digits.contains(mobile) || mobile.contains(digits));
                if (match && !other.email.equals(u)) {
                    for (String id : state.idsOf(other.email)) {
                        matches.add(obj("key", k, "cashew_id", id, "name", other.name));
                    }
                }
            }
        }
        return reply(0, "matches", "matches", matches);
    }

    private JSONObject editAccount(State.User user, Map<String, String> f) {
        if (f.containsKey("name")) {
            user.name = f.get("name");
        }
        if (f.containsKey("primary_mobile_number")) {
            user.mobile = f.get("primary_mobile_number");
            user.country = f.getOrDefault("country_abbrev", user.country);
        }
        return reply(0, "account updated", "user_details", obj("name", user.name, "primary_mobile_number",
                user.mobile, "primary_email", user.email, "country_abbrev", user.country));
    }

    private JSONObject recovery(boolean post, State.User user, Map<String, String> f) {
        if (post) {
            if (user.recoveryKey == null || !user.recoveryKey.equals(f.get("key"))) {
                return reply(10205, "wrong recovery key");
            }
            user.password = f.get("password");
            user.recoveryKey = null;
            return reply(0, "password set");
        }
        byte[] random = new byte[6];
        new SecureRandom().nextBytes(random);
        StringBuilder key = new StringBuilder();
        for (byte b : random) {
            key.append(String.format("%02x", b));
        }
        user.recoveryKey = key.toString();
        try {
            System.out.println("RECOVERY " + user.email + " http://127.0.0.1:" + port + "/account/recovery?username="
                    + URLEncoder.encode(user.email, "UTF-8") + "&key=" + key);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        System.out.flush();
        return reply(0, "recovery key sent");
    }

    private String[] link(String key) {
        try {
            return state.linkFor(new String(Base64.getMimeDecoder().decode(key == null ? "" : key),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JSONObject push(Map<String, String> f) {
        String token = f.getOrDefault("token", "").trim();
        if (token.isEmpty()) {
            return reply(40102, "empty token");
        }
        String[] link = link(f.get("auth_key"));
        if (link == null) {
            return reply(40101, "unknown auth key");
        }
        state.tokens.put(link[2], token);
        return reply(0, "token stored");
    }

    private JSONObject stats(Map<String, String> f) {
        String[] link = link(f.get("key"));
        if (link == null) {
            return reply(40101, "unknown auth key");
        }
        Map<String, Integer> counts = state.messageCounts.getOrDefault(link[1], new HashMap<>());
        return reply(0, "message statistics", "sent", counts.getOrDefault("sent", 0), "received",
                counts.getOrDefault("received", 0), "pending", counts.getOrDefault("pending", 0));
    }

    private static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return o;
    }

    private static JSONObject reply(int status, String comments, Object... fields) {
        JSONObject o = obj(fields);
        o.put("status", status);
        o.put("comments", comments);
        return o;
    }
}
