// Stand-in for the update server, for the tests and the example: JDK classes only, bound to loopback.
// Started with a bundle zip and its version, it answers a POST whose "sign" holds by the library's rule
// with {"code":"1","data": DES/Base64 of {"md5","version","url"}} ({"code":"0"} otherwise), and serves
// the zip at that url.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {
    // Shared with the library: the signing keys that "r" picks from, and the DES key of "data".
    private static final String[] KEYS = { "q7Lm2xVa", "Zk4pR9wE", "c3Nf8TyH", "Uj6bW1sD" };
    private static final byte[] DES_KEY = "kpRnUp16".getBytes(UTF_8);

    private final HttpServer server;
    private final byte[] zip;
    private final String version;

    public UpdateServer(File zip, String version) throws IOException {
        this.zip = Files.readAllBytes(zip.toPath());
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The update URL to save with CodePushParamUtil.initParam. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = zip;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                body = answer(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String form) throws GeneralSecurityException {
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        String sign = params.remove("sign");
        String r = params.getOrDefault("r", "");
        StringBuilder joined = new StringBuilder();
        for (String value : params.values()) {
            joined.append(value);
        }
        if (!r.matches("\\d") || Integer.parseInt(r) >= KEYS.length || !md5((joined + KEYS[Integer.parseInt(r)]).getBytes(UTF_8)).equals(sign)) {
            return "{\"code\":\"0\"}";
        }
        String data = String.format("{\"md5\":\"%s\",\"version\":\"%s\",\"url\":\"%s\"}", md5(zip), version, url().replace("/update", "/bundle.zip"));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
        return "{\"code\":\"1\",\"data\":\"" + Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(UTF_8))) + "\"}";
    }

    private static String md5(byte[] bytes) throws GeneralSecurityException {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
