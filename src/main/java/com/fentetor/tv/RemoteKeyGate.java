/*
 * held records key codes already acted on; Set.add returning false blocks repeats until up or
 * clear removes the code.
 */
package com.fentetor.tv;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

// Lets a held remote key act only once until it is released
final class RemoteKeyGate {
    private final Set<Integer> held = new HashSet<>();
    boolean down(int keyCode, int action) { return action == KeyEvent.ACTION_DOWN && held.add(keyCode); }
    void up(int keyCode) { held.remove(keyCode); }
    void clear() { held.clear(); }
}
