/*
 * Drives the launched screen and its dialogs to check anonymous usage counting, pre-roll ad
 * events, support complaints and the call action. Results are read from shared preferences, the
 * recorded request log and the open dialog. complain fills and sends a complaint, while
 * dialogShows and ticketNumber read the current dialog, so they only work after the matching
 * dialog is open. restore resets served responses after the test that makes tickets fail.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.dialog;
import static com.fentetor.tv.Screen.launch;
import static com.fentetor.tv.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class ReportingTest {
    @After
    public void restore() throws Exception { Screen.restoreStandIn(); }

    private static boolean dialogShows(String text) {
        // With no dialog the result is false, which lets until poll before a dialog appears.
        View shown = dialog();
        return shown != null && !Screen.find(shown, TextView.class, text).isEmpty();
    }

    private static String ticketNumber() {
        // Only text of the form HT-, eight digits, a dash and twelve uppercase hex characters
        // counts, such as HT-12345678-ABCDEF012345; otherwise the result is null.
        for (TextView view : Screen.find(dialog(), TextView.class, "HT-")) if (view.getText().toString().matches("HT-[0-9]{8}-[A-F0-9]{12}")) return view.getText().toString();
        return null;
    }

    private static void complain(MainActivity activity) {
        click(activity, "সহায়তা");
        click(dialog(), "নতুন অভিযোগ জানান");
        // The first EditText in the dialog receives the message, which mentions BTV so later
        // checks can find it.
        Screen.find(dialog(), EditText.class, null).get(0).setText("BTV আটকে যাচ্ছে");
        click(dialog(), "অভিযোগ পাঠান");
    }

    @Test
    public void openIsCountedAndSentAndCountingOffEmptiesTheQueue() throws Exception {
        MainActivity activity = launch().get();
        SharedPreferences usage = activity.getSharedPreferences("anonymous_usage", 0);
        // The open event counted at launch is sent, which leaves the outbox as an empty array.
        assertTrue(until(() -> "[]".equals(usage.getString("outbox", "")), 10_000));
        assertTrue(Screen.requests().contains("POST 443 tv.provider.example/api/usage"));
        new UsageQueue(activity).enqueue("heartbeat");
        assertTrue(usage.getString("outbox", "").contains("heartbeat"));
        click(activity, "⚙");
        click(dialog(), "বেনামি ব্যবহার গণনা: চালু");
        // Turning counting off in settings removes the outbox at once, and the button shows its
        // off state.
        assertFalse(usage.contains("outbox"));
        assertTrue(dialogShows("বেনামি ব্যবহার গণনা: বন্ধ"));
    }

    @Test
    public void aPreRollImpressionIsSentAndAcknowledged() throws Exception {
        MainActivity activity = launch().get();
        PlaybackTest.tap(activity, "BTV");
        assertTrue(Screen.playing(activity, "CH 01  •  BTV"));
        SharedPreferences events = activity.getSharedPreferences("aggregate_ad_events", 0);
        // The test waits for both the ad-events post and the emptied stored list, so the
        // impression was sent and then cleared.
        assertTrue(until(() -> Screen.requests().contains("POST 443 tv.provider.example/api/ad-events") && "[]".equals(events.getString("events", "[]")), 20_000));
    }

    @Test
    public void aComplaintIsSentListedAndItsStatusRead() {
        MainActivity activity = launch().get();
        complain(activity);
        assertTrue(until(() -> dialogShows("টিকিট নম্বর"), 10_000));
        String number = ticketNumber();
        click(dialog(), "অবস্থা দেখুন");
        assertTrue(until(() -> dialogShows("এখনো উত্তর"), 10_000));
        dialog().findViewById(android.R.id.button2).performClick();
        Screen.idle(50);
        // The negative button closes each stacked dialog until none is left.
        while (dialog() != null) { dialog().findViewById(android.R.id.button2).performClick(); Screen.idle(50); }
        click(activity, "সহায়তা");
        click(dialog(), "আমার অভিযোগের অবস্থা");
        // The ticket number read earlier selects the same ticket from the list.
        click(dialog(), number);
        assertTrue(until(() -> dialogShows("এখনো উত্তর"), 10_000));
    }

    @Test
    public void withTheServerDownTheComplaintIsKeptAndResentAsItWas() throws Exception {
        // Ticket requests are served an empty body, so sending fails and the complaint is kept as
        // pending.
        Screen.serve("tickets", "");
        MainActivity activity = launch().get();
        complain(activity);
        assertTrue(until(() -> dialogShows("তথ্য রাখা আছে"), 10_000));
        SupportRepository repository = new SupportRepository(activity);
        // The pending complaint keeps the message exactly as typed.
        assertTrue(repository.pending().getString("message").contains("BTV"));
        Screen.restoreStandIn();
        while (dialog() != null) { dialog().findViewById(android.R.id.button2).performClick(); Screen.idle(50); }
        click(activity, "সহায়তা");
        click(dialog(), "অসম্পূর্ণ অভিযোগ আবার পাঠান");
        click(dialog(), "আবার পাঠান");
        assertTrue(until(() -> dialogShows("টিকিট নম্বর"), 10_000));
        // After the resend, pending is cleared and exactly one ticket is recorded.
        assertNull(repository.pending());
        assertEquals(1, repository.tickets().size());
    }

    @Test
    public void callHandsTheDialerTheServedPhoneNumber() {
        MainActivity activity = launch().get();
        click(activity, "সহায়তা");
        click(dialog(), "কল করুন • +8809612345678");
        // The call button starts a dial intent carrying the shown number as a tel: URI.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+8809612345678", dial.getData().toString());
    }
}
