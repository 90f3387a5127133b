/*
 * Shows a full-screen poster ad dialog between a section entry and its destination, then runs the
 * destination when the ad ends. enter consults SectionAdPolicy and the catalog's active
 * "home_banner" campaigns. show builds the dialog and starts a two-second deadline. load fetches
 * the image through MediaImages and, once it appears, records the impression and persists the
 * policy history. An integer generation token ties every callback to one dialog: finish bumps it,
 * so late image results, timers and listener calls from an earlier dialog are ignored.
 */
package com.fentetor.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class SectionAds {
  /**
   * Holds comma-separated impression timestamps, read in the constructor and rewritten after each
   * impression.
   */
  private static final String HISTORY = "section_poster_impressions_v1"; interface Events { void record(String id, String event); }
  private final Activity activity; private final boolean tv; private final MediaImages images; private final SharedPreferences preferences;
  private final SectionAdPolicy policy; private final Handler handler=new Handler(Looper.getMainLooper()); private Events events;
  private Dialog dialog; private ImageView image; private Runnable continuation; private int generation; private String campaignId="";
  private boolean shown; private ExperienceConfig.Ads config=ExperienceConfig.Ads.defaults();
  SectionAds(Activity activity, boolean tv, MediaImages images, SharedPreferences preferences) {
    this.activity=activity; this.tv=tv; this.images=images; this.preferences=preferences; List<Long> loaded=new ArrayList<>();
    try { String raw=preferences.getString(HISTORY,""); for(String part:raw.split(",")) {
      // Unparsable parts are skipped, including the single empty part of an unset value.
      try { loaded.add(Long.parseLong(part)); } catch(NumberFormatException ignored) { } } } catch(RuntimeException ignored) { }
    policy=new SectionAdPolicy(loaded);
  }
  void configure(ExperienceConfig.Ads value, Events recorder) { config=value; events=recorder; policy.configure(value);
    // Turning ads off closes an open dialog and still runs its pending destination.
    if(!value.enabled || value.probabilityPercent==0) finish(generation,true); }
  /**
   * cancel closes the dialog without running the destination.
   */
  boolean active(){return dialog!=null;} void cancel(){finish(generation,false);}
  /**
   * Returns true only when an open dialog was closed by the skip.
   */
  boolean skip(){ if(!active()) return false; userSkip(generation); return true; }

  void enter(ContentCatalog catalog, Runnable destination) {
    if (active()) return; List<ContentCatalog.Campaign> campaigns=catalog.activeCampaigns("home_banner", System.currentTimeMillis());
    // allow is evaluated before the campaign check, so its entry counter advances even when no
    // campaign is active. Every refusal runs the destination at once.
    if (!policy.allow(System.currentTimeMillis(), Math.random()) || campaigns.isEmpty()) { destination.run(); return; }
    List<String> ids=new ArrayList<>(); for(ContentCatalog.Campaign item:campaigns) ids.add(item.id);
    String chosen=policy.choose(ids, Math.random()); ContentCatalog.Campaign selected=null;
    for(ContentCatalog.Campaign item:campaigns) if(item.id.equals(chosen)) selected=item;
    // If no campaign matches the chosen id, the destination runs directly without a dialog.
    if(selected==null) destination.run(); else show(selected, destination);
  }

  private void show(ContentCatalog.Campaign campaign, Runnable destination) {
    // The new token invalidates callbacks from any earlier dialog. continuation holds the
    // destination until finish.
    final int token=generation+1; generation=token; continuation=destination; shown=false; campaignId=campaign.id;
    dialog=new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.NAVY);
    int pad=Ui.dp(activity,tv?20:12); root.setPadding(pad,pad,pad,pad);
    TextView label=Ui.text(activity,"প্রচার • Sample Broadcast",tv?18:15,Ui.MUTED,false); label.setGravity(Gravity.CENTER);
    root.addView(label,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
    image=new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(campaign.title);
    root.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); Button skip=Ui.button(activity,"এড়িয়ে যান",tv);
    if(tv) skip.setFocusableInTouchMode(true); Ui.primary(activity,skip); skip.setOnClickListener(ignored->userSkip(token));
    root.addView(skip,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(activity,52))); dialog.setContentView(root);
    // A back-key cancel counts as a skip. The dismiss listener acts only on dismissals that finish
    // did not start, because finish bumps generation before calling dismiss.
    dialog.setOnCancelListener(ignored->userSkip(token)); dialog.setOnDismissListener(ignored->finish(token,true)); dialog.show();
    Window window=dialog.getWindow(); if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(MATCH_PARENT,MATCH_PARENT);} skip.requestFocus();
    // If no image has appeared within 2 seconds, the dialog closes and the destination runs.
    handler.postDelayed(()->{ if(!shown) finish(token,true); },2000); load(campaign,token,false);
  }

  private void load(ContentCatalog.Campaign campaign, int token, boolean fallback) {
    String url=fallback?campaign.mediaUrl:campaign.imageUrl(tv);
    images.load(image,url,loaded->{ if(token!=generation||!active()) return;
      // A failed primary image is retried once with campaign.mediaUrl, unless both URLs are the
      // same.
      if(!loaded&&!fallback&&!url.equals(campaign.mediaUrl)) { load(campaign,token,true); return; }
      if(!loaded) { finish(token,true); return; }
      shown=true; long now=System.currentTimeMillis(); policy.shown(campaign.id,now); StringBuilder saved=new StringBuilder();
      for(Long item:policy.timestamps(now)) { if(saved.length()>0) saved.append(','); saved.append(item); }
      try { preferences.edit().putString(HISTORY,saved.toString()).apply(); } catch(RuntimeException ignored) { }
      // Clearing all callbacks cancels the 2-second deadline before the display timer is set for
      // showSeconds.
      if(events!=null) events.record(campaign.id,"impression"); handler.removeCallbacksAndMessages(null);
      handler.postDelayed(()->finish(token,true),config.showSeconds*1000L);
    });
  }
  /**
   * A skip event is recorded only after the image was shown. Skips carrying a stale token are
   * ignored.
   */
  private void userSkip(int token) { if(token==generation&&active()){ if(shown&&events!=null) events.record(campaignId,"skip"); finish(token,true); } }
  private void finish(int token, boolean run) { if(token!=generation) return; Dialog current=dialog;
    // State is cleared and generation bumped before dismiss and next.run, so reentrant calls from
    // the dismiss listener or the destination see no active dialog.
    if(current==null) return; Runnable next=continuation; continuation=null; dialog=null; generation++; handler.removeCallbacksAndMessages(null);
    if(image!=null) image.setTag(null); image=null; current.dismiss(); if(run&&next!=null) next.run(); }
}
