/*
 * Holds one page of conversations in the order the server sent them.
 */
package app.base.data.forum;

import java.util.List;

public class ForumConversationList {
    public List<ForumConversation> conversations;
}
