/*
 * Checks a JSON update feed over HTTPS, downloads the APK it names into the cache, and keeps the
 * file only if its digest, package name, version, minimum SDK and signers match the installed app.
 * Settings and timestamps live in the private "updates" preferences. check records lastAttempt
 * before fetching and records lastCheck only after the feed has parsed into an UpdateSpec.
 * download takes that spec, streams into update.part, verifies it, then renames it to update.apk.
 * Both network paths go through read, which follows at most four redirects and revalidates every
 * hop as HTTPS.
 */
package gr.telvitia.digitaldelivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateManager {
    static final String DEFAULT_FEED = "https://www.vendor.example/images/digital/update.json";
    private final Context context;

    /**
     * value receives a percentage, or -1 when the server sent no length, and is called only when
     * that number changes; cancelled is polled before the download, on every chunk and again after
     * the transfer.
     */
    interface Progress { void value(int percent); default boolean cancelled() { return false; } }

    UpdateManager(Context context) { this.context = context.getApplicationContext(); }
    SharedPreferences prefs() { return context.getSharedPreferences("updates", Context.MODE_PRIVATE); }
    String feed() { return prefs().getString("feed", DEFAULT_FEED); }
    boolean enabled() { return prefs().getBoolean("automatic", true); }
    /**
     * An empty feed is stored without validation and makes due return false; a non-empty one must
     * pass the HTTPS check before anything is saved. Switching to a different feed clears both
     * timestamps, so the old feed's attempts do not delay the new one.
     */
    void configure(String feed, boolean enabled) { if (!feed.isEmpty()) UpdateSpec.https(feed); if (!feed.equals(feed())) prefs().edit().remove("lastCheck").remove("lastAttempt").apply(); prefs().edit().putString("feed", feed).putBoolean("automatic", enabled).apply(); }
    /**
     * Needs automatic checks on, a feed set, and at least 21,600,000 ms (six hours) since
     * lastAttempt. A feed never tried reads 0 and is due at once; failed checks also count as
     * attempts.
     */
    boolean due() { long now = System.currentTimeMillis(); return enabled() && !feed().isEmpty() && now - prefs().getLong("lastAttempt", 0) >= 6L * 60 * 60 * 1000; }

    /**
     * On API 28 and later the long version code is read; older releases only expose the int
     * versionCode.
     */
    static long version(PackageInfo info) { return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; }
    long installedVersion() throws Exception { return version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0)); }
    /**
     * If the package lookup fails, a fixed name is returned instead.
     */
    String installedName() { try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (Exception e) { return "0.1.5"; } }

    UpdateSpec check(String feed) throws Exception {
        UpdateSpec.https(feed);
        // Written before the request, so a feed that errors still waits out the six-hour spacing
        // in due.
        prefs().edit().putLong("lastAttempt", System.currentTimeMillis()).apply();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 128 KiB cap is applied twice: read rejects a larger declared Content-Length, and
        // this loop stops bodies that grow past it while streaming, including ones sent with no
        // length.
        read(feed, 128L * 1024, (in, length) -> { byte[] buffer = new byte[4096]; int n; while ((n = in.read(buffer)) != -1) { if (out.size() + n > 128L * 1024) throw new IOException("Υπερβολικά μεγάλο αρχείο εκδόσεων."); out.write(buffer, 0, n); } });
        JSONObject json = new JSONObject(new String(out.toByteArray(), "UTF-8"));
        // Missing required keys make getLong or getString throw, and the constructor rejects
        // invalid values; notes is optional and becomes an empty string when absent.
        UpdateSpec spec = new UpdateSpec(json.getLong("versionCode"), json.getString("versionName"), json.getString("apkUrl"), json.getString("sha256"), json.optString("notes"), json.getString("packageName"), json.getInt("minSdk"));
        prefs().edit().putLong("lastCheck", System.currentTimeMillis()).apply();
        return spec;
    }

    File download(UpdateSpec spec, Progress progress) throws Exception {
        if (progress.cancelled()) throw new IOException("Η λήψη ακυρώθηκε.");
        // A spec whose versionCode equals the installed one is refused, for example 12 against 12.
        if (!spec.newerThan(installedVersion(), Build.VERSION.SDK_INT)) throw new IOException("Η έκδοση δεν είναι νεότερη ή δεν υποστηρίζει τη συσκευή.");
        File dir = new File(context.getCacheDir(), "updates"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Δεν δημιουργήθηκε χώρος λήψης.");
        // A finished APK left from an earlier run is deleted; a stale update.part is truncated
        // when it is reopened for writing.
        File part = new File(dir, "update.part"), apk = new File(dir, "update.apk"); if (apk.exists() && !apk.delete()) throw new IOException("Δεν καθαρίστηκε η προηγούμενη λήψη.");
        // After the transfer, cancellation is checked again, then the digest and package are
        // verified before the rename. Any exception deletes update.part and is rethrown.
        try { read(spec.apkUrl, UpdateSpec.MAX_APK_BYTES, (in, length) -> {
            // Percent example: with length 2,000,000 and 500,000 bytes read, 500,000*100/2,000,000
            // gives 25. The data is synced to disk before hashing. When the length is known, a
            // total that differs from it marks a truncated transfer.
            try (FileOutputStream out = new FileOutputStream(part)) { byte[] bytes = new byte[32768]; int n; long total = 0; int lastPercent = -1; while ((n = in.read(bytes)) != -1) { if (progress.cancelled()) throw new IOException("Η λήψη ακυρώθηκε."); total += n; if (total > UpdateSpec.MAX_APK_BYTES) throw new IOException("Η ενημέρωση υπερβαίνει το επιτρεπόμενο μέγεθος."); out.write(bytes, 0, n); int percent = length > 0 ? (int) Math.min(100, total * 100 / length) : -1; if (percent != lastPercent) progress.value(lastPercent = percent); } out.getFD().sync(); if (length >= 0 && total != length) throw new IOException("Η λήψη δεν ολοκληρώθηκε."); }
        }); if (progress.cancelled()) throw new IOException("Η λήψη ακυρώθηκε."); spec.verifyDigest(part); verifyPackage(part, spec); if (!part.renameTo(apk)) throw new IOException("Δεν αποθηκεύτηκε η ενημέρωση."); return apk; }
        catch (Exception e) { part.delete(); throw e; }
    }

    /**
     * The digest is checked again here, and then PackageManager reads the archive's manifest and
     * signers.
     */
    void verifyPackage(File file, UpdateSpec spec) throws Exception {
        spec.verifyDigest(file); PackageManager pm = context.getPackageManager(); int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), installed = pm.getPackageInfo(context.getPackageName(), flags);
        // The candidate must carry this app's package name, exactly spec.versionCode, a version
        // above the installed one, and a minSdkVersion this device meets.
        if (candidate == null || !context.getPackageName().equals(candidate.packageName) || version(candidate) != spec.versionCode || version(candidate) <= version(installed) || candidate.applicationInfo == null || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("Το APK δεν είναι κατάλληλη νεότερη έκδοση της εφαρμογής.");
        Signature[] cs = Build.VERSION.SDK_INT >= 28 ? (candidate.signingInfo == null ? null : candidate.signingInfo.getApkContentsSigners()) : candidate.signatures, is = Build.VERSION.SDK_INT >= 28 ? (installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners()) : installed.signatures;
        // Both signer arrays must be non-empty and the same length, and must hold the same set of
        // signatures in any order.
        if (cs == null || is == null || cs.length == 0 || cs.length != is.length || !new HashSet<>(Arrays.asList(cs)).equals(new HashSet<>(Arrays.asList(is)))) throw new IOException("Η υπογραφή της ενημέρωσης διαφέρει από την εγκατεστημένη εφαρμογής.");
    }

    /**
     * length is the server's Content-Length, or -1 when it is unknown.
     */
    interface Reader { void read(InputStream input, long length) throws Exception; }
    /**
     * Each hop is rechecked as HTTPS, and a relative Location is resolved against the current URL.
     * Accept-Encoding identity keeps Content-Length equal to the bytes read, which download
     * compares against. Responses other than 200 throw with their code, a declared length above
     * max is refused before reading, and every connection is disconnected in finally.
     */
    private void read(String url, long max, Reader reader) throws Exception { for (int redirect = 0; redirect < 5; redirect++) { UpdateSpec.https(url); HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent", "DigitalDelivery-Updater/0.1.5"); c.setRequestProperty("Accept-Encoding", "identity"); try { int code = c.getResponseCode(); if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) { String location = c.getHeaderField("Location"); if (location == null) throw new IOException("Ελλιπής ανακατεύθυνση ενημέρωσης."); url = new URL(new URL(url), location).toString(); UpdateSpec.https(url); continue; } if (code != HttpURLConnection.HTTP_OK) throw new IOException("Η υπηρεσία ενημερώσεων επέστρεψε HTTP " + code + "."); long len = c.getContentLengthLong(); if (len > max) throw new IOException("Υπερβολικά μεγάλο αρχείο ενημέρωσης."); try (InputStream in = c.getInputStream()) { reader.read(in, len); } return; } finally { c.disconnect(); } } throw new IOException("Πάρα πολλές ανακατευθύνσεις ενημέρωσης."); }
}
