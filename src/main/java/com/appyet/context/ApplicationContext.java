/*
 * Process-wide application object that builds the app's shared services once at startup and
 * exposes them as public fields; screens reach them by casting getApplicationContext() to this
 * type, as the forum screens do. onCreate sets up Fresco first, then reads metadata.json, derives
 * the broadcast action names, constructs the managers and services, and only then sets isRunning.
 * It also opens URLs in a viewing activity and builds thumbnail addresses for modules.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;
import com.hash.samastha.madrasa.online.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.core.service.ForumService;
import app.core.util.ErrorLogger;
import app.feed.content.label.LabelTarget;

public class ApplicationContext extends Application {
    public Metadata metadata;
    public ThemeManager themeManager;
    public Settings settings;
    public Preferences preferences;
    public ModuleManager moduleManager;
    public DataStore dataStore;
    public FeedCache feedCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public BottomPanel bottomPanel;
    public Tracker tracker;
    public ForumService forumService;
    public ForumAuth forumAuth;
    public UrlHelper urlHelper;
    public NavigationState navigationState;
    public ForumState forumState;

    public String broadcastAction;
    public String refreshAction;

    public boolean isStartupDone;
    public boolean isRunning;
    public boolean placeholdersDisabled;
    public Long playingItemId;
    public int currentPlayState;
    /**
     * One pool kept for the life of the process, so any RecyclerViews given it share recycled view
     * holders.
     */
    public final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    @Override
    public void onCreate() {
        super.onCreate();
        // Java-only image pipeline: no native library is loaded.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // Runs before anything else in startup, so image views in later screens find the pipeline
        // ready.
        Fresco.initialize(this, config, null, false);

        // A missing or malformed metadata.json is only logged and leaves metadata null while
        // startup continues, so readers of metadata must allow for null.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }

        // Prefixing the package name makes the action strings specific to this app; a package p
        // gives "p.broadcastAction" and "p.refreshAction".
        broadcastAction = getPackageName() + ".broadcastAction";
        refreshAction = getPackageName() + ".refreshAction";

        // Settings exists before dataStore is built; DataStore reads context.settings whenever it
        // lists items.
        settings = new Settings(this);
        preferences = new Preferences(this);
        themeManager = new ThemeManager(this);
        moduleManager = new ModuleManager(this);
        dataStore = new DataStore(this);
        feedCache = new FeedCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        ExoDownLoadManger.init(this);
        bottomPanel = new BottomPanel();
        tracker = new Tracker();
        forumService = new ForumService(this);
        forumAuth = new ForumAuth();
        urlHelper = new UrlHelper();
        navigationState = new NavigationState();
        forumState = new ForumState();
        // Set last, so it only becomes true once every service above exists.
        isRunning = true;
    }

    /** The application context has no task of its own, so activities started from it get a new one. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public void openUrl(String url) {
        // Passes through the overridden startActivity, so the new-task flag is added; a URL that
        // no installed app handles makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Thumbnail addresses for a module: its icon (an asset), then its feed's image. */
    public ArrayList<String> getLabels(Module module, Feed feed, LabelTarget target) {
        ArrayList<String> labels = new ArrayList<String>();
        if (module.getIcon() != null)
            labels.add("asset:///" + module.getIcon());
        if (feed != null && feed.getImageLink() != null)
            labels.add(feed.getImageLink());
        return labels;
    }

    /** The artwork for local media that has none of its own. */
    public String getMediaArtUrl(String name) {
        return "res:///" + R.drawable.ic_audio;
    }

    public void clearCaches() {
        // Only the in-memory image caches are dropped; disk caches stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningCount();
    }
}
