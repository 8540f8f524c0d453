/*
 * Checks a fixed JSON manifest for a newer build of the running app, downloads its APK into the
 * cache, verifies it and builds an install intent for it. fetchLatest turns the manifest into a
 * validated Release. download, or findDownloaded for an earlier download, then yields a
 * hash-checked update.apk under cache/updates. verifyApk compares that file with the installed
 * package, and installIntent exposes it through a FileProvider. All persistent state lives in one
 * private SharedPreferences file: last check time, skipped version, pending version and the
 * install-permission flag. The network and hashing methods block, so they must not run on
 * Android's main thread.
 */
package com.galvomex.vais;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tự cập nhật app từ manifest cố định. Toàn bộ file này là thuần logic (không có class
 * Android UI).
 */
final class AppUpdater {

    private static final String MANIFEST_URL =
            "https://apps.example/VAIS-android-version.json";
    /**
     * Exact host that every APK URL must have, checked by isAllowedUrl.
     */
    private static final String HOST = "apps.example";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so automatic checks run at most once a day.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;
    /**
     * Upper bound for the manifest's sizeBytes: 200 MiB = 209,715,200 bytes.
     */
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024;
    /**
     * The manifest read is aborted once the buffer grows past 65,536 bytes.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private static final String PREFS = "updater";
    private static final String KEY_SKIPPED = "skipped_version";
    private static final String KEY_LAST_CHECK = "last_check";
    /** versionCode của bản chờ cài; 0 = không có. */
    private static final String KEY_PENDING = "pending_version";
    /** Đã hỏi quyền "cho phép cài từ nguồn này" hay chưa. */
    private static final String KEY_PERM_ASKED = "install_perm_asked";
    private static final String UPDATE_DIR = "updates";

    /** Một bản phát hành hợp lệ, đã kiểm tra đủ trường. */
    static final class Release {
        /**
         * Positive; checkFields rejects 0 and below, so the 0 default of the skipped and pending
         * keys never equals a real release.
         */
        final long versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        final long sizeBytes;
        final String notes;
        /**
         * Read with a default of 0 and never validated or used in this class.
         */
        final long minVersionCode;

        /**
         * Validation runs before any field is set, so a Release object never exists with a bad
         * URL, hash or size.
         */
        Release(long versionCode, String versionName, String apkUrl, String sha256,
                long sizeBytes, String notes, long minVersionCode) throws UpdateException {
            checkFields(versionCode, apkUrl, sha256, sizeBytes);
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.notes = notes;
            this.minVersionCode = minVersionCode;
        }
    }

    static final class UpdateException extends Exception {
        UpdateException(String message) { super(message); }
    }

    /** Hủy giữa chừng khi tải APK — dùng để thoát vòng đọc trong `download`. */
    static final class CancelledException extends IOException {}

    interface ProgressListener {
        /** Gọi khi tỉ lệ % thay đổi (không lặp giá trị cũ). */
        void onProgress(int percent);
    }

    private AppUpdater() {}

    static boolean isAllowedUrl(String urlText) {
        try {
            URI uri = new URI(urlText);
            return "https".equals(uri.getScheme())
                    && HOST.equals(uri.getHost())
                    && uri.getPort() == -1
                    && uri.getUserInfo() == null
                    && uri.getPath() != null
                    && uri.getPath().endsWith(".apk");
        } catch (URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    static boolean isValidSha256(String sha256) {
        // Requires exactly 64 hex digits, the length of a SHA-256 digest; either letter case
        // passes because later comparisons use equalsIgnoreCase.
        return sha256 != null && sha256.matches("[0-9a-fA-F]{64}");
    }

    /** Ném UpdateException nếu bất kỳ trường nào của bản phát hành không hợp lệ. */
    static void checkFields(long versionCode, String apkUrl, String sha256, long sizeBytes)
            throws UpdateException {
        // Size must be in 1..MAX_APK_BYTES, because download and progress divide by sizeBytes and
        // compare the byte count against it.
        if (versionCode <= 0 || !isAllowedUrl(apkUrl) || !isValidSha256(sha256)
                || sizeBytes <= 0 || sizeBytes > MAX_APK_BYTES) {
            throw new UpdateException("Thông tin bản cập nhật không hợp lệ.");
        }
    }

    static boolean isCheckDue(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long last = sp.getLong(KEY_LAST_CHECK, 0);
        long now = System.currentTimeMillis();
        // A negative difference means the stored time is in the future, for example after the
        // clock was set back, so the check is treated as due instead of being blocked until that
        // time. With no stored value, last is 0 and the check is due.
        return now - last < 0 || now - last >= CHECK_INTERVAL_MS;
    }

    static void markChecked(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
    }

    /**
     * Only one skipped version is stored, so skipping a newer release replaces the earlier choice.
     */
    static boolean isSkipped(Context context, long versionCode) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_SKIPPED, 0) == versionCode;
    }

    static void skip(Context context, long versionCode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_SKIPPED, versionCode).apply();
    }

    /** Ghi nhận bản chờ cài và đặt lại cờ đã hỏi quyền cài. */
    static void setPending(Context context, long versionCode) {
        // Clearing the permission flag makes each new pending version ask again for install
        // permission.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_PENDING, versionCode)
                .putBoolean(KEY_PERM_ASKED, false)
                .apply();
    }

    static void clearPending(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_PENDING)
                .remove(KEY_PERM_ASKED)
                .apply();
    }

    /**
     * File APK chờ cài, hoặc null; tự xóa trạng thái chờ nếu bản đó không còn mới hơn
     * bản đang cài hoặc file đã mất.
     */
    static File pendingApk(Context context) {
        long pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_PENDING, 0);
        // 0 is the default when no version is pending; setPending is never given 0 for a Release,
        // since its versionCode must be positive.
        if (pending == 0) return null;
        File file = new File(updateDir(context), "update.apk");
        try {
            // A NameNotFoundException falls through to the cleanup below, just like an old version
            // or a missing file.
            if (pending > currentVersionCode(context) && file.isFile()) return file;
        } catch (PackageManager.NameNotFoundException ignore) {}
        clearPending(context);
        return null;
    }

    /** Đã hỏi quyền "cho phép cài từ nguồn này" cho bản chờ hiện tại chưa. */
    static boolean isInstallPermAsked(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PERM_ASKED, false);
    }

    static void markInstallPermAsked(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_PERM_ASKED, true).apply();
    }

    static long currentVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
    }

    static String currentVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(context.getPackageName(), 0).versionName;
    }

    private static HttpURLConnection open(String urlText) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check, and only the host
        // already checked by isAllowedUrl is contacted.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /** Tải manifest từ URL cố định và trả về bản phát hành đã kiểm tra. */
    static Release fetchLatest() throws IOException, UpdateException {
        HttpURLConnection conn = open(MANIFEST_URL);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] tmp = new byte[4096];
                int n;
                while ((n = in.read(tmp)) != -1) {
                    buf.write(tmp, 0, n);
                    // Checked after each chunk of up to 4096 bytes, so at most MAX_MANIFEST_BYTES
                    // + 4096 bytes are buffered before the read is aborted.
                    if (buf.size() > MAX_MANIFEST_BYTES) {
                        throw new UpdateException("Thông tin bản cập nhật không hợp lệ.");
                    }
                }
            }
            JSONObject json;
            try {
                json = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                // getLong and getString throw JSONException when a required key is missing, which
                // becomes UpdateException below. notes and minVersionCode are optional. The
                // Release constructor validates the remaining fields.
                return new Release(
                        json.getLong("versionCode"),
                        json.getString("versionName"),
                        json.getString("apkUrl"),
                        json.getString("sha256"),
                        json.getLong("sizeBytes"),
                        json.optString("notes", ""),
                        json.optLong("minVersionCode", 0));
            } catch (JSONException e) {
                throw new UpdateException("Thông tin bản cập nhật không hợp lệ.");
            }
        } finally {
            // Runs on every path, including the size-limit and parse failures.
            conn.disconnect();
        }
    }

    /** `update.apk` đã tải nếu khớp kích thước và SHA-256 của bản phát hành, ngược lại null. */
    static File findDownloaded(Context context, Release release) {
        File file = new File(updateDir(context), "update.apk");
        // The cheap length check comes first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != release.sizeBytes) return null;
        try (DigestInputStream in = new DigestInputStream(new FileInputStream(file),
                MessageDigest.getInstance("SHA-256"))) {
            byte[] buf = new byte[64 * 1024];
            // The loop only drives the stream; each read feeds the digest, and the bytes
            // themselves are discarded.
            while (in.read(buf) != -1) {}
            return toHex(in.getMessageDigest().digest()).equalsIgnoreCase(release.sha256) ? file : null;
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static File updateDir(Context context) {
        return new File(context.getCacheDir(), UPDATE_DIR);
    }

    /**
     * Khi không có bản chờ cài, xóa các file trong thư mục cập nhật; chỉ giữ `update.apk`
     * nếu nó là bản mới hơn của chính app.
     */
    static void cleanup(Context context) {
        // pendingApk may clear a stale pending state as a side effect; if a valid pending APK
        // remains, nothing is deleted.
        if (pendingApk(context) != null) return;
        File dir = updateDir(context);
        File update = new File(updateDir(context), "update.apk");
        File[] files = dir.listFiles();
        boolean keepUpdate = false;
        try {
            PackageInfo pending = update.isFile()
                    ? context.getPackageManager().getPackageArchiveInfo(update.getPath(), 0) : null;
            // Keeps update.apk only if the archive parses, has this app's package name and a
            // higher versionCode than the installed one. Every other file, including a leftover
            // update.apk.tmp, is deleted.
            keepUpdate = pending != null
                    && context.getPackageName().equals(pending.packageName)
                    && pending.getLongVersionCode() > currentVersionCode(context);
        } catch (PackageManager.NameNotFoundException ignore) {
            keepUpdate = false;
        }
        if (files != null) for (File f : files) {
            if (!keepUpdate || !f.equals(update)) f.delete();
        }
    }

    /** Xóa mọi file trong thư mục cập nhật, kể cả `update.apk`. */
    static void discard(Context context) {
        File[] files = updateDir(context).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /**
     * Tải APK vào file tạm, kiểm tra kích thước và SHA-256 rồi đổi tên thành `update.apk`.
     * File tạm bị xóa khi có lỗi hoặc bị hủy.
     */
    static File download(Context context, Release release, ProgressListener listener,
            AtomicBoolean cancelled) throws IOException, UpdateException {
        File dir = updateDir(context);
        // The directory lives in the cache dir and may have been removed, so it is created on
        // demand.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Không tạo được thư mục tải");

        File tmp = new File(dir, "update.apk.tmp");
        File target = new File(dir, "update.apk");
        HttpURLConnection conn = open(release.apkUrl);
        boolean saved = false;
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream in = new DigestInputStream(conn.getInputStream(), digest);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                int lastPercent = -1;
                while ((n = in.read(buf)) != -1) {
                    // Checked after each read and before writing, so a cancel stops within one 64
                    // KiB chunk; the finally block then deletes the partial temp file.
                    if (cancelled.get()) throw new CancelledException();
                    total += n;
                    // Stops as soon as the server sends more than the manifest declared, rather
                    // than writing up to an unbounded size.
                    if (total > release.sizeBytes) {
                        throw new UpdateException("File tải về không đúng bản cập nhật.");
                    }
                    out.write(buf, 0, n);
                    // Integer percent of the declared size; for example 250 of 1000 bytes gives
                    // 25. The listener fires only when this value changes, so at most 101 calls.
                    int percent = (int) (total * 100 / release.sizeBytes);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            // A short stream, with total below sizeBytes, is caught here, as is a correct length
            // with the wrong content.
            if (total != release.sizeBytes
                    || !toHex(digest.digest()).equalsIgnoreCase(release.sha256)) {
                throw new UpdateException("File tải về không đúng bản cập nhật.");
            }
            // The old update.apk is removed first so that the rename goes to a free name; if
            // removal fails, the download is reported as not saved.
            if (target.exists() && !target.delete()) throw new IOException("Không lưu được file tải về");
            if (!tmp.renameTo(target)) throw new IOException("Không lưu được file tải về");
            saved = true;
            return target;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            conn.disconnect();
            // saved is set only after the rename succeeds, so any exception, including
            // CancelledException and an HTTP error, leaves no temp file.
            if (!saved) {
                // Không giữ file tải dở dang.
                tmp.delete();
            }
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a byte gives two lowercase digits for its unsigned value, so -1 becomes "ff"; 32
        // bytes give 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Khớp gói cài ở cấp PackageManager — package, versionCode và chữ ký — với app
     * đang cài và bản phát hành.
     */
    static void verifyApk(Context context, File apk, Release release)
            throws UpdateException, PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pkg = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (pkg == null || !context.getPackageName().equals(pkg.packageName)) {
            throw new UpdateException("File tải về không phải bản cập nhật của VAIS.");
        }
        long versionCode = pkg.getLongVersionCode();
        // The archive must carry exactly the version the manifest announced, and that version must
        // be newer than the installed one; an equal or older versionCode is rejected.
        if (versionCode != release.versionCode || versionCode <= currentVersionCode(context)) {
            throw new UpdateException("Phiên bản của file tải về không hợp lệ.");
        }
        SigningInfo newSigning = pkg.signingInfo;
        if (newSigning != null) {
            SigningInfo oldSigning = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            // Signer lists are compared as sets, so order does not matter but the set of
            // certificates must be the same.
            if (oldSigning != null
                    && !new HashSet<>(Arrays.asList(newSigning.getApkContentsSigners()))
                            .equals(new HashSet<>(Arrays.asList(oldSigning.getApkContentsSigners())))) {
                throw new UpdateException("Chữ ký của file tải về không khớp với app đang cài.");
            }
        }
    }

    static Intent installIntent(Context context, File apk) {
        // getUriForFile works only if the app registers a FileProvider under this authority whose
        // paths cover cache/updates; the read grant lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
