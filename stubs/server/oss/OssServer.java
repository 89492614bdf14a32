// Stand-in for the OSS service, which can't be had here. It stores each PUT object's body under
// <folder>/<bucket>/<objectKey> (path-style URLs), answers 200 with an ETag, and runs an x-oss-callback:
// it POSTs callbackBody to callbackUrl and answers with what the callback answered. No signature is checked.
// Run: java stubs/server/oss/OssServer.java <port> <folder>
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class OssServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("OSS stand-in at http://127.0.0.1:" + args[0] + ", storing under " + args[1]);
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                put(exchange, folder);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void put(HttpExchange exchange, Path folder) throws Exception {
        // Only PUT is served, unlike OSS, which also answers GET, HEAD and DELETE on objects.
        if (!exchange.getRequestMethod().equals("PUT")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Path object = folder.resolve(URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), UTF_8));
        Files.createDirectories(object.getParent());
        Files.write(object, body);
        System.out.println("stored " + object + " (" + body.length + " bytes)");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
        exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().withUpperCase().formatHex(md5) + "\"");
        String callback = exchange.getRequestHeaders().getFirst("x-oss-callback");
        if (callback == null) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        String json = new String(Base64.getDecoder().decode(callback), UTF_8);
        HttpURLConnection post = (HttpURLConnection) new URL(field(json, "callbackUrl")).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", field(json, "callbackBodyType"));
        // callbackBody is posted as written, with no ${bucket}, ${object}, ${etag} or other
        // variables filled in; OSS substitutes these system variables, and x-oss-callback-var
        // ones, before posting.
        post.getOutputStream().write(field(json, "callbackBody").getBytes(UTF_8));
        int status = post.getResponseCode();
        byte[] answer = (status < 400 ? post.getInputStream() : post.getErrorStream()).readAllBytes();
        System.out.println("callback answered " + status);
        exchange.getResponseHeaders().set("Content-Type", Objects.requireNonNullElse(post.getContentType(), "text/plain"));
        // The callback's status and body are relayed unchanged; OSS instead answers 203 with a
        // CallbackFailed error when the callback fails.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
    }

    /** A string field of the callback's JSON, unescaped. */
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!match.find()) {
            throw new IllegalArgumentException("x-oss-callback has no " + name);
        }
        String escaped = match.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\') {
                c = escaped.charAt(++i);
                switch (c) {
                    case 'b' -> c = '\b';
                    case 'f' -> c = '\f';
                    case 'n' -> c = '\n';
                    case 'r' -> c = '\r';
                    case 't' -> c = '\t';
                    case 'u' -> {
                        c = (char) Integer.parseInt(escaped.substring(i + 1, i + 5), 16);
                        i += 4;
                    }
                    default -> { }
                }
            }
            value.append(c);
        }
        return value.toString();
    }
}
