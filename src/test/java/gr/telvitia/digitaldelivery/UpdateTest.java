package gr.telvitia.digitaldelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends Screens {
    private void publish(long code, int minSdk) throws Exception {
        Path file = Files.createTempFile("update", ".apk");
        // The bytes only need a stable SHA-256 for the feed; a later test swaps server.apk to
        // break that match.
        Files.write(file, "APK 0.1.6".getBytes());
        server.publish(file, code, "0.1.6", minSdk, "Διορθώσεις");
    }
    /** What a device would read from the downloaded package, and the installed app's signer. */
    private void host(String signer) {
        PackageInfo p = new PackageInfo();
        // Version code 16 and minSdk 24 match what publish(16, 24) advertises, so the downloaded
        // file agrees with the feed.
        p.packageName = a.getPackageName(); p.setLongVersionCode(16);
        p.applicationInfo = new ApplicationInfo(); p.applicationInfo.minSdkVersion = 24; p.signingInfo = signers(signer);
        // Both the partial and the finished download path get this info, so it is found whichever
        // name the package is read under.
        for (String name : new String[]{"update.part", "update.apk"})
            shadowOf(a.getPackageManager()).setPackageArchiveInfo(new File(a.getCacheDir(), "updates/" + name).getAbsolutePath(), p);
        // The installed app's signer is always a1b2, so host("a1b2") makes a matching update and
        // any other value makes a mismatch.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signers("a1b2");
    }
    private static SigningInfo signers(String hex) {
        // Built by reflection and given its single signature through its Robolectric shadow.
        SigningInfo s = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(s).setSignatures(new Signature[]{new Signature(hex)});
        return s;
    }
    private void ready() throws Exception {
        // Leaves the updates screen with 0.1.6 offered: code 16, minSdk 24, and signed like the
        // installed app.
        launch(); publish(16, 24); host("a1b2");
        click("Ενημερώσεις εφαρμογής"); click("Έλεγχος τώρα");
    }
    /** Holds the update worker until the latch is counted down. */
    private CountDownLatch hold() {
        CountDownLatch hold = new CountDownLatch(1);
        // The task parks one executor worker on the latch; counting it down lets work submitted
        // after it proceed.
        ReflectionHelpers.<ExecutorService>getField(a, "updateExecutor").execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        return hold;
    }
    private String title() { return String.valueOf(shadowOf(dialog()).getTitle()); }

    @Test public void checkNowReportsTheFeed() throws Exception {
        launch(); click("Ενημερώσεις εφαρμογής");
        click("Έλεγχος τώρα");
        // No feed has been published yet, so the feed URL answers 404 and the app reports that
        // HTTP status.
        assertTrue(alert().contains("HTTP 404"));
        // Code 15 counts as no newer version, so the installed app is at code 15 or above.
        publish(15, 24); click("Έλεγχος τώρα");
        assertTrue(alert().contains("Έχεις ήδη την πιο πρόσφατη διαθέσιμη έκδοση."));
        // Code 16 is newer, but minSdk 99 is above the test device's level, so it is refused.
        publish(16, 99); click("Έλεγχος τώρα");
        assertTrue(alert().contains("Η νέα έκδοση απαιτεί νεότερη έκδοση Android."));
        publish(16, 24); click("Έλεγχος τώρα");
        String t = texts();
        assertTrue(t, t.contains("Διαθέσιμη έκδοση 0.1.6\nΔιορθώσεις\nΛήψη και αναβάθμιση") && t.contains("Τελευταίος έλεγχος: "));
    }

    @Test public void dueCheckOffersTheUpdateOnHome() throws Exception {
        profile(false, false); publish(16, 24);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        a = c.get();
        // Blocking before setup keeps any update work started by setup or by the focus change
        // waiting until countDown and settle, after which the offer dialog is read.
        CountDownLatch focused = hold();
        c.setup().windowFocusChanged(true);
        focused.countDown(); settle();
        assertEquals("Νέα έκδοση 0.1.6", title());
        assertTrue(texts().contains("Νέα έκδοση 0.1.6\n"));
        press("Προβολή ενημέρωσης");
        assertTrue(texts().contains("Διαθέσιμη έκδοση 0.1.6"));
        ((Switch) find("Αυτόματος έλεγχος ενημερώσεων")).setChecked(false);
        // Turning the switch off is persisted, since a fresh UpdateManager reads it back as
        // disabled.
        assertFalse(new UpdateManager(a).enabled());
    }

    @Test public void downloadIsCheckedBeforeItIsOffered() throws Exception {
        ready(); click("Λήψη και αναβάθμιση");
        assertEquals("Η ενημέρωση είναι έτοιμη", title());
        assertTrue(texts().contains("Εγκατάσταση ληφθείσας έκδοσης"));
        press("Αργότερα");
        // The feed still carries the SHA-256 of the 0.1.6 bytes, so these new bytes fail the
        // integrity check and no update.apk is kept.
        server.apk = "APK 0.1.7".getBytes();
        click("Λήψη και αναβάθμιση");
        assertTrue(alert().contains("έλεγχο ακεραιότητας"));
        assertFalse(new File(a.getCacheDir(), "updates/update.apk").exists());
    }

    @Test public void downloadCanBeCancelled() throws Exception {
        ready();
        CountDownLatch hold = hold();
        ((View) find("Λήψη και αναβάθμιση")).performClick();
        assertTrue(texts().contains("Προετοιμασία λήψης…"));
        ((View) find("Ακύρωση λήψης")).performClick();
        // Releasing the worker after the cancel lets it see the cancellation and report it.
        hold.countDown(); settle();
        assertTrue(alert().contains("Η λήψη ακυρώθηκε."));
    }

    @Test public void installHandsTheCheckedPackageToAndroid() throws Exception {
        ready(); click("Λήψη και αναβάθμιση");
        // Without install permission, Install first asks for it and sends the user to this app's
        // unknown-sources settings.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        press("Εγκατάσταση");
        assertEquals("Άδεια εγκατάστασης ενημερώσεων", title());
        press("Άνοιγμα ρυθμίσεων");
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting permission and delivering the result resumes the install with no further tap.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null); settle();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is shared through a content URI of the app's updates provider with a read
        // grant, not as a file path.
        assertEquals("content://gr.telvitia.digitaldelivery.updates/updates/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void anotherSignerIsRefused() throws Exception {
        ready(); click("Λήψη και αναβάθμιση");
        // Re-registering the downloaded package with signer c3d4 makes it differ from the
        // installed a1b2, so Install refuses it and starts no activity.
        host("c3d4");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        press("Εγκατάσταση");
        assertTrue(alert().contains("Η υπογραφή της ενημέρωσης διαφέρει"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
