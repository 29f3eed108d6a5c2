/*
 * Robolectric tests of forum sign-in, new topics and conversations, run on the setup in
 * ForumTestBase, which starts the forum server on port 8771 and opens the Forum module. Form
 * screens are built directly from the intent the app started and filled in with send. They are
 * judged by field errors, toasts, isFinishing and result codes. Results are then fed back to the
 * main activity with receiveResult, to check that the lists reload. List tests sign in through
 * forumService.signIn and skip the form.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.TestApp;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.hash.samastha.madrasa.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.base.data.forum.ForumConversation;
import app.core.data.forum.ForumData;
import app.feed.ui.ChannelModel;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends ForumTestBase {
    <T extends ForumFormActivity> T form(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Fills the form's fields in order and sends it; returns once the server has answered. */
    static void send(ForumFormActivity form, String... values) {
        // Values fill the fields by index, so their order must match the form's field order;
        // fields past the given values keep their text.
        for (int i = 0; i < values.length; i++)
            form.fields[i].setText(values[i]);
        form.sendButton.performClick();
        TestApp.await(() -> form.sendButton.isEnabled());
    }

    @Test
    public void signInRefusesEmptyFieldsShowsTheServersAnswerAndStaysSignedIn() {
        ForumData forum = app.forumService.getForum(moduleId);
        ForumSignInActivity signIn = form(ForumSignInActivity.class, new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", moduleId));
        // A password of one space counts as empty. Only the second field gets an error, and
        // nothing reaches the server, so no toast appears.
        send(signIn, "amina", " ");
        assertNull(signIn.fields[0].getError());
        assertNotNull(signIn.fields[1].getError());
        assertNull(ShadowToast.getLatestToast());

        // A refusal from the server shows as a toast, and the form stays open with the forum still
        // signed out.
        send(signIn, "amina", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertFalse(forum.isLoggedIn());

        // The right password finishes the form with result code 1, and the forum data records the
        // account's user name.
        send(signIn, "amina", "amina-pass");
        assertTrue(signIn.isFinishing());
        assertEquals(1, shadowOf(signIn).getResultCode());
        assertTrue(forum.isLoggedIn());
        assertEquals("amina", forum.userName);
    }

    @Test
    public void newTopicSignsInFirstRefusesAnEmptyBodyAndReloadsTheList() throws Exception {
        ForumTopicFragment topics = questions();
        // While signed out, the floating button starts the sign-in screen rather than the
        // new-topic form.
        topics.fab.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // Once signed in, the button starts the form for a result, carrying the Questions forum's
        // id, 12.
        topics.fab.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("12", started.intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity newTopic = form(ForumNewTopicActivity.class, started.intent);
        // An empty body puts an error on the second field; a filled-in body is sent and finishes
        // the form with result 1.
        send(newTopic, "Where are the slides?", "");
        assertNotNull(newTopic.fields[1].getError());
        send(newTopic, "Where are the slides?", "I missed Monday's class.");
        assertEquals(1, shadowOf(newTopic).getResultCode());

        // Handing result 1 back to the activity makes the topic list reload, and the new topic
        // then shows at adapter position 2.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        TestApp.await(() -> done(topics.loadTask) && topics.adapter.getCount() > 2);
        assertEquals("Where are the slides?", topics.adapter.getItem(2).title);
    }

    @Test
    public void conversationsSignInFirstThenPageOpenAndStartNewOnes() throws Exception {
        // Tab 7 holds the conversation list, as the cast on the next line shows.
        selectTab(7);
        ForumConversationFragment conversations = (ForumConversationFragment) child(R.id.forum_browse_root_frame);
        ListView list = conversations.getView().findViewById(R.id.list);
        // signed out, the server's answer is shown, and a new conversation asks for signing in
        TestApp.await(() -> "Sign in first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, conversations.getView().findViewById(R.id.empty).getVisibility());
        // Asking for a new conversation while signed out starts the sign-in screen.
        conversations.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn();
        conversations.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        TestApp.await(() -> list.getCount() == 22);  // header, 20 conversations, loading footer
        // Child 1 is the first conversation row below the header; the time text only has to be
        // non-empty.
        View first = list.getChildAt(1);
        assertEquals("yusuf", ((TextView) first.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("Class times", ((TextView) first.findViewById(R.id.conversationtitle)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.conversationtime)).getText().toString().isEmpty());
        // a next page that fails keeps the rows shown
        server.stop();
        // Selecting the second-last row scrolls to the loading footer, which asks for the next
        // page. With the server down that request fails, a toast appears and the rows already
        // loaded stay visible.
        list.setSelection(list.getCount() - 2);
        TestApp.await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.getVisibility());
        server = ForumServer.start(8771, "stubs/forum/seed.json");
        // Sign-in is repeated against the restarted server before paging again.
        signIn();
        list.setSelection(list.getCount() - 2);
        // The second page leaves 24 rows, the header and 23 conversations, and the footer is
        // removed because no more pages remain.
        TestApp.await(() -> list.getCount() == 24 && list.getFooterViewsCount() == 0);

        // Tapping the first conversation records it as selected and starts a VIEW intent for its
        // address on the server.
        tap(list, 1);
        assertEquals("c1", app.forumState.selectedConversation.id);
        assertEquals("http://127.0.0.1:8771/forum/conversation/c1", shadowOf(app).getNextStartedActivity().getDataString());

        conversations.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity newConversation = form(ForumNewConversationActivity.class, started.intent);
        // An unknown recipient is refused with the server's message. A comma-separated list of
        // known users succeeds, with result 1.
        send(newConversation, "nobody", "Revision", "Shall we meet on Friday?");
        assertEquals("No such user: nobody", ShadowToast.getTextOfLatestToast());
        send(newConversation, "sara, yusuf", "Revision", "Shall we meet on Friday?");
        assertEquals(1, shadowOf(newConversation).getResultCode());

        // Feeding back the result reloads the list, and the new conversation titled Revision comes
        // first below the header.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        TestApp.await(() -> list.getCount() > 1 && "Revision".equals(((ForumConversation) list.getItemAtPosition(1)).title));
    }

    ForumConversationFragment conversations() throws Exception {
        // Signing in before the tab opens means that the tab's first load already lists
        // conversations.
        signIn();
        selectTab(7);
        return (ForumConversationFragment) child(R.id.forum_browse_root_frame);
    }

    /** Scrolls to the last row until the list has this many rows. */
    static void scrollTo(ListView list, int rows) {
        TestApp.await(() -> {
            // getCount() - 2 is the last row before the footer. Selecting it pages in more, and
            // the poll repeats until the count matches exactly.
            list.setSelection(list.getCount() - 2);
            return list.getCount() == rows;
        });
    }

    @Test
    public void afterARefreshOrANewConversationTheListPagesToTheEndAgain() throws Exception {
        ListView list = conversations().getView().findViewById(R.id.list);
        // After paging to the end, a refresh must allow paging to the end again, not stop after
        // the first page.
        scrollTo(list, 24);  // header, 23 conversations
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        scrollTo(list, 24);

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A conversation is added through the service while the form is open. The returned result
        // reloads the list, and paging then reaches 25 rows.
        app.forumService.newConversation(moduleId, "yusuf", "Revision", "Shall we meet on Friday?");
        shadowOf(activity).receiveResult(started.intent, 1, null);
        scrollTo(list, 25);
    }

    @Test
    public void theFirstConversationShowsBelowTheTabsAndUpGoesBack() throws Exception {
        ListView list = conversations().getView().findViewById(R.id.list);
        TestApp.await(() -> list.getChildCount() > 1);
        int[] tabs = new int[2];
        int[] first = new int[2];
        activity.findViewById(R.id.home_tab_frame).getLocationInWindow(tabs);
        list.getChildAt(1).getLocationInWindow(first);
        // The first row's top edge in window coordinates must lie at or below the bottom of the
        // tab frame, so the list is not drawn under the tabs.
        assertTrue(first[1] >= tabs[1] + activity.findViewById(R.id.home_tab_frame).getHeight());

        // the up arrow is the toolbar's image button
        for (int i = 0; i < activity.toolbar.getChildCount(); i++) {
            if (activity.toolbar.getChildAt(i) instanceof ImageButton)
                activity.toolbar.getChildAt(i).performClick();
        }
        TestApp.await(() -> shown() instanceof ChannelModel);
    }

    @Test
    public void theUpArrowShowsOnlyWithTheConversations() throws Exception {
        // The navigation icon is present on the conversation tab only. It disappears on tab 1,
        // returns on tab 7 and is gone again after back reaches ChannelModel.
        conversations();
        assertNotNull(activity.toolbar.getNavigationIcon());
        selectTab(1);
        assertNull(activity.toolbar.getNavigationIcon());
        selectTab(7);
        assertNotNull(activity.toolbar.getNavigationIcon());
        activity.onBackPressed();
        TestApp.await(() -> shown() instanceof ChannelModel);
        assertNull(activity.toolbar.getNavigationIcon());
    }
}
