/*
 * Stand-in for the remote library service: the catalogue, account, device-authorisation and
 * download server the app talks to. A small HTTP server on the JDK's com.sun.net.httpserver at
 * http://127.0.0.1:18080, started by StartApp and by the tests. It answers from the users and
 * books in stubs/bard/data (users.properties, books/<ID>.properties and the book folders
 * books/<ID>/) and from its key pair stubs/bard/service-key.der, and computes every reply from the
 * request and that data. Protocol: shared notes start-login-settings.md §2, getbooks-download.md §2.
 */
package bard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class BardServer {

    public static final int PORT = 18080;
    static final String SITE = "http://127.0.0.1:" + PORT;
    static final long DAY = 24L * 3600 * 1000;
    static final List<String> SERVICE_KEY_NAMES = Arrays.asList("us-nls.mfgr.Android001", "us-nls.mfgr.devShinano");

    private static BardServer running;
    /** User key pairs outlive a restart, as the devices keep the private halves. */
    private static final Map<String, KeyPair> userKeys = new ConcurrentHashMap<>();

    private final HttpServer server;
    private final PrivateKey serviceKey;
    private final Map<String, Properties> books = new TreeMap<>();
    private final Map<String, byte[]> zips = new HashMap<>();
    private final Properties users = new Properties();
    private final Map<String, Set<String>> state = new ConcurrentHashMap<>();
    private final Map<String, Integer> served = new ConcurrentHashMap<>();

    /** A failure answer: result code, subcode and message. */
    static class Fail extends Exception {
        final String code, sub;
        Fail(String code, String sub, String message) { super(message); this.code = code; this.sub = sub; }
    }

    public static synchronized BardServer start() {
        if (running == null) {
            try {
                running = new BardServer(new File(System.getProperty("bard.dir", "stubs/bard")));
            } catch (Exception e) {
                throw new RuntimeException("library service stand-in failed to start", e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null && running.server != null) running.server.stop(0);
        running = null;
    }

    BardServer(File dir) throws Exception {
        serviceKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(new File(dir, "service-key.der").toPath())));
        File data = new File(dir, "data");
        load(users, new File(data, "users.properties"));
        for (File f : new File(data, "books").listFiles()) {
            if (!f.getName().endsWith(".properties")) continue;
            String id = f.getName().replace(".properties", "");
            Properties b = new Properties();
            load(b, f);
            File folder = new File(data, "books/" + b.getProperty("content", id));
            String[] names = folder.list();
            Arrays.sort(names);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                for (String name : names) {
                    ZipEntry e = new ZipEntry(name);
                    e.setTime(1735689600000L);
                    z.putNextEntry(e);
                    z.write(Files.readAllBytes(new File(folder, name).toPath()));
                    if (name.endsWith(".opf")) b.setProperty("seconds", "" + seconds(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8)));
                    if (name.endsWith(".brf")) b.setProperty("volumes", "" + (Integer.parseInt(b.getProperty("volumes", "0")) + 1));
                }
            }
            zips.put(id, zip.toByteArray());
            b.setProperty("md5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(zip.toByteArray())));
            int issues = Integer.parseInt(b.getProperty("issues", "0"));
            for (int k = 1; k <= issues; k++) {
                // a run of magazine issues, one a day back from "loaded", ids counting up in the last two digits
                Properties i = new Properties();
                i.putAll(b);
                i.setProperty("title", b.getProperty("title") + ", issue " + (issues + 1 - k));
                i.setProperty("loaded", java.time.Instant.parse(b.getProperty("loaded")).minusSeconds(DAY / 1000 * (k - 1)).toString());
                String issueId = String.format("%s%02d", id.substring(0, id.length() - 2), issues + 1 - k);
                zips.put(issueId, zip.toByteArray());
                books.put(issueId, i);
            }
            if (issues == 0) books.put(id, b);
        }
        seed();
        HttpServer s = null;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // the port is already served by a copy of this class from another class loader
        }
        server = s;
        if (server != null) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "bard"); t.setDaemon(true); return t; }));
            server.start();
        }
    }

    /** Puts every user's lists (wish list, downloads, subscriptions, messages, ...) back as the data gives them. */
    private void seed() {
        state.clear();
        served.clear();
        for (String key : users.stringPropertyNames()) {
            int dot = key.indexOf('.');
            String kind = key.substring(dot + 1);
            if (kind.equals("password")) continue;
            Set<String> set = set(key.substring(0, dot), kind);
            for (String v : users.getProperty(key).split(kind.equals("messages") ? "\\|" : ",")) if (!v.isEmpty()) set.add(v);
        }
    }

    /** Starts the stand-in if needed and puts its users' state back to the data's, as for a fresh service. */
    public static synchronized BardServer reset() {
        start().seed();
        return running;
    }

    private static void load(Properties p, File f) throws IOException {
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) { p.load(r); }
    }

    private Set<String> set(String user, String kind) {
        return state.computeIfAbsent(user + "." + kind, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange x) throws IOException {
        try {
            byte[] bytes = x.getRequestBody().readAllBytes();
            String body = new String(bytes, StandardCharsets.UTF_8);
            String[] p = x.getRequestURI().getPath().substring(1).split("/", -1);
            if (p[0].equals("search")) {
                send(x, 200, "application/json", search(new JSONObject(body)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (p[0].equals("dl") && p.length == 3) {
                download(x, p[1], Long.parseLong(p[2]), params(body));
            } else if (p[0].equals("api") && p.length > 1 && !p[1].isEmpty()) {
                Map<String, String> in = params(body), q = params(x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery());
                String reply;
                try {
                    if (p[1].equals("ao")) {
                        send(x, 200, "application/x-download", ao(book(p[2]), user(in)));
                        return;
                    }
                    reply = api(p, q, in, body);
                } catch (Fail f) {
                    reply = xml(f.code, f.sub, f.getMessage(), "", "");
                }
                send(x, 200, "text/xml; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (p[0].isEmpty() || p[0].equals("api") || p[0].equals("browse")) {
                String page = "<html><head><title>National Library Service talking books and braille (stand-in)</title></head><body><p>"
                        + books.size() + " titles in the catalogue.</p></body></html>";
                send(x, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(x, 404, "text/plain", ("no such service: " + x.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { if (!head) o.write(body); }
    }

    /** Form fields, or the text of each element of an XML body by local name. */
    private static Map<String, String> params(String body) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (body.trim().startsWith("<")) {
            Matcher e = Pattern.compile("<(?:\\w+:)?(\\w+)(?:\\s[^>]*)?>([^<]*)</").matcher(body);
            while (e.find()) m.putIfAbsent(e.group(1), unescape(e.group(2)));
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static List<String> all(String xml, String localName) {
        List<String> l = new ArrayList<>();
        Matcher e = Pattern.compile("<(?:\\w+:)?" + localName + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        while (e.find()) l.add(e.group(1).trim());
        return l;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String xml(String code, String sub, String message, String inResult, String after) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bardAPI><result><code>" + code + "</code><subcode>" + sub
                + "</subcode><message>" + esc(message) + "</message>" + inResult + "</result>" + after + "</bardAPI>";
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** "uid:US-NLS-DB0001", "US-NLS-DB0001" and "DB0001" all name book DB0001. */
    private static String id(String s) {
        s = s.replace("uid:", "").toUpperCase(Locale.US);
        return s.startsWith("US-NLS-") ? s.substring(7) : s;
    }

    // ---------------------------------------------------------------- credentials and keys

    /** A credential: the user name in hex, its expiry in seconds and a MAC of both under the service key. */
    public static String credential(String user, long expiresMillis) {
        return start().token(user, expiresMillis);
    }

    private String token(String user, long expiresMillis) {
        String body = HexFormat.of().formatHex(user.getBytes(StandardCharsets.UTF_8)) + "T" + expiresMillis / 1000;
        return body + "S" + mac(body);
    }

    private String mac(String body) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(serviceKey.getEncoded()), "HmacSHA256"));
            return HexFormat.of().formatHex(Arrays.copyOf(m.doFinal(body.getBytes(StandardCharsets.UTF_8)), 20));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String user(Map<String, String> in) throws Fail {
        String token = in.get("Credential");
        Matcher m = Pattern.compile("([0-9a-f]+)T(\\d+)S([0-9a-f]+)").matcher(token == null ? "" : token);
        if (!m.matches() || !MessageDigest.isEqual(m.group(3).getBytes(), mac(m.group(1) + "T" + m.group(2)).getBytes()))
            throw new Fail("3", "4", "Invalid credential, please sign in again");
        if (Long.parseLong(m.group(2)) * 1000 < System.currentTimeMillis())
            throw new Fail("3", "3", "Credential expired, please sign in again");
        return new String(HexFormat.of().parseHex(m.group(1)), StandardCharsets.UTF_8);
    }

    private String user(Map<String, String> in, String pathUser) throws Fail {
        String user = user(in);
        if (!user.equals(pathUser)) throw new Fail("3", "4", "Credential does not belong to " + pathUser);
        return user;
    }

    static String keyName(String user) {
        return "DAISY.us-nls.user." + user;
    }

    private static KeyPair userKey(String user) {
        return userKeys.computeIfAbsent(user, u -> {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                return g.generateKeyPair();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // ---------------------------------------------------------------- the XML API

    private String api(String[] p, Map<String, String> q, Map<String, String> in, String body) throws Exception {
        String offset = q.getOrDefault("offset", "1"), size = q.getOrDefault("pagesize", "25");
        switch (p[1]) {
            case "login": {
                String name = in.getOrDefault("XXloginid", p.length > 2 ? p[2] : "");
                String password = users.getProperty(name + ".password");
                if (password == null || !password.equals(in.get("XXpassword")))
                    throw new Fail("4", "2", "Login invalid: unknown user name or wrong password");
                long now = System.currentTimeMillis();
                StringBuilder msgs = new StringBuilder("<UTCdatetime>" + iso(now) + "</UTCdatetime>");
                for (String m : set(name, "messages")) {
                    String[] t = m.split(":", 3);
                    msgs.append("<systemmessage><code>").append(t[0]).append("</code><subcode>").append(t[1])
                        .append("</subcode><message>").append(esc(t[2])).append("</message></systemmessage>");
                }
                return xml("0", "0", "Signed in", "<credential expiration=\"" + iso(now + DAY) + "\">" + token(name, now + DAY) + "</credential>", msgs.toString());
            }
            case "user": {
                String op = p[3];
                if (op.equals("authorize")) return authorize(body, p[2]);
                String user = user(in, p[2]);
                switch (op) {
                    case "pledge":
                    case "acksysmessage":
                        set(user, "messages").removeIf(m -> m.startsWith("3:") == op.equals("pledge") && !m.startsWith("5:"));
                        return xml("0", "0", op.equals("pledge") ? "Pledge accepted" : "Messages acknowledged", "", "");
                    case "wishlist":
                    case "downloads":
                        return list(user, new ArrayList<>(set(user, op)), offset, size);
                    case "subscriptions": {
                        StringBuilder s = new StringBuilder("<subscriptions>");
                        for (String sub : page(new ArrayList<>(set(user, "subscriptions")), offset, size)) {
                            String[] t = sub.split(":", 3);
                            s.append("<subscription><itemtype>").append(t[0].equals("magazine") ? "magazine" : "book").append("</itemtype><itemformat>").append(t[1]).append("</itemformat>");
                            if (t[0].equals("magazine")) s.append("<magtitle basefilename=\"").append(esc(t[2])).append("\">").append(esc(magazines("all").get(t[2]))).append("</magtitle>");
                            else s.append("<series>").append(esc(t[2])).append("</series>");
                            s.append("</subscription>");
                        }
                        return xml("0", "0", "OK", "", s + "</subscriptions>");
                    }
                }
                break;
            }
            case "books": {
                String user = user(in), by = p[2], format = p[3];
                List<String> ids;
                if (by.equals("recent") || by.equals("popular")) {
                    ids = select(b -> b.getProperty("format").equals(format) && b.getProperty("type").equals(p[4]));
                    ids.sort(by.equals("recent") ? Comparator.comparing((String i) -> books.get(i).getProperty("loaded")).reversed()
                            : Comparator.comparing((String i) -> Integer.parseInt(books.get(i).getProperty("popularity")) + served.getOrDefault(i, 0)).reversed());
                } else {
                    String text = q.getOrDefault("text", "").toLowerCase(Locale.US);
                    String[] fields = by.equals("keyword") ? new String[] {"title", "author", "annotation", "subject", "series"} : new String[] {by};
                    ids = select(b -> format(b, format) && Arrays.stream(fields).anyMatch(f -> b.getProperty(f, "").toLowerCase(Locale.US).contains(text)));
                    ids.sort(Comparator.comparing((String i) -> books.get(i).getProperty("title")));
                }
                return list(user, ids, offset, size);
            }
            case "magazines": {
                String user = user(in);
                List<String> ids = select(b -> format(b, p[3]) && p[2].equals(b.getProperty("magazine")));
                ids.sort(Comparator.comparing((String i) -> books.get(i).getProperty("loaded")).reversed());
                return list(user, ids, offset, size);
            }
            case "magtitles": {
                Map<String, String> titles = magazines(p[2]);
                StringBuilder s = new StringBuilder("<magtitles>");
                for (String base : page(new ArrayList<>(titles.keySet()), offset, size))
                    s.append("<magtitle basefilename=\"").append(esc(base)).append("\">").append(esc(titles.get(base))).append("</magtitle>");
                return xml("0", "0", "OK", "", s + "</magtitles>");
            }
            case "subscribe":
            case "unsubscribe": {
                String user = user(in);
                boolean magazine = p[2].equals("magazine");
                String name = p[magazine ? 3 : 4];
                List<String> ids = select(b -> magazine ? name.equals(b.getProperty("magazine")) : name.equals(b.getProperty("series")) && format(b, p[3]));
                if (ids.isEmpty()) throw new Fail("2", "1", "No such " + (magazine ? "magazine" : "series") + ": " + name);
                String key = p[2] + ":" + (magazine ? books.get(ids.get(0)).getProperty("format") : p[3]) + ":" + name;
                String title = magazine ? books.get(ids.get(0)).getProperty("magtitle") : name;
                if (p[1].equals("subscribe")) set(user, "subscriptions").add(key);
                else if (!set(user, "subscriptions").remove(key)) throw new Fail("1", "0", "Not subscribed to " + title);
                return xml("0", "0", (p[1].equals("subscribe") ? "Subscribed to " : "Unsubscribed from ") + title, "", "");
            }
            case "wishlist": {
                String user = user(in);
                String id = book(p[3]);
                if (p[2].equals("add")) set(user, "wishlist").add(id);
                else if (!set(user, "wishlist").remove(id)) throw new Fail("1", "0", "The item is not in the wish list");
                return xml("0", "0", p[2].equals("add") ? "Added to the wish list" : "Removed from the wish list", "", "");
            }
            case "book":
                return list(user(in), Collections.singletonList(book(p[2])), "1", "1");
        }
        throw new Fail("9", "0", "Unknown request " + String.join("/", p));
    }

    private String book(String s) throws Fail {
        String id = id(s);
        if (!books.containsKey(id)) throw new Fail("2", "1", "No such item: " + s);
        return id;
    }

    private static boolean format(Properties b, String format) {
        return format.equals("all") || format.equals(b.getProperty("format"));
    }

    private List<String> select(java.util.function.Predicate<Properties> test) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Properties> e : books.entrySet()) if (test.test(e.getValue())) ids.add(e.getKey());
        return ids;
    }

    private Map<String, String> magazines(String format) {
        Map<String, String> m = new TreeMap<>();
        for (String id : select(b -> b.getProperty("magazine") != null && format(b, format)))
            m.put(books.get(id).getProperty("magazine"), books.get(id).getProperty("magtitle"));
        return m;
    }

    /** Items [offset, offset + size) of a list; offset counts from 1. */
    private static <T> List<T> page(List<T> l, String offset, String size) {
        int from = Math.max(1, Integer.parseInt(offset)) - 1;
        return l.subList(Math.min(from, l.size()), Math.min(l.size(), from + Integer.parseInt(size)));
    }

    private String list(String user, List<String> ids, String offset, String size) {
        StringBuilder s = new StringBuilder("<queryparams><parameter name=\"offset\">" + offset + "</parameter><parameter name=\"pagesize\">" + size
                + "</parameter></queryparams><resultdata><totalresults><total>" + ids.size() + "</total></totalresults>");
        long expires = System.currentTimeMillis() + DAY;
        for (String id : page(ids, offset, size)) {
            Properties b = books.get(id);
            s.append("<resultitem wishlist=\"").append(set(user, "wishlist").contains(id) ? "yes" : "no").append("\"><uid>US-NLS-").append(id)
             .append("</uid><itemtype>").append(b.getProperty("type")).append("</itemtype><itemformat>").append(b.getProperty("format"))
             .append("</itemformat><title>").append(esc(b.getProperty("title"))).append("</title><author>").append(esc(b.getProperty("author")))
             .append("</author><annotation>").append(esc(b.getProperty("annotation"))).append("</annotation><subject>").append(esc(b.getProperty("subject")))
             .append("</subject>");
            if (b.getProperty("narrator") != null) s.append("<narrator>").append(esc(b.getProperty("narrator"))).append("</narrator>");
            if (b.getProperty("series") != null) s.append("<seriesitem>").append(esc(b.getProperty("series"))).append("</seriesitem>");
            if (b.getProperty("magtitle") != null) s.append("<issue>").append(esc(b.getProperty("magtitle"))).append("</issue>");
            if (b.getProperty("seconds") != null) s.append("<formattedreadingtime>").append(readingTime(Integer.parseInt(b.getProperty("seconds")))).append("</formattedreadingtime>");
            if (b.getProperty("volumes") != null) s.append("<numbraillevolumes>").append(b.getProperty("volumes")).append("</numbraillevolumes>");
            s.append("<filesize>").append(zips.get(id).length).append("</filesize><itemURL URLexpiresUTC=\"").append(iso(expires)).append("\">")
             .append(SITE).append("/dl/").append(id).append("/").append(expires / 1000).append("</itemURL></resultitem>");
        }
        return xml("0", "0", "OK", s + "</resultdata>", "");
    }

    private static String readingTime(int seconds) {
        int minutes = Math.max(1, (seconds + 30) / 60), h = minutes / 60, m = minutes % 60;
        return (h > 0 ? h + (h == 1 ? " hour " : " hours ") : "") + m + (m == 1 ? " minute" : " minutes");
    }

    /** Seconds of dtb:totalTime ("[H:]M:S[.mmm]") in an OPF. */
    private static int seconds(String opf) {
        Matcher m = Pattern.compile("name=\"dtb:totalTime\" content=\"([^\"]+)\"").matcher(opf);
        if (!m.find()) return 0;
        double s = 0;
        for (String part : m.group(1).split(":")) s = s * 60 + Double.parseDouble(part);
        return (int) Math.round(s);
    }

    // ---------------------------------------------------------------- device authorisation and AO

    /** Key exchange: unwrap the AES key, decrypt the initiation, answer with the user key encrypted to the device key. */
    private String authorize(String body, String pathUser) throws Exception {
        List<String> names = all(body, "KeyName"), values = all(body, "CipherValue");
        if (names.isEmpty() || !SERVICE_KEY_NAMES.contains(names.get(0)) || values.size() < 2)
            throw new Fail("6", "1", "Device authorization failed: unknown service key");
        String init;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.UNWRAP_MODE, serviceKey);
            Key aes = rsa.unwrap(Base64.getMimeDecoder().decode(values.get(0)), "AES", Cipher.SECRET_KEY);
            byte[] data = Base64.getMimeDecoder().decode(values.get(1));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(data, 0, 16));
            init = new String(c.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail("6", "1", "Device authorization failed: " + e.getMessage());
        }
        String user = user(params(init), pathUser);
        PublicKey device = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.getMimeDecoder().decode(all(init, "Modulus").get(0))),
                new BigInteger(1, Base64.getMimeDecoder().decode(all(init, "Exponent").get(0)))));
        byte[] key = userKey(user).getPrivate().getEncoded();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, device);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < key.length; i += 117) out.write(rsa.doFinal(key, i, Math.min(117, key.length - i)));
        set(user, "devices").add(all(init, "DeviceUID").get(0));
        return xml("0", "0", "Device authorized", "", "<xe:EncryptedKey xmlns:xe=\"http://www.w3.org/2001/04/xmlenc#\"><xe:CipherData><xe:CipherValue>"
                + Base64.getEncoder().encodeToString(out.toByteArray()) + "</xe:CipherValue></xe:CipherData><xe:CarriedKeyName>" + esc(keyName(user))
                + "</xe:CarriedKeyName></xe:EncryptedKey>");
    }

    /** The authorisation object of a protected book: its text and audio keys wrapped for the user's authorised devices. */
    private byte[] ao(String id, String user) throws Exception {
        Properties b = books.get(id);
        if (b.getProperty("audiokey") == null) throw new Fail("2", "2", "The item " + id + " is not protected");
        if (set(user, "devices").isEmpty()) throw new Fail("6", "2", "No device is authorized for " + user);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.WRAP_MODE, userKey(user).getPublic());
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AuthorizationObject xmlns=\"http://www.daisy.org/DRM/2005/AuthorizationObject\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xe=\"http://www.w3.org/2001/04/xmlenc#\" uid=\"US-NLS-" + id + "\">\n"
                + "<Issuer uid=\"DAISY.us-nls\">Library service stand-in</Issuer>\n<Keys>\n<ds:KeyInfo><ds:KeyName>" + esc(keyName(user)) + "</ds:KeyName></ds:KeyInfo>\n");
        for (String media : new String[] {"text", "audio"}) {
            byte[] k = HexFormat.of().parseHex(b.getProperty(media + "key"));
            s.append("<ContentKey media=\"").append(media).append("\"><xe:EncryptedKey><xe:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#rsa-1_5\"/>")
             .append("<xe:CipherData><xe:CipherValue>").append(Base64.getEncoder().encodeToString(rsa.wrap(new SecretKeySpec(k, "AES"))))
             .append("</xe:CipherValue></xe:CipherData></xe:EncryptedKey></ContentKey>\n");
        }
        return (s + "</Keys>\n</AuthorizationObject>\n").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- book bytes

    private void download(HttpExchange x, String id, long expires, Map<String, String> in) throws IOException {
        byte[] zip = zips.get(id);
        long from = 0, to = zip == null ? 0 : zip.length - 1;
        try {
            if (expires * 1000 < System.currentTimeMillis()) throw new Fail("5", "7", "The download link has expired");
            String user = user(in);
            if (zip == null) throw new Fail("2", "1", "No such item: " + id);
            if (books.get(id).getProperty("withdrawn") != null) throw new Fail("2", "4", "This title was withdrawn on " + books.get(id).getProperty("withdrawn") + " and can no longer be downloaded");
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // In this stub a Range such as bytes=-500 serves bytes 0 to 500, whereas in HTTP
                // it asks for the last 500 bytes. A Range header this pattern does not match, such
                // as one listing several ranges, leaves the whole file to be sent, still with
                // status 206 and a Content-Range header, where HTTP would answer 200.
                Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
                if (m.matches() && !m.group(1).isEmpty()) from = Long.parseLong(m.group(1));
                if (m.matches() && !m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
                if (from > to) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                    send(x, 416, "text/plain", new byte[0]);
                    return;
                }
            }
            if (from == 0) served.merge(id, 1, Integer::sum);
            set(user, "downloads").add(id);
        } catch (Fail f) {
            send(x, 200, "text/xml; charset=UTF-8", xml(f.code, f.sub, f.getMessage(), "", "").getBytes(StandardCharsets.UTF_8));
            return;
        }
        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + id + ".zip");
        if (x.getRequestHeaders().getFirst("Range") != null) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
        Properties b = books.get(id);
        if (b.getProperty("rate") == null && (from > 0 || b.getProperty("cut") == null)) {
            send(x, x.getRequestHeaders().getFirst("Range") != null ? 206 : 200, "application/x-download", Arrays.copyOfRange(zip, (int) from, (int) to + 1));
            return;
        }
        // a slow line ("rate": bytes a second) or one that drops after "cut" bytes of a transfer from the start
        int end = from == 0 && b.getProperty("cut") != null ? Integer.parseInt(b.getProperty("cut")) : (int) to + 1;
        int step = Math.max(1, Integer.parseInt(b.getProperty("rate", "1000000")) / 10);
        x.getResponseHeaders().set("Content-Type", "application/x-download");
        x.sendResponseHeaders(x.getRequestHeaders().getFirst("Range") != null ? 206 : 200, to + 1 - from);
        OutputStream o = x.getResponseBody();
        for (int i = (int) from; i < end; i += step) {
            o.write(zip, i, Math.min(step, end - i));
            o.flush();
            try { Thread.sleep(b.getProperty("rate") == null ? 0 : 100); } catch (InterruptedException e) { break; }
        }
        x.close();      // with fewer bytes than announced, this drops the connection
    }

    // ---------------------------------------------------------------- the JSON search API

    private JSONObject search(JSONObject q) throws Exception {
        JSONObject t = q.getJSONArray("terms").getJSONObject(0);
        JSONArray terms = t.optJSONArray("term");
        String language = "";
        for (Iterator<String> k = t.keys(); k.hasNext(); ) {
            String key = k.next();
            if (!key.equals("field") && !key.equals("term") && !key.equals("matchType")) language = t.optString(key);
        }
        String lang = language;
        String field = t.optString("field");
        String[] fields = field.equals("searchText") ? new String[] {"title", "author", "annotation", "subject", "series", "narrator"} : new String[] {field};
        boolean exact = "exact".equals(t.optString("matchType"));
        boolean music = q.optJSONObject("filters") != null && q.getJSONObject("filters").has("isMusic");
        String issuance = q.optString("issuance", "");
        List<String> hits = select(b -> format(b, q.optString("onlyFormat", "all"))
                && (issuance.isEmpty() || issuance.equals(b.getProperty("type")))
                && (!music || Boolean.parseBoolean(b.getProperty("music")))
                && (lang.isEmpty() || lang.equals("*") || lang.equals("all") || lang.equals(b.getProperty("language")))
                && matches(b, fields, terms, exact));
        JSONObject page = q.optJSONObject("pagination");
        int offset = page == null ? 0 : page.optInt("offset"), count = page == null ? 0 : page.optInt("count");
        JSONObject r = new JSONObject().put("pagination", new JSONObject().put("count", count).put("offset", offset + 1).put("totalResults", hits.size()));
        if (q.has("facets")) {
            Map<String, Integer> languages = new TreeMap<>();
            for (String id : hits) languages.merge(books.get(id).getProperty("language"), 1, Integer::sum);
            return r.put("facets", new JSONObject().put("fields", new JSONObject().put("language", new JSONObject(languages))));
        }
        JSONArray results = new JSONArray();
        for (String id : hits.subList(Math.min(offset, hits.size()), Math.min(hits.size(), offset + count))) {
            Properties b = books.get(id);
            JSONObject d = new JSONObject().put("md5", b.getProperty("md5")).put("fileSize", zips.get(id).length)
                    .put("titles", new JSONArray().put(new JSONObject().put("value", b.getProperty("title")).put("language", b.getProperty("language"))))
                    .put("titleShort", b.getProperty("title")).put("languages", new JSONArray().put(b.getProperty("language")))
                    .put("authors", new JSONArray().put(new JSONObject().put("value", new JSONArray().put(b.getProperty("author")))))
                    .put("narrators", new JSONArray().put(new JSONObject().put("value", new JSONArray().put(b.getProperty("narrator", "")))))
                    .put("annotations", new JSONArray().put(new JSONObject().put("value", b.getProperty("annotation"))))
                    .put("readingTime", Integer.parseInt(b.getProperty("seconds", "0"))).put("numBrailleVolumes", b.getProperty("volumes", ""))
                    .put("urls", new JSONArray()).put("subjects", new JSONArray().put(b.getProperty("subject")))
                    .put("series", b.getProperty("series") == null ? new JSONArray() : new JSONArray().put(b.getProperty("series")));
            results.put(new JSONObject().put("id", id).put("type", b.getProperty("type")).put("format", b.getProperty("format"))
                    .put("isMusic", Boolean.parseBoolean(b.getProperty("music"))).put("loadDate", b.getProperty("loaded")).put("details", d));
        }
        return r.put("results", results);
    }

    /** Every non-blank term must match one of the fields: equal when exact, contained otherwise; "*" matches anything. */
    private static boolean matches(Properties b, String[] fields, JSONArray terms, boolean exact) {
        for (int i = 0; terms != null && i < terms.length(); i++) {
            String term = terms.optString(i).trim().toLowerCase(Locale.US);
            if (term.isEmpty() || term.equals("*")) continue;
            boolean found = false;
            for (String f : fields) {
                String v = b.getProperty(f, "").toLowerCase(Locale.US);
                found |= exact ? v.equals(term) : v.contains(term);
            }
            if (!found) return false;
        }
        return true;
    }
}
