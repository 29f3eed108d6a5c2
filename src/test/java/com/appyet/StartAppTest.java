/*
 * Starts the local feed and forum servers, opens MainActivity through TestApp.start and checks the
 * home grid's cells before and after a sync that grid.onRefresh starts. It then prints the visible
 * screen texts and draws the decor view into a bitmap saved as PNG. Native graphics mode and the
 * fixed screen qualifiers make the drawing produce real pixels at a fixed size.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.feed.ui.ChannelModel;
import stubs.feeds.FeedServer;
import stubs.forum.ForumServer;

/**
 * The start: the stand-in servers on this machine, MainActivity on the home grid, a sync as a pull
 * to refresh starts it; the screen's texts are printed and a screenshot saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    @Test
    public void startsOnTheHomeGridWithTheBundledModules() throws Exception {
        FeedServer feeds = FeedServer.start(8770, new File("stubs/feeds"));
        ForumServer.Server forum = ForumServer.start(8771, "stubs/forum/seed.json");
        try {
            MainActivity activity = TestApp.start();
            ApplicationContext app = TestApp.app(activity);
            ChannelModel grid = TestApp.grid(activity);
            assertEquals("[All news, News, Articles, Podcast, With audio, Forum, Explore]", cells(grid));

            grid.onRefresh();
            // The sync is over when no sync is running and the News cell carries its count label.
            TestApp.await(() -> app.getRunningSyncCount() == 0 && cells(grid).contains("News(4)"));
            assertEquals("[All news(7), News(4), Articles(3), Podcast(3), With audio(3), Forum, Explore]", cells(grid));
            // Advancing the looper's clock two seconds lets delayed work run before the refresh
            // indicator is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(grid.swipeRefresh.isRefreshing());

            View screen = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(screen, texts);
            System.out.println("Screen texts: " + texts);
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist for the stream to open.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            forum.stop();
            feeds.stop();
        }
    }

    /**
     * Full-width items are left out, and a label, when present, is added in parentheses, as in
     * News(4).
     */
    static String cells(ChannelModel grid) {
        List<String> cells = new ArrayList<>();
        for (ChannelModel.ChannelItem item : grid.adapter.items) {
            if (!item.isFullWidth)
                cells.add(item.title + (item.label == null ? "" : "(" + item.label + ")"));
        }
        return cells.toString();
    }

    /**
     * Walks depth-first; a view that is not VISIBLE is skipped with all its children, and empty
     * texts are left out.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
