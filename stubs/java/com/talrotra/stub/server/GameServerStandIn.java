/*
 * Stand-in for the game's web server: the host named by the string resource game_server
 * (res/values/server.xml), which the app reaches over plain HTTP on port 80. It answers what the app
 * asks for, as the app's code reads it: the farm-state API and login, the players-online
 * count, the HTML cache (digest list, its files, its zip and the zip's meta line), the optional
 * content (config.xml, the files it lists, the intro video), the game pages and the payment gateway.
 *
 * Everything it sends comes from a folder of plain files (stubs/server-data):
 *   html/             the HTML cache; its digest list, zip and meta line are computed from it per request
 *   content/          served under /content/
 *   pages/            game pages: /garden is pages/garden.html, /help/gid is pages/help/gid.html, / is pages/start.html
 *   farm_state.json   the farm state for a logged-in player
 *   users.txt         "login password" lines; the login cookie's value is the login
 *   users_online.txt  the players-online count
 * Each answer has Content-Length and closes the connection. Absolute-form request targets
 * ("GET http://localhost/start HTTP/1.1", as the app's proxy sends them) are accepted.
 *
 * Run: java -cp <classes> com.talrotra.stub.server.GameServerStandIn [port [data folder]]
 * (defaults: 80 and stubs/server-data relative to the working directory).
 */
package com.talrotra.stub.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class GameServerStandIn {

    private static final Logger LOG = Logger.getLogger(GameServerStandIn.class.getName());

    /**
     * zipped_cache_base_server is "http://localhost"; these are static_html_cache_bundle_url and
     * static_html_cache_bundle_meta_url of res/values/server.xml.
     */
    private static final String PATH_HTML_CACHE_ZIP = "/static/html_cache.zip";
    private static final String PATH_HTML_CACHE_META = "/static/html_cache.meta";
    private static final String PATH_PAYMENT_GATEWAY = "/api/paymentGateway";

    private static final String AUTH_COOKIE_NAME = "login";
    private static final String HEX = "0123456789abcdef";

    private final int port;
    private final File dataFolder;
    private final File htmlFolder;

    private volatile ServerSocket serverSocket;
    private Thread acceptThread;

    public GameServerStandIn(int port, File dataFolder) {
        this.port = port;
        this.dataFolder = dataFolder;
        this.htmlFolder = new File(dataFolder, "html");
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        final File folder = new File(args.length > 1 ? args[1] : "stubs/server-data");
        final GameServerStandIn server = new GameServerStandIn(port, folder);
        server.start();
        LOG.info("serving " + folder.getAbsolutePath() + " on port " + port);
        server.acceptThread.join();
    }

    public synchronized void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        serverSocket = socket;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptConnections(socket);
            }
        }, "game-server-stand-in:" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.info("failed to close the server socket: " + e.getMessage());
            }
            serverSocket = null;
        }
    }

    private void acceptConnections(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket connection = socket.accept();
                final Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(connection);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOG.info("accept failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * One exchange per connection.
     */
    private void serve(Socket connection) {
        try {
            final InputStream in = new BufferedInputStream(connection.getInputStream());
            final OutputStream out = connection.getOutputStream();
            final String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            final String[] parts = requestLine.split(" ");
            final String method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";

            final Map<String, String> headers = new HashMap<String, String>();
            // Header names are lowercased into one map, so when a header line repeats, as HTTP
            // allows for some fields, only the last value is kept.
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }

            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            // Only a Content-Length body is read; a body sent with chunked transfer coding, which
            // HTTP/1.1 clients may use, is left unread and the handlers see an empty body.
            final byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0; read < body.length; ) {
                final int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }

            // absolute form: "http://host[:port]/path" becomes "/path"
            if (target.startsWith("http://") || target.startsWith("https://")) {
                final int slash = target.indexOf('/', target.indexOf("//") + 2);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            final int query = target.indexOf('?');
            final String path = query < 0 ? target : target.substring(0, query);

            final Reply reply = answer(method, path, headers, body);
            LOG.fine(method + " " + target + " -> " + reply.status);
            out.write(reply.toBytes());
            out.flush();
        } catch (Exception e) {
            LOG.info("failed to serve a request: " + e);
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
                LOG.fine("failed to close a connection: " + e.getMessage());
            }
        }
    }

    /**
     * Apart from the POST-only routes the method is not checked, so a HEAD request gets the full
     * body, whereas HTTP says a reply to HEAD carries none.
     */
    private Reply answer(String method, String path, Map<String, String> headers, byte[] body) throws IOException, NoSuchAlgorithmException {
        final boolean post = "POST".equalsIgnoreCase(method);

        if ("/api/farmStateApi".equals(path)) {
            if (loggedInUser(headers.get("cookie")) == null) {
                return Reply.text(403, "Forbidden", "login needed");
            }
            return Reply.file(new File(dataFolder, "farm_state.json"));
        }
        if (post && "/api/auth".equals(path)) {
            final String user = checkCredentials(body);
            if (user == null) {
                return Reply.text(403, "Forbidden", "wrong login or password");
            }
            return Reply.text(200, "OK", "").header("Set-Cookie", loginCookie(user));
        }
        if (post && "/login".equals(path)) {
            final String user = checkCredentials(body);
            if (user == null) {
                return page(new File(dataFolder, "pages/login.html"));
            }
            return Reply.text(302, "Found", "").header("Location", "/garden").header("Set-Cookie", loginCookie(user));
        }
        if ("/api/usersOnlineCount".equals(path)) {
            return Reply.text(200, "OK", readText(new File(dataFolder, "users_online.txt")).trim());
        }
        if ("/api/staticResourcesDigest".equals(path)) {
            final String list = digestList();
            return Reply.text(200, "OK", list).header("Resources-Digest", md5Hex(list.getBytes(StandardCharsets.UTF_8)));
        }
        if (PATH_HTML_CACHE_META.equals(path)) {
            final List<File> files = new ArrayList<File>();
            listFiles(htmlFolder, files);
            long bytes = 0;
            for (File file : files) {
                bytes += file.length();
            }
            final String digest = md5Hex(digestList().getBytes(StandardCharsets.UTF_8));
            return Reply.text(200, "OK", digest + " " + files.size() + " " + bytes);
        }
        if (PATH_HTML_CACHE_ZIP.equals(path)) {
            return new Reply(200, "OK", "application/zip", zipHtmlFolder());
        }
        if (post && PATH_PAYMENT_GATEWAY.equals(path)) {
            LOG.info("payment gateway: " + headers.get("x-talrotra-digest") + " " + new String(body, StandardCharsets.UTF_8));
            return new Reply(200, "OK", "application/json", "[]".getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/content/")) {
            return Reply.file(inside(new File(dataFolder, "content"), path.substring("/content".length())));
        }
        final File cached = inside(htmlFolder, path);
        if (cached != null && cached.isFile()) {
            return Reply.file(cached);
        }
        return page(inside(new File(dataFolder, "pages"), ("/".equals(path) ? "/start" : path) + ".html"));
    }

    /**
     * A game page carries the HTML cache's digest, as the app's proxy compares it with the stored one.
     */
    private Reply page(File file) throws IOException, NoSuchAlgorithmException {
        final Reply reply = Reply.file(file);
        if (reply.status == 200) {
            reply.header("Resources-Digest", md5Hex(digestList().getBytes(StandardCharsets.UTF_8)));
        }
        return reply;
    }

    private static String loginCookie(String user) {
        return AUTH_COOKIE_NAME + "=" + user + "; Path=/";
    }

    /**
     * The login whose name the login cookie holds, or null.
     */
    private String loggedInUser(String cookieHeader) throws IOException {
        if (cookieHeader == null) {
            return null;
        }
        for (String cookie : cookieHeader.split(";")) {
            final String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && AUTH_COOKIE_NAME.equals(pair[0]) && users().containsKey(pair[1])) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * The login of a form body "login=...&password=..." that matches users.txt, or null.
     */
    private String checkCredentials(byte[] body) throws IOException {
        final Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            final String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(urlDecode(nameValue[0]), urlDecode(nameValue[1]));
            }
        }
        final String login = form.get("login");
        final String password = users().get(login);
        return password != null && password.equals(form.get("password")) ? login : null;
    }

    private Map<String, String> users() throws IOException {
        final Map<String, String> users = new HashMap<String, String>();
        for (String line : readText(new File(dataFolder, "users.txt")).split("\n")) {
            final String[] loginPassword = line.trim().split("\\s+");
            if (loginPassword.length == 2) {
                users.put(loginPassword[0], loginPassword[1]);
            }
        }
        return users;
    }

    /**
     * One "/relative/path md5" line per file of the HTML folder, in path order.
     */
    private String digestList() throws IOException, NoSuchAlgorithmException {
        final List<File> files = new ArrayList<File>();
        listFiles(htmlFolder, files);
        final StringBuilder list = new StringBuilder();
        for (File file : files) {
            list.append(relativePath(file)).append(' ').append(md5Hex(Files.readAllBytes(file.toPath()))).append('\n');
        }
        return list.toString();
    }

    /**
     * Every directory gets its own entry ("dir/") before the entries inside it.
     */
    private byte[] zipHtmlFolder() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, htmlFolder);
        zip.close();
        return bytes.toByteArray();
    }

    private void addToZip(ZipOutputStream zip, File folder) throws IOException {
        for (File child : sortedChildren(folder)) {
            final String name = relativePath(child).substring(1);
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                addToZip(zip, child);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void listFiles(File folder, List<File> files) {
        for (File child : sortedChildren(folder)) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private static File[] sortedChildren(File folder) {
        final File[] children = folder.listFiles();
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children);
        return children;
    }

    /**
     * The path below the HTML folder with a leading '/', e.g. "/rich-client-stuff/server_api.ver".
     */
    private String relativePath(File file) {
        return file.getPath().substring(htmlFolder.getPath().length()).replace(File.separatorChar, '/');
    }

    /**
     * The file at relativePath under folder, or null when the path leads out of it.
     */
    private static File inside(File folder, String relativePath) throws IOException {
        final File file = new File(folder, relativePath);
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
    }

    private static String md5Hex(byte[] data) throws NoSuchAlgorithmException {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt(b & 0x0F));
        }
        return hex.toString();
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String urlDecode(String value) throws UnsupportedEncodingException {
        return URLDecoder.decode(value, "UTF-8");
    }

    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static final class Reply {
        final int status;
        final String reason;
        final byte[] body;
        final StringBuilder headers = new StringBuilder();

        Reply(int status, String reason, String contentType, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.body = body;
            header("Content-Type", contentType);
        }

        static Reply text(int status, String reason, String text) {
            return new Reply(status, reason, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply file(File file) throws IOException {
            if (file == null || !file.isFile()) {
                return text(404, "Not Found", "not found");
            }
            return new Reply(200, "OK", contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }

        Reply header(String name, String value) {
            headers.append(name).append(": ").append(value).append("\r\n");
            return this;
        }

        byte[] toBytes() throws IOException {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(("HTTP/1.1 " + status + " " + reason + "\r\n" + headers
                    + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            bytes.write(body);
            return bytes.toByteArray();
        }

        private static String contentType(String name) {
            final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if ("html".equals(extension)) return "text/html; charset=utf-8";
            if ("js".equals(extension)) return "application/javascript";
            if ("css".equals(extension)) return "text/css";
            if ("json".equals(extension)) return "application/json";
            if ("xml".equals(extension)) return "text/xml; charset=utf-8";
            if ("txt".equals(extension) || "ver".equals(extension)) return "text/plain; charset=utf-8";
            if ("png".equals(extension)) return "image/png";
            if ("mp3".equals(extension)) return "audio/mpeg";
            if ("mp4".equals(extension)) return "video/mp4";
            return "application/octet-stream";
        }
    }
}
