/*
 * Fetches a MainActivity's OnBackInvokedDispatcher through a single static helper method.
 */
package com.fentetor.tv;

import android.window.OnBackInvokedDispatcher;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static OnBackInvokedDispatcher m(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }
}
