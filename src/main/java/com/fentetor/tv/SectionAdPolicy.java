/*
 * Decides whether a section poster ad may appear and which campaign to pick, using a short
 * in-memory history of impression timestamps. allow is asked on each section entry, and choose
 * picks a candidate id while avoiding the last one shown. shown records an impression, and
 * timestamps exports the history so it can be persisted. Before each of these uses the history,
 * prune drops stale or future times.
 */
package com.fentetor.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class SectionAdPolicy {
  static final long HOUR_MILLIS = 60 * 60_000L;
  static final long GAP_MILLIS = 5 * 60_000L;
  private final List<Long> impressions;
  private String previousId = "";
  private int entries;
  private ExperienceConfig.Ads config = ExperienceConfig.Ads.defaults();
  /**
   * Keeps only the two newest positive timestamps, so the hourly count in allow never exceeds 2.
   */
  SectionAdPolicy(List<Long> loaded) { impressions = new ArrayList<>(); if (loaded != null) for (Long item : loaded)
    if (item != null && item > 0) impressions.add(item); Collections.sort(impressions); while (impressions.size() > 2) impressions.remove(0); }
  void configure(ExperienceConfig.Ads value) { config = value == null ? ExperienceConfig.Ads.defaults() : value; }
  boolean allow(long now, double entryRoll) {
    // Counted before any check, so denied calls still advance the warmup count.
    entries++;
    prune(now);
    int lastHour = 0;
    for (Long item : impressions) if (item > now - HOUR_MILLIS) lastHour++;
    if (!config.enabled || entries <= config.warmupEntries || lastHour >= config.maxPerHour) return false;
    if (!impressions.isEmpty() && now - impressions.get(impressions.size() - 1) < config.gapMinutes * 60_000L) return false;
    // A probabilityPercent of 25 admits rolls in [0, 0.25). A negative roll is always refused.
    return entryRoll >= 0 && entryRoll < config.probabilityPercent / 100D;
  }

  String choose(List<String> ids, double roll) {
    if (ids == null || ids.isEmpty()) return "";
    List<String> choices = new ArrayList<>();
    for (String id : ids) if (ids.size() == 1 || !id.equals(previousId)) choices.add(id);
    if (choices.isEmpty()) choices.addAll(ids);
    // Example: ids [a,b,c], previousId b and roll 0.5 give choices [a,c] and index (int)(0.5*2)=1,
    // so c. The clamp keeps the index below size.
    return choices.get((int) (Math.max(0d, Math.min(0.9999999999999999d, roll)) * choices.size()));
  }

  void shown(String id, long now) {
    prune(now);
    impressions.add(now);
    while (impressions.size() > 2) impressions.remove(0);
    previousId = id;
  }

  List<Long> timestamps(long now) {
    prune(now);
    return Collections.unmodifiableList(new ArrayList<>(impressions));
  }
  /**
   * Drops times that are 24 hours old or older, and times after now, such as after a clock change.
   */
  private void prune(long now) { for (int i = impressions.size() - 1; i >= 0; i--)
    if (impressions.get(i) <= now - 24 * HOUR_MILLIS || impressions.get(i) > now) impressions.remove(i); }
}
