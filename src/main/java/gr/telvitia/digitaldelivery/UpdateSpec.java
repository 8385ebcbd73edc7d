/*
 * Holds one feed entry whose constructor throws IllegalArgumentException on bad input. Any
 * instance therefore has a positive version, an HTTPS APK URL, a lowercase 64-hex SHA-256, this
 * app's package name and a minSdk from 24 to 100. It also supplies the URL check and the file
 * hashing that UpdateManager relies on.
 */
package gr.telvitia.digitaldelivery;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

/** Strict update contract. Signature equality is separately enforced with PackageManager. */
public final class UpdateSpec {
    /**
     * 150 MiB, that is 157,286,400 bytes, used as the cap both while downloading and in
     * verifyDigest.
     */
    public static final long MAX_APK_BYTES = 150L * 1024 * 1024;
    public final long versionCode; public final String versionName, apkUrl, sha256, notes, packageName; public final int minSdk;
    public UpdateSpec(long code, String name, String url, String digest, String notes, String packageName, int minSdk) {
        if (code <= 0 || name == null || name.trim().isEmpty() || name.length() > 80 || minSdk < 24 || minSdk > 100) throw new IllegalArgumentException("Μη έγκυρα στοιχεία έκδοσης.");
        https(url); if (digest == null || !digest.matches("(?i)[0-9a-f]{64}")) throw new IllegalArgumentException("Λείπει έγκυρο SHA-256 της έκδοσης.");
        if (!"gr.telvitia.digitaldelivery".equals(packageName)) throw new IllegalArgumentException("Η ενημέρωση αφορά διαφορετική εφαρμογή.");
        // The digest is lowercased so it can be compared byte for byte with the lowercase hex that
        // digest produces. notes is cut to 4000 characters, and a null becomes empty.
        this.versionCode = code; this.versionName = name; apkUrl = url; sha256 = digest.toLowerCase(Locale.ROOT); this.notes = notes == null ? "" : notes.substring(0, Math.min(notes.length(), 4000)); this.packageName = packageName; this.minSdk = minSdk;
    }
    /**
     * Requires the https scheme, a host, no user info, no fragment and at most 4096 characters; a
     * URI parse error is turned into the same IllegalArgumentException.
     */
    public static void https(String value) { try { URI uri = new URI(value); if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getFragment() != null || value.length() > 4096) throw new Exception(); } catch (Exception e) { throw new IllegalArgumentException("Χρειάζεται έγκυρος σύνδεσμος HTTPS, χωρίς στοιχεία σύνδεσης."); } }
    public boolean newerThan(long installed, int sdk) { return versionCode > installed && minSdk <= sdk; }
    /**
     * Hashes in 32 KiB chunks and writes two lowercase hex digits per byte, giving 64 characters.
     */
    public static String digest(File file) throws Exception { MessageDigest digest = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[32768]; int read; while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read); } StringBuilder out = new StringBuilder(); for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF)); return out.toString(); }
    /**
     * Empty or oversized files fail before any hashing. MessageDigest.isEqual then compares the
     * expected and computed hex strings as ASCII bytes.
     */
    public void verifyDigest(File file) throws Exception { if (file.length() == 0 || file.length() > MAX_APK_BYTES || !MessageDigest.isEqual(sha256.getBytes("US-ASCII"), digest(file).getBytes("US-ASCII"))) throw new IOException("Το αρχείο ενημέρωσης δεν πέρασε τον έλεγχο ακεραιότητας. Δοκίμασε νέα λήψη."); }
}
