/*
 * Drives the settings screen through the Screens helpers and checks both what the app shows and
 * what it writes to the "secure-settings" shared preferences. A test starts either with no
 * profile, so launch lands on the settings form, or with the profile that profile(false, false)
 * writes. The asserts show that profile as business name Μεταφορές Α.Ε., VAT 123456783, user
 * sender-user and key sender-key. The tests cover saving, refusing an incomplete or invalid
 * profile, keeping a blank key, confirming production, recovering from unreadable stored data, and
 * tab and back navigation.
 */
package gr.telvitia.digitaldelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends Screens {
    /**
     * Dumps every entry of the preferences file that the app reads as map text, so asserts can
     * search it for plain-text values or compare it with "{}" for an empty file.
     */
    private String stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("secure-settings", Context.MODE_PRIVATE).getAll().toString();
    }
    /**
     * The business name is fixed, so a caller varies only VAT, API user and key; passing an empty
     * key is how the refusal test leaves the key missing.
     */
    private void fill(String vat, String user, String key) {
        type("Επωνυμία", "Μεταφορές Α.Ε."); type("ΑΦΜ επιχείρησης", vat); type("Όνομα χρήστη API myDATA", user);
        type("Subscription key", key);
    }

    @Test public void launchOpensSettingsThenHome() throws Exception {
        launch();
        String t = texts();
        // With no stored profile the app opens on the business-settings form, marked ΔΟΚΙΜΗ, the
        // test-environment label that turns into ΠΑΡΑΓΩΓΗ once production is confirmed; after a
        // profile exists, the next launch shows home instead.
        assertTrue(t, t.contains("ΔΟΚΙΜΗ\n‹  Αρχική\nΡυθμίσεις επιχείρησης\nΕνημερώσεις εφαρμογής\nΈκδοση 0.1.5"));
        assertTrue(t, t.contains("Επωνυμία") && t.contains("Subscription key") && t.endsWith("Αρχική\nΙστορικό\nΡυθμίσεις\n"));
        profile(false, false);
        launch();
        t = texts();
        assertTrue(t, t.contains("Μεταφορές Α.Ε.\nΑΦΜ 123456783") && t.contains("Σάρωση δελτίου") && t.contains("Scanner / Σύνδεσμος QR")
                && t.contains("Ιστορικό ενεργειών") && t.contains("Ενημερώσεις") && t.contains("Έκδοση 0.1.5"));
    }

    @Test public void saveStoresTheProfileEncrypted() {
        launch();
        fill("123456783", "sender-user", "sender-key");
        type("Συνήθης αριθμός οχήματος", "ΙΚΥ1234");
        click("Αποθήκευση");
        assertTrue(texts(), texts().contains("Μεταφορές Α.Ε.\nΑΦΜ 123456783"));
        // The saved VAT, user and key must not appear anywhere in the raw preferences text, which
        // shows the profile is not stored as plain text.
        assertFalse(stored(), stored().contains("sender-key") || stored().contains("sender-user") || stored().contains("123456783"));
        launch();
        click("Ρυθμίσεις");
        // On reopening settings the vehicle number and user come back, and the key field carries
        // the "(κενό = διατήρηση)" hint, meaning a blank key keeps the stored one.
        assertTrue(texts(), texts().contains("ΙΚΥ1234\n") && texts().contains("sender-user\n") && texts().contains("(κενό = διατήρηση)"));
    }

    @Test public void incompleteOrInvalidProfileIsRefused() {
        launch();
        // 123456789 differs from the accepted 123456783 only in its last digit and is refused as
        // an invalid VAT.
        fill("123456789", "sender-user", "sender-key");
        click("Αποθήκευση");
        assertTrue(alert().contains("Συμπλήρωσε επωνυμία, έγκυρο ΑΦΜ"));
        // A valid VAT with a blank key and nothing stored draws the same combined message, and the
        // check below confirms that neither refused save wrote anything.
        fill("123456783", "sender-user", "");
        click("Αποθήκευση");
        assertTrue(alert().contains("έγκυρο ΑΦΜ"));
        assertEquals("{}", stored());
    }

    @Test public void blankKeyKeepsTheStoredKeyOnlyForTheSameUser() throws Exception {
        profile(false, false);
        launch(); click("Ρυθμίσεις");
        click("Αποθήκευση");
        // Saving for the same user with the key left blank keeps the stored key sender-key.
        assertEquals("sender-key", new SecureSettings(a).load().key);
        click("Ρυθμίσεις");
        type("Όνομα χρήστη API myDATA", "other-user");
        click("Αποθήκευση");
        // Changing the user while the key is blank is refused with a request for the key, and the
        // old user stays stored, so a kept key never passes to another user.
        assertTrue(alert().contains("subscription key"));
        assertEquals("sender-user", new SecureSettings(a).load().user);
    }

    @Test public void productionAsksForConfirmation() throws Exception {
        profile(false, false);
        launch(); click("Ρυθμίσεις");
        type("Subscription key (κενό = διατήρηση)", "sender-key");
        ((Spinner) views().stream().filter(v -> v instanceof Spinner).findFirst().get()).setSelection(1);
        click("Αποθήκευση");
        // The first Save only raises a confirmation naming the VAT; production stays unsaved until
        // the Save actions that follow it.
        assertTrue(alert().contains("ΑΦΜ 123456783"));
        assertFalse(new SecureSettings(a).load().production);
        click("Αποθήκευση");
        press("Αποθήκευση");
        assertTrue(new SecureSettings(a).load().production);
        assertTrue(texts().contains("ΠΑΡΑΓΩΓΗ"));
    }

    @Test public void unreadableSettingsAreAskedAgain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("secure-settings", Context.MODE_PRIVATE)
                .edit().putString("profile", "AAAAAAAA").commit();
        launch();
        assertTrue(alert().contains("δεν μπορούν να διαβαστούν"));
        assertTrue(texts().contains("Ρυθμίσεις επιχείρησης"));
    }

    @Test public void tabsAndBackNavigate() throws Exception {
        profile(false, false);
        launch();
        click("Ιστορικό");
        assertTrue(texts().contains("Ιστορικό ενεργειών\n"));
        click("Ρυθμίσεις");
        assertTrue(texts().contains("Ρυθμίσεις επιχείρησης"));
        // Back from a tab returns to home and keeps the activity open instead of finishing it.
        a.onBackPressed();
        assertTrue(texts().contains("Σάρωση δελτίου"));
        assertFalse(a.isFinishing());
        click("Ιστορικό"); click("Αρχική");
        assertTrue(texts().contains("Σάρωση δελτίου"));
    }
}
