/*
 * Drives a single-activity Android app that reads a delivery-note QR code, asks the user's role,
 * queries its status from the AADE myDATA service and submits delivery actions, logging each to a
 * journal. Every screen is built in code: screen() creates a fresh view tree, and helpers such as
 * text, card, button and menu append to the shared page container. Network calls run on one
 * background executor and update checks and downloads on another. The busy, updateBusy,
 * scannerOpening and cameraPermissionPending flags are set on the UI thread before work starts and
 * cleared in runOnUiThread callbacks. Click handlers check those flags so two operations never
 * overlap.
 */
package gr.telvitia.digitaldelivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Colours are packed ARGB ints from Color.rgb: ink for headings, teal for accents and primary
     * actions, a light page background, muted captions and red for destructive actions.
     */
    private final int INK = Color.rgb(19, 39, 63);
    private final int TEAL = Color.rgb(0, 142, 132);
    private final int BG = Color.rgb(244, 247, 250);
    private final int MUTED = Color.rgb(100, 116, 139);
    private final int RED = Color.rgb(184, 42, 42);
    /**
     * Settings, journal and updater are created in onCreate before any screen is drawn, because
     * home(), configuration() and screen() read them immediately.
     */
    private SecureSettings settings;
    private Journal journal;
    private UpdateManager updater;
    /**
     * Set only when a check finds a spec that is newer than the installed version and runs on this
     * device's SDK. Otherwise it is null, and the home and update screens then show no download
     * option.
     */
    private UpdateSpec availableUpdate;
    /**
     * Holds the active business profile. configuration() replaces it only after settings.save
     * succeeds, so a failed save keeps the old profile.
     */
    private SecureSettings.Profile profile;
    /**
     * Scroll content of the current screen, replaced on every screen() call. All builder helpers
     * append to it, so they must run after screen() for the new screen.
     */
    private LinearLayout page;
    /**
     * Status line of the current screen, hidden by default. Background callbacks write to
     * whichever instance exists when they finish, which may belong to a newer screen.
     */
    private TextView progress;
    /**
     * QR value already normalised by AadeProtocol.qr. It is saved in the instance state so a
     * rotation or process recreation keeps the scanned document.
     */
    private String currentQr = "";
    /**
     * A null value means no status has been loaded for currentQr yet, or it was cleared after a
     * submission so the next status load shows fresh data.
     */
    private AadeProtocol.Status currentStatus;
    /**
     * The screen title doubles as the screen identity. Navigation highlighting, home-menu
     * equalising and the decision whether to redraw the update screen all compare against it.
     */
    private String screenName = "";
    /**
     * Rows added by menu() while the home screen is shown, so equalizeHomeMenus can give them a
     * common height. It is cleared on every screen() call.
     */
    private final List<LinearLayout> homeMenuRows = new ArrayList<>();
    /**
     * Coalesces equalize requests: while one posted pass is pending, further calls return at once.
     */
    private boolean menuHeightCheckQueued = false;
    private boolean updateBusy = false;
    private boolean updateChecking = false;
    /**
     * Volatile because the download worker polls it through Progress.cancelled() while the UI
     * thread sets it.
     */
    private volatile boolean cancelUpdate = false;
    /**
     * A separate single-thread queue, so update checks and downloads never wait behind a slow AADE
     * request, and vice versa.
     */
    private final ExecutorService updateExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * True while an AADE status request or submission is in flight. Every button, menu and
     * navigation click is ignored until the worker's UI callback clears it.
     */
    private boolean busy = false;
    /**
     * -1 means no role is chosen yet, 0 means recipient, and any other value is shown and handled
     * as sender or carrier.
     */
    private int documentRole = -1;
    /**
     * This flag and scannerOpening stop a second permission prompt or a second scanner launch from
     * a double tap. Both are saved across recreation so they stay correct after a rotation.
     */
    private boolean cameraPermissionPending = false;
    private boolean scannerOpening = false;
    private static final int REQ_CAMERA = 7002;
    private static final int REQ_SAFE_CAMERA_SCAN = 7004;
    private static final int REQ_INSTALL_PERMISSION = 7005;
    /**
     * Single thread, so status loads and submissions run strictly one after another in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        settings = new SecureSettings(this);
        journal = new Journal(this);
        updater = new UpdateManager(this);
        // If stored settings cannot be decrypted or read, an empty Profile is used so profile is
        // never null, and the user is asked to enter the settings again.
        try { profile = settings.load(); }
        catch (Exception e) {
            profile = new SecureSettings.Profile();
            alert("Οι αποθηκευμένες ρυθμίσεις δεν μπορούν να διαβαστούν. Καταχώρισέ τες ξανά.");
        }
        // Restores only the values that onSaveInstanceState writes, under the same keys.
        if (saved != null) {
            currentQr = saved.getString("qr", "");
            cameraPermissionPending = saved.getBoolean("cameraPermissionPending", false);
            scannerOpening = saved.getBoolean("scannerOpening", false);
        }
        // An incomplete profile opens configuration first, because every AADE call needs the
        // business credentials.
        if (profile.ready()) home(); else configuration();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // The key names must match the ones read back in onCreate.
        super.onSaveInstanceState(out);
        out.putString("qr", currentQr);
        out.putBoolean("cameraPermissionPending", cameraPermissionPending);
        out.putBoolean("scannerOpening", scannerOpening);
    }

    @Override protected void onResume() {
        super.onResume();
        // Background checks run only when the updater reports one is due and nothing else is
        // active. This keeps a possible update dialog from appearing over a scan, a permission
        // prompt or a submission.
        if (updater != null && updater.due() && !updateBusy && !updateChecking &&
                !busy && !scannerOpening && !cameraPermissionPending) checkForUpdates(false);
    }
    @Override protected void onDestroy() {
        // shutdown() still lets queued tasks finish. Their UI callbacks check isDestroyed before
        // touching views.
        executor.shutdown();
        updateExecutor.shutdown();
        super.onDestroy();
    }
    @Override public void onBackPressed() {
        // Back never calls super, so it never closes the activity. It only returns home, and only
        // when no operation is running.
        if (!busy && !updateBusy) home();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding. For example, at density 2.75, dp(18) gives 18 ×
        // 2.75 + 0.5 = 50.0, which truncates to 50 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
    private GradientDrawable background(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(18)); return d;
    }
    private GradientDrawable panel() {
        GradientDrawable d = background(Color.WHITE);
        // A white rounded panel with a 1 dp pale border, shared by cards, secondary buttons,
        // fields and spinners.
        d.setStroke(dp(1), Color.rgb(228, 234, 240));
        return d;
    }
    private TextView label(String text, int size, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text); t.setTextSize(size); t.setTextColor(color);
        t.setIncludeFontPadding(false);
        // A bold label uses the medium sans-serif family with the BOLD style, and a plain label
        // uses regular sans-serif.
        t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    /**
     * Replaces the whole content view. The old page, progress view and home rows are discarded, so
     * views from a previous screen must not be reused afterwards.
     */
    private void screen(String name) {
        screenName = name;
        homeMenuRows.clear();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
        // Pads the root by the status-bar and navigation-bar insets, so the header and the bottom
        // navigation are not drawn under the system bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(0, insets.getSystemWindowInsetTop(), 0,
                    insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(20), dp(14), dp(20), dp(14));
        root.addView(top);
        top.addView(new UiIcon(this, "scan", TEAL), new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView t = label("Ψηφιακά Δελτία", 19, INK, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(12), 0, dp(8), 0); top.addView(t, lp);
        // The environment badge shows production in teal and test in amber, so the user can always
        // see which AADE environment the credentials target.
        TextView env = label(profile.production ? "ΠΑΡΑΓΩΓΗ" : "ΔΟΚΙΜΗ", 10,
                profile.production ? TEAL : Color.rgb(154, 99, 17), true);
        env.setPadding(dp(10), dp(7), dp(10), dp(7));
        env.setBackground(background(profile.production ? Color.rgb(222, 245, 239)
                : Color.rgb(255, 241, 215)));
        top.addView(env);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Weight 1 with zero height lets the scroll area take all the space between the header and
        // the navigation bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(10), dp(20), dp(24));
        scroll.addView(page);
        // Re-equalises home row heights only when the page width changes, for example on rotation,
        // because wrapped text can then change row heights.
        page.addOnLayoutChangeListener((v, left, newTop, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)) equalizeHomeMenus();
        });
        // Every screen except home gets a back link and a large heading.
        if (!name.equals("Ψηφιακά Δελτία")) {
            TextView back = label("‹  Αρχική", 14, TEAL, true);
            back.setMinHeight(dp(40)); back.setGravity(Gravity.CENTER_VERTICAL);
            back.setOnClickListener(v -> { if (!busy && !updateBusy) home(); });
            page.addView(back);
            text(name, 27, INK, true);
        }
        // Created after the heading, so the progress text appears just below the title and above
        // the screen's content.
        progress = text("", 14, TEAL, true); progress.setVisibility(View.GONE);

        LinearLayout nav = new LinearLayout(this);
        nav.setPadding(dp(10), dp(5), dp(10), dp(7));
        nav.setBackgroundColor(Color.WHITE); root.addView(nav);
        // Each tab is highlighted by matching the current screen name. The history tab also lights
        // up for the single-action details screen, whose title contains the word used in the
        // match.
        navigation(nav, "home", "Αρχική", screenName.equals("Ψηφιακά Δελτία"),
                this::home);
        navigation(nav, "history", "Ιστορικό",
                screenName.contains("Ιστορικό") ||
                        screenName.contains("ενέργειας"), this::history);
        navigation(nav, "settings", "Ρυθμίσεις",
                screenName.contains("Ρυθμίσεις"), this::configuration);
        // requestApplyInsets makes the new root receive insets at once, so the padding listener
        // above runs for the fresh tree.
        setContentView(root); root.requestApplyInsets();
    }
    private void navigation(LinearLayout parent, String kind, String title,
                            boolean active, Runnable target) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, dp(8), 0, dp(6));
        item.setBackground(background(active ? Color.rgb(229, 246, 242) : Color.WHITE));
        item.setMinimumHeight(dp(64));
        // Zero width with weight 1 splits the navigation bar into three equal tabs.
        parent.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        item.addView(new UiIcon(this, kind, active ? TEAL : MUTED),
                new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView label = label(title, 11, active ? TEAL : MUTED, active);
        label.setPadding(0, dp(4), 0, 0);
        item.addView(label);
        item.setContentDescription(title);
        item.setFocusable(true); item.setOnClickListener(v -> {
            if (!busy && !updateBusy) target.run();
        });
    }
    /**
     * Appends to the current page and returns the view, so callers can restyle it, for example the
     * state badge in details().
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView t = label(value, size, color, bold);
        t.setPadding(dp(1), dp(8), dp(1), dp(8)); page.addView(t); return t;
    }
    private void card(String title, String body) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(18), dp(18), dp(18), dp(18));
        box.setBackground(panel());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(10), 0, dp(8)); page.addView(box, lp);
        box.addView(label(title, 18, INK, true));
        TextView b = label(body, 15, MUTED, false);
        b.setPadding(0, dp(10), 0, 0); b.setLineSpacing(dp(3), 1f);
        // The body is selectable so the user can copy a MARK, a QR link or an error text.
        b.setTextIsSelectable(true); box.addView(b);
    }
    private Button button(String value, boolean primary, Runnable action) {
        Button b = new Button(this); b.setText(value); b.setAllCaps(false);
        b.setTextSize(16); b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setTextColor(primary ? Color.WHITE : INK);
        b.setBackground(primary ? background(TEAL) : panel());
        b.setPadding(dp(16), dp(15), dp(16), dp(15));
        // Removing the state-list animator drops the default elevation animation so flat rounded
        // backgrounds stay flat.
        b.setMinHeight(dp(58)); b.setStateListAnimator(null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(10), 0, dp(3)); page.addView(b, lp);
        // The same busy guard as menus and tabs, so no action starts while an AADE call or an
        // update task runs.
        b.setOnClickListener(v -> { if (!busy && !updateBusy) action.run(); });
        return b;
    }
    private void menu(String kind, String title, String body, Runnable action) {
        // The scan row is the only filled teal row, and its icon and text colours are inverted to
        // white.
        boolean important = kind.equals("scan");
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(15), dp(17), dp(15), dp(17));
        row.setMinimumHeight(dp(96));
        row.setBackground(important ? background(TEAL) : panel());
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.setMargins(0, dp(9), 0, 0); page.addView(row, rl);
        LinearLayout icon = new LinearLayout(this); icon.setGravity(Gravity.CENTER);
        icon.setBackground(background(important ? Color.argb(30, 255, 255, 255)
            : Color.rgb(231, 245, 243)));
        icon.addView(new UiIcon(this, kind, important ? Color.WHITE : TEAL),
            new LinearLayout.LayoutParams(dp(24), dp(24)));
        row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, -2, 1);
        tl.setMargins(dp(14), 0, dp(8), 0); row.addView(text, tl);
        text.addView(label(title, 17, important ? Color.WHITE : INK, true));
        TextView b = label(body, 13, important ? Color.rgb(222, 251, 246) : MUTED, false);
        b.setPadding(0, dp(5), 0, 0); text.addView(b);
        row.addView(new UiIcon(this, "arrow", important ? Color.WHITE : MUTED),
            new LinearLayout.LayoutParams(dp(18), dp(18)));
        row.setContentDescription(title + ". " + body);
        row.setFocusable(true);
        row.setOnClickListener(v -> { if (!busy && !updateBusy) action.run(); });
        // Only rows built on the home screen take part in height equalising.
        if (screenName.equals("Ψηφιακά Δελτία")) {
            homeMenuRows.add(row);
            equalizeHomeMenus();
        }
    }
    // Gives every home menu row the height of the tallest one.
    private void equalizeHomeMenus() {
        // Returns when off the home screen, when no rows exist yet, or when a pass is already
        // posted. A burst of menu() calls therefore produces one measuring pass.
        if (!screenName.equals("Ψηφιακά Δελτία") || homeMenuRows.isEmpty() ||
                menuHeightCheckQueued) return;
        menuHeightCheckQueued = true;
        // Posting defers the pass until the page has been laid out and has a real width.
        page.post(() -> {
            menuHeightCheckQueued = false;
            if (!screenName.equals("Ψηφιακά Δελτία") || homeMenuRows.isEmpty()) return;
            int available = page.getWidth() - page.getPaddingLeft() - page.getPaddingRight();
            // A zero width means the page is not laid out yet. The page's layout-change listener
            // calls this again once the width is known.
            if (available <= 0) return;
            int target = dp(96);
            for (LinearLayout row : homeMenuRows) {
                // Each row is measured at exactly the available width with unbounded height to get
                // its natural height. The target starts at the 96 dp minimum. For example, rows
                // measuring 96, 110 and 104 dp all become 110 dp.
                row.measure(View.MeasureSpec.makeMeasureSpec(available,
                        View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                target = Math.max(target, row.getMeasuredHeight());
            }
            for (LinearLayout row : homeMenuRows) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) row.getLayoutParams();
                params.height = target;
                row.setLayoutParams(params);
            }
        });
    }
    /**
     * Adds a caption above a full-width input and returns the input, so the caller can read it
     * later with val().
     */
    private EditText field(String label, String value, int type) {
        text(label, 14, MUTED, true);
        EditText e = new EditText(this); e.setText(value); e.setTextSize(17);
        e.setTextColor(INK); e.setInputType(type);
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        e.setBackground(panel()); e.setMinHeight(dp(54));
        page.addView(e, new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT)); return e;
    }
    /**
     * The selection index is applied before the spinner is attached. Callers later read
     * getSelectedItemPosition as the chosen index.
     */
    private Spinner options(String label, String[] values, int selected) {
        text(label, 14, MUTED, true);
        Spinner s = new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, values));
        s.setSelection(selected); s.setMinimumHeight(dp(54));
        s.setBackground(panel()); s.setPadding(dp(10), 0, dp(8), 0);
        page.addView(s); return s;
    }
    /**
     * Input is trimmed, so an entry of only spaces counts as empty.
     */
    private String val(EditText e) { return e.getText().toString().trim(); }
    private void alert(String message) {
        // Skipped while the activity is finishing or destroyed, because showing a dialog then
        // would fail against a dead window.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this).setTitle("Ψηφιακά Δελτία")
            .setMessage(message).setPositiveButton("Εντάξει", null).show();
    }

    private void home() {
        screen("Ψηφιακά Δελτία");
        // Without a complete profile, home offers only setup and updates, and hides scanning and
        // history.
        if (!profile.ready()) {
            card("Καλώς ήρθες", "Σύνδεσε την επιχείρησή σου μία φορά για να ξεκινήσεις.");
            menu("company", "Ρύθμιση επιχείρησης", "Στοιχεία και σύνδεση myDATA", this::configuration);
            menu("update", "Ενημερώσεις", "Έλεγχος νέας έκδοσης", this::updates);
            return;
        }
        // The card shows the stored business name and VAT number, so the user can confirm which
        // business is active.
        card(profile.name, "ΑΦΜ " + profile.vat + "  ·  Επιλογή ρόλου μετά τη σάρωση");
        menu("scan", "Σάρωση δελτίου", "Στόχευσε το QR με την κάμερα", this::scan);
        menu("link", "Scanner / Σύνδεσμος QR", "Συσκευές με scanner ή χειροκίνητη εισαγωγή", this::manual);
        menu("history", "Ιστορικό ενεργειών", "Έλεγχοι, παραδόσεις και παραλαβές", this::history);
        // The update row subtitle names the new version once a check has set availableUpdate.
        menu("update", "Ενημερώσεις", availableUpdate != null ?
                "Νέα έκδοση " + availableUpdate.versionName :
                "Αυτόματος έλεγχος νέων εκδόσεων", this::updates);
        text("Αυτόνομη λειτουργία · Απευθείας στην ΑΑΔΕ", 12, MUTED, false);
        text("Έκδοση " + updater.installedName(), 12, MUTED, false);
        text("Κατασκευαστής: Example Labs", 12, MUTED, false);
    }

    private void scan() {
        // Ignored while a request runs, a permission prompt is pending or the scanner is opening.
        // This keeps repeated taps from stacking prompts.
        if (busy || scannerOpening || cameraPermissionPending) return;
        if (!profile.ready()) { configuration(); return; }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            alert("Η συσκευή δεν διαθέτει διαθέσιμη κάμερα. Μπορείς να χρησιμοποιήσεις τον scanner Sunmi ή να εισαγάγεις τον σύνδεσμο QR.");
            return;
        }
        // Four paths: already granted opens the scanner; a rationale dialog precedes a new
        // request; a remembered permanent denial sends the user to system settings; otherwise the
        // permission is requested directly.
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            launchCameraScan();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(this).setTitle("Άδεια κάμερας")
                .setMessage("Χρειαζόμαστε πρόσβαση στην κάμερα για να διαβάσουμε το QR του δελτίου.")
                .setNegativeButton("Όχι τώρα", null)
                .setPositiveButton("Συνέχεια",
                    (d, w) -> requestCameraPermission()).show();
        } else if (getSharedPreferences("permissions", MODE_PRIVATE)
                .getBoolean("cameraBlocked", false)) {
            showCameraPermissionHelp();
        } else requestCameraPermission();
    }

    private void requestCameraPermission() {
        if (cameraPermissionPending || scannerOpening) return;
        // Set before the request so scan() and onResume ignore further attempts until the result
        // arrives.
        cameraPermissionPending = true;
        try {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } catch (RuntimeException error) {
            cameraPermissionPending = false;
            alert("Δεν εμφανίστηκε το αίτημα άδειας κάμερας. Έλεγξε τις άδειες στις ρυθμίσεις της συσκευής.");
        }
    }

    private void showCameraPermissionHelp() {
        new AlertDialog.Builder(this).setTitle("Ενεργοποίηση άδειας κάμερας")
            .setMessage("Η άδεια κάμερας δεν είναι ενεργή. Στις ρυθμίσεις της εφαρμογής επίλεξε Άδειες → Κάμερα → Να επιτρέπεται κατά τη χρήση. Στη συνέχεια επέστρεψε και πάτησε Σάρωση.")
            .setNegativeButton("Όχι τώρα", null)
            .setNeutralButton("Εισαγωγή συνδέσμου", (d, w) -> manual())
            .setPositiveButton("Άνοιγμα ρυθμίσεων", (d, w) -> {
                try {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                } catch (RuntimeException error) {
                    alert("Άνοιξε Ρυθμίσεις συσκευής → Εφαρμογές → Ψηφιακά Δελτία → Άδειες → Κάμερα.");
                }
            }).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions,
        int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Results for other request codes are ignored, and the pending flag stays untouched for
        // them.
        if (code != REQ_CAMERA) return;
        cameraPermissionPending = false;
        // The live permission state is checked as well as the result array before the scanner is
        // started.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
            getSharedPreferences("permissions", MODE_PRIVATE)
                .edit().putBoolean("cameraBlocked", false).apply();
            launchCameraScan();
        } else if (results.length > 0 && !shouldShowRequestPermissionRationale(
                Manifest.permission.CAMERA)) {
            getSharedPreferences("permissions", MODE_PRIVATE)
                .edit().putBoolean("cameraBlocked", true).apply();
            showCameraPermissionHelp();
        } else alert("Δεν δόθηκε άδεια κάμερας. Η εφαρμογή παραμένει διαθέσιμη. Μπορείς να επιτρέψεις την κάμερα την επόμενη φορά που θα πατήσεις Σάρωση ή να εισαγάγεις τον σύνδεσμο QR.");
    }

    private void launchCameraScan() {
        // Prevents a second scanner activity if one is already starting, and never launches from a
        // dying activity.
        if (scannerOpening || isFinishing() || isDestroyed()) return;
        // If permission was revoked between the check and the launch, this falls back to scan(),
        // which chooses the right permission path again.
        if (checkSelfPermission(Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) { scan(); return; }
        try {
            // Set before starting the activity. onActivityResult clears it when the scanner
            // returns, whatever the outcome.
            scannerOpening = true;
            Intent intent = new Intent(this, SafeCameraScanActivity.class);
            intent.putExtra("prompt", "Στόχευσε το QR του ψηφιακού δελτίου");
            startActivityForResult(intent, REQ_SAFE_CAMERA_SCAN);
        } catch (RuntimeException | LinkageError error) {
            scannerOpening = false;
            alert("Δεν ξεκίνησε η σάρωση με κάμερα. Η εφαρμογή παραμένει ανοικτή. Δοκίμασε ξανά ή χρησιμοποίησε την εισαγωγή συνδέσμου QR.");
        }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        // Return from the unknown-sources settings page. Installation resumes only if Android
        // reports that installs are now allowed, or if the SDK is below 26, where no such
        // permission exists.
        if (code == REQ_INSTALL_PERMISSION) {
            if (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())
                installUpdate();
            else alert("Δεν επιτράπηκε η εγκατάσταση ενημερώσεων. Μπορείς να την ενεργοποιήσεις από τις ρυθμίσεις εφαρμογής όταν το θελήσεις.");
            return;
        }
        if (code == REQ_SAFE_CAMERA_SCAN) {
            // Cleared on every return, whether cancelled, failed or successful, so the next scan
            // tap works.
            scannerOpening = false;
            if (result == RESULT_OK && data != null) {
                String value = data.getStringExtra("SCAN_RESULT");
                // A blank scan result is ignored silently, and the user stays on the current
                // screen.
                if (value != null && !value.trim().isEmpty()) acceptQr(value);
            } else if (data != null) {
                // A non-OK result may carry an error text from the scanner. A plain cancel without
                // one shows nothing.
                String error = data.getStringExtra("SCAN_ERROR");
                if (error != null && !error.isEmpty()) alert(error);
            }
            return;
        }
        super.onActivityResult(code, result, data);
    }

    private void manual() {
        screen("Σάρωση / Σύνδεσμος QR");
        text("Σάρωσε με τον scanner σε λειτουργία πληκτρολογίου ή επικόλλησε τον σύνδεσμο QR.", 16, MUTED, false);
        EditText e = field("Σύνδεσμος QR", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        e.setSingleLine(true); e.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Accepts both the keyboard Go action and a hardware Enter key-up. A scanner in keyboard
        // mode ends its input with Enter, so one scan submits the link.
        e.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP)) {
                // The busy check is repeated here because editor actions do not pass through
                // button()'s guard.
                if (!busy) acceptQr(val(e));
                return true;
            }
            return false;
        });
        button("Έλεγχος δελτίου", true, () -> acceptQr(val(e)));
        button("Σάρωση με κάμερα", false, this::scan);
        button("Πίσω", false, this::home);
        e.requestFocus();
    }
    private void acceptQr(String value) {
        if (busy) return;
        try {
            // AadeProtocol.qr validates and normalises the raw text. Any exception it throws is
            // shown to the user, and the previous QR stays in place.
            currentQr = AadeProtocol.qr(value);
            currentStatus = null;
            // The role is reset for every new QR, so chooseDocumentRole is always shown before any
            // action can be taken on it.
            documentRole = -1;
            chooseDocumentRole();
        } catch (Exception e) { alert(e.getMessage()); }
    }

    private void chooseDocumentRole() {
        if (busy) return;
        screen("Τι θέλεις να κάνεις;");
        card("Το QR διαβάστηκε", "Διάλεξε τον ρόλο σου για αυτό το δελτίο. Μπορείς να τον αλλάξεις χωρίς νέα σάρωση.");
        menu("company", "Παραλήπτης",
                "Παραλαμβάνω εμπορεύματα · επιβεβαίωση ή απόρριψη",
                () -> selectDocumentRole(0));
        menu("link", "Αποστολέας / Μεταφορέας",
                "Αναλαμβάνω τη μεταφορά · έναρξη, μεταφόρτωση ή παράδοση",
                () -> selectDocumentRole(1));
        text("Αν παραλαμβάνεις από τον προμηθευτή και μεταφέρεις εσύ τα εμπορεύματα, επίλεξε Αποστολέας / Μεταφορέας για την έναρξη. Στον προορισμό άλλαξε σε Παραλήπτη για την παραλαβή.",
                14, MUTED, false);
        text("Η έκδοση δελτίου γίνεται από το πρόγραμμα του εκδότη. Εδώ καταχωρίζονται οι ενέργειες διακίνησης, με έλεγχο δικαιωμάτων από την ΑΑΔΕ.",
                13, MUTED, false);
        button("Πίσω", false, this::home);
    }

    private void selectDocumentRole(int role) {
        if (busy) return;
        // details() draws the screen first, so loadStatus has a progress view on it to fill while
        // the request runs.
        documentRole = role; details(); loadStatus();
    }
    private String documentRoleLabel() {
        // Only role 0 maps to recipient. Any other value, including the initial -1, reads as
        // sender or carrier.
        return documentRole == 0 ? "Παραλήπτης" : "Αποστολέας / Μεταφορέας";
    }
    private String stateLabel(String state) {
        // Translates AADE state names into Greek labels. An unknown state is shown unchanged.
        switch (state) {
            case "Registered": return "Έχει εκδοθεί";
            case "InTransit": return "Σε διακίνηση";
            case "DeliveredByCarrier": return "Δηλώθηκε παράδοση από μεταφορέα";
            case "Completed": return "Ολοκληρώθηκε";
            case "Rejected": return "Απορρίφθηκε";
            case "FailedDelivery": return "Αποτυχία παράδοσης";
            case "Cancelled": return "Ακυρώθηκε";
            case "InTransit (Return)": return "Σε επιστροφή";
            default: return state;
        }
    }

    private void details() {
        // Guards direct calls such as back buttons, so the action screen never appears without a
        // chosen role.
        if (documentRole < 0) { chooseDocumentRole(); return; }
        screen("Έλεγχος δελτίου");
        // When a status is loaded, a badge, the MARK and dispatch time, and the AADE event list
        // appear. A completed state is shown in teal.
        if (currentStatus != null) {
            TextView state = text(stateLabel(currentStatus.state), 17,
                    currentStatus.state.equals("Completed") ? TEAL : INK, true);
            state.setBackground(background(currentStatus.state.equals("Completed")
                    ? Color.rgb(225, 245, 237) : Color.rgb(231, 239, 249)));
            state.setPadding(dp(15), dp(13), dp(15), dp(13));
            card("Στοιχεία διακίνησης", "MARK δελτίου: " + currentStatus.mark +
                    "\nΕκκίνηση: " + currentStatus.dispatch);
            if (!currentStatus.events.isEmpty())
                card("Ιστορικό ΑΑΔΕ", TextUtils.join("\n\n", currentStatus.events));
        } else card("QR δελτίου", "Εκτέλεσε έλεγχο κατάστασης. Η πρόσβαση εξαρτάται από τη σχέση της επιχείρησης με το δελτίο.");
        text("Ρόλος σε αυτό το δελτίο: " + documentRoleLabel(), 16, INK, true);
        button("Αλλαγή ρόλου", false, this::chooseDocumentRole);
        button("Ανανέωση κατάστασης ΑΑΔΕ", false, this::loadStatus);
        // While the journal holds an unresolved submission for this scope and QR, all action
        // buttons are hidden. The user then cannot resend until the entry is reviewed in history.
        if (journal.blocked(profile.scope(), currentQr)) {
            card("Αποτέλεσμα προς έλεγχο", "Υπάρχει ενέργεια χωρίς επιβεβαιωμένο αποτέλεσμα. Δεν γίνεται αυτόματη επανάληψη. Άνοιξε το ιστορικό και έλεγξε την ΑΑΔΕ πριν αποφασίσεις.");
        } else if (currentStatus == null || (!currentStatus.state.equals("Completed") &&
                !currentStatus.state.equals("Cancelled"))) {
            if (documentRole == 0) {
                // Recipients can confirm or reject, while senders and carriers can start a
                // transfer or report a full, partial or failed delivery. Both confirmation paths
                // use the same outcome call with FULL.
                button("Επιβεβαίωση παραλαβής", true, () -> prepareOutcome("FULL"));
                button("Ολική απόρριψη", false, this::prepareRejection).setTextColor(RED);
            } else {
                button("Έναρξη / Μεταφόρτωση", true, this::prepareTransfer);
                button("Πλήρης παράδοση", false, () -> prepareOutcome("FULL"));
                button("Μερική παράδοση", false, () -> prepareOutcome("PARTIAL"));
                button("Αποτυχία παράδοσης", false, () -> prepareOutcome("NONE"));
            }
        }
        text("Η επιλογή ρόλου δεν παρέχει εξουσιοδότηση. Η ΑΑΔΕ ελέγχει ποιος επιτρέπεται να εκτελέσει κάθε ενέργεια.", 13, MUTED, false);
        button("Προβολή συνδέσμου QR", false, () -> alert(currentQr));
        button("Ιστορικό", false, this::history);
    }

    private void loadStatus() {
        if (busy) return;
        // Copies the QR and profile before leaving the UI thread, so edits made on other screens
        // during the request cannot change what is sent or logged.
        String qr = currentQr; SecureSettings.Profile p = profile;
        busy = true; progress.setText("Επικοινωνία με ΑΑΔΕ…");
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            AadeProtocol.Status s = null; String error = null;
            try {
                // A status query is an HTTPS call with no body, to a path derived from the QR,
                // using the profile's environment, user and key.
                AadeClient.Reply reply = AadeClient.HTTPS.request(p.production,
                        p.user, p.key, AadeProtocol.statusPath(qr), null);
                // Any status other than 200 becomes an error with a readable message. 401 and 403
                // get their own wording.
                if (reply.code != 200) throw new IllegalStateException(httpError(reply.code));
                s = AadeProtocol.status(reply.body);
                // A successful status read is logged in the journal under the profile scope with
                // its MARK and state.
                journal.scan(p.scope(), qr, "MARK: " + s.mark + " · " + s.state);
            } catch (Exception e) { error = safeMessage(e, p); }
            AadeProtocol.Status result = s; String message = error;
            runOnUiThread(() -> {
                // busy is cleared before the destroyed check, so the flag resets even if the
                // screen is gone.
                busy = false; if (isDestroyed()) return;
                // The details screen is redrawn even on failure. With a null result it falls back
                // to the placeholder card and still offers the actions.
                currentStatus = result; details();
                if (message != null) alert(message);
            });
        });
    }

    private String httpError(int code) {
        if (code == 401) return "Η ΑΑΔΕ δεν αποδέχθηκε τους κωδικούς myDATA (401).";
        if (code == 403) return "Δεν επιτρέπεται πρόσβαση στο δελτίο με αυτούς τους κωδικούς (403).";
        return "Η ΑΑΔΕ επέστρεψε HTTP " + code + ". Έλεγξε τα στοιχεία και τη σύνδεση.";
    }
    /**
     * Replaces the subscription key and then the user name wherever they appear in the message.
     * For example, "denied for abc123" with key abc123 becomes "denied for [κρυφό]".
     */
    private String safeMessage(Exception error, SecureSettings.Profile p) {
        String value = error.getMessage();
        if (value == null) value = "Αποτυχία επικοινωνίας με ΑΑΔΕ.";
        // The empty checks matter because String.replace with an empty target would insert the
        // placeholder between every character.
        if (!p.key.isEmpty()) value = value.replace(p.key, "[κρυφό]");
        if (!p.user.isEmpty()) value = value.replace(p.user, "[χρήστης]");
        return value;
    }

    private void prepareOutcome(String value) {
        screen(documentRole == 0 ? "Επιβεβαίωση παραλαβής" : "Αποτέλεσμα παράδοσης");
        card("Έλεγξε πριν επιβεβαιώσεις",
                "ΑΦΜ επιχείρησης: " + profile.vat +
                        "\nΑποτέλεσμα: " + (value.equals("FULL") ? "Πλήρης" : value.equals("PARTIAL") ? "Μερική" : "Καμία παράδοση"));
        // The no-recipient-present checkbox is attached only for a sender or carrier reporting a
        // full or partial delivery. Otherwise it stays unattached and unchecked, so false is sent.
        CheckBox withoutRecipient = new CheckBox(this);
        withoutRecipient.setText("Παράδοση χωρίς παρουσία παραλήπτη");
        if (documentRole == 1 && !value.equals("NONE")) page.addView(withoutRecipient);
        // The outcome body is built when Continue is tapped, so the checkbox's current state is
        // included. The action method and the response id field name are passed through to send.
        button("Συνέχεια", true, () -> confirm("ConfirmDeliveryOutcome", "deliveryOutcomeMark",
                AadeProtocol.outcome(currentQr, value, withoutRecipient.isChecked()), (documentRole == 0 ?
                        "Επιβεβαίωση παραλαβής" : "Δήλωση παράδοσης") + " · " + value));
        button("Πίσω", false, this::details);
    }
    private void prepareRejection() {
        screen("Ολική απόρριψη");
        text("Η ενέργεια αφορά ολόκληρο το δελτίο.", 17, RED, true);
        EditText reason = field("Αιτιολογία (έως 150 χαρακτήρες)", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Caps the rejection reason at 150 characters as it is typed.
        reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        button("Συνέχεια", true, () -> confirm("RejectDeliveryNote", "rejectMark",
                AadeProtocol.reject(currentQr, val(reason)), "Ολική απόρριψη παραλαβής"));
        button("Πίσω", false, this::details);
    }
    private void prepareTransfer() {
        screen("Έναρξη / Μεταφόρτωση");
        // Pre-fills the usual vehicle number stored in the profile, limited to 50 characters
        // below.
        EditText vehicle = field("Αριθμός μεταφορικού μέσου", profile.vehicle,
                InputType.TYPE_CLASS_TEXT);
        vehicle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        // The transport code is the spinner position plus one. For example, the third entry, at
        // index 2, is sent as code 3.
        Spinner transport = options("Είδος μεταφορικού μέσου", new String[]{
                "1 · Φορτηγό Δημόσιας Χρήσης", "2 · Φορτηγό Ιδιωτικής Χρήσης",
                "3 · Πλοίο", "4 · Τρένο", "5 · Αεροπλάνο",
                "6 · Λοιπά Μεταφορικά Μέσα", "7 · Άνευ μεταφορικού μέσου"}, 0);
        text("ΑΦΜ μεταφορέα: " + profile.vat, 16, INK, true);
        // AadeProtocol.transfer may reject the input, for example for the entered vehicle, so its
        // exception is shown instead of opening the confirmation.
        button("Συνέχεια", true, () -> {
            try {
                confirm("RegisterTransfer", "transferMark", AadeProtocol.transfer(currentQr,
                        val(vehicle), transport.getSelectedItemPosition() + 1, profile.vat),
                        "Έναρξη / Μεταφόρτωση · " + val(vehicle));
            } catch (Exception e) { alert(e.getMessage()); }
        });
        button("Πίσω", false, this::details);
    }
    /**
     * Shows a final summary with action, role, business, environment and QR. Nothing is sent
     * unless the positive button is pressed.
     */
    private void confirm(String method, String idName, String data, String evidence) {
        if (busy) return;
        String message = evidence + "\nΡόλος: " + documentRoleLabel() + "\n\n" +
                profile.name + " · ΑΦΜ " + profile.vat + "\n" +
                (profile.production ? "ΠΑΡΑΓΩΓΗ — Πραγματική δήλωση στην ΑΑΔΕ" :
                        "Δοκιμαστικό περιβάλλον") + "\n\nQR:\n" + currentQr;
        new AlertDialog.Builder(this).setTitle("Επιβεβαίωση ενέργειας")
                .setMessage(message).setNegativeButton("Πίσω", null)
                .setPositiveButton("Αποστολή στην ΑΑΔΕ", (d, w) -> send(method, idName, data, evidence))
                .show();
    }
    private void send(String method, String idName, String data, String evidence) {
        if (busy) return;
        // The journal entry is opened before any network call, so an attempt is recorded even if
        // the request result is never seen. If the entry cannot be written, nothing is sent.
        SecureSettings.Profile p = profile; String qr = currentQr; long id;
        try { id = journal.begin(p.scope(), qr, method, evidence); }
        catch (Exception e) { alert(e.getMessage()); return; }
        busy = true; progress.setText("Αποστολή στην ΑΑΔΕ…");
        progress.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            String state; String outcome;
            try {
                AadeClient.Reply reply = AadeClient.HTTPS.request(p.production,
                        p.user, p.key, method, data);
                // UNKNOWN is the default, and it stays UNKNOWN unless the reply proves success or
                // a definite rejection.
                state = "UNKNOWN";
                // A 2xx reply is parsed for the named id field. A parsed failure counts as
                // rejected only when the protocol marks the error as definite.
                if (reply.code >= 200 && reply.code < 300) {
                    AadeProtocol.Submission s = AadeProtocol.submission(reply.body, idName);
                    state = s.success ? "SUCCESS" : (s.definiteError ? "REJECTED" : "UNKNOWN");
                    outcome = s.detail;
                } else {
                    // Only client errors are a definite rejection; anything else may have been applied.
                    if (reply.code == 400 || reply.code == 401 || reply.code == 403) state = "REJECTED";
                    outcome = httpError(reply.code);
                }
            } catch (Exception e) { state = "UNKNOWN"; outcome = safeMessage(e, p); }
            // The durable journal text is fixed before the warning is appended, so the journal
            // keeps the result but not the UI-only guidance.
            String durable = evidence + "\n" + outcome;
            if (state.equals("UNKNOWN")) outcome += "\n\nΤο αποτέλεσμα δεν επιβεβαιώθηκε. Έλεγξε την κατάσταση και το ιστορικό της ΑΑΔΕ. Δεν έγινε αυτόματη επανάληψη.";
            // If the final journal write fails, the user sees a warning instead of the result. The
            // entry then stays as begun.
            try { journal.finish(id, state, durable); }
            catch (Exception e) { outcome = "Δεν αποθηκεύτηκε το αποτέλεσμα. Έλεγξε την ΑΑΔΕ πριν από οποιαδήποτε επανάληψη."; }
            String show = outcome;
            runOnUiThread(() -> {
                busy = false; if (isDestroyed()) return;
                // Clearing the status makes the redrawn details screen show the placeholder. The
                // journal check there then hides actions if the result was uncertain.
                currentStatus = null; details(); alert(show);
            });
        });
    }

    private void history() {
        screen("Ιστορικό ενεργειών");
        text("Μόνο για ΑΦΜ " + profile.vat + " και το επιλεγμένο περιβάλλον. Έως 300 πρόσφατες εγγραφές.",
                14, MUTED, false);
        // Rows are read for the current profile scope only. The caption describes that scope as
        // the VAT number plus the selected environment.
        List<Journal.Row> rows = journal.rows(profile.scope());
        if (rows.isEmpty()) card("Δεν υπάρχουν εγγραφές", "Οι έλεγχοι και οι αποστολές θα εμφανίζονται εδώ.");
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
        for (Journal.Row r : rows) {
            // Maps journal states to Greek labels. Any other state, such as a plain status check,
            // is labelled as a check.
            String state = r.state.equals("SUCCESS") ? "Επιβεβαιωμένη" :
                    r.state.equals("UNKNOWN") ? "Προς έλεγχο" :
                    r.state.equals("REJECTED") ? "Δεν έγινε αποδεκτή" :
                    r.state.equals("REVIEWED") ? "Ελέγχθηκε χειροκίνητα" : "Έλεγχος";
            // Each row's menu action captures its own Row, so tapping opens that entry's details.
            menu("history", AadeProtocol.eventLabel(r.method),
                    fmt.format(new Date(r.time)) + " · " + state, () -> historyRow(r));
        }
    }
    private void historyRow(Journal.Row r) {
        screen("Λεπτομέρειες ενέργειας");
        card(AadeProtocol.eventLabel(r.method), r.detail);
        text("QR", 14, MUTED, true); text(r.qr, 13, MUTED, false);
        // Rechecking goes through acceptQr, which resets the role and asks for it again before
        // loading the status.
        button("Έλεγχος κατάστασης στην ΑΑΔΕ", true, () -> acceptQr(r.qr));
        // Only uncertain entries offer a manual-review path, along with a warning that resending
        // could create a second event.
        if (r.state.equals("UNKNOWN")) {
            text("Η επανάληψη μπορεί να δημιουργήσει δεύτερο γεγονός. Πρώτα έλεγξε το ιστορικό ΑΑΔΕ, τον χρόνο, το ΑΦΜ και την ενέργεια.",
                    15, RED, true);
            button("Έχω ελέγξει το αποτέλεσμα στην ΑΑΔΕ", false, () ->
                new AlertDialog.Builder(this).setTitle("Καταγραφή χειροκίνητου ελέγχου")
                    .setMessage("Επιβεβαιώνεις ότι έλεγξες το αποτέλεσμα στην ΑΑΔΕ; Αυτό δεν στέλνει νέα δήλωση και δεν χαρακτηρίζει την παλιά ως επιτυχημένη. Επιτρέπει να αποφασίσεις για νέα ενέργεια μετά τον έλεγχο.")
                    .setNegativeButton("Πίσω", null)
                    .setPositiveButton("Καταγραφή ελέγχου", (d, w) -> {
                        // Marking an entry REVIEWED keeps the previous detail and appends a review
                        // note. It sends nothing and does not mark the action as successful.
                        journal.finish(r.id, "REVIEWED", r.detail +
                                "\nΧειροκίνητος έλεγχος χρήστη: " + new Date());
                        history();
                    }).show());
        }
        button("Πίσω", false, this::history);
    }

    private void configuration() {
        screen("Ρυθμίσεις επιχείρησης");
        // The update entry is at the top of the settings screen, so updates are reachable even
        // before a profile is complete.
        menu("update", "Ενημερώσεις εφαρμογής", "Έκδοση " + updater.installedName() +
                        " · Αυτόματη αναβάθμιση",
                this::updates);
        text("Στοιχεία επιχείρησης", 18, INK, true);
        EditText name = field("Επωνυμία", profile.name, InputType.TYPE_CLASS_TEXT);
        EditText vat = field("ΑΦΜ επιχείρησης", profile.vat, InputType.TYPE_CLASS_NUMBER);
        vat.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        text("Σύνδεση με myDATA", 18, INK, true);
        EditText user = field("Όνομα χρήστη API myDATA", profile.user,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The key field always starts blank and never shows the stored key. When a key exists, the
        // label says a blank field keeps it.
        EditText key = field("Subscription key" + (profile.key.isEmpty() ? "" :
                " (κενό = διατήρηση)"), "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text("Λειτουργία συσκευής", 18, INK, true);
        Spinner env = options("Περιβάλλον", new String[]{
                        "Δοκιμαστικό — για αρχικό έλεγχο",
                        "Παραγωγή — πραγματικές δηλώσεις"},
                profile.production ? 1 : 0);
        text("Ο ρόλος επιλέγεται για κάθε δελτίο αμέσως μετά τη σάρωση.",
                14, MUTED, false);
        EditText vehicle = field("Συνήθης αριθμός οχήματος",
                profile.vehicle, InputType.TYPE_CLASS_TEXT);
        text("Χρειάζονται κωδικοί API myDATA της συγκεκριμένης επιχείρησης, όχι ο κωδικός TAXISnet. Αποθηκεύονται κρυπτογραφημένοι στη συσκευή. Η αλλαγή περιβάλλοντος ή χρήστη απαιτεί νέο κλειδί.",
                14, MUTED, false);
        button("Αποθήκευση", true, () -> {
            SecureSettings.Profile incoming = new SecureSettings.Profile();
            incoming.name = val(name); incoming.vat = val(vat); incoming.user = val(user);
            incoming.key = val(key); incoming.production = env.getSelectedItemPosition() == 1;
            incoming.role = profile.role;
            incoming.vehicle = val(vehicle);
            // A blank key reuses the stored one only if VAT, user and environment are all
            // unchanged. Changing any of them requires entering a new key.
            if (incoming.key.isEmpty() && incoming.vat.equals(profile.vat) &&
                    incoming.user.equals(profile.user) && incoming.production == profile.production)
                incoming.key = profile.key;
            // ready() decides whether the entries are complete. If not, nothing is saved and the
            // form stays as typed.
            if (!incoming.ready()) { alert("Συμπλήρωσε επωνυμία, έγκυρο ΑΦΜ, χρήστη και subscription key."); return; }
            // After a successful save, the scanned document, its status and role are cleared,
            // because they belonged to the previous business or environment.
            Runnable save = () -> {
                try {
                    settings.save(incoming); profile = incoming; currentQr = ""; currentStatus = null; documentRole = -1;
                    home();
                } catch (Exception e) { alert("Αποτυχία ασφαλούς αποθήκευσης ρυθμίσεων."); }
            };
            // Switching to production needs an extra confirmation naming the VAT number, because
            // actions then become real declarations.
            if (incoming.production) {
                new AlertDialog.Builder(this).setTitle("Ενεργοποίηση παραγωγής")
                        .setMessage("Οι ενέργειες θα διαβιβάζονται πραγματικά στην ΑΑΔΕ για το ΑΦΜ " + incoming.vat +
                                ". Έλεγξε ότι οι κωδικοί αντιστοιχούν σε αυτή την επιχείρηση.")
                        .setNegativeButton("Πίσω", null)
                        .setPositiveButton("Αποθήκευση", (d, w) -> save.run()).show();
            } else save.run();
        });
    }

    private void updates() {
        screen("Ενημερώσεις εφαρμογής");
        card("Η εφαρμογή σου, ενημερωμένη",
                "Εγκατεστημένη έκδοση " + updater.installedName() +
                        "\nΚατασκευαστής: Example Labs");
        Switch automatic = new Switch(this);
        automatic.setText("Αυτόματος έλεγχος ενημερώσεων");
        automatic.setTextSize(16); automatic.setTextColor(INK);
        automatic.setPadding(dp(4), dp(16), dp(4), dp(16));
        automatic.setChecked(updater.enabled()); page.addView(automatic);
        // Toggling keeps the current feed address and changes only the enabled flag.
        automatic.setOnCheckedChangeListener((button, enabled) ->
            updater.configure(updater.feed(), enabled));
        text("Ο έλεγχος γίνεται όταν ανοίγεις ή επιστρέφεις στην εφαρμογή, έως μία φορά ανά 6 ώρες. Η εγκατάσταση γίνεται με επιβεβαίωση.",
                14, MUTED, false);
        if (availableUpdate != null) {
            card("Διαθέσιμη έκδοση " + availableUpdate.versionName,
                    availableUpdate.notes.isEmpty() ? "Υπάρχει νεότερη έκδοση για τη συσκευή σου." :
                            availableUpdate.notes);
            button("Λήψη και αναβάθμιση", true, this::downloadUpdate);
        }
        // The check button is primary only when no update is waiting. Otherwise the download
        // button is the main action.
        button(updateChecking ? "Γίνεται έλεγχος…" : "Έλεγχος τώρα",
                availableUpdate == null, () -> checkForUpdates(true));
        // lastCheck is read from the updater's preferences. Zero means no check has completed yet.
        long last = updater.prefs().getLong("lastCheck", 0L);
        text(last == 0 ? "Δεν έχει ολοκληρωθεί έλεγχος ενημερώσεων." :
                "Τελευταίος έλεγχος: " + new SimpleDateFormat("dd-MM-yyyy HH:mm",
                    Locale.getDefault()).format(new Date(last)), 13, MUTED, false);
    }
    private void checkForUpdates(boolean visible) {
        // Only one check runs at a time, and none starts while a download, install or AADE call is
        // active.
        if (updateChecking || updateBusy || busy) return;
        String feedUrl = updater.feed();
        // With no feed configured, a background check stops silently and a manual check explains
        // why.
        if (feedUrl.isEmpty()) {
            if (visible) alert("Δεν έχει οριστεί πηγή ενημερώσεων.");
            return;
        }
        updateChecking = true;
        if (visible) { progress.setText("Έλεγχος νέας έκδοσης…");
            progress.setVisibility(View.VISIBLE); }
        updateExecutor.execute(() -> {
            UpdateSpec picked = null; String error = null;
            // The feed is fetched on the update executor. A missing exception message gets a
            // generic connection text.
            try { picked = updater.check(feedUrl); }
            catch (Exception e) { error = e.getMessage() == null ?
                    "Δεν έγινε σύνδεση με την υπηρεσία ενημερώσεων." : e.getMessage(); }
            UpdateSpec result = picked;
            final String message = error;
            runOnUiThread(() -> {
                // The checking flag is cleared before the lifecycle check, so a later check can
                // run even if this activity is gone.
                updateChecking = false; if (isDestroyed() || isFinishing()) return;
                // Errors from background checks are dropped silently. Manual checks redraw the
                // update screen and show the error.
                if (message != null) {
                    if (visible) { if (screenName.equals("Ενημερώσεις εφαρμογής")) updates();
                        alert(message); }
                    return;
                }
                try {
                    // An update is kept only if it is both newer and supported. For example,
                    // installed code 41 and feed code 42 with minSdk 26 on SDK 24 is newer but
                    // incompatible, so availableUpdate stays null.
                    boolean newer = result.versionCode > updater.installedVersion();
                    boolean compatible = result.minSdk <= Build.VERSION.SDK_INT;
                    availableUpdate = newer && compatible ? result : null;
                    // Redraws the update screen if it is showing, so the download button appears
                    // or disappears.
                    if (screenName.equals("Ενημερώσεις εφαρμογής") && !busy && !updateBusy)
                        updates();
                    if (visible && !newer) alert("Έχεις ήδη την πιο πρόσφατη διαθέσιμη έκδοση.");
                    else if (visible && !compatible) alert("Η νέα έκδοση απαιτεί νεότερη έκδοση Android.");
                    else if (availableUpdate != null && !busy && !scannerOpening &&
                            !cameraPermissionPending && hasWindowFocus() &&
                            screenName.equals("Ψηφιακά Δελτία")) {
                        home();
                        new AlertDialog.Builder(this)
                                .setTitle("Νέα έκδοση " + result.versionName)
                                .setMessage(result.notes.isEmpty() ?
                                        "Υπάρχει διαθέσιμη ενημέρωση της εφαρμογής." : result.notes)
                                .setNegativeButton("Αργότερα", null)
                                .setPositiveButton("Προβολή ενημέρωσης",
                                        (d, w) -> updates()).show();
                    }
                } catch(Exception e) { if(visible) alert("Δεν διαβάστηκε η εγκατεστημένη έκδοση."); }
            });
        });
    }
    private void downloadUpdate() {
        if (updateBusy || busy || availableUpdate == null) return;
        // The update screen is redrawn before the progress text and cancel button are added, so
        // both land on the fresh page.
        cancelUpdate = false; updateBusy = true; updates();
        progress.setText("Προετοιμασία λήψης…"); progress.setVisibility(View.VISIBLE);
        // A one-slot array lets the click lambda reach the button that is being created.
        Button[] cancelButton = new Button[1];
        cancelButton[0] = button("Ακύρωση λήψης", false, () -> {});
        // The listener is replaced directly, bypassing button()'s guard that would ignore the tap
        // while updateBusy is true.
        cancelButton[0].setOnClickListener(v -> { cancelUpdate = true;
            cancelButton[0].setEnabled(false); progress.setText("Ακύρωση λήψης…"); });
        // Captures the spec, so the download and the later install use the same version even if a
        // check replaces availableUpdate meanwhile.
        UpdateSpec target = availableUpdate;
        updateExecutor.execute(() -> {
            String error = null;
            try { updater.download(target, new UpdateManager.Progress() {
                @Override public boolean cancelled() { return cancelUpdate; }
                @Override public void value(int percent) {
                    // A negative percent means the total size is unknown, so only a generic
                    // downloading text is shown. Updates stop once cancellation is requested.
                    runOnUiThread(() -> { if(!isDestroyed() && !cancelUpdate) progress.setText(
                        percent < 0 ? "Λήψη ενημέρωσης…" : "Λήψη ενημέρωσης · " + percent + "%"); });
                }
            }); }
            catch(Exception e) { error = e.getMessage() == null ?
                    "Η λήψη απέτυχε." : e.getMessage(); }
            final String message = error;
            runOnUiThread(() -> {
                // updateBusy is cleared before the lifecycle check. The screen is then redrawn,
                // removing the cancel button.
                updateBusy = false; if(isDestroyed() || isFinishing()) return;
                updates();
                if(message != null) { alert(message); return; }
                availableUpdate = target;
                new AlertDialog.Builder(this)
                        .setTitle("Η ενημέρωση είναι έτοιμη")
                        .setMessage("Η έκδοση " + target.versionName +
                                " ελέγχθηκε. Συνέχισε για να εμφανιστεί η εγκατάσταση του Android. Οι ρυθμίσεις και το ιστορικό διατηρούνται.")
                        .setNegativeButton("Αργότερα", null)
                        .setPositiveButton("Εγκατάσταση", (d, w) -> installUpdate()).show();
                // An install button is added to the freshly drawn screen, so the user can install
                // later after choosing to wait in the dialog.
                button("Εγκατάσταση ληφθείσας έκδοσης", true, this::installUpdate);
            });
        });
    }
    private void installUpdate() {
        if (busy || updateBusy || availableUpdate == null) return;
        // Installation expects the downloaded package at this cache path and asks for a download
        // if the file is missing.
        File apk = new File(getCacheDir(), "updates/update.apk");
        if (!apk.isFile()) { alert("Χρειάζεται πρώτα λήψη της ενημέρωσης."); return; }
        UpdateSpec target = availableUpdate;
        updateBusy = true; progress.setVisibility(View.VISIBLE);
        progress.setText("Έλεγχος αρχείου και υπογραφής…");
        updateExecutor.execute(() -> {
            String error = null;
            // The package is verified against the chosen spec on the worker thread before any
            // installer is opened.
            try { updater.verifyPackage(apk, target); }
            catch(Exception e) { error = e.getMessage() == null ?
                    "Το APK δεν πέρασε τον έλεγχο ενημέρωσης." : e.getMessage(); }
            final String message = error;
            runOnUiThread(() -> {
                updateBusy = false; if(isDestroyed() || isFinishing()) return;
                progress.setVisibility(View.GONE);
                if(message != null) { alert(message); return; }
                // From API 26 this app must hold the install-unknown-apps permission. The settings
                // page's result comes back to onActivityResult, which calls installUpdate again.
                if(Build.VERSION.SDK_INT >= 26 &&
                        !getPackageManager().canRequestPackageInstalls()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Άδεια εγκατάστασης ενημερώσεων")
                            .setMessage("Το Android χρειάζεται να επιτρέψεις ενημερώσεις από αυτή την εφαρμογή. Ενεργοποίησε την επιλογή και επέστρεψε για την εγκατάσταση.")
                            .setNegativeButton("Όχι τώρα", null)
                            .setPositiveButton("Άνοιγμα ρυθμίσεων", (d, w) -> {
                                try { startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName())),
                                        REQ_INSTALL_PERMISSION); }
                                catch(RuntimeException e) { alert("Άνοιξε τις ρυθμίσεις Android για την εγκατάσταση άγνωστων εφαρμογών και επέλεξε Ψηφιακά Δελτία."); } })
                            .show();
                    return;
                }
                try {
                    // The file is exposed through a content URI from a FileProvider. Its authority
                    // is the package name plus ".updates", which must match the provider declared
                    // for the app.
                    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", apk);
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive");
                    // Both the read-grant flag and the ClipData are set, so the system installer
                    // can read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("Ενημέρωση εφαρμογής", uri));
                    startActivity(intent);
                } catch(RuntimeException e) { alert("Δεν άνοιξε η εγκατάσταση ενημέρωσης. Έλεγξε ότι επιτρέπονται οι εγκαταστάσεις για αυτή την εφαρμογή."); }
            });
        });
    }
}
