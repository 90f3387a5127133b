/*
 * Finds, downloads and vets app updates. check fetches a signed release description,
 * verifiedRelease checks its envelope with SignedEnvelope, and Release validates each field.
 * download streams the APK into a pending file while hashing it, then verifyApk compares package,
 * version and signing certificates with the installed app before the file is renamed and the
 * envelope saved. loadReady repeats all of those checks on the saved pair later, and install hands
 * the file to the system installer through a content URI. begin must precede a download, since
 * cancel leaves the shared flag set, and allowed or requestPermission gate install on API 26 and
 * up.
 */
package com.fentetor.tv;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ReleaseUpdater {
    static final class Release {
        final int version, minSdk; final long size; final String name, url, notes, sha256; private final byte[] signedEnvelope;
        Release(JSONObject j, byte[] raw) throws Exception {
            // Accepts only schema 1 of the phone channel for one fixed package name; any other
            // identity throws SecurityException, so the release is rejected as a whole.
            if (j.getInt("schemaVersion") != 1 || !"phone".equals(j.getString("channel")) || !"com.fentetor.tvphone".equals(j.getString("packageName"))) throw new SecurityException("Release identity");
            version=j.getInt("versionCode"); minSdk=j.getInt("minSdk"); size=j.getLong("sizeBytes"); name=j.getString("versionName"); url=j.getString("apkUrl"); sha256=j.getString("sha256"); notes=j.optString("notesBn", "");
            // Size is limited to 1 through 157286400 bytes (150 MiB), minSdk must be at least 23,
            // notes at most 2000 characters and the digest exactly 64 hex digits, and the URL must
            // pass SourcePolicy.releaseUrl.
            if (version < 1 || size < 1 || size > 157286400 || minSdk < 23 || name.length() > 100 || notes.length() > 2000 || !sha256.matches("[a-fA-F0-9]{64}") || !SourcePolicy.releaseUrl(url)) throw new SecurityException("Release values");
            // The raw signed bytes are kept as a clone, so saveReady can store them and loadReady
            // can verify the signature again instead of reusing parsed fields.
            signedEnvelope = raw.clone(); }
    }
    private final Context context;
    private final AtomicFile readyEnvelope;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final SignedEnvelope verifier;
    /**
     * Only the bytes returned by verifier.verify are parsed, as UTF-8 JSON; a verify failure or a
     * bad field throws.
     */
    private Release verifiedRelease(byte[] raw) throws Exception { return new Release(new JSONObject(new String(verifier.verify(raw), "UTF-8")), raw); }
    interface Progress { void changed(int percent); }
    ReleaseUpdater(Context c) throws Exception { context=c.getApplicationContext(); verifier=new SignedEnvelope(c); readyEnvelope=new AtomicFile(new File(context.getFilesDir(), "ready-update-envelope.json")); }
    /**
     * The response is read with a 131072-byte cap, and a null body means no release is offered.
     */
    Release check() throws Exception { byte[] raw = Net.get("/api/releases/phone", 131072); if (raw == null) return null;
        // Returns a release only when its versionCode is above the installed one and its minSdk
        // is at most the device's API level; otherwise null.
        Release r = verifiedRelease(raw); return r.version > BuildConfig.VERSION_CODE && r.minSdk <= Build.VERSION.SDK_INT ? r : null; }
    // Re-verifies a previously downloaded update before offering it again
    synchronized Release loadReady() {
        try {
            Release r;
            // A missing envelope file makes openRead throw, which lands in the catch and returns
            // null after clearing.
            try (InputStream in = readyEnvelope.openRead()) { r = verifiedRelease(Net.read(in, 131072)); }
            // A saved release that no longer qualifies is deleted.
            if (r.version <= BuildConfig.VERSION_CODE || r.minSdk > Build.VERSION.SDK_INT) { clearReady(); return null; }
            File file = verifiedFile(context); if (!file.isFile() || file.length() != r.size) throw new SecurityException("Cached APK size mismatch");
            MessageDigest digest=MessageDigest.getInstance("SHA-256"); long total=0; byte[] buffer=new byte[32768];
            // Hashing stops as soon as more bytes than the announced size appear, so an oversized
            // file is not fully read.
            try (InputStream in=new FileInputStream(file)) { for (int n; (n=in.read(buffer))!=-1;) { total+=n; if(total>r.size) throw new SecurityException("Cached APK limit"); digest.update(buffer,0,n);} }
            if (total!=r.size || !hex(digest.digest()).equalsIgnoreCase(r.sha256)) throw new SecurityException("Cached APK checksum mismatch");
            verifyApk(file, r); return r;
        } catch (Exception error) { clearReady(); return null; }
    }
    /**
     * Prefers the files-dir copy; if that is absent it returns the cache-dir path whether or not a
     * file exists there, so callers test isFile.
     */
    static File verifiedFile(Context context) {
        File current = new File(context.getFilesDir(), "verified-update.apk");
        return !current.isFile() ? new File(context.getCacheDir(), "verified-update.apk") : current;
    }
    private void clearReady() {
        readyEnvelope.delete(); new File(context.getFilesDir(), "verified-update.apk").delete(); new File(context.getCacheDir(), "verified-update.apk").delete();
    }
    private void saveReady(Release r) throws Exception {
        // AtomicFile keeps the previous envelope until finishWrite succeeds; on failure the
        // partial write is discarded and all ready state is cleared before rethrowing.
        FileOutputStream out = null; try { out = readyEnvelope.startWrite(); out.write(r.signedEnvelope); readyEnvelope.finishWrite(out); }
        catch (Exception error) { if (out != null) readyEnvelope.failWrite(out); clearReady(); throw error; }
    }
    /**
     * Sets a flag that a running download checks per chunk and again before the file is moved; it
     * stays set until begin.
     */
    void cancel() { cancelled.set(true); }
    void begin() { cancelled.set(false); }
    synchronized File download(Release release, Progress progress) throws Exception {
        if (cancelled.get()) throw new InterruptedIOException("Cancelled");
        File tmp=new File(context.getFilesDir(),"pending-update.apk"); File target=new File(context.getFilesDir(),"verified-update.apk");
        // Identity encoding keeps the received byte count equal to the APK size the release names,
        // which the length and digest checks rely on.
        HttpURLConnection c = Net.connection(release.url); c.setRequestProperty("Accept-Encoding", "identity"); c.setUseCaches(false);
        try { if (c.getResponseCode() != 200) throw new IOException("Download unavailable");
            // A missing or zero Content-Length skips the header check; a non-numeric one makes
            // parseLong throw.
            String lengthText = c.getHeaderField("Content-Length"); long declared = lengthText == null ? -1 : Long.parseLong(lengthText);
            if (declared > 0 && declared != release.size) throw new SecurityException("Download size mismatch");
            MessageDigest sha=MessageDigest.getInstance("SHA-256"); long total=0; int lastPct=-1;
            try (InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(tmp)) {
                byte[] buffer=new byte[32768]; for(int n; (n=in.read(buffer))!=-1;){ if(cancelled.get()) throw new InterruptedIOException("Cancelled"); total+=n;
                    // Both caps apply per chunk. Progress is reported only when the whole percent
                    // changes, e.g. 5,000,000 of 20,000,000 bytes gives 25, so there are at most
                    // 101 calls.
                    if(total>release.size||total>150L*1024*1024) throw new SecurityException("Download limit"); sha.update(buffer,0,n); out.write(buffer,0,n); int pct=(int)(total*100/release.size); if (pct != lastPct) { lastPct=pct; progress.changed(pct);} }
                // Forces the data to storage before the file is vetted and renamed.
                out.getFD().sync(); }
            if(total!=release.size || !hex(sha.digest()).equalsIgnoreCase(release.sha256)) throw new SecurityException("APK checksum mismatch");
            // -1 is reported once the transfer is done, before the slower package checks. The APK
            // is verified while still under the pending name and only then replaces the old copy.
            progress.changed(-1); verifyApk(tmp, release); if (cancelled.get()) throw new InterruptedIOException("Cancelled"); if (target.exists() && !target.delete()) throw new IOException("Old update cannot be removed"); if(!tmp.renameTo(target)) throw new IOException("Update cache could not be saved");
            // The cache-dir copy is removed so verifiedFile resolves to the new file in the files
            // dir.
            saveReady(release); new File(context.getCacheDir(), "verified-update.apk").delete(); return target;
        } finally { c.disconnect(); if(tmp.exists()) tmp.delete(); }
    }
    // The update must be this package, the announced version, and signed by the same certificates as the installed app
    private void verifyApk(File file, Release release) throws Exception { PackageManager pm=context.getPackageManager(); int flags= Build.VERSION.SDK_INT>=28 ? PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
        PackageInfo archive=pm.getPackageArchiveInfo(file.getAbsolutePath(), flags), installed=pm.getPackageInfo(context.getPackageName(), flags);
        // archive is null when the file cannot be parsed as a package, and versionCode must equal
        // the release's number exactly.
        if(archive==null) throw new SecurityException("APK_PARSE"); if(!context.getPackageName().equals(archive.packageName)||archive.versionCode!=release.version) throw new SecurityException("APK identity mismatch");
        Set<String> archiveSigners=certificates(archive), installedSigners=certificates(installed);
        // If the newer API yields no signers for either side, both are re-read with GET_SIGNATURES
        // and only the empty set is replaced.
        if (Build.VERSION.SDK_INT >= 28 && (archiveSigners.isEmpty() || installedSigners.isEmpty())) {
            PackageInfo legacyArchive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo legacyInstalled = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (legacyArchive == null || !context.getPackageName().equals(legacyArchive.packageName) || legacyArchive.versionCode != release.version) throw new SecurityException("APK_PARSE");
            if (archiveSigners.isEmpty()) archiveSigners = signatureSet(legacyArchive.signatures);
            if (installedSigners.isEmpty()) installedSigners = signatureSet(legacyInstalled.signatures);
        }
        // Signers are compared as sets of SHA-256 certificate digests, so order does not matter
        // but every signer must match on both sides.
        if(archiveSigners.isEmpty() || installedSigners.isEmpty()) throw new SecurityException("APK_SIGNATURE_UNAVAILABLE"); if(!archiveSigners.equals(installedSigners)) throw new SecurityException("APK signer mismatch"); }
    /**
     * On API 28 and above only the current content signers count, and a missing signingInfo gives
     * an empty set.
     */
    private Set<String> certificates(PackageInfo info) throws Exception { Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? (info.signingInfo==null?null:info.signingInfo.getApkContentsSigners()) : info.signatures; return signatureSet(signatures); }
    /**
     * Null gives an empty set, and duplicate certificates collapse into one entry.
     */
    private Set<String> signatureSet(Signature[] signatures) throws Exception { Set<String> certs=new HashSet<>(); if(signatures!=null) for(Signature s:signatures) certs.add(hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))); return certs; }
    /**
     * Below API 26 there is no per-app install permission to check, so it reports true.
     */
    boolean allowed() { return Build.VERSION.SDK_INT<26 || context.getPackageManager().canRequestPackageInstalls(); }
    /**
     * Opens the system page for this package's unknown-sources setting; does nothing below API 26.
     */
    void requestPermission(Activity activity) { if(Build.VERSION.SDK_INT>=26) activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+context.getPackageName()))); }
    /**
     * Throws if no cached update exists. The file is served through a content URI under this
     * package's .updates authority, and the read-grant flag together with ClipData passes access
     * to the installer.
     */
    void install(Activity activity) { if(!verifiedFile(context).isFile()) throw new IllegalStateException("UPDATE_FILE_MISSING");
        Uri uri=Uri.parse("content://"+context.getPackageName()+".updates/update.apk"); Intent intent=new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newRawUri("Hosneara TV update", uri)); activity.startActivity(intent); }
    /**
     * Masking with 255 keeps negative bytes from printing as sign-extended values; output is
     * lowercase, two digits per byte.
     */
    private static String hex(byte[] b){ StringBuilder s=new StringBuilder(); for(byte x:b) s.append(String.format(Locale.US,"%02x",x&255)); return s.toString(); }
}
