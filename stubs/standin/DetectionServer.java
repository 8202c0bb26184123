/*
 * Stand-in for the remote detection and report service that the app calls at
 * https://api.service.example/api/ and https://spamfilter.example/api/ (detect.php, reports.php).
 * It is a small HTTPS server on 127.0.0.1:443 (OkHttp's mockwebserver); the JVM's hosts file
 * setting (-Djdk.net.hosts.file=stubs/hosts) points both names at it, and it serves the key and
 * certificate (alias "standin", made by the build's keytool step) of the PKCS12 store that
 * -Djavax.net.ssl.trustStore names, so the JVM trusts it.
 *
 * Its rule: a posted message is spam when its text, lower-cased, holds a link ("http://",
 * "https://", "www.") or one of KEYWORDS, or when its sender's last ten digits were reported
 * before (a caller screened on "[incoming call]" is judged that way); the answer is {"spam":
 * true|false, "category": "link"|"keyword"|"reported"|"clean"}. Each report posted to reports.php
 * is recorded in `reports`.
 */
package standin;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class DetectionServer extends okhttp3.mockwebserver.Dispatcher {
    public static final String[] KEYWORDS = {"winner", "prize", "claim", "gift card", "free money",
            "loan", "crypto", "verify your account", "urgent"};

    public final MockWebServer server = new MockWebServer();
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> detections = new CopyOnWriteArrayList<>();

    public static String lastTen(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 10));
    }

    public JSONObject judge(String sender, String message) throws Exception {
        String text = message.toLowerCase();
        String category = "clean";
        if (text.contains("http://") || text.contains("https://") || text.contains("www.")) {
            category = "link";
        } else {
            for (String keyword : KEYWORDS) if (text.contains(keyword)) category = "keyword";
        }
        for (JSONObject report : reports) {
            if (category.equals("clean") && lastTen(report.optString("sender")).equals(lastTen(sender))) category = "reported";
        }
        return new JSONObject().put("spam", !category.equals("clean")).put("category", category);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (request.getPath().equals("/api/detect.php")) {
                detections.add(body);
                return new MockResponse().setBody(judge(body.optString("sender"), body.optString("message")).toString());
            }
            if (request.getPath().equals("/api/reports.php")) {
                reports.add(body);
                return new MockResponse().setBody("{\"ok\":true}");
            }
            return new MockResponse().setResponseCode(404);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    /** Serves on 127.0.0.1:443 with the certificate of the JVM's trust store. */
    public DetectionServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("standin");
        HeldCertificate held = new HeldCertificate(
                new KeyPair(certificate.getPublicKey(), (PrivateKey) store.getKey("standin", password)), certificate);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build()
                .sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return this;
    }

    public void stop() throws Exception {
        server.shutdown();
    }
}
