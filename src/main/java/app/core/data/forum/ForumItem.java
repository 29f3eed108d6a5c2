/*
 * Extends Topic so that forum rows and topic rows fit in one list.
 */
package app.core.data.forum;

/** A row of a topic list: a forum, or a topic with the topic's fields. */
public class ForumItem extends Topic {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
}
