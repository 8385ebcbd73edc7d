package gr.telvitia.digitaldelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;

import java.nio.file.Paths;

import org.junit.Test;

import standin.StandInServer;

public class NoteTest extends Screens {
    private static final String ROLE = "Τι θέλεις να κάνεις;", CARRIER = "Αποστολέας / Μεταφορέας";

    private String state() {
        click("Ανανέωση κατάστασης ΑΑΔΕ");
        String t = texts();
        return t.substring(t.indexOf("Έλεγχος δελτίου\n") + 16, t.indexOf("\nΣτοιχεία διακίνησης"));
    }
    private void transfer() {
        click("Έναρξη / Μεταφόρτωση"); type("Αριθμός μεταφορικού μέσου", "ΙΚΥ 1234"); send();
    }

    @Test public void linkEntryOpensTheRoleScreen() throws Exception {
        profile(false, false); launch();
        click("Scanner / Σύνδεσμος QR");
        type("Σύνδεσμος QR", QR).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(texts().contains(ROLE));
        for (String bad : new String[]{"http://mydataapidev.aade.gr/dn/AB12CD34", ""}) {
            open(bad, null);
            assertTrue(alert().contains("HTTPS"));
            assertFalse(texts().contains(ROLE));
        }
    }

    @Test public void roleOpensTheNoteAndCanChange() throws Exception {
        profile(false, false); launch();
        open(QR, "Παραλήπτης");
        assertTrue(texts().contains("Ρόλος σε αυτό το δελτίο: Παραλήπτης\n") && texts().contains("Ολική απόρριψη"));
        click("Αλλαγή ρόλου"); click(CARRIER);
        assertTrue(texts().contains("Ρόλος σε αυτό το δελτίο: " + CARRIER) && texts().contains("Αποτυχία παράδοσης"));
    }

    @Test public void statusShowsTheNoteAndIsJournalled() throws Exception {
        profile(false, false); launch();
        open(QR, CARRIER);
        String t = texts();
        assertTrue(t, t.contains("Έχει εκδοθεί\nΣτοιχεία διακίνησης\nMARK δελτίου: 400000001234\nΕκκίνηση: 2026-12-18T08:30:00"));
        assertFalse(t.contains("Ιστορικό ΑΑΔΕ"));
        transfer(); alert(); state();
        assertTrue(texts().contains("Ιστορικό ΑΑΔΕ\n") && texts().contains("Έναρξη / Μεταφόρτωση · ΑΦΜ 123456783"));
        click("Ιστορικό");
        assertTrue(texts().contains("Έλεγχος κατάστασης\n"));
    }

    @Test public void wrongKeyShowsTheRefusalWithoutCredentials() throws Exception {
        profile(false, false, "wrong-key"); launch(); open(QR, CARRIER);
        String message = alert();
        assertTrue(message, message.contains("(401)"));
        assertFalse(message.contains("wrong-key") || message.contains("sender-user"));
    }

    @Test public void transferIsConfirmedAndPutsTheNoteInTransit() throws Exception {
        profile(false, false); launch(); open(QR, CARRIER);
        click("Έναρξη / Μεταφόρτωση"); type("Αριθμός μεταφορικού μέσου", " "); click("Συνέχεια");
        assertTrue(alert().contains("Έλεγξε το μεταφορικό μέσο"));
        click("Πίσω");
        assertEquals("Έχει εκδοθεί", state());
        transfer();
        assertTrue(alert().contains("Επιβεβαιώθηκε από ΑΑΔΕ. MARK: 4001"));
        assertEquals("Σε διακίνηση", state());
    }

    @Test public void outcomesFollowTheActor() throws Exception {
        profile(false, false); launch(); open(QR, CARRIER);
        click("Πλήρης παράδοση");
        ((CheckBox) find("Παράδοση χωρίς παρουσία παραλήπτη")).setChecked(true);
        send(); alert();
        assertEquals("Δηλώθηκε παράδοση από μεταφορέα", state());
        open("https://mydataapidev.aade.gr/dn/EF56GH78", CARRIER);
        click("Αποτυχία παράδοσης"); send(); alert();
        assertEquals("Αποτυχία παράδοσης", state());
        profile(true, false); launch(); open(QR, "Παραλήπτης");
        click("Επιβεβαίωση παραλαβής"); send();
        assertTrue(alert().contains("Επιβεβαιώθηκε"));
        assertEquals("Ολοκληρώθηκε", state());
        assertFalse(texts().contains("Ολική απόρριψη") || texts().contains("Επιβεβαίωση παραλαβής"));
    }

    @Test public void onlyTheRecipientRejects() throws Exception {
        profile(false, false); launch(); open(QR, "Παραλήπτης");
        click("Ολική απόρριψη"); send();
        assertTrue(alert().contains("Only the recipient may reject"));
        assertEquals("REJECTED", new Journal(a).rows("123456783/test").get(0).state);
        profile(true, false); launch(); open(QR, "Παραλήπτης");
        click("Ολική απόρριψη");
        assertEquals(150, type("Αιτιολογία (έως 150 χαρακτήρες)", "χ".repeat(200)).length());
        send(); alert();
        assertEquals("Απορρίφθηκε", state());
    }

    @Test public void uncertainResultBlocksUntilReviewed() throws Exception {
        profile(false, false); launch(); open(QR, CARRIER);
        server.stop();
        transfer();
        assertTrue(alert().contains("Το αποτέλεσμα δεν επιβεβαιώθηκε"));
        assertTrue(texts().contains("Αποτέλεσμα προς έλεγχο") && !texts().contains("Πλήρης παράδοση"));
        server = StandInServer.start(Paths.get("stubs/mydata.txt"));
        click("Ιστορικό"); click("Έναρξη / Μεταφόρτωση");
        click("Έχω ελέγξει το αποτέλεσμα στην ΑΑΔΕ"); press("Καταγραφή ελέγχου");
        assertTrue(texts().contains("Ελέγχθηκε χειροκίνητα"));
        open(QR, CARRIER);
        assertTrue(texts().contains("Πλήρης παράδοση") && !texts().contains("Αποτέλεσμα προς έλεγχο"));
    }

    @Test public void historyKeepsToItsScope() throws Exception {
        profile(false, false); launch(); open(QR, CARRIER);
        click("Ιστορικό"); click("Έλεγχος κατάστασης");
        assertTrue(texts().contains("MARK: 400000001234 · Registered"));
        click("Έλεγχος κατάστασης στην ΑΑΔΕ");
        assertTrue(texts().contains(ROLE));
        profile(false, true); launch(); click("Ιστορικό");
        assertTrue(texts().contains("Δεν υπάρχουν εγγραφές"));
    }
}
