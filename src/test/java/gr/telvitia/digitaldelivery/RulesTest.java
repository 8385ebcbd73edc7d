package gr.telvitia.digitaldelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

public class RulesTest extends Screens {
    private static final String DIGEST = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", PKG = "gr.telvitia.digitaldelivery";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void vatChecksum() {
        assertTrue(AadeProtocol.vat("123456783") && AadeProtocol.vat("094014201"));
        for (String bad : new String[]{"123456789", "000000000", "12345678", "12345678a"}) assertFalse(bad, AadeProtocol.vat(bad));
    }

    @Test public void xmlEscapesMarkupAndRefusesControlCharacters() {
        assertEquals("&amp;lt; &lt;&gt;&quot;&apos;\t", AadeProtocol.xml("&lt; <>\"'\t"));
        assertThrows(IllegalArgumentException.class, () -> AadeProtocol.xml("a\u0001"));
    }

    @Test public void actionsCheckTheirFields() {
        assertTrue(AadeProtocol.transfer(QR, " Α<1 ", 7, "123456783").contains("<vehicleNumber>Α&lt;1</vehicleNumber><transportType>7</transportType><carrierVatNumber>123456783<"));
        for (Runnable bad : new Runnable[]{() -> AadeProtocol.transfer(QR, " ", 1, "123456783"), () -> AadeProtocol.transfer(QR, "x".repeat(51), 1, "123456783"),
                () -> AadeProtocol.transfer(QR, "ΙΚΥ", 0, "123456783"), () -> AadeProtocol.transfer(QR, "ΙΚΥ", 8, "123456783"),
                () -> AadeProtocol.transfer(QR, "ΙΚΥ", 1, "123456789"), () -> AadeProtocol.transfer("http://a.gr/x", "ΙΚΥ", 1, "123456783"),
                () -> AadeProtocol.outcome(QR, "ALL", false), () -> AadeProtocol.reject(QR, "x".repeat(151))})
            assertThrows(IllegalArgumentException.class, bad::run);
        assertTrue(AadeProtocol.outcome(QR, "PARTIAL", true).endsWith("<outcome>PARTIAL</outcome><deliveredWithoutRecipient>true</deliveredWithoutRecipient></ConfirmDeliveryOutcomeRequest>"));
        assertFalse(AadeProtocol.outcome(QR, "NONE", false).contains("deliveredWithoutRecipient"));
        assertFalse(AadeProtocol.reject(QR, "").contains("rejectionReason"));
        assertTrue(AadeProtocol.reject(QR, "x".repeat(150)).contains("<rejectionReason>x"));
    }

    @Test public void statusIsParsedAndMapped() throws Exception {
        AadeProtocol.Status s = AadeProtocol.status("<GetDeliveryNoteStatusResponse xmlns=\"urn:x\"><status>3</status><invoiceMark>400</invoiceMark><dispatchTimestamp>T</dispatchTimestamp>"
                + "<lifecycleHistory><eventTimestamp>E</eventTimestamp><eventType>RegisterTransfer</eventType><actorVat>123456783</actorVat><mark>401</mark></lifecycleHistory></GetDeliveryNoteStatusResponse>");
        assertEquals("InTransit 400 T", s.state + " " + s.mark + " " + s.dispatch);
        assertEquals("E\nΈναρξη / Μεταφόρτωση · ΑΦΜ 123456783\nMARK: 401", s.events.get(0));
        assertEquals("6", AadeProtocol.status("<GetDeliveryNoteStatusResponse><status>6</status><invoiceMark>1</invoiceMark></GetDeliveryNoteStatusResponse>").state);
        for (String bad : new String[]{"<GetDeliveryNoteStatusResponse><status>1</status></GetDeliveryNoteStatusResponse>", "<ResponseDoc><status>1</status><invoiceMark>1</invoiceMark></ResponseDoc>",
                "<!DOCTYPE x [<!ENTITY e \"1\">]><GetDeliveryNoteStatusResponse><status>&e;</status><invoiceMark>1</invoiceMark></GetDeliveryNoteStatusResponse>"})
            assertThrows(IllegalArgumentException.class, () -> AadeProtocol.status(bad));
    }

    @Test public void submissionIsSuccessDefiniteErrorOrNeedsACheck() throws Exception {
        String r = "<ResponseDoc><response><statusCode>%s</statusCode><transferMark>%s</transferMark></response></ResponseDoc>";
        AadeProtocol.Submission ok = AadeProtocol.submission(String.format(r, "Success", "4001"), "transferMark");
        assertTrue(ok.success && ok.detail.equals("Επιβεβαιώθηκε από ΑΑΔΕ. MARK: 4001"));
        for (String code : new String[]{"ValidationError", "XMLSyntaxError"}) assertTrue(AadeProtocol.submission(String.format(r, code, ""), "transferMark").definiteError);
        for (String unsure : new String[]{String.format(r, "Success", "0"), String.format(r, "TechnicalError", ""), "<ResponseDoc><response/><response/></ResponseDoc>", "<Other/>"}) {
            AadeProtocol.Submission s = AadeProtocol.submission(unsure, "transferMark");
            assertFalse(unsure, s.success || s.definiteError);
        }
    }

    @Test public void clientChecksCredentialsAndEndpointAndReadsErrorBodies() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> AadeClient.HTTPS.request(false, "", "k", "RegisterTransfer", ""));
        assertThrows(IllegalArgumentException.class, () -> AadeClient.HTTPS.request(false, "u", "k\r\nX: 1", "RegisterTransfer", ""));
        assertThrows(IllegalArgumentException.class, () -> AadeClient.HTTPS.request(false, "u", "k", "CancelDeliveryNote", ""));
        AadeClient.Reply denied = AadeClient.HTTPS.request(true, "sender-user", "wrong", AadeProtocol.statusPath(QR), null);
        assertEquals("401 <error>Access denied</error>", denied.code + " " + denied.body);
    }

    @Test public void unknownActionBlocksOnlyItsScopeAndQr() {
        Journal j = new Journal(context);
        j.scan("A/test", QR, "READ");
        assertFalse(j.blocked("A/test", QR));
        long id = j.begin("A/test", QR, "RegisterTransfer", "send");
        assertThrows(IllegalStateException.class, () -> j.begin("A/test", QR, "RejectDeliveryNote", "again"));
        assertFalse(j.blocked("A/production", QR) || j.blocked("A/test", QR + "2"));
        j.begin("B/test", QR, "RegisterTransfer", "other");
        j.finish(id, "SUCCESS", "done");
        assertFalse(j.blocked("A/test", QR));
        assertEquals("RegisterTransfer GetDeliveryNoteStatus", j.rows("A/test").get(0).method + " " + j.rows("A/test").get(1).method);
        assertEquals(2, j.rows("A/test").size());
    }

    @Test public void updateSpecRules() throws Exception {
        UpdateSpec spec = new UpdateSpec(16, "0.1.6", "https://www.vendor.example/u.apk", DIGEST.toUpperCase(), null, PKG, 26);
        assertEquals(DIGEST + " ", spec.sha256 + " " + spec.notes);
        assertTrue(spec.newerThan(15, 26));
        assertFalse(spec.newerThan(16, 26) || spec.newerThan(15, 25));
        for (Runnable bad : new Runnable[]{() -> new UpdateSpec(0, "0.1.6", spec.apkUrl, DIGEST, "", PKG, 24), () -> new UpdateSpec(16, " ", spec.apkUrl, DIGEST, "", PKG, 24),
                () -> new UpdateSpec(16, "0.1.6", spec.apkUrl, DIGEST, "", PKG, 23), () -> new UpdateSpec(16, "0.1.6", "http://www.vendor.example/u.apk", DIGEST, "", PKG, 24),
                () -> new UpdateSpec(16, "0.1.6", "https://u@www.vendor.example/u.apk", DIGEST, "", PKG, 24), () -> new UpdateSpec(16, "0.1.6", spec.apkUrl, "abc", "", PKG, 24),
                () -> new UpdateSpec(16, "0.1.6", spec.apkUrl, DIGEST, "", "other.app", 24)})
            assertThrows(IllegalArgumentException.class, bad::run);
        File abc = File.createTempFile("abc", ".apk");
        Files.write(abc.toPath(), "abc".getBytes());
        assertEquals(DIGEST, UpdateSpec.digest(abc));
        spec.verifyDigest(abc);
        Files.write(abc.toPath(), "abd".getBytes());
        assertThrows(IOException.class, () -> spec.verifyDigest(abc));
    }

    @Test public void updateChecksAreThrottledAndBounded() throws Exception {
        UpdateManager updater = new UpdateManager(context);
        assertTrue(updater.due());
        updater.prefs().edit().putLong("lastAttempt", System.currentTimeMillis() - 5 * 3600_000L).putLong("lastCheck", 1).apply();
        assertFalse(updater.due());
        updater.configure("https://www.vendor.example/other.json", true);
        assertTrue(updater.due() && updater.prefs().getLong("lastCheck", 0) == 0);
        updater.configure(updater.feed(), false);
        assertFalse(updater.due());
        Path big = Files.createTempFile("update", ".apk");
        server.publish(big, 16, "0.1.6", 24, "x".repeat(130 * 1024));
        assertThrows(IOException.class, () -> updater.check(UpdateManager.DEFAULT_FEED));
        assertTrue(updater.prefs().getLong("lastAttempt", 0) > 0);
    }

    @Test public void shortDownloadIsRefused() throws Exception {
        try (SSLServerSocket socket = (SSLServerSocket) StandInServer.tls().getServerSocketFactory().createServerSocket(8443, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket c = socket.accept()) {
                    c.getInputStream().read(new byte[8192]);
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\nabc".getBytes());
                } catch (IOException e) { }
            }).start();
            UpdateSpec spec = new UpdateSpec(16, "0.1.6", "https://www.vendor.example:8443/u.apk", DIGEST, "", PKG, 24);
            assertEquals("Η λήψη δεν ολοκληρώθηκε.", assertThrows(IOException.class, () -> new UpdateManager(context).download(spec, p -> { })).getMessage());
        }
        assertFalse(new File(context.getCacheDir(), "updates/update.part").exists());
    }
}
