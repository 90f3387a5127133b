/*
 * Keeps a most-recent-first list of playback resume points in private SharedPreferences, stored as
 * one JSON array string under "positions". Every public method is synchronized. Each save rebuilds
 * the whole list from load, so the stored array is the only shared state.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResumeStore {
  private final SharedPreferences raw;
  ResumeStore(Context context) { raw=context.getSharedPreferences("local_replay_positions", Context.MODE_PRIVATE); }
  /**
   * Scans the freshly loaded list. Returns null when the id is absent or when load filtered the
   * point out.
   */
  synchronized ResumePoint get(String id) { for(ResumePoint point:load()) if(point.id.equals(id)) return point; return null; }
  /**
   * Clears by saving zeros. When the id is resumable, any existing entry is removed, and a new one
   * is added back only if ResumePoint.useful accepts a zero position and duration.
   */
  synchronized void clear(String id) { save(id, 0, 0); }
  synchronized void clearAll() { raw.edit().remove("positions").apply(); }
  synchronized void save(String id, long position, long duration) {
    if (!ResumePoint.resumableId(id)) return; List<ResumePoint> values=load();
    for(int i=values.size()-1;i>=0;i--) if(values.get(i).id.equals(id)) values.remove(i);
    // The updated point goes to index 0, so the trim below drops the oldest entries first.
    if (ResumePoint.useful(position, duration)) values.add(0, new ResumePoint(id, position, duration, System.currentTimeMillis()));
    while(values.size()>ResumePoint.MAX_ENTRIES) values.remove(values.size()-1);
    JSONArray array=new JSONArray(); try { for (ResumePoint point:values) array.put(new JSONObject().put("id", point.id).put("position", point.position).put("duration", point.duration).put("updated", point.updated));
      raw.edit().putString("positions", array.toString()).apply(); } catch(Exception ignored) { }
  }
  private List<ResumePoint> load() {
    // Text over 32,768 chars yields an empty list. Any parse error ends the loop but keeps the
    // points already read.
    List<ResumePoint> values=new ArrayList<>(); try { String text=raw.getString("positions","[]"); if(text.length()>32_768) return values;
      JSONArray array=new JSONArray(text); long updated=System.currentTimeMillis();
      for(int i=0;i<Math.min(array.length(),ResumePoint.MAX_ENTRIES);i++) { JSONObject object=array.getJSONObject(i);
        ResumePoint point=new ResumePoint(object.getString("id"), object.getLong("position"), object.getLong("duration"), object.getLong("updated"));
        if(point.valid(updated)) values.add(point); } } catch(Exception ignored) { } return values;
  }
}
