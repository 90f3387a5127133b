/*
 * Stores channel favorites, recently watched ids and the last channel in private
 * SharedPreferences, and upgrades older position-based data to id-based lists once. migrate reads
 * legacy comma-separated global channel numbers and category/channel indexes. It maps them through
 * the legacy catalog asset to channel names, then to ids in the current Catalog, keeps copies of
 * the legacy values and sets a done flag. The id accessors then read and rewrite JSON arrays under
 * "favorite_ids" and "recent_ids", filtered by SourcePolicy.validId.
 */
package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class StablePreferences {
  final SharedPreferences raw; private final Context context;
  StablePreferences(Context context) { this.context=context; raw=context.getSharedPreferences("InfoBD24SystemsTVPrefs",Context.MODE_PRIVATE); }

  synchronized void migrate(Catalog catalog) throws Exception {
    // Runs once; the flag is written in the same commit as the migrated values.
    if(raw.getBoolean("stable_catalog_v1",false)) return;
    // When none of the legacy keys is present there is nothing to convert, so only the flag is
    // saved.
    SharedPreferences.Editor editor=raw.edit(); if(!raw.contains("favorite_globals")&&!raw.contains("recent_globals")&&!raw.contains("last_category")&&!raw.contains("has_last_channel"))
      { if(!editor.putBoolean("stable_catalog_v1",true).commit()) throw new IOException("Preferences could not be saved"); return; }
    String favorites=raw.getString("favorite_globals","1,2,3"); String recent=raw.getString("recent_globals",""); int category=raw.getInt("last_category",0); int channel=raw.getInt("last_channel",0);
    List<List<String>> v16=legacyV16();
    if(!raw.getBoolean("catalog_20260922_migrated",false)) {
      String[][] rows=toRows(v16); favorites=CatalogMigration.remapGlobals(favorites,rows); recent=CatalogMigration.remapGlobals(recent,rows);
      // A null selection from CatalogMigration becomes -1, which the range check below treats as
      // no last channel.
      int[] selected=CatalogMigration.remapSelection(category,channel,rows); category=selected==null?-1:selected[0]; channel=selected==null?-1:selected[1];
    }
    editor.putString("legacy_favorites_before_pro",raw.getString("favorite_globals","1,2,3")).putString("legacy_recent_before_pro",raw.getString("recent_globals","")).putInt("legacy_category_before_pro",raw.getInt("last_category",0)).putInt("legacy_channel_before_pro",raw.getInt("last_channel",0));
    editor.putString("favorite_ids",remap(favorites,v16,catalog).toString()).putString("recent_ids",remap(recent,v16,catalog).toString());
    // Both indexes are checked against the legacy groups before the name is looked up in the
    // current catalog.
    Catalog.Channel last=category>=0&&category<v16.size()&&channel>=0&&channel<v16.get(category).size()?catalog.named(v16.get(category).get(channel)):null;
    if(raw.getBoolean("has_last_channel",false)&&last!=null) editor.putString("last_channel_id",last.id); else editor.remove("last_channel_id");
    // commit is synchronous, so a failed write surfaces as an IOException to the caller.
    if(!editor.putBoolean("stable_catalog_v1",true).commit()) throw new IOException("Preferences could not be saved");
  }

  private List<List<String>> legacyV16() throws Exception {
    byte[] data; try (InputStream input=context.getAssets().open("legacy_v16_catalog.json")) { data=Net.read(input,2*1024*1024); }
    // categories is read up front, so both asset formats must contain it.
    JSONObject root=new JSONObject(new String(data,"UTF-8")); List<List<String>> groups=new ArrayList<>(); JSONArray categories=root.getJSONArray("categories");
    // If the asset has a flat channels list, it is parsed as a Catalog and names are grouped by
    // categoryId in category order. Otherwise each category holds its own channels array of named
    // objects.
    if(root.has("channels")) { Catalog catalog=Catalog.parse(data);
      for(Catalog.Category category:catalog.categories) { List<String> names=new ArrayList<>(); for(Catalog.Channel channel:catalog.channels) if(channel.categoryId.equals(category.id)) names.add(channel.name); groups.add(names); }
    } else for(int i=0;i<categories.length();i++) { List<String> names=new ArrayList<>(); JSONArray list=categories.getJSONObject(i).getJSONArray("channels");
      for(int j=0;j<list.length();j++) names.add(list.getJSONObject(j).getString("name")); groups.add(names); }
    return groups;
  }
  private String[][] toRows(List<List<String>> values) { String[][] rows=new String[values.size()][]; for(int i=0;i<values.size();i++) rows[i]=values.get(i).toArray(new String[0]); return rows; }
  private JSONArray remap(String raw,List<List<String>> groups,Catalog catalog) {
    List<String> globals=new ArrayList<>(); for(List<String> group:groups) globals.addAll(group); List<String> seen=new ArrayList<>();
    // Numbers are 1-based positions in the flattened groups: with groups [[A,B],[C]], "3" maps to
    // C. Out-of-range or non-numeric parts are skipped, and an id already seen is not added again.
    for(String part:raw.split(",")) try { int number=Integer.parseInt(part.trim()); if(number>0&&number<=globals.size()) { Catalog.Channel channel=catalog.named(globals.get(number-1));
      if(channel!=null&&!seen.contains(channel.id)) seen.add(channel.id); } } catch(NumberFormatException ignored) { }
    return new JSONArray(seen);
  }

  synchronized List<String> ids(String key) {
    List<String> values=new ArrayList<>(); try { JSONArray array=new JSONArray(raw.getString(key,"[]"));
      // A malformed entry stops the loop but keeps the ids read so far. Invalid or duplicate ids
      // are dropped.
      for(int i=0;i<array.length();i++) { String id=array.getString(i); if(SourcePolicy.validId(id)&&!values.contains(id)) values.add(id); } } catch(Exception ignored) {}
    return values;
  }
  boolean favorite(String id){return ids("favorite_ids").contains(id);}
  /**
   * remove returns true when the id was present, so added is false on removal. New favorites are
   * appended at the end.
   */
  synchronized boolean toggleFavorite(String id){ List<String> values=ids("favorite_ids"); boolean added=!values.remove(id); if(added) values.add(id);
    raw.edit().putString("favorite_ids",new JSONArray(values).toString()).apply(); return added; }
  /**
   * Moves the id to the front, keeps at most 12 entries, and also records it as the last channel.
   */
  synchronized void watched(String id){ List<String> values=ids("recent_ids"); values.remove(id); values.add(0,id); while(values.size()>12) values.remove(values.size()-1);
    raw.edit().putString("recent_ids",new JSONArray(values).toString()).putString("last_channel_id",id).apply(); }
  String last(){return raw.getString("last_channel_id","");} boolean autoPlay(){return raw.getBoolean("auto_play_last",false);}
  /**
   * Defaults to true when never set.
   */
  boolean lowData(){return raw.getBoolean("low_ram_safe_mode",true);}
}
