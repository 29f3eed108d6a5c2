/*
 * Built by ForumService.getConversations from each conversation struct; participants stays the
 * server's struct, with its values not decoded.
 */
package app.base.data.forum;

import java.util.Date;
import java.util.Map;

/** A conversation (private messages) as the forum lists it. */
public class ForumConversation {
    public String id;
    public String title;
    /** The author of the latest message. */
    public String authorId;
    public Date timestamp;
    /** By user id: "username" (bytes) and "icon_url". */
    public Map<String, Object> participants;
}
