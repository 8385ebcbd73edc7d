package gr.telvitia.digitaldelivery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.KeyStoreStandIn;
import standin.StandInServer;

/** Shared steps: the stand-ins in place, and a person's view of MainActivity's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    static final String QR = "https://mydataapidev.aade.gr/dn/AB12CD34";
    StandInServer server;
    MainActivity a;

    @Before public void standIns() throws Exception {
        KeyStoreStandIn.install();
        server = StandInServer.start(Paths.get("stubs/mydata.txt"));
    }
    @After public void stop() { server.stop(); }

    /** Stores a profile for an account of stubs/mydata.txt: the carrier's, or the recipient's. */
    void profile(boolean recipient, boolean production) throws Exception { profile(recipient, production, recipient ? "recipient-key" : "sender-key"); }
    void profile(boolean recipient, boolean production, String key) throws Exception {
        SecureSettings.Profile p = new SecureSettings.Profile();
        p.name = "Μεταφορές Α.Ε."; p.vat = recipient ? "094014201" : "123456783";
        p.user = recipient ? "recipient-user" : "sender-user"; p.key = key;
        p.vehicle = "ΙΚΥ1234"; p.production = production;
        new SecureSettings(org.robolectric.RuntimeEnvironment.getApplication()).save(p);
    }
    MainActivity launch() { a = Robolectric.buildActivity(MainActivity.class).setup().get(); settle(); return a; }
    /** Opens the role screen of a note through the link entry. */
    void open(String qr, String role) {
        click("Αρχική"); click("Scanner / Σύνδεσμος QR"); type("Σύνδεσμος QR", qr); click("Έλεγχος δελτίου");
        if (role != null) click(role);
    }
    /** Sends the action of the current screen: Συνέχεια, then the confirmation's button. */
    void send() { click("Συνέχεια"); press("Αποστολή στην ΑΑΔΕ"); }

    /** Runs the UI thread until no AADE call or update task is under way. */
    void settle() {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!flag("busy") && !flag("updateBusy") && !flag("updateChecking")) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("still busy");
    }
    private boolean flag(String name) { return ReflectionHelpers.getField(a, name); }

    List<View> views() { List<View> out = new ArrayList<>(); collect(a.getWindow().getDecorView(), out); return out; }
    private static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
    /** The screen's texts in order, one a line. */
    String texts() {
        StringBuilder out = new StringBuilder();
        for (View v : views()) if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        return out.toString();
    }
    <T extends View> T find(String text) {
        for (View v : views()) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (T) v;
        throw new AssertionError("no " + text + " in\n" + texts());
    }
    void click(String text) {
        View v = find(text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick(); settle();
    }
    /** Types into the field below the caption. */
    EditText type(String caption, String value) {
        List<View> all = views();
        for (int i = all.indexOf(find(caption)); i < all.size(); i++)
            if (all.get(i) instanceof EditText) { ((EditText) all.get(i)).setText(value); return (EditText) all.get(i); }
        throw new AssertionError("no field " + caption);
    }
    AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }
    /** The open dialog's title and message, then closes it; "" with none open. */
    String alert() {
        AlertDialog d = dialog();
        if (d == null) return "";
        String text = shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
        d.dismiss(); settle();
        return text;
    }
    void press(String button) {
        AlertDialog d = dialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            if (d.getButton(which).getText().toString().equals(button)) { d.getButton(which).performClick(); settle(); return; }
        throw new AssertionError("no " + button);
    }
}
