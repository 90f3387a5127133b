/*
 * Tests the update flow on the Robolectric host: the prompt, download, verification, the failure
 * codes, and the hand-off to the package installer. Before each test UpdateHost.prepare gives the
 * installed package a signer and lets it install. The two shadows in @Config let the framework
 * read APK signers on the JVM. serveRelease rewrites the served release.json to inject a wrong
 * size, digest or APK file, and override files are cleared after each test.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.dialog;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.texts;
import static com.fentetor.tv.Screen.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", shadows = {UpdateHost.PassThroughSigningInfo.class, UpdateHost.FileChannelDataSource.class})
public class UpdateTest {
    // Runs before launch in every test, so the signer and install permission are in place when the
    // app checks for updates.
    @Before
    public void host() throws Exception { UpdateHost.prepare(); }

    @After
    public void restore() throws Exception { Screen.restoreStandIn(); }

    // True only when the latest dialog is showing and holds a TextView containing the text.
    // Dialogs shown earlier are not searched.
    private static boolean dialogShows(String text) {
        View shown = dialog();
        return shown != null && !Screen.find(shown, TextView.class, text).isEmpty();
    }

    // Starts from the default release.json every time, so an earlier override is replaced rather
    // than built upon. String.replace is literal and replaces every occurrence.
    private static void serveRelease(String from, String to) throws Exception {
        Screen.serve("release.json", Files.readString(Path.of("stubs", "data", "release.json")).replace(from, to));
    }

    /** Waits for the update prompt and starts the download from it. */
    private static void download() {
        // Fails the test after 20 s without the prompt. The click then picks that dialog's update
        // button, preferring an exact label.
        assertTrue(until(() -> dialogShows("নতুন সংস্করণ 10.6-pro"), 20_000));
        click(dialog(), "আপডেট করুন");
    }

    // Waits up to 20 s for the failure dialog, then requires the code in parentheses in it, for
    // example (APK_BYTES).
    private static void failsWith(String code) {
        assertTrue(until(() -> dialogShows("আপডেট ইনস্টলের জন্য প্রস্তুত হয়নি"), 20_000));
        assertTrue(dialogShows("(" + code + ")"));
    }

    @Test
    public void checkFindsVersion26AndPromptsOncePerVersion() {
        MainActivity activity = launch().get();
        assertTrue(until(() -> dialogShows("নতুন সংস্করণ 10.6-pro"), 20_000));
        // button2 is the dialog's negative button.
        dialog().findViewById(android.R.id.button2).performClick();
        Screen.idle(50);
        assertTrue(texts(activity).contains("আপডেট করুন • 10.6-pro"));
        // Leaving home and coming back must not show the prompt again.
        click(activity, "▶ ভিডিও");
        click(activity, "হোম");
        Screen.idle(500);
        assertTrue(dialog() == null);
        // The ⚙ button must still show the prompt for the same version.
        click(activity, "⚙");
        assertTrue(dialogShows("নতুন সংস্করণ 10.6-pro পাওয়া গেছে"));
    }

    @Test
    public void theDownloadIsVerifiedAndTheInstallerGetsTheApkFromTheProvider() throws Exception {
        MainActivity activity = launch().get();
        download();
        assertTrue(until(() -> dialogShows("ফাইলের স্বাক্ষর ও পরিচয় যাচাই হয়েছে।"), 20_000));
        // Searches every dialog shown so far, not only the latest, for the quoted progress text.
        // orElseThrow fails the test when none has it.
        View progress = ShadowDialog.getShownDialogs().stream().map(shown -> shown.getWindow().getDecorView())
                .filter(view -> !Screen.find(view, TextView.class, "ডাউনলোড শেষ • APK যাচাই হচ্ছে…").isEmpty()).findFirst().orElseThrow();
        assertTrue(Screen.find(progress, ProgressBar.class, null).get(0).isIndeterminate());
        click(dialog(), "ইনস্টল");
        // Takes the intent that the install click started. It is null when nothing started, and
        // the next line would then throw.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.fentetor.tvphone.updates/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver must yield exactly the APK file's bytes.
        try (InputStream apk = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Path.of("stubs", "media", "tvphone-26.apk")), apk.readAllBytes());
        }
    }

    @Test
    public void aServedSizeOrDigestThatDoesNotMatchEndsInApkBytes() throws Exception {
        // With 9000 in place of the placeholder, the server no longer fills in the real size, so
        // the served size disagrees with the file.
        serveRelease("\"sizeBytes\": \"of-apk\"", "\"sizeBytes\": 9000");
        launch();
        download();
        failsWith("APK_BYTES");
        // The second round keeps the real size but serves a digest of 64 zeros, and a new launch
        // repeats the check.
        serveRelease("\"sha256\": \"of-apk\"", "\"sha256\": \"" + "0".repeat(64) + "\"");
        launch();
        download();
        failsWith("APK_BYTES");
    }

    @Test
    public void anApkSignedByAnotherKeyEndsInApkSigner() throws Exception {
        // The APK URL now names the other file, whose size and digest the server fills from that
        // file. This leaves the signer as the only check that can fail.
        serveRelease("tvphone-26.apk", "tvphone-26-other-signer.apk");
        launch();
        download();
        failsWith("APK_SIGNER");
    }

    @Test
    public void aVerifiedUpdateIsVerifiedAgainAtTheNextStartAndOfferedForInstall() {
        launch();
        download();
        assertTrue(until(() -> dialogShows("ফাইলের স্বাক্ষর ও পরিচয় যাচাই হয়েছে।"), 20_000));
        // The first launch downloads and verifies, then the dialog is dismissed. The second launch
        // must show the verified dialog again and, once that is dismissed, offer the ready update
        // instead of the download label.
        dialog().findViewById(android.R.id.button2).performClick();
        MainActivity restarted = launch().get();
        assertTrue(until(() -> dialogShows("ফাইলের স্বাক্ষর ও পরিচয় যাচাই হয়েছে।"), 20_000));
        dialog().findViewById(android.R.id.button2).performClick();
        Screen.idle(50);
        assertTrue(texts(restarted).contains("প্রস্তুত আপডেট ইনস্টল করুন"));
        assertFalse(texts(restarted).contains("আপডেট করুন • 10.6-pro"));
    }
}
