package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's server, on loopback. It answers the app's requests from
 * stubs/data/catalog.json: sign-in (auth/login, auth/create), the store's inventory, package
 * downloads built by PackageBuilder, annotations (flipwiki) and the editions' assets. Sign-in is
 * a plain stand-in: accounts exist only once made through auth/create, and only the public
 * edition takes them; members-only editions refuse everyone. A ".bulk" item is a purchase, and
 * this stand-in always answers it as unpaid.
 */
public class VendorServer {
    private static final long YEAR_SECONDS = 365L * 24 * 60 * 60;

    private HttpServer mServer;
    private final JSONObject mCatalog;
    /** username to password, in the public edition. */
    private final Map<String, String> mAccounts = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> mPackages = new ConcurrentHashMap<String, byte[]>();

    public VendorServer() throws IOException, JSONException {
        mCatalog = new JSONObject(new String(resource("catalog.json"), StandardCharsets.UTF_8));
    }

    /** Listens on the port, or on a free one for 0. A stopped server can start again. */
    public void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The base URL, to set as the app's garnenia.server property. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(exchange);
            String[] credentials = credentials(exchange);
            if (path.equals("/api/1.0/auth/login") || path.equals("/api/1.0/auth/create")) {
                signIn(exchange, form.get("edition"), credentials, path.endsWith("create"));
            } else if (path.equals("/api/1.0/sideloader/inventory")) {
                inventory(exchange, form);
            } else if (path.equals("/api/1.0/sideloader/download")) {
                download(exchange, form, credentials);
            } else if (path.equals("/flipwiki/notes_for_keycode.php")) {
                JSONArray notes = mCatalog.getJSONObject("annotations")
                        .optJSONArray(form.get("packagecode") + "/" + form.get("keycode"));
                send(exchange, 200, "application/json",
                        new JSONObject().put("notes", notes == null ? new JSONArray() : notes).toString());
            } else if (path.equals("/assets/storesList.plist")) {
                StringBuilder plist = new StringBuilder("<plist version=\"1.0\"><array>");
                JSONArray editions = mCatalog.getJSONArray("editions");
                for (int i = 0; i < editions.length(); i++) {
                    JSONObject edition = editions.getJSONObject(i);
                    plist.append("<dict><key>brandKey</key><string>").append(edition.getString("code"))
                            .append("</string><key>brandName</key><string>").append(edition.getString("name"))
                            .append("</string></dict>");
                }
                send(exchange, 200, "text/xml", plist.append("</array></plist>").toString());
            } else if (path.startsWith("/assets/") && edition(path.split("/")[2]) != null) {
                assets(exchange, edition(path.split("/")[2]), path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void signIn(HttpExchange exchange, String edition, String[] credentials, boolean create)
            throws IOException, JSONException {
        JSONObject found = edition(edition);
        if (found == null || !found.getBoolean("public") || credentials == null) {
            send(exchange, 403, "text/plain", "Refused");
            return;
        }
        String password = mAccounts.get(credentials[0]);
        if (create) {
            if (!credentials[0].matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                send(exchange, 403, "text/plain", "Invalid username");
            } else if (mAccounts.putIfAbsent(credentials[0], credentials[1]) != null) {
                send(exchange, 406, "text/plain", "Account exists");
            } else {
                send(exchange, 201, "text/plain", "Created");
            }
        } else if (password == null) {
            send(exchange, 400, "text/plain", "No such user");
        } else if (!password.equals(credentials[1])) {
            send(exchange, 403, "text/plain", "Refused");
        } else {
            long expiration = System.currentTimeMillis() / 1000L + YEAR_SECONDS;
            send(exchange, 200, "application/json", new JSONObject()
                    .put("expiration", String.valueOf(expiration)).put("storePassword", "NO").toString());
        }
    }

    private void inventory(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String code = form.get("packagecode");
        String owner = form.get("owner");
        JSONArray categories = mCatalog.getJSONArray("categories");
        if (code != null) {
            JSONObject item = item(code);
            if (item == null) {
                send(exchange, 404, "text/plain", "No such item");
                return;
            }
            send(exchange, 200, "application/json", new JSONObject()
                    .put("title", item.getString("title")).put("subtitle", item.getString("subtitle"))
                    .put("itemInformation", item.getString("information"))
                    .put("version", item.getString("version")).put("brands", item.getJSONArray("brands"))
                    .toString());
            return;
        }
        JSONArray answer = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (!category.getString("edition").equals(form.get("edition"))) continue;
            JSONArray items = category.getJSONArray("items");
            if (owner == null) {
                answer.put(new JSONObject().put("title", category.getString("title"))
                        .put("itemCount", String.valueOf(items.length())));
            } else if (owner.equals(category.getString("title"))) {
                JSONArray children = new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    children.put(new JSONObject().put("title", item.getString("title"))
                            .put("subtitle", item.getString("subtitle")).put("itemCode", item.getString("code"))
                            .put("version", item.getString("version")).put("itemDescription", "Available"));
                }
                send(exchange, 200, "application/json",
                        new JSONObject().put("title", owner).put("Children", children).toString());
                return;
            }
        }
        if (owner == null) {
            send(exchange, 200, "application/json", answer.toString());
        } else {
            send(exchange, 404, "text/plain", "No such category");
        }
    }

    private void download(HttpExchange exchange, Map<String, String> form, String[] credentials)
            throws Exception {
        String code = form.get("packagecode");
        JSONObject item = item(code);
        if (code != null && code.endsWith(".bulk")) {
            send(exchange, 402, "text/plain", "Unpaid");
        } else if (credentials == null || !mAccounts.containsKey(credentials[0])) {
            send(exchange, 403, "text/plain", "Refused");
        } else if (item == null || !item.getString("version").equals(form.get("version"))) {
            send(exchange, 404, "text/plain", "No such package");
        } else {
            String key = code + "_" + item.getString("version");
            byte[] zip = mPackages.get(key);
            if (zip == null) {
                String outline = new String(resource("packages/" + code + ".txt"), StandardCharsets.UTF_8);
                zip = new PackageBuilder(outline).zip(code, item.getString("version"));
                mPackages.put(key, zip);
            }
            send(exchange, 200, "application/zip", zip);
        }
    }

    private void assets(HttpExchange exchange, JSONObject edition, String file) throws IOException, JSONException {
        String code = edition.getString("code");
        if (file.equals("assets_meta.plist")) {
            send(exchange, 200, "text/xml",
                    "<plist version=\"1.0\"><dict><key>lastModified</key><real>1700000000</real></dict></plist>");
        } else if (file.equals("assets.zip")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("manifest.plist"));
                zip.write(("<plist version=\"1.0\"><dict><key>brandImageFileName</key><string>" + code
                        + ".png</string><key>brandDescription</key><string>" + edition.getString("description")
                        + "</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry(code + ".png"));
                zip.write(resource("assets/" + code + ".png"));
            }
            send(exchange, 200, "application/zip", bytes.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private JSONObject edition(String code) throws JSONException {
        JSONArray editions = mCatalog.getJSONArray("editions");
        for (int i = 0; i < editions.length(); i++) {
            if (editions.getJSONObject(i).getString("code").equals(code)) return editions.getJSONObject(i);
        }
        return null;
    }

    private JSONObject item(String code) throws JSONException {
        JSONArray categories = mCatalog.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray items = categories.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getString("code").equals(code)) return items.getJSONObject(j);
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                    URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return form;
    }

    /** {username, password} from Basic authorization, or null. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.split(":", 2);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = VendorServer.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) throw new IOException("No stub data " + name);
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
