/*
 * Sends one request to the myDATA delivery-note service over HTTPS and returns the raw status code
 * and body. Callers go through the Transport interface, so any other Transport can stand in for
 * HTTPS. HTTPS checks the credentials and the path, then picks the test or production base URL
 * from AadeProtocol. It posts the XML when there is some and reads the reply up to a size cap.
 */
package gr.telvitia.digitaldelivery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public final class AadeClient {
    /**
     * Each call sends one request. xml is null for a body-less GET such as the status query, and
     * path is appended to the chosen base URL.
     */
    public interface Transport {
        Reply request(boolean production, String userId, String subscriptionKey, String path, String xml) throws Exception;
    }

    public static final class Reply {
        public final int code;
        public final String body;
        public Reply(int code, String body) { this.code = code; this.body = body; }
    }

    public static final Transport HTTPS = (production, userId, subscriptionKey, path, xml) -> {
        // Empty credentials are refused, and a CR or LF in either header value is refused so it
        // cannot split the request headers.
        if (userId.isEmpty() || subscriptionKey.isEmpty()
                || userId.contains("\n") || userId.contains("\r")
                || subscriptionKey.contains("\n") || subscriptionKey.contains("\r"))
            throw new IllegalArgumentException("Έλεγξε τα στοιχεία σύνδεσης myDATA.");
        // Only the status query with its query string and the three submission method names are
        // accepted as paths, so the final URL stays under the chosen base.
        if (!path.startsWith("GetDeliveryNoteStatus?") && !path.equals("RegisterTransfer")
                && !path.equals("ConfirmDeliveryOutcome") && !path.equals("RejectDeliveryNote"))
            throw new IllegalArgumentException("Μέθοδος");
        URL url = new URL((production ? AadeProtocol.PROD : AadeProtocol.TEST) + path);
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(25000);
        // Redirects are not followed, so a 3xx reply is returned as is with its code.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("aade-user-id", userId);
        c.setRequestProperty("ocp-apim-subscription-key", subscriptionKey);
        c.setRequestProperty("Accept", "application/xml");
        c.setRequestProperty("User-Agent", "Telvitia-DigitalDelivery/0.1.5");
        try {
            // A non-null xml makes this a POST; otherwise the default GET is sent with no body.
            if (xml != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
                byte[] payload = xml.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends the known byte count as Content-Length instead of
                // buffering, and it has to be set before the output stream is opened.
                c.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = c.getOutputStream()) { out.write(payload); }
            }
            int code = c.getResponseCode();
            // Codes 400 and up carry their body on the error stream, which may be null, so a
            // missing body becomes an empty string.
            InputStream stream = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (stream != null) try (InputStream in = stream) {
                byte[] block = new byte[4096]; int count;
                while ((count = in.read(block)) != -1) {
                    // Reading fails with an IOException once the body would pass 2,000,000 bytes;
                    // for example, at 1,998,000 bytes already read, a further full 4,096-byte
                    // block throws.
                    if (out.size() + count > 2_000_000) throw new IOException("Υπερβολικά μεγάλη απάντηση ΑΑΔΕ.");
                    out.write(block, 0, count);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares, and disconnect in
            // finally runs both on return and on exception.
            return new Reply(code, new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally { c.disconnect(); }
    };
}
