/*
 * Static helpers shared by the tests, built around await, which alternates advancing the main
 * looper with real sleeps so worker-thread tasks can finish and post their results. start and
 * awaitTasks bring MainActivity to a settled home grid; awaitTasks reads AppTask's private
 * executor by reflection to tell when no task is active. The sheet helpers find the ListView
 * inside the latest dialog to read and click bottom-sheet entries.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.core.util.AppTask;
import app.feed.ui.ChannelModel;

/** Drives the app as its user would: background tasks run on worker threads and finish on the main looper. */
public class TestApp {
    public static void await(BooleanSupplier condition) {
        // The 15-second deadline is wall-clock time, not looper time; when it passes, the test
        // fails.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // The condition is checked after each idle, so even a condition that is true at once
            // lets the looper run 10 ms of posted work first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            try {
                // idleFor advances only the looper's clock; this real sleep gives worker threads
                // time to run.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** MainActivity started, on the home grid with the bundled modules imported. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // More than two grid items means the bundled modules are listed; awaitTasks then lets the
        // loads begun at launch finish.
        await(() -> grid(activity) != null && grid(activity).items != null && grid(activity).items.size() > 2);
        awaitTasks();
        return activity;
    }

    /**
     * Waits until the background tasks have ended and the main looper has run what they posted, so
     * that the loads startup began end before a test starts its own. Two quiet polls in a row: a
     * task just handed to a worker thread counts as active only once that thread has taken it.
     */
    static void awaitTasks() {
        ThreadPoolExecutor tasks;
        try {
            // EXECUTOR is private to AppTask, so it is read reflectively; a missing field fails
            // the test with an AssertionError.
            Field executor = AppTask.class.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            tasks = (ThreadPoolExecutor) executor.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A one-element array because the lambda can change only an effectively final variable;
        // any busy poll resets the count to 0.
        int[] quiet = {0};
        await(() -> {
            quiet[0] = tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
            return quiet[0] > 1;
        });
    }

    public static ChannelModel grid(MainActivity activity) {
        // Gives null until the content fragment is attached, and a different fragment type under
        // that tag fails the cast.
        return (ChannelModel) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    public static ApplicationContext app(MainActivity activity) {
        return (ApplicationContext) activity.getApplicationContext();
    }

    /** Stores unread items for the feed with this Guid, as a sync would. */
    public static void addItems(ApplicationContext app, String feedGuid, String... titles) {
        for (Feed feed : app.dataStore.getFeeds()) {
            if (!feed.getGuid().equals(feedGuid))
                continue;
            List<FeedItem> items = new ArrayList<>();
            for (String title : titles) {
                FeedItem item = new FeedItem();
                // Guids are built as feedGuid/title, so repeating a title gives the same Guid;
                // links point at the local feed server. A Guid that matches no feed stores
                // nothing.
                item.setGuid(feedGuid + "/" + title);
                item.setTitle(title);
                item.setLink("http://127.0.0.1:8770/" + title);
                items.add(item);
            }
            app.dataStore.addNewItems(feed, items);
        }
    }

    /** The list of the bottom-sheet menu that shows now. */
    public static ListView sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null once the latest dialog is no longer showing, so the two helpers below need a
        // sheet on screen.
        return dialog.isShowing() ? findList(dialog.getWindow().getDecorView()) : null;
    }

    public static List<String> sheetEntries() {
        ListView list = sheet();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    public static void clickSheetEntry(String title) {
        ListView list = sheet();
        // The title must be among the entries, or indexOf gives -1.
        int position = sheetEntries().indexOf(title);
        // The click goes through the list's item click path with no view, using the adapter's id
        // for that position.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    static ListView findList(View view) {
        // Searches depth-first and returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        }
        return null;
    }
}
