/*
 * Checks the launch-time migration of preferences stored as channel numbers into stable string
 * ids. Favourites and recents become JSON id arrays, the last channel becomes an id, and the old
 * values are copied to legacy backup keys. The migration does not run again on a later launch.
 */
package com.fentetor.tv;

import static com.fentetor.tv.Screen.channels;
import static com.fentetor.tv.Screen.click;
import static com.fentetor.tv.Screen.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class LegacyPreferencesTest {
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("InfoBD24SystemsTVPrefs", 0);
    }

    /**
     * Switches the screen to favourites mode and returns the names shown, in list order.
     */
    private static List<String> favourites(MainActivity activity) {
        click(activity, "★ পছন্দ");
        List<String> names = new ArrayList<>();
        for (Catalog.Channel channel : channels(activity)) names.add(channel.name);
        return names;
    }

    @Test
    public void oldNumbersGoThroughCatalogMigrationThenBecomeIdsOnce() {
        // Without the older migration flag, the numbers first pass through that older mapping.
        // Favourites 2 and 21 become btv and star-jalsha, recent 3 becomes somoy-tv, and category
        // 2 channel 2 becomes star-jalsha.
        prefs().edit().putString("favorite_globals", "2,21").putString("recent_globals", "3")
                .putInt("last_category", 2).putInt("last_channel", 2).putBoolean("has_last_channel", true).commit();
        MainActivity activity = launch().get();
        assertEquals("[\"btv\",\"star-jalsha\"]", prefs().getString("favorite_ids", ""));
        assertEquals("[\"somoy-tv\"]", prefs().getString("recent_ids", ""));
        assertEquals("star-jalsha", prefs().getString("last_channel_id", ""));
        assertEquals("2,21", prefs().getString("legacy_favorites_before_pro", ""));
        assertEquals(2, prefs().getInt("legacy_channel_before_pro", 0));
        assertEquals(List.of("BTV", "STAR JALSHA"), favourites(activity));

        // Writing a new old-style value and relaunching leaves favorite_ids unchanged, so the
        // migration ran only once.
        prefs().edit().putString("favorite_globals", "1").commit();
        launch();
        assertEquals("[\"btv\",\"star-jalsha\"]", prefs().getString("favorite_ids", ""));
    }

    @Test
    public void afterTheOlderMigrationTheV16NumbersMapDirectly() {
        // With the older flag already set, the numbers map straight to ids: 2 and 6 give PTV
        // SPORTS and STAR JALSHA, and category 1 channel 2 gives aljazeera-news. Afterwards
        // stable_catalog_v1 is set.
        prefs().edit().putBoolean("catalog_20260922_migrated", true).putString("favorite_globals", "2,6")
                .putInt("last_category", 1).putInt("last_channel", 2).putBoolean("has_last_channel", true).commit();
        MainActivity activity = launch().get();
        assertEquals(List.of("PTV SPORTS", "STAR JALSHA"), favourites(activity));
        assertEquals("aljazeera-news", prefs().getString("last_channel_id", ""));
        assertTrue(prefs().getBoolean("stable_catalog_v1", false));
    }
}
