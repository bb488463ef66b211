// Stand-in for the app's PHP backend under /ED/ (the real one can't be had), written from the app's callers.
// JDK only (com.sun.net.httpserver); all data is kept in memory; /ED/uploads/ and /ED/music/ are served
// from DATA_DIR/uploads and DATA_DIR/music. Run: java stubs/BackendStub.java PORT DATA_DIR
// The app's URLs keep their placeholder hosts: point the JVM's proxy at this server
// (http.proxyHost=127.0.0.1, http.proxyPort=PORT); requests are dispatched on the URI path alone.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class BackendStub {

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/BackendStub.java PORT DATA_DIR");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("BackendStub listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a stand-in with empty data on 127.0.0.1:port (0 = any free port). The caller stops it. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        BackendStub stub = new BackendStub(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(8, task -> {
            Thread thread = new Thread(task, "BackendStub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    static class Account {
        String firstName, lastName, email, city, zip, sex, age, username, password, deviceSerial;
        String secretQuestion, secretAnswer, about; // about is never set by any endpoint
        boolean created; // true once add_user has stored it (add_secret_question may come first)
    }

    static class Message {
        String messageId, originator, recipient, messageText, dateTime;
        boolean opened, deleted;
    }

    private final Path dataDir;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> imageTypeRows = new HashSet<>();
    private final List<String[]> logins = new ArrayList<>(); // {username, timeStamp}
    private final List<Message> messages = new ArrayList<>();
    private long lastMessageId = 0;

    BackendStub(Path dataDir) {
        this.dataDir = dataDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/ED/uploads/")) {
                serveFile(exchange, "uploads", path.substring("/ED/uploads/".length()));
            } else if (method.equals("GET") && path.startsWith("/ED/music/")) {
                serveFile(exchange, "music", path.substring("/ED/music/".length()));
            } else if (method.equals("POST") && path.startsWith("/ED/") && path.endsWith(".php")) {
                String name = path.substring("/ED/".length(), path.length() - ".php".length());
                String reply = answer(name, parseForm(exchange.getRequestBody()));
                if (reply == null) {
                    send(exchange, 404, "text/plain; charset=UTF-8", bytes("Not found"));
                } else {
                    String type = reply.startsWith("{") ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8";
                    send(exchange, 200, type, bytes(reply));
                }
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", bytes("Not found"));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=UTF-8", bytes("Error: " + e));
        } finally {
            exchange.close();
        }
    }

    /** The reply to endpoint NAME.php, or null for an unknown endpoint. */
    private synchronized String answer(String name, Map<String, String> form) {
        String username = form.get("username");
        Account known = accounts.get(username);
        if (known != null && !known.created) known = null; // only add_user makes an account visible
        switch (name) {
            case "query_username":
                return "{\"username\":[" + (known == null ? "" : obj("username", known.username)) + "]}";
            case "add_user": {
                Account a = account(username);
                a.firstName = form.get("firstName");
                a.lastName = form.get("lastName");
                a.email = form.get("email");
                a.city = form.get("city");
                a.zip = form.get("zip");
                a.sex = form.get("sex");
                a.age = form.get("age");
                a.password = form.get("password");
                a.deviceSerial = form.get("deviceSerial");
                a.created = true;
                return "OK";
            }
            case "register_image_types":
                imageTypeRows.add(username);
                return "OK";
            case "add_secret_question": {
                Account a = account(form.get("userName"));
                a.secretQuestion = form.get("secretQuestion");
                a.secretAnswer = form.get("secretAnswer");
                return "OK";
            }
            case "query_user":
                return "{\"user\":[" + (known == null ? "" : obj("username", known.username, "password", known.password)) + "]}";
            case "track_login":
                logins.add(new String[] {username, form.get("timeStamp")});
                return "OK";
            case "get_account_info":
                return "{\"info\":[" + (known == null ? "" : obj("firstName", known.firstName, "lastName", known.lastName,
                        "email", known.email, "city", known.city, "age", known.age, "sex", known.sex,
                        "username", known.username, "password", known.password, "secretQuestion", known.secretQuestion,
                        "secretAnswer", known.secretAnswer, "about", known.about)) + "]}";
            case "update_user":
                if (known != null) {
                    known.firstName = form.get("firstName");
                    known.lastName = form.get("lastName");
                    known.email = form.get("email");
                    known.city = form.get("city");
                    known.zip = form.get("zip");
                    known.age = form.get("age");
                    known.password = form.get("password");
                    known.deviceSerial = form.get("deviceSerial");
                }
                return "OK";
            case "get_image_types":
                return "{\"imageTypes\":[" + obj("image1", imageType(1, username), "image2", imageType(2, username),
                        "image3", imageType(3, username), "image4", imageType(4, username), "image5", imageType(5, username)) + "]}";
            case "get_zip":
                return "{\"zip\":[" + (known == null ? "" : obj("zip", known.zip)) + "]}";
            case "get_search_results":
                return "{\"users\":[" + searchResults(form.get("fromAge"), form.get("toAge"), form.get("targetSex")) + "]}";
            case "get_messages": {
                List<String> inbox = new ArrayList<>();
                for (Message m : messages) {
                    if (m.recipient != null && m.recipient.equals(username) && !m.deleted) {
                        inbox.add(obj("messageId", m.messageId, "originator", orEmpty(m.originator),
                                "messageText", orEmpty(m.messageText), "opened", String.valueOf(m.opened),
                                "deleted", String.valueOf(m.deleted), "date_time", m.dateTime));
                    }
                }
                return "{\"messages\":[" + String.join(",", inbox) + "]}";
            }
            case "set_opened":
                for (Message m : messages) {
                    if (m.recipient != null && m.recipient.equals(form.get("userName"))) m.opened = true;
                }
                return "OK";
            case "delete_inbox_message":
                for (Message m : messages) {
                    if (m.messageId.equals(form.get("messageId"))) m.deleted = true;
                }
                return "OK";
            case "send_message": {
                Message m = new Message();
                m.messageId = String.valueOf(++lastMessageId);
                m.originator = form.get("originator");
                m.recipient = form.get("recipient");
                m.messageText = form.get("messageText");
                m.dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                messages.add(m);
                return "OK";
            }
            default:
                return null;
        }
    }

    /** The account record for username, created (not yet visible) when absent. */
    private Account account(String username) {
        return accounts.computeIfAbsent(username, u -> {
            Account a = new Account();
            a.username = u;
            return a;
        });
    }

    private String searchResults(String fromAge, String toAge, String targetSex) {
        List<String> found = new ArrayList<>();
        Integer from = number(fromAge), to = number(toAge);
        if (from == null || to == null) return "";
        for (Account a : accounts.values()) {
            Integer age = number(a.age);
            if (a.created && age != null && from <= age && age <= to && a.sex != null && a.sex.equals(targetSex)) {
                found.add(obj("username", a.username, "firstName", a.firstName, "city", a.city, "age", a.age,
                        "sex", a.sex, "about", a.about, "mainImageType", imageType(1, a.username), "zip", a.zip));
            }
        }
        return String.join(",", found);
    }

    /** ".ext" of the file uploads/POSITION-USERNAME.ext in the data folder, or "null" when there is none. */
    private String imageType(int position, String username) {
        String prefix = position + "-" + username + ".";
        String[] names = dataDir.resolve("uploads").toFile().list();
        if (username == null || names == null) return "null";
        Arrays.sort(names);
        for (String fileName : names) {
            String ext = fileName.substring(Math.min(prefix.length(), fileName.length()));
            if (fileName.startsWith(prefix) && !ext.isEmpty() && !ext.contains(".")) return "." + ext;
        }
        return "null";
    }

    private void serveFile(HttpExchange exchange, String folder, String fileName) throws IOException {
        File file = dataDir.resolve(folder).resolve(fileName.isEmpty() ? "." : fileName).toFile();
        boolean plainName = !fileName.isEmpty() && !fileName.equals(".") && !fileName.equals("..")
                && !fileName.contains("/") && !fileName.contains("\\");
        if (!plainName || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=UTF-8", bytes("Not found"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(fileName);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** A JSON object from alternating names and values; a null value is JSON null. */
    private static String obj(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String value = namesAndValues[i + 1];
            json.append(i == 0 ? "" : ",").append(quote(namesAndValues[i])).append(':').append(value == null ? "null" : quote(value));
        }
        return json.append('}').toString();
    }

    /** A JSON string literal; non-ASCII is written as \\uXXXX because the app reads replies as ISO-8859-1. */
    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
