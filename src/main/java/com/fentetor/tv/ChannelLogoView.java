/*
 * Shows a channel's logo, or a short text fallback until an image arrives. bind resets the view
 * and asks ChannelLogos to load the URL under a fresh token. ChannelLogos answers through accepts
 * and display, which drop any result carrying an older token, so a recycled view never shows the
 * previous channel's logo.
 */
package com.fentetor.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

final class ChannelLogoView extends FrameLayout {
    private final ImageView picture;
    private final TextView fallback;
    /**
     * Goes up on every rebind. It is volatile because ChannelLogos reads it through accepts from
     * its worker thread.
     */
    private volatile long binding;
    private String boundId = "", boundUrl = "";
    private boolean displayed;

    ChannelLogoView(Context context, int fontPx) {
        super(context);
        setBackground(Ui.shape(context, Color.rgb(247, 249, 252), 0));
        setClipToOutline(true);
        setFocusable(false);
        setClickable(false);
        picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Ui.dp(context, 4);
        picture.setPadding(pad, pad, pad, pad);
        picture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(picture, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fallback = Ui.text(context, "TV", fontPx, Ui.NAVY, true);
        fallback.setGravity(Gravity.CENTER);
        fallback.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(fallback, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    void bind(ChannelLogos logos, Catalog.Channel channel) {
        setContentDescription(channel.name + " \u09b2\u09cb\u0997\u09cb");
        // The reset is skipped only when the same id and URL already show a decoded image. If an
        // earlier load is still pending, bind starts again with a new token. channel.logoUrl must
        // be non-null here.
        if (displayed && channel.id.equals(boundId) && channel.logoUrl.equals(boundUrl)) return;
        boundId = channel.id;
        boundUrl = channel.logoUrl;
        displayed = false;
        // The token must be raised before load is called, because a memory-cache hit calls display
        // synchronously inside load.
        long token = ++binding;
        picture.setImageDrawable(null);
        fallback.setVisibility(VISIBLE);
        // For example, "Somoy TV" becomes "SomoyTV" and shows "SO"; a name with no ASCII letters
        // or digits shows "TV".
        String compact = channel.name.replaceAll("[^A-Za-z0-9]", "");
        fallback.setText(compact.isEmpty()
                ? "TV"
                : compact.substring(0, Math.min(2, compact.length()))
                .toUpperCase(Locale.ROOT));
        if (!channel.logoUrl.isEmpty()) logos.load(this, channel.logoUrl, token);
    }

    boolean accepts(long token) { return token == binding; }

    void display(Bitmap bitmap, long token) {
        // displayed is set only here, so the early return in bind applies only after a real image
        // has arrived.
        if (bitmap == null || !accepts(token)) return;
        displayed = true;
        picture.setImageBitmap(bitmap);
        fallback.setVisibility(GONE);
    }
}
