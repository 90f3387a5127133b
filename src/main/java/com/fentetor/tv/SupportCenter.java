/*
 * Builds the support dialogs for a TV or phone screen and sends complaint tickets in the
 * background. open() shows the main menu, whose buttons lead to dialing, the complaint form,
 * resending a stored pending complaint, and the ticket list. form() and retryPending() both pass a
 * prepared JSON payload to submit(). submit() and ticketStatus() do repository calls on one worker
 * thread and post their results back to the main thread. Every dialog is tracked in dialogs so
 * that close() can dismiss them, drop queued results and stop the worker.
 */
package com.fentetor.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class SupportCenter {
    private final Activity activity;
    private final boolean tv;
    private final SupportRepository repository;
    /**
     * Results from the worker are posted through this handler, so all view updates happen on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs submissions and status lookups one at a time, in the order they were
     * queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds each dialog that is showing; a dialog removes itself when dismissed.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Shown in the dial button, dial() and the submit failure text; open() replaces it with
     * config.phone.
     */
    private String phone = "01700000000";
    /**
     * Set by close(); posted callbacks check it so they do not touch views after shutdown.
     */
    private boolean closed;

    SupportCenter(Activity activity, boolean tv) {
        this.activity = activity;
        this.tv = tv;
        this.repository = new SupportRepository(activity);
    }

    /**
     * On TV, the layout splits into a fixed-width left column with a QR code and a weighted right
     * column that takes the action buttons. On a phone, the buttons go straight under the help
     * text.
     */
    void open(ExperienceConfig config, String channelId, JSONObject playerStats) {
        phone = config.phone;
        LinearLayout layout = column();
        layout.addView(label(config.helpText));
        LinearLayout actions = layout;
        if (tv) {
            LinearLayout split = new LinearLayout(activity);
            split.setOrientation(LinearLayout.HORIZONTAL);
            split.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(split);
            LinearLayout left = column();
            split.addView(left, new LinearLayout.LayoutParams(Ui.dp(activity, 205), LinearLayout.LayoutParams.WRAP_CONTENT));
            left.addView(label("ফোনে স্ক্যান করে সহায়তা খুলুন"));
            // If QR encoding fails, the exception is swallowed and the left column shows only its
            // label.
            try {
                int size = Ui.dp(activity, 145);
                BitMatrix matrix = new QRCodeWriter().encode(
                        "https://tv.support.example/#support",
                        BarcodeFormat.QR_CODE, size, size);
                // The bitmap is filled one pixel at a time from the matrix. For example, 145dp at
                // density 2 gives 290 px, which is 84,100 setPixel calls.
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                    }
                }
                ImageView imageView = new ImageView(activity);
                imageView.setImageBitmap(bitmap);
                imageView.setContentDescription("Streamline সহায়তা ওয়েবপেজের QR");
                left.addView(imageView, new LinearLayout.LayoutParams(size, size));
            } catch (Exception ignored) {}
            actions = column();
            split.addView(actions, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        actions.addView(button("কল করুন • " + phone, this::dial));
        actions.addView(button("নতুন অভিযোগ জানান",
                () -> form(channelId, playerStats)));
        // The resend button appears only if a pending payload exists when the menu opens; it is
        // not refreshed later.
        if (repository.pending() != null) {
            actions.addView(button("অসম্পূর্ণ অভিযোগ আবার পাঠান",
                    this::retryPending));
        }
        actions.addView(button("আমার অভিযোগের অবস্থা", this::ticketList));
        layout.addView(label("পাসওয়ার্ড বা পেমেন্টের PIN লিখবেন না। অভিযোগের উত্তর এই ডিভাইসে দেখা যাবে।"));
        show("সহায়তা", layout);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Ui.dp(activity, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(Ui.NAVY);
        return layout;
    }

    private TextView label(String value) {
        TextView text = Ui.text(activity, value, tv ? 18 : 16, Ui.WHITE, false);
        text.setPadding(0, Ui.dp(activity, 8), 0, Ui.dp(activity, 8));
        return text;
    }

    private Button button(String text, Runnable action) {
        Button button = Ui.button(activity, text, tv);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(activity, 8);
        button.setLayoutParams(params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Every dialog goes through here, so it gets a back button, scrolling, and registration in
     * dialogs for close().
     */
    private AlertDialog show(String title, LinearLayout layout) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroll)
                .setNegativeButton("ফিরুন", null)
                .create();
        dialogs.add(dialog);
        // Removing on dismiss keeps dialogs limited to open windows. This is why close() iterates
        // over a copy.
        dialog.setOnDismissListener(value -> dialogs.remove(dialog));
        dialog.show();
        // The TV width is set after show(), when the window exists, to min(screen width − 40dp,
        // 650dp). For example, a 1920 px screen at density 2 gives min(1840, 1300) = 1300 px.
        if (tv && dialog.getWindow() != null) {
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels
                    - Ui.dp(activity, 40), Ui.dp(activity, 650));
            dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private EditText field(String hint, int length, boolean multiline) {
        EditText input = new EditText(activity);
        input.setTextColor(Ui.WHITE);
        input.setHintTextColor(Ui.MUTED);
        input.setTextSize(tv ? 18 : 16);
        input.setHint(hint);
        // LengthFilter caps the character count while typing; longer pasted text is truncated.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        input.setSingleLine(!multiline);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (multiline) {
            input.setMinLines(2);
            input.setMaxLines(4);
        }
        return input;
    }

    private void form(String channelId, JSONObject playerStats) {
        LinearLayout layout = column();
        layout.addView(label("কী সমস্যা হচ্ছে?"));
        Spinner category = new Spinner(activity);
        // labels and codes are parallel arrays; the spinner position indexes codes. Reordering one
        // array without the other sends the wrong category.
        String[] labels = {"ইন্টারনেট চলছে না", "চ্যানেল চলছে না",
                "বারবার আটকে যাচ্ছে", "অন্য সমস্যা"};
        String[] codes = {"internet", "channel", "buffering", "other"};
        category.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        layout.addView(category);
        EditText message = field("সমস্যার কথা লিখুন (ইচ্ছা হলে)", 1000, true);
        EditText account = field("গ্রাহক ID (ইচ্ছা হলে)", 80, false);
        EditText contact = field("যোগাযোগ নম্বর (ইচ্ছা হলে)", 80, false);
        // Replaces the text input type set in field() so a phone keypad is offered.
        contact.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(message);
        layout.addView(account);
        layout.addView(contact);
        CheckBox diagnostics = new CheckBox(activity);
        diagnostics.setText("সংযোগ ও অ্যাপের ত্রুটির ছোট তথ্য যোগ করুন");
        diagnostics.setTextColor(Ui.WHITE);
        diagnostics.setChecked(false);
        layout.addView(diagnostics);
        layout.addView(label("এতে শুধু অনলাইন/অফলাইন অবস্থা ও ত্রুটির কোড যাবে। IP, Wi-Fi নাম বা দেখা ভিডিওর ইতিহাস যাবে না।"));
        TextView status = label("");
        layout.addView(status);
        // One-element arrays let the click lambda reach the button and the prepared payload, since
        // lambdas can only capture effectively final locals.
        Button[] sendButton = new Button[1];
        // The real listener is set after show(), because it needs the dialog reference.
        sendButton[0] = button("অভিযোগ পাঠান", () -> {});
        layout.addView(sendButton[0]);
        final JSONObject[] preparedRef = new JSONObject[1];
        AlertDialog dialog = show("নতুন অভিযোগ", layout);
        sendButton[0].setOnClickListener(view -> {
            try {
                // The payload is prepared only once. After a failed send, the next click resubmits
                // the same object instead of preparing a new one, and later edits are ignored.
                if (preparedRef[0] == null) {
                    preparedRef[0] = repository.prepare(
                            codes[category.getSelectedItemPosition()],
                            message.getText().toString().trim(),
                            account.getText().toString().trim(),
                            contact.getText().toString().trim(),
                            channelId == null ? "" : channelId,
                            diagnostics.isChecked() ? playerStats : null);
                }
                // Inputs are locked once a payload exists, so the visible form matches what is
                // sent.
                category.setEnabled(false);
                message.setEnabled(false);
                account.setEnabled(false);
                contact.setEnabled(false);
                diagnostics.setEnabled(false);
                submit(preparedRef[0], status, sendButton[0], dialog);
            } catch (Exception error) {
                status.setText("ফোনে তথ্য রাখা যায়নি। কল করে সহায়তা নিতে পারেন।");
            }
        });
    }

    /**
     * Reads the pending payload when the button is pressed. If the payload has since disappeared,
     * no dialog opens.
     */
    private void retryPending() {
        JSONObject prepared = repository.pending();
        if (prepared == null) return;
        LinearLayout layout = column();
        layout.addView(label("আগের অসম্পূর্ণ অভিযোগটিই আবার পাঠানো হবে। নতুন করে একাধিক অভিযোগ হবে না।"));
        TextView status = label("");
        layout.addView(status);
        Button send = button("আবার পাঠান", () -> {});
        layout.addView(send);
        AlertDialog dialog = show("অভিযোগ আবার পাঠান", layout);
        send.setOnClickListener(view -> submit(prepared, status, send, dialog));
    }

    /**
     * Disables the button before queuing, so repeated clicks cannot queue duplicate sends.
     */
    private void submit(JSONObject prepared, TextView status, Button button,
            AlertDialog dialog) {
        button.setEnabled(false);
        status.setText("অভিযোগ পাঠানো হচ্ছে…");
        worker.execute(() -> {
            try {
                SupportRepository.Ticket ticket = repository.submit(prepared);
                main.post(() -> {
                    // Skips the result if the center was closed, the user dismissed the form, or
                    // the activity is finishing. In that case the ticket is not shown here, but it
                    // can still appear in ticketList() if the repository stored it.
                    if (closed || !dialog.isShowing() || activity.isFinishing()) return;
                    dialog.dismiss();
                    LinearLayout result = column();
                    result.addView(label("অভিযোগ পাওয়া গেছে। আপনার টিকিট নম্বর:"));
                    result.addView(label(ticket.number));
                    result.addView(button("অবস্থা দেখুন", () -> ticketStatus(ticket)));
                    show("অভিযোগ জমা হয়েছে", result);
                });
            } catch (Exception error) {
                // On failure the same button is re-enabled and relabelled. Its listener still
                // points at the same payload, so pressing it retries that payload.
                main.post(() -> {
                    if (closed || !dialog.isShowing()) return;
                    button.setEnabled(true);
                    button.setText("আবার চেষ্টা করুন");
                    status.setText("এখন সার্ভারে পৌঁছানো যায়নি। তথ্য রাখা আছে; আবার চেষ্টা করতে পারেন অথবা "
                            + phone + " নম্বরে কল করুন।");
                });
            }
        });
    }

    /**
     * Reads the stored tickets on the calling thread and makes one button per ticket that opens
     * its status.
     */
    private void ticketList() {
        List<SupportRepository.Ticket> tickets = repository.tickets();
        LinearLayout layout = column();
        if (tickets.isEmpty()) {
            layout.addView(label("এই ডিভাইসে এখন কোনো অভিযোগের নম্বর রাখা নেই।"));
        }
        for (SupportRepository.Ticket ticket : tickets) {
            layout.addView(button(ticket.number, () -> ticketStatus(ticket)));
        }
        show("আমার অভিযোগ", layout);
    }

    private void ticketStatus(SupportRepository.Ticket ticket) {
        LinearLayout layout = column();
        layout.addView(label(ticket.number));
        TextView status = label("অবস্থা দেখা হচ্ছে…");
        layout.addView(status);
        AlertDialog dialog = show("অভিযোগের অবস্থা", layout);
        worker.execute(() -> {
            try {
                SupportRepository.Status result = repository.status(ticket);
                main.post(() -> {
                    if (closed || !dialog.isShowing()) return;
                    // Maps "resolved" and "working" to their own labels; any other status value
                    // shows the received label.
                    String label = result.status.equals("resolved") ? "সমাধান করা হয়েছে"
                            : result.status.equals("working") ? "কাজ চলছে"
                            : "অভিযোগ পাওয়া গেছে";
                    // An empty reply adds a note that no answer has been given yet; otherwise the
                    // reply follows after a blank line.
                    status.setText(label + (result.reply.isEmpty()
                            ? "\nএখনো উত্তর দেওয়া হয়নি।"
                            : "\n\n" + result.reply));
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (!closed && dialog.isShowing()) {
                        status.setText("এখন অবস্থা জানা যাচ্ছে না। পরে আবার দেখুন অথবা কল করুন।");
                    }
                });
            }
        });
    }

    private void dial() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in. If starting it throws,
            // for example on a device with no dialer, a toast shows the number instead.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } catch (Exception error) {
            Toast.makeText(activity, "সহায়তা: " + phone, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The order matters: closed blocks callbacks from tasks still running,
     * removeCallbacksAndMessages drops results already queued, the dialogs are dismissed, and then
     * the worker is interrupted.
     */
    void close() {
        closed = true;
        main.removeCallbacksAndMessages(null);
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
        worker.shutdownNow();
    }
}
