package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the forum server the app's ForumManager talks to: JSON over HTTP with a "sid"
 * session cookie, answering GET /config, POST /login and GET /statistics from a JSON data file
 * (see forum-data.json) and the live sessions. Needs only the JDK.
 * Run: java stubs/forum/ForumServer.java stubs/forum/forum-data.json 8080
 * Tests: start(dataFile, 0), read server.getAddress().getPort(), server.stop(0) when done.
 */
public final class ForumServer
{
    private static final long ONLINE_MILLIS = 15 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Map<?, ?> data;
    // Sessions by sid token: member id (absent for a guest) and last-seen time; guarded by handle().
    private final Map<String, Object> memberOf = new HashMap<>();
    private final Map<String, Long> lastSeen = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("Forum server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Reads the data file and serves it on 127.0.0.1 at the port (0 = any free port). */
    public static HttpServer start(String dataFile, int port) throws IOException
    {
        ForumServer forum = new ForumServer();
        forum.data = (Map<?, ?>) new Json(Files.readString(Path.of(dataFile))).value();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", forum::handle);
        server.start();
        return server;
    }

    /** One request at a time, which also keeps the sessions safe. Bad input (e.g. JSON) gets a 400. */
    private synchronized void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String sid = session(ex);
            switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath())
            {
                case "GET /config" -> send(ex, 200, data.get("config"));
                case "POST /login" -> login(ex, sid);
                case "GET /statistics" -> statistics(ex, sid);
                default -> send(ex, 404, Map.of("message", "Not found"));
            }
        }
        catch (RuntimeException e)
        {
            send(ex, 400, Map.of("message", "Bad request"));
        }
        finally
        {
            ex.close();
        }
    }

    /** The caller's sid by its cookie, or a new guest session's (sent back as a cookie). */
    private String session(HttpExchange ex)
    {
        String sid = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.trim().split(";\\s*"))
                if (part.startsWith("sid=") && lastSeen.containsKey(part.substring(4)))
                    sid = part.substring(4);
        if (sid == null)
        {
            sid = String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        lastSeen.put(sid, System.currentTimeMillis());
        return sid;
    }

    private void login(HttpExchange ex, String sid) throws IOException
    {
        Map<?, ?> body = (Map<?, ?>) new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        for (Map<String, Object> m : list(data.get("members")))
            if (Objects.equals(m.get("name"), body.get("name")) && Objects.equals(m.get("password"), body.get("password")))
            {
                memberOf.put(sid, m.get("id"));
                send(ex, 200, Map.of("userId", m.get("id"), "userName", m.get("name"), "avatarUrl", Objects.toString(m.get("avatarUrl"), "")));
                return;
            }
        send(ex, 401, Map.of("message", "Wrong user name or password."));
    }

    private void statistics(HttpExchange ex, String sid) throws IOException
    {
        if (data.get("config") instanceof Map<?, ?> c && "1".equals(c.get("restricted")) && memberOf.get(sid) == null)
        {
            send(ex, 403, Map.of("message", "This forum is for members only."));
            return;
        }
        List<Map<String, Object>> threads = list(data.get("threads"));
        Set<Object> members = new HashSet<>(), authors = new HashSet<>();
        list(data.get("members")).forEach(m -> members.add(m.get("id")));
        threads.forEach(t -> list(t.get("posts")).forEach(p -> authors.add(p.get("author"))));
        authors.retainAll(members);
        int posts = threads.stream().mapToInt(t -> list(t.get("posts")).size()).sum();
        long since = System.currentTimeMillis() - ONLINE_MILLIS;
        List<String> recent = lastSeen.keySet().stream().filter(k -> lastSeen.get(k) >= since).toList();
        long guests = recent.stream().filter(k -> memberOf.get(k) == null).count();
        long online = recent.stream().map(memberOf::get).filter(Objects::nonNull).distinct().count() + guests;
        send(ex, 200, Map.of("totalThreads", threads.size(), "totalPosts", posts, "totalMembers", members.size(),
                "activeMembers", authors.size(), "totalOnline", online, "guestOnline", guests));
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException
    {
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o)
    {
        return o == null ? List.of() : (List<Map<String, Object>>) o;
    }

    /** Writes maps (keys sorted), lists, strings, numbers, booleans and null as JSON. */
    private static String json(Object v)
    {
        if (v instanceof Map<?, ?> m)
            return new TreeMap<>(m).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (v instanceof List<?> l)
            return l.stream().map(ForumServer::json).collect(Collectors.joining(",", "[", "]"));
        if (!(v instanceof String s))
            return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Tiny, lenient JSON reader: objects, arrays, strings (basic escapes), numbers, true/false/null. */
    private static final class Json
    {
        private static final Pattern SCALAR = Pattern.compile("true|false|null|-?[0-9][0-9.eE+-]*");
        private final String s;
        private int i;

        Json(String s)
        {
            this.s = s;
        }

        /** Skips white space; then steps over the next char and answers true if it is c. */
        private boolean eat(char c)
        {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            boolean found = i < s.length() && s.charAt(i) == c;
            i += found ? 1 : 0;
            return found;
        }

        Object value()
        {
            if (eat('"'))
                return string();
            boolean object = eat('{');
            if (!object && !eat('['))
            {
                Matcher m = SCALAR.matcher(s).region(i, s.length());
                if (!m.lookingAt())
                    throw new IllegalArgumentException("Bad JSON at " + i);
                i = m.end();
                String t = m.group();
                return t.equals("null") ? null : t.matches("true|false") ? (Object) Boolean.valueOf(t)
                        : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
            }
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            while (!eat(object ? '}' : ']'))
                if (eat(','))
                    continue;
                else if (object)
                    map.put((String) value(), eat(':') ? value() : null);
                else
                    list.add(value());
            return object ? map : list;
        }

        /** The rest of a string whose opening quote is read. */
        private String string()
        {
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c))
            {
                if (c != '\\')
                    continue;
                c = s.charAt(i++);
                if (c == 'u')
                {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                }
                else
                    c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
            }
            return b.toString();
        }
    }
}
