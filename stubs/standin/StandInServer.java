/*
 * Stand-in for the tax authority's myDATA delivery-note API and for the vendor's update feed: a
 * small HTTPS server on 127.0.0.1:443, not the real services. The JVM's hosts file points
 * mydataapidev.aade.gr, mydatapi.aade.gr and www.vendor.example here, and its trust store holds
 * the certificate that the build makes, whose key store this server uses. State lives in memory.
 */
package standin;

import static gr.telvitia.digitaldelivery.AadeProtocol.parse;
import static gr.telvitia.digitaldelivery.AadeProtocol.value;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

public final class StandInServer {
    private static final String FEED = "/images/digital/update.json", APK = "/images/digital/update.apk";
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<String, Note> notes = new HashMap<>();
    private final HttpsServer server;
    private long lastMark = 400100000000L;
    private String feed;
    /** The bytes that the update's apkUrl serves. */
    public volatile byte[] apk;

    private static final class Note {
        String qr, mark, recipient, dispatch; int status = 1;
        final List<String> events = new ArrayList<>();
    }

    /** Starts the server with the accounts and notes of a data file such as stubs/mydata.txt. */
    public static StandInServer start(Path data) throws Exception { return new StandInServer(data); }

    private StandInServer(Path data) throws Exception {
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account")) accounts.put(f[1], new String[]{f[2], f[3]});
            else if (f[0].equals("note")) {
                Note n = new Note(); n.qr = f[1]; n.mark = f[2]; n.recipient = f[3]; n.dispatch = f[4];
                notes.put(n.qr, n);
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** TLS with the build's stand-in certificate, the one that the JVM's trust store holds. */
    public static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Publishes an update: the feed names it with the SHA-256 of its bytes, and apkUrl serves them. */
    public void publish(Path file, long versionCode, String versionName, int minSdk, String notes) throws Exception {
        apk = Files.readAllBytes(file);
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format("%02x", b));
        feed = "{\"versionCode\":" + versionCode + ",\"versionName\":" + json(versionName)
                + ",\"apkUrl\":\"https://www.vendor.example" + APK + "\",\"sha256\":\"" + digest
                + "\",\"notes\":" + json(notes) + ",\"packageName\":\"gr.telvitia.digitaldelivery\",\"minSdk\":" + minSdk + "}";
    }

    private static String json(String v) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : v.toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return out.append('"').toString();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().replaceFirst("^/myDATA/", "/");
            if (path.equals(FEED)) reply(x, feed == null ? 404 : 200, feed == null ? "" : feed, "application/json");
            else if (path.equals(APK) && apk != null) reply(x, 200, apk, "application/vnd.android.package-archive");
            else synchronized (this) { mydata(x, path); }
        } finally { x.close(); }
    }

    private void mydata(HttpExchange x, String path) throws IOException {
        String user = x.getRequestHeaders().getFirst("aade-user-id");
        String[] account = user == null ? null : accounts.get(user);
        if (account == null || !account[0].equals(x.getRequestHeaders().getFirst("ocp-apim-subscription-key"))) {
            reply(x, 401, "<error>Access denied</error>", "application/xml"); return;
        }
        String vat = account[1];
        if (path.equals("/GetDeliveryNoteStatus") && x.getRequestMethod().equals("GET")) {
            String query = x.getRequestURI().getRawQuery();
            Note n = query != null && query.startsWith("qrUrl=") ? notes.get(URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8)) : null;
            if (n == null) { reply(x, 404, "<error>Delivery note not found</error>", "application/xml"); return; }
            reply(x, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GetDeliveryNoteStatusResponse><status>" + n.status
                    + "</status><invoiceMark>" + n.mark + "</invoiceMark><dispatchTimestamp>" + n.dispatch
                    + "</dispatchTimestamp>" + String.join("", n.events) + "</GetDeliveryNoteStatusResponse>", "application/xml");
            return;
        }
        String[] method = {"/RegisterTransfer", "Transport", "transferMark", "/ConfirmDeliveryOutcome", "ConfirmDeliveryOutcomeRequest",
                "deliveryOutcomeMark", "/RejectDeliveryNote", "RejectDeliveryNoteRequest", "rejectMark"};
        int m = 0;
        while (m < method.length && !method[m].equals(path)) m += 3;
        if (m == method.length || !x.getRequestMethod().equals("POST")) { reply(x, 404, "", "text/plain"); return; }
        Element doc;
        try {
            doc = parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getDocumentElement();
        } catch (Exception e) { reply(x, 200, response("XMLSyntaxError", "<errors><error><message>Malformed XML</message></error></errors>"), "application/xml"); return; }
        String error = apply(doc, path.substring(1), method[m + 1], vat, method[m + 2]);
        reply(x, 200, error.startsWith("<") ? response("Success", error) : response("ValidationError", "<errors><error><message>" + error + "</message></error></errors>"), "application/xml");
    }

    /** Checks the request against the note and the caller, applies it and returns its mark element, or the refusal. */
    private String apply(Element doc, String event, String root, String vat, String markName) {
        if (!doc.getLocalName().equals(root)) return "Unexpected root element " + doc.getLocalName();
        Note n = notes.get(value(doc, "qrUrl"));
        if (n == null) return "Unknown delivery note";
        if (n.status == 8 || n.status == 4 || n.status == 2) return "No action allowed on a completed, rejected or cancelled note";
        String outcome = "";
        if (event.equals("RegisterTransfer")) {
            String vehicle = value(doc, "vehicleNumber"), type = value(doc, "transportType");
            if (vehicle.isEmpty() || vehicle.length() > 50) return "Invalid vehicleNumber";
            if (!type.matches("[1-7]")) return "Invalid transportType";
            if (!value(doc, "carrierVatNumber").equals(vat)) return "carrierVatNumber differs from the caller's VAT";
            if (n.status != 1 && n.status != 3) return "Transfer not allowed in the note's status";
            n.status = 3;
        } else if (event.equals("ConfirmDeliveryOutcome")) {
            outcome = value(doc, "outcome");
            if (!outcome.matches("FULL|PARTIAL|NONE")) return "Invalid outcome";
            n.status = vat.equals(n.recipient) ? 8 : outcome.equals("NONE") ? 7 : 5;
        } else {
            if (!vat.equals(n.recipient)) return "Only the recipient may reject the note";
            if (value(doc, "rejectionReason").length() > 150) return "Invalid rejectionReason";
            n.status = 4;
        }
        String mark = Long.toString(++lastMark);
        n.events.add("<lifecycleHistory><eventTimestamp>" + java.time.LocalDateTime.now().withNano(0) + "</eventTimestamp><eventType>" + event
                + "</eventType><actorVat>" + vat + "</actorVat><mark>" + mark + "</mark><outcome>" + outcome + "</outcome></lifecycleHistory>");
        return "<" + markName + ">" + mark + "</" + markName + ">";
    }

    private static String response(String code, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseDoc><response><index>1</index><statusCode>" + code + "</statusCode>" + body + "</response></ResponseDoc>";
    }

    private static void reply(HttpExchange x, int code, String body, String type) throws IOException { reply(x, code, body.getBytes(StandardCharsets.UTF_8), type); }

    private static void reply(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
