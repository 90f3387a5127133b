/*
 * Main screen and controller of a streaming app: it loads cached catalogs on a worker pool, then
 * builds each screen by hand inside one root FrameLayout. The screens are the easy home, the
 * channel home, own videos, the news and movie feeds, and the player, and playback itself goes
 * through PlayerController, which reports back via state() and ready(). All screens share mutable
 * flags (playing, browseKind, browsingVideos, simpleLanding, locked, fullscreen);
 * prepareBrowseScreen resets them before any browse screen is built, and watchAt and renderPlayer
 * set them for the player. Sync, update checks and downloads run on executors and post results to
 * the main Handler, and each posted block checks alive before touching views.
 */
package com.fentetor.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.fentetor.tv.Ui.GOLD;
import static com.fentetor.tv.Ui.MUTED;
import static com.fentetor.tv.Ui.NAVY;
import static com.fentetor.tv.Ui.PANEL;
import static com.fentetor.tv.Ui.TEAL;
import static com.fentetor.tv.Ui.WHITE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Playback is delegated to PlayerController. */
public final class MainActivity extends Activity implements PlayerController.Listener {
    /**
     * Always false here and handed to SupportCenter, SectionAds and HomePosters as their tv
     * argument.
     */
    private final boolean tv = false;
    /**
     * Every result produced on a worker thread is posted through this handler so views are only
     * touched on the main thread; onDestroy removes all of its pending callbacks and messages at
     * once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads run the first catalog load, sync and the usage and ad event flushes;
     * onDestroy stops them with shutdownNow, which is why event sinks check alive before calling
     * execute.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private CatalogRepository repository;
    private ContentRepository contentRepository;
    private ExperienceRepository experienceRepository;
    private ReleaseUpdater updater;
    private NewsRepository newsRepository;
    private NewsRepository moviesRepository;
    /**
     * A separate single thread for release checks and APK downloads, so they run one after another
     * and never queue behind a slow sync on io.
     */
    private final ExecutorService updateIo = Executors.newSingleThreadExecutor();
    /**
     * Set on the main thread before a release check is queued and cleared when its result is
     * posted back, so at most one check is in flight.
     */
    private final AtomicBoolean updateChecking = new AtomicBoolean();
    private StablePreferences preferences;
    private UsageQueue usage;
    private AdEventQueue adEvents;
    private SupportCenter support;
    private ResumeStore resumeStore;
    private PlayerController controller;
    private MediaImages images;
    private SectionAds sectionAds;
    private ChannelLogos logos;
    private PreRoll preRoll;
    private FrameLayout root;
    private PlayerView playerView;
    private ListView channelList;
    private ChannelAdapter adapter;
    private EditText search;
    private ProgressBar spinner;
    private TextView playerTitle;
    private ChannelLogoView playerLogo, previewLogo;
    private Catalog.Channel previewChannel;
    private TextView previewTitle, previewMeta;
    private TextView noticeView;
    private Button favoriteButton;
    private TextView playerStatus;
    private Button retryButton;
    private TextView networkText;
    private TextView updateStatusView;
    private Button updateBanner, settingsUpdateAction;
    /**
     * A refreshed catalog that arrived while a channel or pre-roll was playing; it is swapped into
     * catalog only by prepareBrowseScreen, so the running player never sees the channel list
     * change under it.
     */
    private Catalog pendingCatalog;
    private Catalog catalog;
    private ContentCatalog content = ContentCatalog.empty();
    private HomePosters homePosters;
    /**
     * Both start empty so screens can read them before the first load; updatedAtMillis of 0 on
     * either is read as "never fetched".
     */
    private NewsCatalog news = NewsCatalog.empty(), movies = NewsCatalog.empty();
    /**
     * Set by every sync result: true when that feed's refresh threw, which updateFeedFreshness
     * shows alongside the kept list.
     */
    private boolean newsFetchFailed, moviesFetchFailed;
    /**
     * The number of recent news items when the news screen was last built; newsExpiry rebuilds the
     * screen when the current count differs, which happens as items age out of the window.
     */
    private int displayedNewsCount;
    /**
     * browseKind is empty when no feed is shown, otherwise "news" or "movies"; an empty
     * newsProvider means the news screen shows the provider grid instead of one provider's items.
     */
    private String browseKind = "", newsProvider = "", movieProvider = "";
    /**
     * The feed list a replay was started from, so next() can step through the same items in the
     * same order.
     */
    private List<NewsCatalog.Item> replayItems = new ArrayList<>();
    /**
     * Each handled key press must pass remoteKeys.down(key, repeatCount) before it acts, and every
     * key release is reported through up(); it is cleared whenever pending key state is cancelled.
     */
    private final RemoteKeyGate remoteKeys = new RemoteKeyGate();
    private ExperienceConfig experience = ExperienceConfig.defaults();
    private LinearLayout home, playerButtons, searchBox, categoryBar, playerScreen, playerOverlay, playerFeedback;
    private View playerHud, playerControls, phoneZap, touchShield;
    private FrameLayout videoFrame;
    private Button lockButton, screenButton;
    private final List<Catalog.Channel> visible = new ArrayList<>();
    /**
     * category "ALL" disables the category filter; mode is "all", "favorites" or "recent";
     * numberBuffer holds up to three typed channel digits.
     */
    private String category = "ALL", mode = "all", query = "", numberBuffer = "";
    /**
     * alive turns false in onDestroy and is checked by every posted callback; foreground mirrors
     * onResume/onPause; playing is true from the moment a player screen is rendered until
     * prepareBrowseScreen runs.
     */
    private boolean playing, fullscreen, locked, browsingVideos, readyLoaded, alive = true,
            foreground, youtubeLayout, playerFailed, centerHeld, longFired, permissionVisit,
            opened, recommendShownThisOpen, verifiedUpdate, downloadBusy, numberCommitHeld;
    /**
     * Decides whether an automatic update prompt may appear now; it is told about foreground
     * changes in onResume and onPause and about each prompt through markPrompted.
     */
    private final UpdatePromptPolicy updatePrompts = new UpdatePromptPolicy();
    private ReleaseUpdater.Release offeredRelease;
    /**
     * Kept so a second update dialog is not stacked on an open one; offerUpdate, installReady and
     * maybeOfferUpdate all check isShowing first.
     */
    private AlertDialog updateDialog;
    private String updateStatus = "অ্যাপের আপডেট পরীক্ষা হবে…";
    /**
     * elapsedRealtime stamps of the last sync and release check; 0 means none yet, and automatic
     * runs within 60 seconds of the stamp are skipped while manual ones are not.
     */
    private long lastSync, lastReleaseCheck;
    /**
     * Claimed with compareAndSet when a sync starts and released in the posted result, so only one
     * sync runs at a time.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean();
    /**
     * Saved scroll positions per feed key, such as "news/providers", "movies" or "news/" plus a
     * provider id, so returning to a feed lands on the same row.
     */
    private final Map<String, BrowseNavigation.Bookmark> feedBookmarks = new HashMap<>();
    /**
     * The item ids of the feed currently shown, in row order, saved with each bookmark so
     * positions can be matched against a later list.
     */
    private final List<String> feedIds = new ArrayList<>();
    private String feedKey = "", pendingFeedFocus = "";
    private AbsListView feedList;
    private TextView guideHeading, feedFreshness;

    /**
     * Sets up helpers and a loading message, then loads every cached catalog on io; the first
     * screen appears only when that load posts back. configureAds runs twice: first with
     * ExperienceConfig.defaults, because the cached config is not read yet, and again once it is.
     */
    @Override
    public void onCreate(Bundle saved) { super.onCreate(saved);
        // On API 33 and later the system back gesture reaches back() through this callback; older
        // versions reach it through onBackPressed and the key handler.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back); }
        // The browse screens are portrait; watchAt and toggleFullscreen switch to sensor landscape
        // for full-screen playback, and prepareBrowseScreen switches back.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setStatusBarColor(NAVY); getWindow().setNavigationBarColor(NAVY);
        preferences = new StablePreferences(this); usage = new UsageQueue(this);
        adEvents = new AdEventQueue(this, usage);
        support = new SupportCenter(this, tv); resumeStore = new ResumeStore(this);
        // The low-data preference is applied before any channel plays; the settings toggle later
        // changes it again through setLowData.
        controller = new PlayerController(this, this); controller.setLowData(preferences.lowData());
        images = new MediaImages(this);
        // SectionAds reads and writes the raw shared preferences directly, the same store the
        // easy_mode flag lives in.
        sectionAds = new SectionAds(this, tv, images, preferences.raw);
        configureAds();
        logos = new ChannelLogos(this);
        // Pre-roll events are queued at once and flushed on io; the alive check keeps execute from
        // being called after onDestroy has shut the pool down, where it would be rejected.
        preRoll = new PreRoll(this, images); preRoll.events((name, data) -> {
            adEvents.enqueue(name, data); if (alive) io.execute(adEvents::flush); });
        root = new FrameLayout(this); root.setBackgroundColor(NAVY); root.setFitsSystemWindows(true);
        setContentView(root); TextView loading = Ui.text(this, "Northwind Play\nচ্যানেল সাজানো হচ্ছে…", 20, WHITE, true);
        loading.setGravity(Gravity.CENTER); root.addView(loading, match());
        // The repositories and updater are created on the worker thread, so they stay null until
        // this job runs; sync and checkAppUpdate both return early while they are null.
        io.execute(() -> { try { repository = new CatalogRepository(getApplicationContext());
            // Preferences are migrated against the freshly loaded catalog before anything reads
            // the last channel or favourites from them.
            Catalog loaded = repository.load(); preferences.migrate(loaded);
            updater = new ReleaseUpdater(getApplicationContext());
            usage.policy(loaded);
            contentRepository = new ContentRepository(getApplicationContext());
            ContentCatalog cached = contentRepository.load();
            experienceRepository = new ExperienceRepository(getApplicationContext());
            ExperienceConfig cachedExperience = experienceRepository.load();
            newsRepository = new NewsRepository(getApplicationContext(), false);
            moviesRepository = new NewsRepository(getApplicationContext(), true);
            NewsCatalog cachedNews = newsRepository.load();
            NewsCatalog cachedMovies = moviesRepository.load();
            // Everything is assigned on the main thread in one block, so no screen ever sees a new
            // catalog next to old content. onResume skips startForegroundWork while catalog is
            // null, so it is started here if the activity is already in the foreground.
            main.post(() -> { if (!alive) return;
                catalog = loaded; content = cached; experience = cachedExperience;
                configureAds();
                news = cachedNews; movies = cachedMovies;
                showHome(); if (foreground) startForegroundWork();
                // Null when no channel was saved or the saved id no longer exists in the catalog,
                // in which case nothing auto-plays even with the preference on.
                Catalog.Channel resume = catalog.byId.get(preferences.last());
                if (preferences.autoPlay() && resume != null) play(resume); });
        } catch (Exception ex) { main.post(() -> { if (alive) loading.setText(
                "চ্যানেল তালিকা খোলা যায়নি।\nঅ্যাপটি আবার খুলুন অথবা সহায়তা নিন।"); }); } });
    }
    /**
     * Full-size layout params, used wherever a view must fill the root or a frame.
     */
    private FrameLayout.LayoutParams match(){ return new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT); }
    /**
     * Converts density-independent units to pixels through Ui.dp; every size and margin in this
     * activity passes through it.
     */
    private int dp(int value){ return Ui.dp(this,value); }
    private LinearLayout column(){ LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row(){ LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); return h; }
    private void pad(View v,int value){ v.setPadding(dp(value),dp(value),dp(value),dp(value)); }
    /**
     * Adds an empty square view; inside a row it acts as a horizontal gap and inside a column as a
     * vertical gap of the same size.
     */
    private void space(LinearLayout layout,int size){ layout.addView(new View(this),new LinearLayout.LayoutParams(dp(size),dp(size))); }
    private void toast(String value){ Toast.makeText(this,value,Toast.LENGTH_SHORT).show(); }
    /**
     * A plain, non-primary button that runs work on click; callers restyle it with Ui.primary or
     * setTextSize where needed.
     */
    private Button action(String label, Runnable work){ Button button=Ui.button(this,label,false); button.setOnClickListener(v -> work.run()); return button; }
    /**
     * Applies the current experience config to section ads and wires their events to the same
     * queue as the pre-roll events. If ads are off, or shown with 0% probability, while a pre-roll
     * is on screen, the pre-roll is told to continue without a skip. Queued ad events are dropped
     * whenever usage counting is disabled.
     */
    private void configureAds() {
        if (sectionAds != null) sectionAds.configure(experience.ads, (name, data) -> {
            adEvents.enqueue(name, data); if (alive) io.execute(adEvents::flush); });
        if ((!experience.ads.enabled || experience.ads.probabilityPercent == 0)
                && preRoll != null && preRoll.active()) preRoll.continueWithoutSkip();
        if (!usage.enabled()) adEvents.clear();
    }
    /**
     * Builds the one-line notice strip for a home screen and remembers it in noticeView so sync
     * can refresh it. Tapping it shows every active notice in one dialog, each as title then
     * message, separated by a blank line. It is not focusable, so D-pad navigation passes over it.
     */
    private void addNotice(LinearLayout parent) {
        noticeView = Ui.text(this, "", 14, TEAL, false); noticeView.setMaxLines(2);
        noticeView.setEllipsize(TextUtils.TruncateAt.END); noticeView.setPadding(0, dp(8), 0, dp(8));
        noticeView.setOnClickListener(v -> {
            List<ExperienceConfig.Notice> notices = experience.activeNotices(System.currentTimeMillis());
            if (notices.isEmpty()) return; StringBuilder body = new StringBuilder();
            for (ExperienceConfig.Notice notice : notices) { if (body.length() > 0) body.append("\n\n");
                body.append(notice.title).append("\n").append(notice.message); }
            new AlertDialog.Builder(this).setTitle("সংযোগের খবর").setMessage(body)
                .setPositiveButton("ঠিক আছে", null).show(); });
        noticeView.setFocusable(false); parent.addView(noticeView); refreshNotice();
    }
    /**
     * Shows the first active notice, plus the count of the others when there are several; with
     * three active notices the strip shows the first one's title and message followed by the
     * number 2. Gold marks a notice whose level is "warning", and teal marks any other. Does
     * nothing until addNotice has created the view, and prepareBrowseScreen sets it back to null.
     */
    private void refreshNotice() {
        if (noticeView == null) return;
        List<ExperienceConfig.Notice> notices = experience.activeNotices(System.currentTimeMillis());
        noticeView.setVisibility(notices.isEmpty() ? View.GONE : View.VISIBLE);
        if (notices.isEmpty()) return; ExperienceConfig.Notice first = notices.get(0);
        noticeView.setText("● " + first.title + " • " + first.message
            + (notices.size() > 1 ? " • আরও " + (notices.size() - 1) + "টি" : ""));
        noticeView.setTextColor(first.level.equals("warning") ? GOLD : TEAL);
    }
    /**
     * Clears pending key input, then describes the connection for the support screen. No active
     * network or no capabilities gives "offline", a validated network gives "online", and anything
     * else gives "unknown". If building that JSON throws, fallback values are written instead.
     */
    private void openSupport() { cancelKeys(); remoteKeys.clear();
        JSONObject state = new JSONObject(); try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network active = manager.getActiveNetwork();
            NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
            state.put("networkStatus", capabilities == null ? "offline"
                : capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? "online" : "unknown");
            state.put("errorCode", playerFailed ? "PLAYBACK_UNAVAILABLE" : "");
        } catch (Exception ignored) { try { state.put("networkStatus", "unknown"); state.put("errorCode", "");
        } catch (Exception ignored2) {} }
        // A channel id is only reported when it exists in the catalog; replays and own videos use
        // made-up ids that are not in byId, so an empty id is sent for them.
        Catalog.Channel current = controller.current();
        support.open(experience, current == null || catalog == null
            || !catalog.byId.containsKey(current.id) ? "" : current.id, state); }
    /**
     * True while the easy home is shown; liveHome() excludes it, so channel-number keys and list
     * logic do not act on the easy screen.
     */
    private boolean simpleLanding;
    /**
     * prepareBrowseScreen runs first and clears the root, so with no catalog the screen stays
     * blank. The three large buttons either switch channel-home modes or open support. setMode
     * rebuilds the channel home because liveHome() is false here.
     */
    private void showEasyHome() {
        prepareBrowseScreen(); if (catalog == null) return; simpleLanding = true;
        pad(home=column(),18); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.addView(home); root.addView(scroll,match());
        TextView title=Ui.text(this,"Northwind Play",28,GOLD,true); home.addView(title);
        home.addView(Ui.text(this,"কী করতে চান?",22,WHITE,true)); addNotice(home);
        String[] labels={"▶ টিভি দেখুন","★ পছন্দের চ্যানেল","☎ সহায়তা"};
        Runnable[] actions={()->setMode("all"),()->setMode("favorites"),this::openSupport};
        // labels and actions are paired by index, and the loop bound of 3 matches both arrays;
        // only the first button is styled as primary.
        for(int i=0;i<3;i++){ Button b=action(labels[i],actions[i]); b.setTextSize(22); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(78)); lp.topMargin=dp(12); home.addView(b,lp); if(i==0)Ui.primary(this,b); }
        // Turns easy mode off in the stored preferences and then shows the full channel home, so
        // the next launch opens the full home too.
        space(home,12); home.addView(action("সব বিভাগ ও সেটিংস",()-> { preferences.raw.edit().putBoolean("easy_mode",false).apply(); showChannelHome(); }));
        // Posted rather than called directly, so a possible update dialog opens after this screen
        // has been laid out.
        home.addView(Ui.text(this,"সহজ মোড আবার চালু করতে সেটিংসে যান।",14,MUTED,false)); main.post(this::maybeOfferUpdate); }
    /**
     * Moves to another section, possibly showing a section ad first. Taps are ignored while a
     * section ad is on screen. The ad is shown only when the activity is in the foreground,
     * nothing is playing, no pre-roll is active, and the destination differs from the current
     * section. For example, tapping videos on the live home enters the ad, while tapping channels
     * there runs at once.
     */
    private void openSection(String destination, Runnable action) {
        if (sectionAds != null && sectionAds.active()) return;
        String current = browsingVideos ? "videos" : browseKind.isEmpty() ? "live" : browseKind;
        if (!foreground || playing || preRoll.active() || destination.equals(current) || sectionAds == null) {
            action.run(); return; }
        // After the ad, the move runs only if the activity is still alive and in the foreground;
        // otherwise the user stays where the ad left them.
        cancelKeys(); remoteKeys.clear(); sectionAds.enter(content, () -> { if (alive && foreground) action.run(); });
    }
    /**
     * The stored easy_mode flag, off by default, picks between the two home screens.
     */
    private void showHome() { if (preferences.raw.getBoolean("easy_mode", false)) showEasyHome(); else showChannelHome(); }
    /**
     * True only for the channel home while it is the root's direct child. The easy home sits
     * inside a ScrollView and sets simpleLanding, so it never counts, and neither do feeds, videos
     * or the player.
     */
    private boolean liveHome() {
        return !playing && !browsingVideos && browseKind.isEmpty() && !simpleLanding
            && home != null && home.getParent() == root;
    }
    /**
     * Rewrites the freshness line of the current feed. A running sync takes priority, an
     * updatedAtMillis of 0 means nothing was ever fetched, and otherwise a prefix for failed,
     * stale or fresh is followed by the fetch time. Does nothing outside a feed screen.
     */
    private void updateFeedFreshness() {
        if (feedFreshness == null || browseKind.isEmpty()) return;
        boolean movieMode = "movies".equals(browseKind);
        NewsCatalog data = movieMode ? movies : news;
        boolean failed = movieMode ? moviesFetchFailed : newsFetchFailed;
        feedFreshness.setText(syncRunning.get() ? "তালিকা হালনাগাদ হচ্ছে…"
            : data.updatedAtMillis == 0 ? "এখন তালিকা পাওয়া যায়নি। ‘আবার চেষ্টা করুন’ চাপুন।"
            : (failed ? "সার্ভারে সংযোগ হয়নি • রাখা তালিকা • "
                : data.stale(System.currentTimeMillis()) ? "রাখা তালিকা • " : "হালনাগাদ • ")
                + DateFormat.format("dd MMM, h:mm a", data.updatedAtMillis));
    }

    /**
     * Builds the full channel home. It keeps the previous preview channel if it still exists in
     * the possibly newer catalog, otherwise falls back to the last watched channel, then the first
     * one. The fallback needs catalog.channels to be non-empty, since get(0) is read directly.
     */
    private void showChannelHome() {
        prepareBrowseScreen();
        if(catalog==null)return;
        if(previewChannel!=null)previewChannel=catalog.byId.get(previewChannel.id);
        if(previewChannel==null)previewChannel=catalog.byId.get(preferences.last());
        if(previewChannel==null)previewChannel=catalog.channels.get(0);
        root.removeAllViews();pad(home=column(),12);root.addView(home,match());
        // Whether any home_banner campaign is active right now. With no banner, a large 16:9
        // preview frame with a centred play button is shown; with a banner the frame is left out,
        // the logo moves into the title row, and a separate play button is added.
        boolean noBanner=content.activeCampaigns("home_banner",System.currentTimeMillis()).isEmpty();
        LinearLayout h=row();
        ImageView wordmark=new ImageView(this);wordmark.setImageResource(R.drawable.company_wordmark);
        wordmark.setScaleType(ImageView.ScaleType.CENTER_CROP);wordmark.setContentDescription("Northwind Media");wordmark.setBackground(Ui.shape(this,Color.WHITE,0));
        wordmark.setClipToOutline(true);
        // The screen width in dp: below 390dp the wordmark shrinks from 150dp to 128dp wide. For
        // example, 1080px at density 3 is 360dp, so the 128dp width is used.
        boolean compactHeader=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density<390f;
        h.addView(wordmark,new LinearLayout.LayoutParams(dp(compactHeader?128:150),dp(52)));space(h,10);
        h.addView(Ui.text(this,"TV",24,GOLD,true)); h.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));
        h.addView(action("সহায়তা",this::openSupport));h.addView(action("⚙",this::settings));home.addView(h);
        addNotice(home);

        // Weight 1 with zero height makes this column take all the space left under the header and
        // notice strip.
        LinearLayout layout=column();LinearLayout.LayoutParams layoutLp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1);layoutLp.topMargin=dp(12);home.addView(layout,layoutLp);
        LinearLayout list=column(),preview=column();layout.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));layout.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

        previewTitle=Ui.text(this,previewChannel.name,22,WHITE,true);
        FrameLayout previewFrame=new FrameLayout(this);previewFrame.setBackground(Ui.shape(this,Color.rgb(2,10,17),Color.rgb(34,61,79)));previewFrame.setClipToOutline(true);
        // The width minus 24dp of padding (12dp per side, matching pad(home,12)) gives the frame
        // width, and the height is 9/16 of it. For example, 1080px at density 3 gives 1080 - 72 =
        // 1008 px wide and 567 px tall.
        if(noBanner){int previewWidth=getResources().getDisplayMetrics().widthPixels-dp(24);
            preview.addView(previewFrame,new LinearLayout.LayoutParams(MATCH_PARENT,previewWidth*9/16));}

        // Plays whatever previewChannel holds when tapped, not the channel shown at build time, so
        // selection changes are respected.
        Button play=action("▶\nদেখা শুরু করুন",()->play(previewChannel));play.setTextSize(23);Ui.primary(this,play);
        previewFrame.addView(play,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.CENTER));
        TextView overlay=Ui.text(this,"NORTHWIND PLAY",11,MUTED,true);pad(overlay,14);
        previewFrame.addView(overlay,new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.LEFT));
        previewLogo=new ChannelLogoView(this,20);
        FrameLayout.LayoutParams logoLp=new FrameLayout.LayoutParams(dp(64),dp(46),Gravity.TOP|Gravity.RIGHT);
        logoLp.setMargins(dp(12),dp(12),dp(12),0);previewFrame.addView(previewLogo,logoLp);

        // With a banner, the logo is taken out of the frame, which is never shown, and put into
        // the title row at a smaller size.
        LinearLayout r=row();if(!noBanner){previewFrame.removeView(previewLogo);r.addView(previewLogo,new LinearLayout.LayoutParams(dp(38),dp(28)));space(r,8);}r.addView(previewTitle,new LinearLayout.LayoutParams(0,dp(49),1));
        // Toggles the favourite flag of the channel in the preview at the moment of the tap.
        r.addView(action("☆",()->favorite(previewChannel)));preview.addView(r);
        if(!noBanner){Button previewPlay=action("▶ দেখা শুরু করুন",()->play(previewChannel));Ui.primary(this,previewPlay);
            preview.addView(previewPlay,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));}
        previewMeta=Ui.text(this,"",12,MUTED,false);previewMeta.setPadding(0,dp(8),0,dp(8));preview.addView(previewMeta);

        list.addView(Ui.text(this,"চ্যানেল বেছে নিন",19,WHITE,true));
        searchBox=row();search=new EditText(this);search.setSingleLine(true);search.setTextSize(17);search.setTextColor(WHITE);
        search.setHintTextColor(MUTED);search.setHint("⌕  চ্যানেল খুঁজুন…");search.setBackground(Ui.shape(this,PANEL,Color.rgb(38,69,88)));pad(search,12);
        // The current query is put back in the box when the home is rebuilt, so a rebuild after a
        // sync keeps the user's search.
        search.setText(query);search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // On the Done key the keyboard is hidden, focus leaves the box, and the selection jumps to
        // the first channel row just after the list header.
        search.setOnEditorActionListener((v,id,e)->{((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(),0);
            search.clearFocus(); if(channelList!=null)channelList.setSelection(channelList.getHeaderViewsCount()); return true;});
        searchBox.addView(search,new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)));list.addView(searchBox);
        // Every keystroke updates query and refilters at once; no delay or debounce is applied.
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();filter();}public void afterTextChanged(Editable s){}});

        // "ALL" is always the first category chip, followed by the catalog's categories in catalog
        // order.
        categoryBar=row();addCategory("ALL","সব");for(Catalog.Category category:catalog.categories)addCategory(category.id,category.name);
        HorizontalScrollView categoryScroll=new HorizontalScrollView(this);categoryScroll.setHorizontalScrollBarEnabled(false);
        categoryScroll.addView(categoryBar);LinearLayout.LayoutParams categoryLp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(55));
        categoryLp.topMargin=dp(8);list.addView(categoryScroll,categoryLp);

        // FOCUS_AFTER_DESCENDANTS lets the header's search box and category chips take D-pad focus
        // before the list itself.
        channelList=new ListView(this);channelList.setDivider(null);channelList.setDividerHeight(dp(6));channelList.setPadding(0,dp(4),0,dp(6));channelList.setClipToPadding(false);channelList.setSelector(Ui.focus(this));channelList.setDrawSelectorOnTop(false);channelList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The title, search box, category chips, poster and optional preview are moved out of
        // their columns into one list header, so they scroll away with the channel rows instead of
        // staying fixed.
        layout.removeView(preview);
        LinearLayout listHeader=column();addHomePoster(listHeader);
        if(noBanner)listHeader.addView(preview);
        // Child 0 of list is the title added above; it is taken out before the search box and
        // chips so the header keeps the same order.
        View listTitle=list.getChildAt(0);list.removeView(listTitle);listHeader.addView(listTitle);
        list.removeView(searchBox);listHeader.addView(searchBox);list.removeView(categoryScroll);listHeader.addView(categoryScroll);
        // A selectable header, so D-pad movement can enter it. It shifts every adapter position by
        // getHeaderViewsCount(), which is why every click handler below subtracts that count.
        channelList.addHeaderView(listHeader,null,true);
        TextView empty=Ui.text(this,"এখানে চ্যানেল নেই।\nঅন্য বিভাগ বা নাম দিয়ে চেষ্টা করুন।",17,MUTED,false);empty.setGravity(Gravity.CENTER);
        // The ListView switches to this view whenever the adapter reports no channels.
        list.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));channelList.setEmptyView(empty);
        list.addView(channelList,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));

        // The adapter shares the visible list itself, so filter() only has to change that list in
        // place and notify.
        adapter=new ChannelAdapter(visible,75);channelList.setAdapter(adapter);
        // Header taps produce negative indexes and are ignored; a channel tap moves the preview to
        // it and starts playback.
        channelList.setOnItemClickListener((parent,view,position,id)->{int index=position-channelList.getHeaderViewsCount();if(index>=0&&index<visible.size()){updatePreview(visible.get(index));play(visible.get(index));}});
        // Returning true consumes the long press, so the normal click, which would start playback,
        // does not fire as well.
        channelList.setOnItemLongClickListener((parent,view,position,id)->{int index=position-channelList.getHeaderViewsCount();if(index>=0&&index<visible.size())favorite(visible.get(index));return true;});
        // Moving the D-pad over rows updates the preview card without starting playback.
        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int pos,long id){int index=pos-channelList.getHeaderViewsCount();if(index>=0&&index<visible.size())updatePreview(visible.get(index));}public void onNothingSelected(AdapterView<?>p){}});
        // Filtering runs after the adapter is attached, so the list is filled on first build; the
        // preview is then bound to the chosen channel.
        filter();updatePreview(previewChannel);

        LinearLayout modes=row();modes.setPadding(0,dp(7),0,0);
        // The channels button goes through openSection("live"), so it never shows a section ad
        // from the home; favourites below bypass openSection entirely.
        modes.addView(action("চ্যানেল",()->openSection("live",()->setMode("all"))),new LinearLayout.LayoutParams(0,dp(50),1));space(modes,5);
        modes.addView(action("★ পছন্দ",()->setMode("favorites")),new LinearLayout.LayoutParams(0,dp(50),1));space(modes,5);
        modes.addView(action("▶ ভিডিও",()->openSection("videos",this::showVideos)),new LinearLayout.LayoutParams(0,dp(50),1));space(modes,5);
        // Resetting the provider first makes the news section open on the provider grid, not on
        // the last provider viewed.
        modes.addView(action("খবর",()->openSection("news",()->{newsProvider="";showFeed(false);})),new LinearLayout.LayoutParams(0,dp(50),1));space(modes,5);
        modes.addView(action("সিনেমা",()->openSection("movies",()->showFeed(true))),new LinearLayout.LayoutParams(0,dp(50),1));
        // Only Buttons are restyled; the spacer views between them are skipped.
        for(int index=0;index<modes.getChildCount();index++)if(modes.getChildAt(index)instanceof Button){Button b=(Button)modes.getChildAt(index);b.setTextSize(13);b.setPadding(dp(6),dp(7),dp(6),dp(7));}
        home.addView(modes);
        // Starts with just the channel count and a hint; each sync result rewrites it to say
        // whether the list was refreshed or a kept copy is in use.
        networkText=Ui.text(this,catalog.channels.size()+"টি চ্যানেল  •  চ্যানেল ধরে রাখলে পছন্দের হবে",10,MUTED,false);networkText.setPadding(0,dp(6),0,0);home.addView(networkText);

        // Hidden until refreshUpdateUi has an update to offer; tapping it goes through
        // openAvailableUpdate like the settings button.
        updateBanner=action("",this::openAvailableUpdate);updateBanner.setVisibility(View.GONE);home.addView(updateBanner);
        refreshUpdateUi();
        // The scroll is reset to the top after layout, but only if this same list is still the
        // attached live home.
        ListView target=channelList;target.post(()->{if(liveHome()&&channelList==target&&target.isAttachedToWindow())target.setSelectionFromTop(0,0);});
        // Posted so a pending update prompt appears after the new home is on screen.
        main.post(this::maybeOfferUpdate);
    }
    /**
     * Sets the preview card to a channel and remembers it as previewChannel. Only the first
     * source's network decides the text, so each channel needs at least one source.
     */
    private void updatePreview(Catalog.Channel channel){
        if(channel==null)return;previewChannel=channel;if(previewLogo!=null)previewLogo.bind(logos,channel);
        if(previewTitle!=null)previewTitle.setText(channel.name);
        if(previewMeta!=null)previewMeta.setText(channel.sources.get(0).network.equals("lan")?"ISP নেটওয়ার্ক  •  দেখতে প্লে বোতাম চাপুন":"অনলাইন চ্যানেল  •  দেখা শুরু করুন");
    }
    /**
     * Counts matching channels once at build time; "ALL" counts every channel. For example, a
     * category holding four channels shows its name followed by 4. The id is stored as the
     * button's tag for refreshCategories.
     */
    private void addCategory(String id,String label){
        int count=0;for(Catalog.Channel channel:catalog.channels)if(id.equals("ALL")||id.equals(channel.categoryId))count++;
        Button button=action(label+"  "+count,()->{category=id;filter();refreshCategories();});button.setTag(id);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(44));lp.rightMargin=dp(6);categoryBar.addView(button,lp);button.setSelected(id.equals(category));
    }
    /**
     * Marks as selected the one chip whose tag equals the current category; all others are
     * cleared.
     */
    private void refreshCategories(){for(int index=0;index<categoryBar.getChildCount();index++){View view=categoryBar.getChildAt(index);view.setSelected(category.equals(view.getTag()));}}
    /**
     * Resets category and query, rebuilds the channel home when another screen is showing, then
     * clears the box, which refilters through the text watcher, and refilters once more. If the
     * home could not be built because the catalog is not loaded yet, search stays null and it
     * stops there.
     */
    private void setMode(String value){mode=value;category="ALL";query="";if(!liveHome())showChannelHome();if(search==null)return;search.setText("");filter();refreshCategories();}
    /**
     * Brings up the channel home if needed, then focuses the search box and asks for the soft
     * keyboard.
     */
    private void showSearch(){if(!liveHome())showChannelHome();searchBox.setVisibility(View.VISIBLE);search.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(search,InputMethodManager.SHOW_IMPLICIT);}
    /**
     * Rebuilds visible from scratch and keeps the D-pad selection on the same channel if it
     * survives the filter. The selected channel id is read before the list is cleared.
     */
    private void filter(){
        if(adapter==null||catalog==null||channelList==null)return;
        String selected=channelList.getSelectedItemPosition()-channelList.getHeaderViewsCount()>=0&&channelList.getSelectedItemPosition()-channelList.getHeaderViewsCount()<visible.size()?visible.get(channelList.getSelectedItemPosition()-channelList.getHeaderViewsCount()).id:"";
        visible.clear();List<Catalog.Channel>source=new ArrayList<>();
        // Recent mode follows the stored recent_ids order and skips ids that are no longer in the
        // catalog; every other mode uses catalog order.
        if(mode.equals("recent"))for(String id:preferences.ids("recent_ids")){Catalog.Channel channel=catalog.byId.get(id);if(channel!=null)source.add(channel);}
        else source.addAll(catalog.channels);
        // The query is trimmed and lowercased with ROOT locale before being matched against name
        // and number through ChannelAliases.
        String needle=query.trim().toLowerCase(Locale.ROOT);
        // A channel is kept only if it passes the category filter, the favourites filter when that
        // mode is on, and the text match.
        for(Catalog.Channel channel:source)
            if((category.equals("ALL")||category.equals(channel.categoryId))&&(!mode.equals("favorites")||preferences.favorite(channel.id)))
                if(ChannelAliases.matches(channel.name,channel.number,needle))visible.add(channel);
        adapter.notifyDataSetChanged();
        // Restores selection by id. For example, a channel previously at index 5 that is now third
        // in the filtered list is selected at position 2 plus the header count.
        for(int index=0;index<visible.size();index++)
            if(visible.get(index).id.equals(selected)){channelList.setSelection(index+channelList.getHeaderViewsCount());break;}
    }
    /**
     * Creates a fresh poster strip each time a home is built, with the same event sink as other
     * ads. prepareBrowseScreen and watchAt close it before it is dropped, and it is told the
     * current foreground state at once.
     */
    private void addHomePoster(LinearLayout layout) {
        homePosters = new HomePosters(this, tv, images, content);
        homePosters.events((name, data) -> { adEvents.enqueue(name, data); if (alive) io.execute(adEvents::flush); });
        LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        posterParams.topMargin = dp(6); posterParams.bottomMargin = dp(8);
        layout.addView(homePosters.view(), posterParams); homePosters.foreground(foreground);
    }
    /**
     * Depth-first search for the first Button whose text equals label; refreshNewsView uses it to
     * put focus back on the same button after the news screen is rebuilt.
     */
    private View buttonNamed(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) { View found =
                buttonNamed(group.getChildAt(index), label); if (found != null) return found; } }
        return null;
    }
    /**
     * Shows the own-video list. browsingVideos is set only after prepareBrowseScreen has reset it.
     * With no active videos, only a message and the home button are shown. Rows are built new on
     * each getView call, and videos without a poster URL simply have no image.
     */
    private void showVideos(){prepareBrowseScreen();browsingVideos=true;LinearLayout screen=column();pad(screen,14);screen.setBackgroundColor(NAVY);root.addView(screen,match());
        LinearLayout header=row();header.addView(Ui.text(this,"আমাদের ভিডিও",24,GOLD,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));header.addView(action("হোম",()->openSection("live",this::showHome)));screen.addView(header);
        List<ContentCatalog.Video>videos=content.activeVideos();if(videos.isEmpty()){TextView empty=Ui.text(this,"এখন কোনো ভিডিও প্রকাশিত নেই।\nনতুন ভিডিও এখানে পাওয়া যাবে।",18,MUTED,false);empty.setGravity(Gravity.CENTER);screen.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));return;}
        ListView list=new ListView(this);list.setDividerHeight(dp(8));list.setSelector(Ui.focus(this));list.setAdapter(new BaseAdapter(){public int getCount(){return videos.size();}public Object getItem(int i){return videos.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup p){ContentCatalog.Video video=videos.get(i);LinearLayout item=row();pad(item,10);item.setBackground(Ui.focus(MainActivity.this));
            if(!video.posterUrl.isEmpty()){ImageView poster=new ImageView(MainActivity.this);poster.setScaleType(ImageView.ScaleType.CENTER_CROP);item.addView(poster,new LinearLayout.LayoutParams(dp(100),dp(65)));images.load(poster,video.posterUrl,null);space(item,12);}
            item.addView(Ui.text(MainActivity.this,"▶  "+video.title,18,WHITE,true),new LinearLayout.LayoutParams(0,dp(76),1));return item;}});
        list.setOnItemClickListener((parent,view,position,id)->playVideo(videos.get(position)));screen.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}
    /**
     * Ignored while locked and for anything not in the catalog, such as replays and own videos.
     * toggleFavorite returns the new state, which picks the toast. During playback only the player
     * button text changes; on the home the list is refiltered so the favourites view drops the
     * channel at once.
     */
    private void favorite(Catalog.Channel channel){if(locked||channel==null||!catalog.byId.containsKey(channel.id))return;
        toast(preferences.toggleFavorite(channel.id)?"পছন্দের তালিকায় রাখা হয়েছে":"পছন্দের তালিকা থেকে সরানো হয়েছে");
        if(playing)updatePlayerTitle(); else filter();}
    /**
     * Builds either the news screen or the movie screen. For news, displayedNewsCount is recorded
     * so newsExpiry can tell when items have aged out. The time window passed to recentItems
     * depends on the mode.
     */
    private void showFeed(boolean movieMode){prepareBrowseScreen();browseKind=movieMode?"movies":"news";if(!movieMode)displayedNewsCount=newsCount();
        NewsCatalog data=movieMode?movies:news;long now=System.currentTimeMillis();long limit=movieMode?NewsCatalog.MOVIE_WINDOW:NewsCatalog.NEWS_WINDOW;
        root.removeAllViews();LinearLayout screen=column();pad(screen,12);root.addView(screen,match());
        LinearLayout header=row();header.addView(Ui.text(this,movieMode?"বাংলা ডাবিং সিনেমা":"গত ২৪ ঘণ্টার খবর",22,GOLD,true),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        header.addView(action("হালনাগাদ",()->sync(true)));space(header,8);header.addView(action("হোম",()->openSection("live",this::showHome)));screen.addView(header);
        // The initial freshness line; unlike updateFeedFreshness, it does not show a failed-fetch
        // state, and the next sync result rewrites it.
        feedFreshness=Ui.text(this, data.updatedAtMillis==0?(syncRunning.get()?"তালিকা আনা হচ্ছে…":"তালিকা এখনো পাওয়া যায়নি। আবার চেষ্টা করুন।"):(data.stale(now)?"রাখা তালিকা • ":"হালনাগাদ • ")+DateFormat.format("dd MMM, h:mm a",data.updatedAtMillis),12,MUTED,false);
        screen.addView(feedFreshness);
        if(data.sourceLimited)screen.addView(Ui.text(this,movieMode?"সাম্প্রতিক ও নির্বাচিত বাংলা ডাবিং সিনেমা • প্রকাশের তারিখ দেখুন।":"অফিশিয়াল ফিডে পাওয়া সাম্প্রতিক ভিডিও; পুরো দিনের সব খবর নাও আসতে পারে।",12,MUTED,false));
        // With no providers at all, only a message and a retry button are shown, and no bookmark
        // key is set for this screen.
        if(data.providers.isEmpty()){TextView empty=Ui.text(this,"এখন তালিকা পাওয়া যাচ্ছে না।\nলাইভ চ্যানেল দেখা চালিয়ে যেতে পারেন।",18,WHITE,false);empty.setGravity(Gravity.CENTER);screen.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));screen.addView(action("আবার চেষ্টা করুন",()->sync(true)));return;}
        // Looks up the chosen news provider by id; in movie mode the result is not used.
        NewsCatalog.Provider provider=null;for(NewsCatalog.Provider candidate:data.providers)if(candidate.id.equals(newsProvider))provider=candidate;
        // News with no provider chosen shows a two-column provider grid, each tile with its count
        // of recent items, remembered under the key "news/providers".
        if(!movieMode&&provider==null){screen.addView(Ui.text(this,"সংবাদমাধ্যম বেছে নিন",19,WHITE,true));
            GridView providersGrid=new GridView(this);providersGrid.setNumColumns(2);providersGrid.setHorizontalSpacing(dp(10));providersGrid.setVerticalSpacing(dp(10));providersGrid.setSelector(Ui.focus(this));
            providersGrid.setAdapter(new BaseAdapter(){public int getCount(){return data.providers.size();}public Object getItem(int i){return data.providers.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup p){NewsCatalog.Provider item=data.providers.get(i);TextView tile=Ui.text(MainActivity.this,item.name+"\n"+item.recentItems(now).size()+"টি সাম্প্রতিক ভিডিও",17,WHITE,true);tile.setGravity(Gravity.CENTER);tile.setPadding(dp(10),dp(18),dp(10),dp(18));tile.setMinHeight(dp(98));tile.setBackground(Ui.focus(MainActivity.this));return tile;}});
            // Choosing a provider stores its id and rebuilds the same screen, which then takes the
            // item-list branch below.
            providersGrid.setOnItemClickListener((parent,view,position,id)->{newsProvider=data.providers.get(position).id;showFeed(false);});
            screen.addView(providersGrid,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
            List<String> providerIds=new ArrayList<>();for(NewsCatalog.Provider item:data.providers)providerIds.add(item.id);
            focusFeed(providersGrid,"news/providers",providerIds);return;}
        // Adds a button back to the provider grid, and a note when this provider's data is stale,
        // that is, kept from an earlier fetch.
        if(!movieMode){screen.addView(action("‹ সংবাদমাধ্যম • "+provider.name,()->{newsProvider="";showFeed(false);}));if(provider.stale)screen.addView(Ui.text(this,"নতুন তথ্য এখন পাওয়া যায়নি; গত ২৪ ঘণ্টার রাখা ভিডিও দেখানো হচ্ছে।",12,MUTED,false));}
        // Movies merge every provider through allMovies, while news uses only the chosen
        // provider's items within the news window.
        List<NewsCatalog.Item>items=movieMode?data.allMovies(now):provider.recentItems(now,limit);
        if(movieMode)screen.addView(Ui.text(this,"সব প্রকাশক • "+items.size()+"টি সিনেমা • নতুন প্রকাশ আগে",14,TEAL,true));
        if(items.isEmpty()){
            TextView empty=Ui.text(this,movieMode?"এখন বাংলা ডাবিং সিনেমার তালিকা পাওয়া যায়নি।\nপরে আবার দেখুন।":"গত ২৪ ঘণ্টার ভিডিও এখন পাওয়া যায়নি।\nঅন্য সংবাদমাধ্যম বেছে নিন।",18,WHITE,false);empty.setGravity(Gravity.CENTER);screen.addView(empty,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));screen.addView(action("আবার চেষ্টা করুন",()->sync(true)));return;}
        ListView feed=new ListView(this);feed.setDividerHeight(dp(8));feed.setSelector(Ui.focus(this));
        // Blocking descendant focus makes the whole row the D-pad target instead of its inner
        // views.
        feed.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        feed.setAdapter(new BaseAdapter(){public int getCount(){return items.size();}public Object getItem(int i){return items.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup p){return feedRow(v,items.get(i),movieMode);}});
        // The list is saved as replayItems before playing, so next() and previous step through
        // exactly these items.
        feed.setOnItemClickListener((parent,v,i,id)->{replayItems=items;playReplay(items.get(i),movieMode);});
        screen.addView(feed,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // This local list shadows the feedIds field; focusFeed copies it into the field so
        // bookmarks match rows by id.
        List<String> feedIds=new ArrayList<>();for(NewsCatalog.Item item:items)feedIds.add(item.videoId);
        focusFeed(feed,movieMode?"movies":"news/"+newsProvider,feedIds);}
    /**
     * Resets the activity to a blank browse state before any browse screen is built. The feed
     * position is saved while the old list is still attached, and before feedList is cleared at
     * the end. Pending key input, the pre-roll and HUD timers are stopped, the player is stopped,
     * and the screen may turn off and return to portrait again. The root is emptied and every view
     * reference that liveHome, filter or sync might touch is set to null.
     */
    private void prepareBrowseScreen() {
        if (homePosters != null) { homePosters.close(); homePosters = null; } if (sectionAds != null) sectionAds.cancel();
        getWindow().getDecorView().setSystemUiVisibility(0); saveFeedPosition();
        cancelKeys(); numberCommitHeld = false; preRoll.cancel(); if (hideHud != null) main.removeCallbacks(hideHud);
        if (hidePhoneZap != null) main.removeCallbacks(hidePhoneZap); browsingVideos = false; browseKind = ""; playing = false;
        locked = false; fullscreen = false; controller.stop(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // This is the only place a catalog delayed during playback is put into use, because no
        // player or pre-roll is running at this point.
        if (pendingCatalog != null) { catalog = pendingCatalog; pendingCatalog = null; }
        root.removeAllViews();
        simpleLanding = false; noticeView = null; home = null; channelList = null; search = null; searchBox = null; categoryBar = null;
        adapter = null; networkText = null; feedList = null; feedFreshness = null; feedKey = ""; feedIds.clear();
    }
    /**
     * The total number of recent news items across all providers at this moment; comparing it with
     * displayedNewsCount shows that items have left the window.
     */
    private int newsCount() {
        long now = System.currentTimeMillis(); int count = 0;
        for (NewsCatalog.Provider provider : news.providers) count += provider.recentItems(now).size();
        return count;
    }
    /**
     * Rebuilds the news screen but first records the focused button's text, so focusFeed can move
     * focus back to the same button, such as the provider back button.
     */
    private void refreshNewsView() {
        View focused = getCurrentFocus();
        if (focused instanceof Button) pendingFeedFocus = ((Button) focused).getText().toString();
        showFeed(false);
    }
    /**
     * Records the current feed's ids, first visible row, selected row and the top child's pixel
     * offset under feedKey. For example, first row 12 with its top at -40px is later restored by
     * setSelectionFromTop(12, -40). Skipped when no feed is attached.
     */
    private void saveFeedPosition() {
        if (feedList == null || !feedList.isAttachedToWindow() || feedKey.isEmpty()) return;
        int first = feedList.getFirstVisiblePosition(), selected = feedList.getSelectedItemPosition(),
            offset = feedList.getChildAt(0) == null ? 0 : feedList.getChildAt(0).getTop();
        feedBookmarks.put(feedKey, new BrowseNavigation.Bookmark(feedIds, first, selected, offset));
    }
    /**
     * Makes list the current feed, then after layout restores its bookmark and any pending button
     * focus. The saved positions are matched against the current ids through the bookmark, so a
     * list that has changed since can still land on the right item. pendingFeedFocus is read once
     * and cleared.
     */
    private void focusFeed(AbsListView list, String key, List<String> ids) {
        feedList = list; feedKey = key; feedIds.clear(); feedIds.addAll(ids); list.setFocusable(true);
        list.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        BrowseNavigation.Bookmark bookmark = feedBookmarks.get(key);
        String focus = pendingFeedFocus; pendingFeedFocus = "";
        list.post(() -> {
            // The posted block drops out if another feed replaced this one, playback started, or
            // the list left the window before it ran.
            if (feedList != list || playing || !list.isAttachedToWindow()) return;
            if (bookmark != null) { int selected = bookmark.selectedIn(ids), position = bookmark.firstIn(ids);
                // A ListView gets the saved pixel offset; other list types such as the provider
                // grid only get the row position.
                if (position >= 0 && list instanceof ListView) ((ListView) list).setSelectionFromTop(position, bookmark.offset);
                else if (position >= 0) list.setSelection(position);
                // Once the rows are laid out, the saved selection is restored at its row's top.
                if (bookmark.selected >= 0 && selected != position) list.post(() -> { View row = list.getChildAt(selected - list.getFirstVisiblePosition());
                    if (row != null && list instanceof ListView) ((ListView) list).setSelectionFromTop(selected, row.getTop()); else list.setSelection(selected); }); }
            // Restores focus to a button found by its text, such as the provider back button,
            // after the screen was rebuilt.
            if (!focus.isEmpty()) { View view = buttonNamed(root, focus); if 
                    (view != null) view.requestFocus(); }
        });
    }
    /**
     * Builds or reuses one feed row, keeping its image and two text views in the row's tag so
     * recycled rows skip the lookups. The image is cleared before loading, so a recycled row does
     * not show the previous item's thumbnail while the new one arrives. Movies show the date only;
     * news shows date and time.
     */
    private View feedRow(View convert,NewsCatalog.Item item,boolean movieMode){
        LinearLayout row;ImageView thumbnail;TextView title,time;
        if(convert==null){row=row();pad(row,10);row.setBackground(Ui.focus(this));
            thumbnail=new ImageView(this);thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);row.addView(thumbnail,new LinearLayout.LayoutParams(dp(108),dp(80)));space(row,12);
            LinearLayout text=column();title=Ui.text(this,"",17,WHITE,true);title.setMaxLines(3);title.setEllipsize(TextUtils.TruncateAt.END);text.addView(title);
            time=Ui.text(this,"",11,MUTED,false);text.addView(time);row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));row.setTag(new View[]{thumbnail,title,time});}
        else{row=(LinearLayout)convert;View[]parts=(View[])row.getTag();thumbnail=(ImageView)parts[0];title=(TextView)parts[1];time=(TextView)parts[2];}
        title.setText(item.title);time.setText(DateFormat.format(movieMode?"dd MMM yyyy":"dd MMM, h:mm a",item.publishedAtMillis));
        thumbnail.setContentDescription(item.title);thumbnail.setImageDrawable(null);images.load(thumbnail,item.thumbnailUrl,null);return row;}
    /**
     * Wraps a feed item as a made-up channel with a single source of type "youtube", an id
     * prefixed movie_ or news_, and number 0. Number 0 keeps the logo and favourite button hidden
     * in the player, and next() finds the item again by the id's videoId suffix.
     */
    private void playReplay(NewsCatalog.Item item,boolean movieMode){
        Catalog.Source source=new Catalog.Source("https://www.youtube.com/watch?v="+item.videoId,"internet","youtube",new LinkedHashMap<>());
        Catalog.Channel replay=new Catalog.Channel((movieMode?"movie_":"news_")+item.videoId,item.title,movieMode?"MOVIES_REPLAY":"NEWS_REPLAY","",0,Collections.singletonList(source));
        watch(replay,false,"hls");
    }
    /**
     * Catalog channels never use the own-video path.
     */
    private void play(Catalog.Channel channel){ watch(channel,false,"hls"); }
    /**
     * Own videos get an own_ id prefix and the OWN_VIDEO category, and are played with their own
     * type, so watchAt sends them to controller.playVideo.
     */
    private void playVideo(ContentCatalog.Video video){
        Catalog.Source source=new Catalog.Source(video.url,"internet",new LinkedHashMap<>());
        watch(new Catalog.Channel("own_"+video.id,video.title,"OWN_VIDEO","",0,Collections.singletonList(source)),true,video.type);
    }
    /**
     * Offers to resume only when ResumePoint allows it for this id, kind and type, and a stored
     * point exists. Continue plays from that position, start-over first deletes the stored point,
     * and back does nothing.
     */
    private void watch(Catalog.Channel channel,boolean own,String type){
        if(channel==null||locked)return;
        ResumePoint resume=ResumePoint.eligible(channel.id,own,type)?resumeStore.get(channel.id):null;
        if(resume!=null){
            new AlertDialog.Builder(this).setTitle("যেখান থেকে দেখছিলেন")
                .setMessage(channel.name+"\n"+resume.time()+" থেকে আবার দেখবেন?")
                .setPositiveButton("চালিয়ে যান",(dialog,which)->watchAt(channel,own,type,resume.position))
                .setNeutralButton("শুরু থেকে",(dialog,which)->{resumeStore.clear(channel.id);watchAt(channel,own,type,0);})
                .setNegativeButton("ফিরুন",null).show();
        } else watchAt(channel,own,type,0);
    }
    /**
     * Starts playback, possibly after a pre-roll. leavingIdle is true when coming from a browse
     * screen, with nothing playing and no pre-roll: only then is full-screen landscape forced and
     * a pre-roll considered. Switching channels from within the player keeps the current layout
     * and never shows an ad.
     */
    private void watchAt(Catalog.Channel channel,boolean own,String type,long position){
        if(channel==null||locked)return;
        if(homePosters!=null){homePosters.close();homePosters=null;}
        // The feed position is saved now, because renderPlayer empties the root and the feed list
        // is detached.
        saveFeedPosition();
        boolean leavingIdle=!playing&&!preRoll.active(); cancelKeys();
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(),0);
        if(leavingIdle){ fullscreen=true; setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // playing is set before renderPlayer and the controller call, so state() and ready()
        // callbacks from the new stream are not dropped by their playing check.
        Runnable start=()->{ if(!alive)return; browsingVideos=false;playing=true;locked=false;renderPlayer(channel);
            if(own)controller.playVideo(channel,type,position);else controller.play(channel,position);updatePlayerTitle(); };
        // Any source of type "youtube" rules out a pre-roll for the channel.
        boolean youtube=false;for(Catalog.Source source:channel.sources)if("youtube".equals(source.type))youtube=true;
        ContentCatalog.Campaign ad=leavingIdle&&!youtube&&experience.ads.enabled
            &&experience.ads.probabilityPercent>0?content.activeCampaign(
                "pre_roll",System.currentTimeMillis()):null;
        // The pre-roll runs start itself when it finishes; without a campaign, playback starts at
        // once.
        if(ad!=null)preRoll.show(root,ad,start);else start.run();
    }
    /**
     * Rebuilds the entire player screen for a channel. It is used on every play, on full-screen
     * toggles and on configuration changes, so it must work when called repeatedly. The single
     * PlayerView survives across rebuilds and is moved into the new frame. Ends by asking the
     * controller to render its state again when it is already on this channel, so a rebuild shows
     * the current status instead of the loading text.
     */
    private void renderPlayer(Catalog.Channel channel){
        youtubeLayout=false;playerFailed=false;root.removeAllViews();
        playerScreen=column();playerScreen.setBackgroundColor(Color.BLACK);root.addView(playerScreen,match());
        boolean expanded=fullscreen;videoFrame=new FrameLayout(this);
        // The video area is 235dp tall in portrait and takes all free height, through weight 1, in
        // full screen.
        playerScreen.addView(videoFrame,new LinearLayout.LayoutParams(MATCH_PARENT,expanded?0:dp(235),expanded?1:0));
        // Created once with fit-to-frame resizing and controls that hide after 4 seconds; later
        // rebuilds reuse it.
        if(playerView==null){playerView=new PlayerView(this);playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);playerView.setUseController(true);playerView.setControllerShowTimeoutMs(4000);}
        if(playerView.getParent()!=null)((ViewGroup)playerView.getParent()).removeView(playerView);videoFrame.addView(playerView,match());
        controller.bind(playerView);
        LinearLayout hud=column();pad(hud,14);hud.setBackgroundColor(Color.argb(165,8,21,34));
        LinearLayout top=row();playerLogo=new ChannelLogoView(this,15);LinearLayout.LayoutParams logoLp=new LinearLayout.LayoutParams(dp(38),dp(28));
        // Only numbered channels show a logo; replays and own videos have number 0.
        logoLp.rightMargin=dp(10);top.addView(playerLogo,logoLp);playerLogo.setVisibility(channel.number>0?View.VISIBLE:View.GONE);if(channel.number>0)playerLogo.bind(logos,channel);
        playerTitle=Ui.text(this,channel.name,18,WHITE,true);top.addView(playerTitle,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));hud.addView(top);
        hud.addView(Ui.text(this,channel.sources.get(0).network.equals("lan")?"ISP সংযোগ • বিকল্প উৎস থাকলে নিজে চেষ্টা করবে":"অনলাইন চ্যানেল",11,MUTED,false));
        videoFrame.addView(hud,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.TOP));playerHud=hud;playerOverlay=hud;

        LinearLayout feedback=column();feedback.setGravity(Gravity.CENTER);pad(feedback,20);
        feedback.addView(spinner=new ProgressBar(this),new LinearLayout.LayoutParams(dp(42),dp(42)));
        playerStatus=Ui.text(this,"চ্যানেল চালু হচ্ছে…",16,WHITE,false);playerStatus.setGravity(Gravity.CENTER);feedback.addView(playerStatus);
        // Hidden until state() reports an error; it asks the controller to retry the current
        // stream.
        retryButton=action("আবার চেষ্টা করুন",()->controller.manualRetry());retryButton.setVisibility(View.GONE);feedback.addView(retryButton);
        videoFrame.addView(feedback,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER));playerFeedback=feedback;

        screenButton=action(fullscreen?"↙":"⛶",this::toggleFullscreen);
        FrameLayout.LayoutParams screenLp=new FrameLayout.LayoutParams(dp(49),dp(44),Gravity.BOTTOM|Gravity.RIGHT);
        screenLp.setMargins(0,0,dp(10),dp(10));videoFrame.addView(screenButton,screenLp);
        LinearLayout sideControls=row();Button previous=action("‹ আগের",()->next(-1));Button following=action("পরের ›",()->next(1));Ui.primary(this,previous);Ui.primary(this,following);
        sideControls.addView(previous);sideControls.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));sideControls.addView(following);
        FrameLayout.LayoutParams sideLp=new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER_VERTICAL);sideLp.setMargins(dp(16),0,dp(16),0);
        videoFrame.addView(sideControls,sideLp);phoneZap=sideControls;
        // Whenever the player's own controls appear, the side zap buttons appear with them and
        // start their own 4-second hide timer.
        playerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener)
            visibility->{if(visibility==View.VISIBLE)revealPhoneZap();});
        revealPhoneZap();

        playerButtons=row();pad(playerButtons,8);playerButtons.setBackgroundColor(NAVY);
        playerButtons.addView(action("‹ আগের",()->next(-1)));space(playerButtons,6);
        playerButtons.addView(action("▶ / Ⅱ",()->controller.togglePause()));space(playerButtons,6);
        playerButtons.addView(action("পরের ›",()->next(1)));space(playerButtons,6);
        // Favourites the controller's current channel, falling back to the channel this screen was
        // built for.
        favoriteButton=action("☆ পছন্দ",()->favorite(controller.current()!=null?controller.current():channel));
        playerButtons.addView(favoriteButton);space(playerButtons,6);
        playerButtons.addView(action(fullscreen?"ছোট পর্দা":"পূর্ণ পর্দা",this::toggleFullscreen));space(playerButtons,6);
        // This bottom-row lock button is replaced in lockButton by the overlay button created
        // below; it stays in playerButtons, so toggleLock's loop treats it like any other row
        // button.
        lockButton=action("লক",this::toggleLock);playerButtons.addView(lockButton);space(playerButtons,6);
        // The list button's label and target depend on the category: news replay, movie replay,
        // own video, or the channel guide.
        String listLabel="NEWS_REPLAY".equals(channel.categoryId)?"খবরের তালিকা":"MOVIES_REPLAY".equals(channel.categoryId)?"সিনেমার তালিকা":"OWN_VIDEO".equals(channel.categoryId)?"ভিডিও তালিকা":"চ্যানেল তালিকা";
        playerButtons.addView(action(listLabel,()->openPlayerList(channel)));space(playerButtons,6);
        playerButtons.addView(action("সহায়তা",this::openSupport));
        space(playerButtons,6);playerButtons.addView(action("হোম",()->openSection("live",this::showHome)));
        HorizontalScrollView scroller=new HorizontalScrollView(this);scroller.setHorizontalScrollBarEnabled(false);scroller.addView(playerButtons);
        playerScreen.addView(scroller,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));playerControls=scroller;

        // The portrait layout also lists all catalog channels under the video; full screen leaves
        // it out.
        if(!expanded){TextView more=Ui.text(this,"আরও চ্যানেল",18,WHITE,true);pad(more,12);playerScreen.addView(more);
            ListView live=new ListView(this);live.setDividerHeight(dp(5));live.setAdapter(new ChannelAdapter(catalog.channels,86));
            // No header here, so positions index catalog.channels directly; taps are ignored while
            // locked.
            live.setOnItemClickListener((parent,view,position,id)->{if(!locked)play(catalog.channels.get(position));});
            playerScreen.addView(live,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));}
        lockButton=action("লক",this::toggleLock);FrameLayout.LayoutParams lockLp=new FrameLayout.LayoutParams(dp(60),dp(44),Gravity.TOP|Gravity.RIGHT);
        lockLp.setMargins(0,dp(10),dp(10),0);videoFrame.addView(lockButton,lockLp);
        // A transparent view over the video that consumes every touch; toggleLock shows it while
        // locked.
        touchShield=new View(this);touchShield.setBackgroundColor(Color.TRANSPARENT);touchShield.setOnTouchListener((view,event)->true);
        touchShield.setVisibility(View.GONE);videoFrame.addView(touchShield,match());
        // The lock button is raised above the touch shield so it can still be tapped while
        // everything else is blocked.
        if(lockButton!=null)lockButton.bringToFront();configureYoutubeChrome(
                "youtube".equals(channel.sources.get(0).type));
        updatePlayerTitle();if(controller.current()==channel)controller.renderState();
    }
    /**
     * Shows "CH" and the two-digit number before the name for numbered channels, for example
     * number 7 gives "CH 07" followed by the name; number 0 shows the name alone. The logo and
     * favourite button are hidden for number 0, and the favourite text follows the stored flag.
     */
    private void updatePlayerTitle(){
        Catalog.Channel channel=controller.current();
        if(channel!=null&&playerTitle!=null)playerTitle.setText(channel.number==0?channel.name:String.format(Locale.US,"CH %02d  •  %s",channel.number,channel.name));
        if(channel!=null&&playerLogo!=null){playerLogo.setVisibility(channel.number>0?View.VISIBLE:View.GONE);if(channel.number>0)playerLogo.bind(logos,channel);}
        if(favoriteButton!=null&&channel!=null){favoriteButton.setVisibility(channel.number==0?View.GONE:View.VISIBLE);favoriteButton.setText(preferences.favorite(channel.id)?"★ পছন্দের":"☆ পছন্দ");}
    }
    /**
     * Rearranges the player chrome for YouTube sources, at most once per render, since
     * renderPlayer clears youtubeLayout. The HUD moves above the video with the status text inside
     * it, retry and lock move into the bottom row, and the zap and screen buttons are hidden. In
     * full screen, immersive flags are set and the chrome is hidden at once. It also runs from
     * state(), because the controller may only report YouTube after the render.
     */
    private void configureYoutubeChrome(boolean youtube) {
        if(!youtube||youtubeLayout||playerOverlay==null||playerButtons==null)return;
        youtubeLayout=true;if(hideHud!=null)main.removeCallbacks(hideHud);
        ((ViewGroup)playerOverlay.getParent()).removeView(playerOverlay);
        playerScreen.addView(playerOverlay,0,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        playerOverlay.setVisibility(View.VISIBLE);((ViewGroup)playerFeedback.getParent())
            .removeView(playerFeedback);playerOverlay.addView(playerFeedback,
                new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        playerFeedback.setPadding(0,0,0,0);playerOverlay.setPadding(dp(14),dp(6),dp(14),dp(6));
        playerTitle.setMaxLines(1);playerTitle.setEllipsize(TextUtils.TruncateAt.END);
        playerStatus.setTextSize(13);playerStatus.setMaxLines(2);
        playerStatus.setEllipsize(TextUtils.TruncateAt.END);
        ((ViewGroup)retryButton.getParent()).removeView(retryButton);
        playerButtons.addView(retryButton);
        if(phoneZap!=null)phoneZap.setVisibility(View.GONE);
        if(screenButton!=null)screenButton.setVisibility(View.GONE);
        // Hides any bottom-row button still labelled with the lock text, then moves the overlay
        // lock button to the front of the row so exactly one lock control remains visible.
        if(lockButton!=null){for(int index=0;index<playerButtons.getChildCount();index++)
            if(playerButtons.getChildAt(index) instanceof Button
                    && "লক".contentEquals(((Button)playerButtons.getChildAt(index))
                            .getText()))playerButtons.getChildAt(index).setVisibility(View.GONE);
            ((ViewGroup)lockButton.getParent()).removeView(lockButton);
            playerButtons.addView(lockButton,0);}
        if(fullscreen){getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN
            |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            hidePlayerChrome();}
    }
    /**
     * elapsedRealtime of the last zap; switches less than 180ms apart are dropped so a held or
     * bouncing key does not skip several channels.
     */
    private long lastChannelSwitch;
    /**
     * Steps one item forward or back and wraps around at either end. Replays step through
     * replayItems, own videos through the active video list, and everything else through catalog
     * order. Blocked while locked or during a pre-roll.
     */
    private void next(int direction){if(locked||preRoll.active())return;
        long now=SystemClock.elapsedRealtime();
        if(now-lastChannelSwitch<180)return;lastChannelSwitch=now;
        Catalog.Channel current=controller.current();
        if(current!=null&&(current.categoryId.equals("NEWS_REPLAY")||current.categoryId.equals("MOVIES_REPLAY"))&&!replayItems.isEmpty()){
            boolean movieReplay=current.categoryId.equals("MOVIES_REPLAY");int position=0;
            // The current replay is found by its id ending in the item's videoId; if none matches,
            // position stays 0.
            for(int i=0;i<replayItems.size();i++)if(current.id.endsWith(replayItems.get(i).videoId))position=i;
            // Adding the size before the modulo keeps the index non-negative: position 0 with
            // direction -1 and 10 items gives (0 - 1 + 10) % 10 = 9, the last item.
            playReplay(replayItems.get((position+direction+replayItems.size())%replayItems.size()),movieReplay);return;}
        if(controller.isVideo()){List<ContentCatalog.Video>videos=content.activeVideos();if(videos.isEmpty())return;int position=0;for(int i=0;i<videos.size();i++)if(("own_"+videos.get(i).id).equals(current==null?"":current.id))position=i;
            playVideo(videos.get((position+direction+videos.size())%videos.size()));return;}
        // A current channel missing from the catalog leaves position 0, so the next channel is the
        // first or second in catalog order.
        int position=0;for(int i=0;i<catalog.channels.size();i++)if(catalog.channels.get(i).id.equals(current==null?"":current.id))position=i;
        play(catalog.channels.get((position+direction+catalog.channels.size())%catalog.channels.size()));}
    /**
     * Flips full screen and orientation, then rebuilds the player, because the video frame's size
     * and the extra channel list both depend on the flag.
     */
    private void toggleFullscreen(){if(locked)return;fullscreen=!fullscreen;setRequestedOrientation(fullscreen?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(controller.current()!=null)renderPlayer(controller.current());}
    /**
     * Locking pins the current orientation with SCREEN_ORIENTATION_LOCKED; unlocking restores
     * landscape or portrait according to fullscreen. Every row button other than lockButton is
     * disabled and dimmed to 35% alpha, the player's controls are switched off, the touch shield
     * blocks the video, and the zap buttons are hidden.
     */
    private void toggleLock(){locked=!locked;setRequestedOrientation(locked?ActivityInfo.SCREEN_ORIENTATION_LOCKED:fullscreen?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        for(int index=0;index<playerButtons.getChildCount();index++){View child=playerButtons.getChildAt(index);if(child!=lockButton){child.setEnabled(!locked);child.setAlpha(locked?.35f:1);}}
        playerView.setUseController(!locked);if(touchShield!=null)touchShield.setVisibility(locked?View.VISIBLE:View.GONE);if(lockButton!=null)lockButton.bringToFront();if(phoneZap!=null)phoneZap.setVisibility(locked?View.GONE:View.VISIBLE);
        if(screenButton!=null)screenButton.setEnabled(!locked);lockButton.setText(locked?"খুলুন":"লক");if(!locked)revealPhoneZap();toast(locked?"পর্দা লক হয়েছে। খুলতে ‘খুলুন’ চাপুন":"পর্দা খোলা হয়েছে");}

    /**
     * Status callback from the player: buffering shows the spinner, an empty message hides the
     * status line, and an error shows retry and brings back the HUD. It is ignored unless a player
     * screen is showing, since its views are stale otherwise. It may switch the chrome to the
     * YouTube layout first.
     */
    @Override public void state(String message,boolean buffering,boolean error){
        if(!alive||!playing)return;
        configureYoutubeChrome(controller.isYoutube());
        playerFailed=error;spinner.setVisibility(buffering?View.VISIBLE:View.GONE);playerStatus.setText(message);playerStatus.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE);retryButton.setVisibility(error?View.VISIBLE:View.GONE);if(error)revealHud();}
    /**
     * Called when a stream starts. Only catalog channels are recorded as watched, so replays and
     * own videos never become the last or recent channel. The HUD hide timer starts from here.
     */
    @Override public void ready(Catalog.Channel channel){
        if(!alive||!playing)return;
        playerFailed=false;
        if(catalog.byId.containsKey(channel.id))preferences.watched(channel.id);
        updatePlayerTitle();scheduleHudHide();
    }

    /**
     * Opens the list the current item came from: the news or movie feed for replays, the own-video
     * list for own videos, or the channel guide dialog for anything else.
     */
    private void openPlayerList(Catalog.Channel channel){
        if(locked)return;
        if("NEWS_REPLAY".equals(channel.categoryId))showFeed(false);
        else if("MOVIES_REPLAY".equals(channel.categoryId))showFeed(true);
        else if("OWN_VIDEO".equals(channel.categoryId))showVideos();
        else guide();
    }
    /**
     * A dialog listing every catalog channel as a two-digit number and name, with a star for
     * favourites; picking one plays it through the normal watch path.
     */
    private void guide(){if(catalog==null||locked)return;String[]labels=new String[catalog.channels.size()];for(int index=0;index<labels.length;index++){Catalog.Channel channel=catalog.channels.get(index);labels[index]=String.format(Locale.US,"%02d   %s%s",channel.number,channel.name,preferences.favorite(channel.id)?"  ★":"");}new AlertDialog.Builder(this).setTitle("চ্যানেল তালিকা").setItems(labels,(dialog,which)->play(catalog.channels.get(which))).setNegativeButton("ফিরুন",null).show();}
    /**
     * Builds the settings dialog. updateStatusView and settingsUpdateAction are stored in fields,
     * so refreshUpdateUi keeps them current while the dialog is open. Toggle buttons are created
     * with an empty action and then given a listener, so the listener can change the button's own
     * text.
     */
    private void settings(){if(catalog==null)return;LinearLayout layout=column();pad(layout,18);layout.addView(Ui.text(this,"Northwind Play 10.5-pro\nNorthwind Media • "+catalog.channels.size()+"টি চ্যানেল",18,WHITE,true));layout.addView(updateStatusView=Ui.text(this,updateStatus,14,TEAL,false));layout.addView(action("অ্যাপ আপডেট পরীক্ষা করুন",()->checkAppUpdate(true)));layout.addView(action("চ্যানেল তালিকা হালনাগাদ করুন",()->sync(true)));layout.addView(settingsUpdateAction=action("",this::openAvailableUpdate));refreshUpdateUi();layout.addView(Ui.text(this,"সার্ভার বন্ধ থাকলেও রাখা চ্যানেল তালিকা ব্যবহার করা যায়। ISP চ্যানেলের জন্য একই ISP নেটওয়ার্ক লাগতে পারে।",15,MUTED,false));
        // Changing easy mode rebuilds the home at once unless something is playing, in which case
        // it applies the next time a home is shown.
        Button easy=action("সহজ মোড: "+(preferences.raw.getBoolean("easy_mode",false)?"চালু":"বন্ধ"),()->{});easy.setOnClickListener(v->{boolean next=!preferences.raw.getBoolean("easy_mode",false);preferences.raw.edit().putBoolean("easy_mode",next).apply();easy.setText("সহজ মোড: "+(next?"চালু":"বন্ধ"));if(!playing)showHome();toast(next?"সহজ মোড চালু হয়েছে":"পূর্ণ মোড চালু হয়েছে");});layout.addView(easy);
        layout.addView(action("সহায়তা / সমস্যা জানান",this::openSupport));
        layout.addView(action("ভিডিওর রাখা অবস্থান মুছুন",()->{resumeStore.clearAll();toast("রাখা অবস্থান মুছে দেওয়া হয়েছে");}));
        // Writes the low_ram_safe_mode key and hands the new value to the controller; the running
        // stream is not restarted, so the change takes effect with the next channel.
        Button data=action("ডেটা সাশ্রয়: "+(preferences.lowData()?"চালু":"বন্ধ"),()->{});data.setOnClickListener(v->{boolean next=!preferences.lowData();preferences.raw.edit().putBoolean("low_ram_safe_mode",next).apply();controller.setLowData(next);data.setText("ডেটা সাশ্রয়: "+(next?"চালু":"বন্ধ"));toast("পরের চ্যানেল থেকে কার্যকর হবে");});layout.addView(data);
        Button autoPlay=action("শেষ চ্যানেল নিজে চালু: "+(preferences.autoPlay()?"চালু":"বন্ধ"),()->{});autoPlay.setOnClickListener(v->{boolean next=!preferences.autoPlay();preferences.raw.edit().putBoolean("auto_play_last",next).apply();autoPlay.setText("শেষ চ্যানেল নিজে চালু: "+(next?"চালু":"বন্ধ"));});layout.addView(autoPlay);
        // Turning usage counting off also drops ad events already queued, matching what
        // configureAds does.
        Button metrics=action("বেনামি ব্যবহার গণনা: "+(usage.enabled()?"চালু":"বন্ধ"),()->{});metrics.setOnClickListener(v->{usage.setEnabled(!usage.enabled());if(!usage.enabled())adEvents.clear();metrics.setText("বেনামি ব্যবহার গণনা: "+(usage.enabled()?"চালু":"বন্ধ"));});layout.addView(metrics);
        TextView privacy=Ui.text(this,"অ্যাপ খোলা/চালু থাকা ও প্রচার দেখা/এড়িয়ে যাওয়ার সংখ্যা। নাম, ফোন, অবস্থান বা দেখা চ্যানেল পাঠানো হয় না।",13,MUTED,false);
        layout.addView(privacy);layout.addView(Ui.text(this,"Northwind Media\nস্ট্রিম সরবরাহ: "+catalog.support,15,TEAL,false));ScrollView scroll=new ScrollView(this);scroll.setBackgroundColor(NAVY);scroll.addView(layout);new AlertDialog.Builder(this).setTitle("সেটিংস ও সহায়তা").setView(scroll).setNegativeButton("বন্ধ করুন",null).show();
    }

    /**
     * Starts the periodic work for a resumed activity that has a catalog. Heartbeat and notice
     * timers are removed before being reposted, so repeated calls never stack duplicates. The
     * "open" event is sent once per activity instance. An automatic sync, which also checks for
     * updates, follows.
     */
    private void startForegroundWork() {
        if(!foreground||catalog==null)return;
        main.removeCallbacks(heartbeat);
        main.postDelayed(heartbeat,5*60_000L);
        main.removeCallbacks(newsExpiry);
        main.postDelayed(newsExpiry,30_000L);
        checkAppUpdate(false);
        if(!opened){opened=true;io.execute(()->{usage.enqueue("open");usage.flush();});}
        sync(false);
    }

    /**
     * True when the content policy is in "recommend" mode and this build's version code is below
     * its minimum, which changes the update dialog's title and adds a request line.
     */
    private boolean recommended(){
        ContentCatalog.Policy policy=content.phonePolicy;
        return "recommend".equals(policy.mode)&&BuildConfig.VERSION_CODE<policy.minVersionCode;
    }

    /**
     * Refreshes the experience config, catalog, content, news and movies on io, one after another.
     * Each refresh has its own try, so one failure does not block the rest, and a null result
     * keeps the current data. It always checks for an app update first. It returns early before
     * the repositories exist, during an APK download, or while another sync holds syncRunning.
     * Automatic runs within 60 seconds of the last one give up the flag and stop.
     */
    private void sync(boolean manual){
        checkAppUpdate(manual);
        if(repository==null||downloadBusy||!syncRunning.compareAndSet(false,true))return;
        long startedAt=SystemClock.elapsedRealtime();
        if(!manual&&lastSync!=0L&&startedAt-lastSync<60_000L){syncRunning.set(false);return;}
        lastSync=startedAt;
        // Runs after syncRunning is claimed, so the feed line now reads as refreshing.
        updateFeedFreshness();
        if(manual)toast("পেছনে পরীক্ষা চলছে। আপনি চ্যানেল দেখতে পারেন।");
        io.execute(()->{
            ExperienceConfig nextExperience=null;
            try{nextExperience=experienceRepository.refresh();}catch(Exception ignored){}
            Catalog nextCatalog=null;boolean catalogOk=false;
            try{nextCatalog=repository.refresh();catalogOk=true;if(nextCatalog!=null)usage.policy(nextCatalog);}
            catch(Exception ex){Log.w("NorthwindSync","Catalog unavailable: "+ex.getClass().getSimpleName());}
            ContentCatalog nextContent=null;
            try{nextContent=contentRepository.refresh();}
            catch(Exception ex){Log.w("NorthwindSync","Content unavailable: "+ex.getClass().getSimpleName());}
            NewsCatalog nextNews=null;boolean newsOk=false;
            try{nextNews=newsRepository.refresh();newsOk=true;}
            catch(Exception ignored){}
            NewsCatalog nextMovies=null;boolean moviesOk=false;
            try{nextMovies=moviesRepository.refresh();moviesOk=true;}
            catch(Exception ignored){}
            // Queued usage and ad events go out here too, riding on the same background pass.
            usage.flush();
            adEvents.flush();
            // Copied into effectively final locals so the posted lambda can capture them.
            boolean finalCatalogOk=catalogOk,finalNewsOk=newsOk,finalMoviesOk=moviesOk;
            ExperienceConfig updatedExperience=nextExperience;
            Catalog newCatalog=nextCatalog;ContentCatalog newContent=nextContent;
            NewsCatalog newNews=nextNews;NewsCatalog newMovies=nextMovies;
            main.post(()->{
                // The flag is released before the alive check, so it is never left set even if the
                // activity is gone.
                syncRunning.set(false);
                if(!alive)return;
                newsFetchFailed=!finalNewsOk;moviesFetchFailed=!finalMoviesOk;
                if(updatedExperience!=null){experience=updatedExperience;configureAds();refreshNotice();}
                boolean visibleDataChanged=false,catalogChanged=false;
                if(newCatalog!=null){
                    // A new catalog is held back while playing or during a pre-roll and applied by
                    // prepareBrowseScreen; otherwise it replaces the current one at once.
                    if(playing||preRoll.active())pendingCatalog=newCatalog;
                    else{catalog=newCatalog;catalogChanged=true;visibleDataChanged=true;}
                }
                if(newContent!=null){content=newContent;catalogChanged=true;visibleDataChanged=true;}
                if(newNews!=null){news=newNews;visibleDataChanged=true;}
                if(newMovies!=null){movies=newMovies;visibleDataChanged=true;}
                // The visible screen is rebuilt only when nothing is playing and no ad is on
                // screen. News keeps focus through refreshNewsView. Movies rebuild only on a
                // manual sync or when no list is shown yet, so an automatic sync does not move the
                // user's place. Videos rebuild only for new content, and the home only when
                // catalog or content changed.
                if(visibleDataChanged&&!playing&&!preRoll.active()&&(sectionAds==null||!sectionAds.active())){
                    if("news".equals(browseKind)){
                        if(newNews!=null)refreshNewsView();
                    }else if("movies".equals(browseKind)){
                        if(manual||feedList==null||feedIds.isEmpty())showFeed(true);
                    }else if(browsingVideos){if(newContent!=null)showVideos();}
                    else if(catalogChanged){if(simpleLanding)showEasyHome();else showChannelHome();}
                }
                updateFeedFreshness();
                if(networkText!=null&&!playing&&!browsingVideos)networkText.setText(catalog.channels.size()+
                    "টি চ্যানেল  •  "+(finalCatalogOk?"তালিকা হালনাগাদ":"রাখা তালিকা ব্যবহার হচ্ছে"));
                // The toast reports on the data of the current screen: news, movies, or otherwise
                // the channel catalog.
                if(manual&&foreground)toast(("news".equals(browseKind)?finalNewsOk:
                    "movies".equals(browseKind)?finalMoviesOk:finalCatalogOk)
                    ?"চ্যানেল তালিকা পরীক্ষা শেষ।"
                    :"এখন তালিকা সার্ভারে যোগাযোগ হয়নি। রাখা তালিকা ব্যবহার করতে পারেন।");
            });
        });
    }

    /**
     * Pushes the update state to whichever views exist. A downloaded and verified update takes
     * priority over a release that is only offered, and with neither the settings button and home
     * banner are hidden.
     */
    private void refreshUpdateUi(){
        if(updateStatusView!=null)updateStatusView.setText(updateStatus);
        String text=verifiedUpdate?"প্রস্তুত আপডেট ইনস্টল করুন":offeredRelease==null?""
            :"আপডেট করুন • "+offeredRelease.name;
        if(settingsUpdateAction!=null){settingsUpdateAction.setText(text);
            settingsUpdateAction.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE);}
        if(updateBanner!=null){updateBanner.setText(text);
            updateBanner.setVisibility(text.isEmpty()?View.GONE:View.VISIBLE);}
    }
    /**
     * One entry point for both update buttons: install a ready download, offer a known release, or
     * run a manual check.
     */
    private void openAvailableUpdate(){
        if(verifiedUpdate)installReady();else if(offeredRelease!=null)offerUpdate(offeredRelease);
        else checkAppUpdate(true);
    }
    /**
     * Prompts automatically only on the live channel home or the easy home. UpdatePromptPolicy
     * decides from the release version, this build's version code, foreground and playback state,
     * and whether a download, pre-roll or dialog is in the way. A ready download skips the offer
     * dialog and goes straight to install.
     */
    private void maybeOfferUpdate(){
        if(!alive||offeredRelease==null||(!liveHome()&&!simpleLanding))return;
        if(updatePrompts.shouldPrompt(offeredRelease.version,BuildConfig.VERSION_CODE,
                foreground,playing,downloadBusy||preRoll.active()
                        ||updateDialog!=null&&updateDialog.isShowing())){
            if(verifiedUpdate){updatePrompts.markPrompted(offeredRelease.version);installReady();}
            else offerUpdate(offeredRelease);
        }
    }
    /**
     * Looks for a new release on updateIo. Automatic checks within 60 seconds of the last one only
     * reconsider a prompt. A second check while one runs is refused, with a toast if manual. The
     * first check of this activity also loads any download already verified on disk, through
     * readyLoaded.
     */
    private void checkAppUpdate(boolean manual){
        if(updater==null||downloadBusy||!alive)return;
        long now=SystemClock.elapsedRealtime();
        if(!manual&&lastReleaseCheck!=0L&&now-lastReleaseCheck<60_000L){maybeOfferUpdate();return;}
        if(!updateChecking.compareAndSet(false,true)){if(manual)toast("আপডেট পরীক্ষা চলছে…");return;}
        lastReleaseCheck=now;updateStatus="অ্যাপ আপডেট পরীক্ষা চলছে…";refreshUpdateUi();
        updateIo.execute(()->{
            ReleaseUpdater.Release ready=null;
            if(!readyLoaded){try{ready=updater.loadReady();}catch(Exception ignored){}readyLoaded=true;}
            ReleaseUpdater.Release fresh=null;Exception failure=null;
            try{fresh=updater.check();}catch(Exception ex){failure=ex;}
            ReleaseUpdater.Release verified=ready,available=fresh;Exception checkFailure=failure;
            main.post(()->{
                updateChecking.set(false);
                if(!alive)return;
                if(verified!=null){offeredRelease=verified;verifiedUpdate=true;}
                // A server release with a different version from the one already known clears
                // verifiedUpdate, so a stale ready download is not installed in its place. For
                // example, a ready build with version 52 and a server release 53 leave release 53
                // offered and not yet downloaded.
                if(available!=null){
                    if(offeredRelease==null||offeredRelease.version!=available.version)
                        verifiedUpdate=false;
                    offeredRelease=available;
                }
                // The status text follows the same priority as the buttons: ready download, then
                // offered release (noting a failed check), then the error type, then up to date.
                if(verifiedUpdate)updateStatus="আপডেট ডাউনলোড করা আছে • ইনস্টল করুন";
                else if(offeredRelease!=null)updateStatus="নতুন সংস্করণ "+offeredRelease.name
                    +" পাওয়া গেছে"+(checkFailure==null?"":" • এখন সার্ভার পাওয়া যায়নি");
                else if(checkFailure!=null)updateStatus=checkFailure instanceof SecurityException
                    ?"আপডেটের পরিচয় যাচাই হয়নি। পরে আবার পরীক্ষা করুন।"
                    :"আপডেট সার্ভারে যোগাযোগ হয়নি। ইন্টারনেট/সার্ভার চালু হলে আবার চেষ্টা করুন।";
                else updateStatus="আপনি সর্বশেষ সংস্করণ 10.5-pro ব্যবহার করছেন";
                refreshUpdateUi();
                // A manual check in the foreground acts on its result at once; otherwise the
                // normal automatic prompt rules apply.
                if(manual&&foreground){if(offeredRelease!=null)openAvailableUpdate();
                    else toast(updateStatus);}
                else maybeOfferUpdate();
            });
        });
    }
    /**
     * Shows the update offer unless the activity is in the background, a download or pre-roll is
     * running, or a dialog is already open. The release is marked as prompted before the dialog
     * appears, so UpdatePromptPolicy does not offer it again automatically.
     */
    private void offerUpdate(ReleaseUpdater.Release release){
        if(!foreground||downloadBusy||preRoll.active())return;
        if(updateDialog!=null&&updateDialog.isShowing())return;
        updatePrompts.markPrompted(release.version);
        boolean recommended=recommended();
        updateDialog=new AlertDialog.Builder(this)
            .setTitle(recommended?"আপডেট করার অনুরোধ":"নতুন সংস্করণ "+release.name)
            .setMessage((recommended?"ভালো অভিজ্ঞতার জন্য নতুন সংস্করণটি ব্যবহার করুন।\n\n":"")
                +release.notes+"\n\nআপনার অনুমতি নিয়েই Android ইনস্টল করবে। ‘পরে’ চাপলে অ্যাপ ব্যবহার করা যাবে; হোম বা সেটিংস থেকে আপডেট করতে পারবেন।")
            .setPositiveButton("আপডেট করুন",(dialog,which)->download(release))
            .setNegativeButton("পরে",null).create();
        updateDialog.show();
    }
    /**
     * Downloads the release on updateIo behind a progress dialog. downloadBusy also pauses sync
     * and update checks until the download ends. The cancel button and the dialog's cancel
     * listener both stop the updater. A negative percent means the bytes are done and the APK is
     * being checked, so the bar switches to indeterminate.
     */
    private void download(ReleaseUpdater.Release release){
        if(downloadBusy)return;
        downloadBusy=true;updater.begin();updateStatus="আপডেট ডাউনলোড হচ্ছে…";refreshUpdateUi();
        LinearLayout body=column();pad(body,20);
        TextView status=Ui.text(this,"ডাউনলোড হচ্ছে… 0%",17,NAVY,true);body.addView(status);
        ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);body.addView(bar,new LinearLayout.LayoutParams(MATCH_PARENT,dp(12)));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("আপডেট ডাউনলোড").setView(body)
            .setNegativeButton("বাতিল",(d,which)->updater.cancel()).create();
        dialog.setOnCancelListener(d->updater.cancel());
        dialog.show();
        // Progress updates are dropped once the activity is gone or the dialog has been dismissed.
        updateIo.execute(()->{try{updater.download(release,percent->main.post(()->{if(!alive||!dialog.isShowing())return;
                bar.setIndeterminate(percent<0);if(percent>=0)bar.setProgress(percent);
                status.setText(percent<0?"ডাউনলোড শেষ • APK যাচাই হচ্ছে…":"ডাউনলোড হচ্ছে… "+percent+"%");}));
            // downloadBusy and verifiedUpdate are set before the alive check, so the finished
            // state is recorded even if the screen has closed; install is offered only in the
            // foreground.
            main.post(()->{downloadBusy=false;verifiedUpdate=true;if(!alive)return;dialog.dismiss();
                updateStatus="আপডেট প্রস্তুত • ইনস্টল করুন";refreshUpdateUi();if(foreground)installReady();});
        }catch(Exception ex){main.post(()->{downloadBusy=false;if(!alive)return;dialog.dismiss();
            updateStatus=updateFailure(ex);
            Log.w("NorthwindUpdate",ex.getClass().getSimpleName()+": "+ex.getMessage());
            refreshUpdateUi();
            if(!foreground)return;
            new AlertDialog.Builder(this)
                .setTitle("আপডেট ইনস্টলের জন্য প্রস্তুত হয়নি")
                .setMessage(updateStatus+"\n\nঅ্যাপ ব্যবহার চালিয়ে যেতে পারেন। প্রয়োজনে TV-এর ব্রাউজারে tv.northwind.example থেকে TV APK নামিয়ে ইনস্টল করুন।")
                .setPositiveButton("আবার চেষ্টা",(d,which)->download(release))
                .setNegativeButton("পরে",null).show();});}});
    }
    /**
     * Maps a download error to a user message with a short code in brackets. Message substrings
     * are checked before exception types. SocketTimeoutException is tested before
     * InterruptedIOException because it is a subclass of it: a timeout reports TIMEOUT rather than
     * CANCELLED. A null message is treated as empty.
     */
    private String updateFailure(Exception error) {
        String message = error.getMessage() == null ? "" : error.getMessage();
        if (message.contains("APK_PARSE"))
            return "এই TV ডাউনলোড করা APK পড়তে পারেনি। (APK_PARSE)";
        if (message.contains("APK_SIGNATURE_UNAVAILABLE"))
            return "এই TV-তে APK-এর স্বাক্ষর পড়া যায়নি। (APK_SIGNATURE)";
        if (message.contains("signer mismatch"))
            return "পুরোনো অ্যাপ ও নতুন APK-এর স্বাক্ষর মেলেনি। (APK_SIGNER)";
        if (message.contains("checksum") || message.contains("size")
            || message.contains("limit"))
            return "পুরো APK সঠিকভাবে আসেনি। আবার ডাউনলোড করুন। (APK_BYTES)";
        if (error instanceof SocketTimeoutException)
            return "ডাউনলোডে সময় শেষ হয়েছে। ইন্টারনেট দেখে আবার চেষ্টা করুন। (TIMEOUT)";
        if (error instanceof InterruptedIOException)
            return "আপডেট ডাউনলোড বাতিল হয়েছে। (CANCELLED)";
        if (error instanceof SecurityException)
            return "নতুন APK-এর পরিচয় যাচাই হয়নি। (APK_VERIFY)";
        return "APK নামানো বা সংরক্ষণ করা যায়নি। ইন্টারনেট ও TV-র খালি জায়গা পরীক্ষা করুন। (DOWNLOAD_IO)";
    }
    /**
     * Asks before handing the verified APK to the installer. Only runs when an update is verified,
     * the activity is in the foreground, and no update dialog is open. Without install permission
     * it offers the system setting and sets permissionVisit, so onResume can reopen this dialog
     * when the user comes back.
     */
    private void installReady(){
        if(!verifiedUpdate||!foreground||(updateDialog!=null&&updateDialog.isShowing()))return;
        updateDialog=new AlertDialog.Builder(this).setTitle("আপডেট প্রস্তুত")
            .setMessage("ফাইলের স্বাক্ষর ও পরিচয় যাচাই হয়েছে। Android-এর ইনস্টল বোতাম চাপলে নতুন সংস্করণ বসবে।")
            .setPositiveButton("ইনস্টল",(d,which)->{
                // A failure to open the installer only shows a toast; the verified download
                // remains, so the user can try again from the home or settings.
                if(updater.allowed())try{updater.install(this);}
                catch(Exception ex){toast("এই ডিভাইসে ইনস্টলার খোলা যায়নি।"
                    +" ওয়েবসাইট থেকে APK নামিয়ে ইনস্টল করতে পারেন।");}
                else new AlertDialog.Builder(this).setTitle("ইনস্টলের অনুমতি")
                    .setMessage("Northwind Play থেকে আপডেট ইনস্টল করার অনুমতি চালু করুন। ফিরে এলে ইনস্টলের ধাপ আবার দেখাবে।")
                    .setPositiveButton("অনুমতির সেটিংস",(x,y)->{permissionVisit=true;try{updater.requestPermission(this);}
                        catch(Exception ex){permissionVisit=false;toast("ডিভাইসের সেটিংস থেকে অনুমতি দিন।");}})
                    .setNegativeButton("পরে",null).show();
            })
            .setNegativeButton("পরে",null).create();
        updateDialog.show();
    }
    /**
     * Routes remote and keyboard keys in a fixed order. Back is handled first and always consumed.
     * Before the catalog loads and during a pre-roll, keys get default handling. While locked,
     * only the volume keys pass. Digits dial channels, Enter commits a typed number, up and down
     * zap, menu or info open the guide, and media keys control playback. Each action fires on key
     * down only after remoteKeys.down accepts it.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        int key=event.getKeyCode(),action=event.getAction();
        if(action==KeyEvent.ACTION_UP)remoteKeys.up(key);
        // Back acts on release, and only if the press was not cancelled, but both down and up are
        // consumed so the default back handling never runs.
        if(key==KeyEvent.KEYCODE_BACK){if(action==KeyEvent.ACTION_UP&&!event.isCanceled())back();return true;}
        if(catalog==null||preRoll.active())return super.dispatchKeyEvent(event);
        if(locked&&key!=KeyEvent.KEYCODE_VOLUME_UP&&key!=KeyEvent.KEYCODE_VOLUME_DOWN&&key!=KeyEvent.KEYCODE_VOLUME_MUTE)return true;
        // Top-row and numpad digits map to 0 to 9, for example KEYCODE_NUMPAD_7 gives 7; any other
        // key gives -1.
        int digit=key>=KeyEvent.KEYCODE_0&&key<=KeyEvent.KEYCODE_9?key-KeyEvent.KEYCODE_0:
            key>=KeyEvent.KEYCODE_NUMPAD_0&&key<=KeyEvent.KEYCODE_NUMPAD_9?key-KeyEvent.KEYCODE_NUMPAD_0:-1;
        boolean searching=liveHome()&&search!=null&&search.isAttachedToWindow()&&search.hasFocus();
        Catalog.Channel current=controller.current();
        // BrowseNavigation decides whether digits dial channels, from whether the live home is
        // shown, whether the search box has focus, and whether something is playing, along with
        // the current channel number.
        boolean canNumber=BrowseNavigation.channelKeys(liveHome(),searching,playing,
                current==null?0:current.number);
        if(canNumber&&digit>=0){if(action==KeyEvent.ACTION_DOWN&&remoteKeys
                .down(key,event.getRepeatCount())){number(digit);}return true;}
        // Enter or centre commits a number being typed. numberCommitHeld keeps consuming the
        // matching key-up after the buffer is empty, so that release does not also click the
        // focused view.
        if((key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER)&&
                (!numberBuffer.isEmpty()||numberCommitHeld)){if(action==KeyEvent.ACTION_DOWN&&
                remoteKeys.down(key,event.getRepeatCount())){numberCommitHeld=true;
                main.removeCallbacks(dial);finishNumber();}if(action==KeyEvent.ACTION_UP)
                numberCommitHeld=false;return true;}
        // Up and down switch channels only when BrowseNavigation allows it for the current item's
        // number and category.
        if(current!=null&&BrowseNavigation.adjacentKeys(playing,current.number,
                current.categoryId)
                &&(key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(key,event.getRepeatCount()))
                next(key==KeyEvent.KEYCODE_DPAD_UP?-1:1);return true;}
        if(canNumber&&(key==KeyEvent.KEYCODE_MENU||key==KeyEvent.KEYCODE_INFO)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(key,event.getRepeatCount()))guide();return true;}
        if(playing&&(key==KeyEvent.KEYCODE_MEDIA_PLAY||key==KeyEvent.KEYCODE_MEDIA_PAUSE)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(key,event.getRepeatCount()))
                controller.setPlaying(key==KeyEvent.KEYCODE_MEDIA_PLAY);return true;}
        if(playing&&(key==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE||key==KeyEvent.KEYCODE_SPACE)){
            if(action==KeyEvent.ACTION_DOWN&&remoteKeys.down(key,event.getRepeatCount()))controller.togglePause();return true;}
        return super.dispatchKeyEvent(event);
    }
    /**
     * The channel under the D-pad selection on the live home, or null elsewhere or when the
     * selection is a header.
     */
    private Catalog.Channel selected(){ int position= liveHome()&&channelList!=null&&channelList.isAttachedToWindow()
        ?channelList.getSelectedItemPosition()-channelList.getHeaderViewsCount():-1; return position>=0&&position<visible.size()?visible.get(position):null; }
    /**
     * Appends a digit and restarts the commit timer: 400ms after a third digit and 1100ms
     * otherwise. A fourth digit starts a new number. For example, pressing 1 then 2 plays channel
     * 12 after 1.1s, while 1, 2, 5 plays 125 after 0.4s.
     */
    private void number(int digit){main.removeCallbacks(dial);if(numberBuffer.length()>=3)numberBuffer="";numberBuffer+=digit;showNumber("চ্যানেল "+numberBuffer);main.postDelayed(dial,numberBuffer.length()==3?400:1100);}
    private final Runnable dial=this::finishNumber;
    /**
     * Plays the channel with the typed number. An unknown number shows a message that hides after
     * 1.5s. An empty buffer fails to parse, and the exception only clears the buffer.
     */
    private void finishNumber(){try{Catalog.Channel channel=catalog.numbered(Integer.parseInt(numberBuffer));numberBuffer="";if(channel!=null)play(channel);else{showNumber("এই নম্বরে চ্যানেল নেই");main.postDelayed(()->{if(numberToast!=null)numberToast.setVisibility(View.GONE);},1500);}}catch(Exception ignored){numberBuffer="";}}
    /**
     * Replaces any previous number overlay with a new one in the top-right corner of root;
     * cancelKeys hides it.
     */
    private TextView numberToast; private void showNumber(String value){if(numberToast!=null&&numberToast.getParent()!=null)((ViewGroup)numberToast.getParent()).removeView(numberToast);numberToast=Ui.text(this,value,20,WHITE,true);pad(numberToast,16);numberToast.setBackground(Ui.shape(this,PANEL,TEAL));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT,Gravity.TOP|Gravity.RIGHT);lp.setMargins(dp(20),dp(24),dp(20),0);root.addView(numberToast,lp);}
    /**
     * Hides the HUD and bottom controls only while playing, unlocked and without an error, so an
     * error always stays visible with its retry button.
     */
    private void hidePlayerChrome(){if(playing&&!locked&&!playerFailed&&playerHud!=null&&playerControls!=null){playerHud.setVisibility(View.GONE);playerControls.setVisibility(View.GONE);}}
    /**
     * The auto-hide applies only to the YouTube layout in full screen; the pending hide is
     * replaced, so only the latest 6-second timer fires.
     */
    private void scheduleHudHide(){if(youtubeLayout&&fullscreen){if(hideHud!=null)main.removeCallbacks(hideHud);main.postDelayed(hideHud=this::hidePlayerChrome,6000);}}
    /**
     * Shows the HUD and controls again and, where auto-hide applies, restarts its timer.
     */
    private void revealHud(){if(playerHud!=null)playerHud.setVisibility(View.VISIBLE);if(playerControls!=null)playerControls.setVisibility(View.VISIBLE);scheduleHudHide();}
    /**
     * Lets the touch reach views first, then on every finger lift in the unlocked full-screen
     * YouTube layout posts a HUD reveal. The state is checked again when the post runs.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event){boolean consumed=super.dispatchTouchEvent(event);if(playing&&youtubeLayout&&fullscreen&&!locked&&event.getActionMasked()==MotionEvent.ACTION_UP)main.post(()->{if(alive&&playing&&youtubeLayout&&!locked)revealHud();});return consumed;}
    private Runnable longPress,hideHud,hidePhoneZap;
    /**
     * Shows the side zap buttons for 4 seconds, replacing any earlier hide timer; not used while
     * locked or in the YouTube layout, where they stay hidden.
     */
    private void revealPhoneZap(){if(phoneZap==null||locked||youtubeLayout)return;if(hidePhoneZap!=null)main.removeCallbacks(hidePhoneZap);phoneZap.setVisibility(View.VISIBLE);main.postDelayed(hidePhoneZap=()->{if(phoneZap!=null)phoneZap.setVisibility(View.GONE);},4000);}
    /**
     * Drops a half-typed channel number with its timer and overlay, plus long-press state; called
     * before any screen change so a late commit cannot start playback elsewhere.
     */
    private void cancelKeys(){main.removeCallbacks(dial);numberBuffer="";if(numberToast!=null)numberToast.setVisibility(View.GONE);if(longPress!=null)main.removeCallbacks(longPress);centerHeld=false;longFired=false;}
    /**
     * Back handling in priority order: a section ad or poster preview may take it; then a pre-roll
     * is skipped; a lock is released; full screen, except in the YouTube layout, is left. From
     * playback it returns to the list the item came from. From a provider's news it returns to the
     * provider grid. From a home, exit is confirmed. Any other screen returns home.
     */
    private void back(){
        remoteKeys.clear();cancelKeys();if(sectionAds!=null&&sectionAds.skip())return;
        if(homePosters!=null&&homePosters.closePreview())return;
        if(preRoll.active()){preRoll.skip();return;}
        if(locked){toggleLock();return;}
        if(playing&&fullscreen&&!youtubeLayout){toggleFullscreen();return;}
        if(playing){
            Catalog.Channel current=controller.current();
            if(current!=null&&"NEWS_REPLAY".equals(current.categoryId))showFeed(false);
            else if(current!=null&&"MOVIES_REPLAY".equals(current.categoryId))showFeed(true);
            else if(current!=null&&"OWN_VIDEO".equals(current.categoryId))showVideos();
            else showHome();return;}
        if("news".equals(browseKind)&&!newsProvider.isEmpty()){newsProvider="";showFeed(false);return;}
        if(!browsingVideos&&browseKind.isEmpty()){
            // The first back on the channel home clears an active search or focused search box and
            // moves focus to the list instead of asking to exit.
            if(liveHome()&&search!=null&&(!query.isEmpty()||search.hasFocus())){
                query="";search.setText("");channelList.requestFocus();search.clearFocus();return;}
            // With easy mode on, back from the full channel home returns to the easy home before
            // any exit prompt.
            if(!simpleLanding&&preferences.raw.getBoolean("easy_mode",false)){showEasyHome();return;}
            new AlertDialog.Builder(this).setTitle("অ্যাপ বন্ধ করবেন?")
                .setPositiveButton("বন্ধ করুন",(d,w)->finish()).setNegativeButton("থাকুন",null).show();return;}
        showHome();
    }
    @Override public void onBackPressed(){ back(); }

    /**
     * The foreground flag is set before anything else so startForegroundWork and update prompts
     * see it. If the user returned from the install-permission screen with a verified download,
     * the install dialog reopens 350ms later when permission is now granted, and a toast explains
     * otherwise.
     */
    @Override protected void onResume(){ super.onResume();foreground=true;
        if(homePosters!=null)homePosters.foreground(true);
        updatePrompts.beginForeground();
        controller.resume();
        boolean returned=permissionVisit;permissionVisit=false;
        if(catalog!=null)startForegroundWork();
        if(returned&&verifiedUpdate)main.postDelayed(()->{if(!alive||!foreground)return;
            if(updater.allowed())installReady();else toast("ইনস্টলের অনুমতি দেওয়া হয়নি। অ্যাপ ব্যবহার চালিয়ে যেতে পারেন।");},350);}
    /**
     * Every 5 minutes while in the foreground, sends a heartbeat event and runs an automatic sync,
     * then reposts itself; it stops when posted work runs in the background.
     */
    private final Runnable heartbeat=new Runnable(){public void run(){if(foreground&&usage!=null){io.execute(()->{usage.enqueue("heartbeat");usage.flush();});sync(false);main.postDelayed(this,5*60_000L);}}};
    /**
     * Every 30 seconds refreshes the notice strip, since notices are active only for a time, and
     * rebuilds an open news list when items have aged out or appeared; it stops when the activity
     * leaves the foreground.
     */
    private final Runnable newsExpiry=new Runnable(){public void run(){
        if(!foreground)return;refreshNotice();
        if(!playing&&"news".equals(browseKind)&&newsCount()!=displayedNewsCount)refreshNewsView();
        main.postDelayed(this,30_000L);}};
    /**
     * Stops the foreground timers, cancels section ads and key input, suspends the player, and
     * lets an active pre-roll continue without a skip; onResume restarts the timers.
     */
    @Override protected void onPause(){foreground=false;if(sectionAds!=null)sectionAds.cancel();if(homePosters!=null)homePosters.foreground(false);updatePrompts.endForeground();main.removeCallbacks(heartbeat);main.removeCallbacks(newsExpiry);cancelKeys();remoteKeys.clear();numberCommitHeld=false;
        controller.suspend();if(preRoll.active())preRoll.continueWithoutSkip();super.onPause();}
    /**
     * Queues and sends a "close" usage event each time the activity stops.
     */
    @Override protected void onStop(){if(usage!=null)io.execute(()->{usage.enqueue("close");usage.flush();});super.onStop();}
    /**
     * Rebuilds the player for the new configuration. renderPlayer creates unlocked controls, so a
     * lock that was on is reapplied by clearing the flag and toggling it again.
     */
    @Override public void onConfigurationChanged(Configuration config){super.onConfigurationChanged(config);
        if(playing&&controller.current()!=null){boolean wasLocked=locked;renderPlayer(controller.current());if(wasLocked){locked=false;toggleLock();}}}
    /**
     * alive is cleared first so every block still posted or running does nothing. Then pending
     * callbacks are dropped, helpers and the player are closed, the updater is cancelled, and both
     * executors are stopped.
     */
    @Override protected void onDestroy(){alive=false;if(sectionAds!=null)sectionAds.cancel();if(homePosters!=null)homePosters.close();main.removeCallbacksAndMessages(null);remoteKeys.clear();preRoll.cancel();images.close();logos.close();support.close();controller.close();if(updater!=null)updater.cancel();io.shutdownNow();updateIo.shutdownNow();super.onDestroy();}

    /**
     * Channel row adapter for the home list and the portrait player list; height is the row height
     * in dp, and the item id is the channel number.
     */
    private final class ChannelAdapter extends BaseAdapter{private final List<Catalog.Channel>channels;private final int height;ChannelAdapter(List<Catalog.Channel>channels,int height){this.channels=channels;this.height=height;}public int getCount(){return channels.size();}public Object getItem(int position){return channels.get(position);}public long getItemId(int position){return channels.get(position).number;}
        /**
         * Reused rows keep their logo, text and favourite views in the row's tag, so only new rows
         * are built.
         */
        public View getView(int position,View convert,ViewGroup parent){LinearLayout row;ChannelLogoView logo;TextView title,meta,favorite;
            if(convert==null){row=row();pad(row,10);row.setBackground(Ui.focus(MainActivity.this));logo=new ChannelLogoView(MainActivity.this,22);row.addView(logo,new LinearLayout.LayoutParams(dp(47),dp(47)));space(row,12);LinearLayout text=column();title=Ui.text(MainActivity.this,"",17,WHITE,true);title.setSingleLine();title.setEllipsize(TextUtils.TruncateAt.END);meta=Ui.text(MainActivity.this,"",12,MUTED,false);text.addView(title);text.addView(meta);row.addView(text,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));favorite=Ui.text(MainActivity.this,"",25,TEAL,true);favorite.setGravity(Gravity.CENTER);favorite.setFocusable(false);row.addView(favorite,new LinearLayout.LayoutParams(dp(35),MATCH_PARENT));row.setTag(new View[]{logo,title,meta,favorite});}
            else{row=(LinearLayout)convert;View[]parts=(View[])row.getTag();logo=(ChannelLogoView)parts[0];title=(TextView)parts[1];meta=(TextView)parts[2];favorite=(TextView)parts[3];}
            // Shows the number padded to two digits before the name, for example channel 3 as "03"
            // then the name. The meta line comes from the first source's network and whether an
            // internet source also exists.
            Catalog.Channel channel=channels.get(position);logo.bind(logos,channel);title.setText(String.format(Locale.US,"%02d  %s",channel.number,channel.name));meta.setText(channel.sources.get(0).network.equals("lan")?(channel.hasInternet()?"ISP + অনলাইন":"ISP নেটওয়ার্ক"):"অনলাইন");favorite.setText(preferences.favorite(channel.id)?"★":"☆");
            // The favourite listener is set again on every bind so a recycled row toggles its
            // current channel; the row height is set in pixels from the dp height given to the
            // adapter.
            favorite.setOnClickListener(ignored->favorite(channel));row.setContentDescription(channel.name+", চ্যানেল "+channel.number);row.setLayoutParams(new AbsListView.LayoutParams(-1,dp(height)));return row;}}
}
