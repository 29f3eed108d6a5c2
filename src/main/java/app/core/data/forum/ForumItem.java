package app.core.data.forum;

import java.util.Date;

/** A row of a topic list: a forum or a topic. */
public class ForumItem {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean hasNewPost;
    public boolean subscribed;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorUserName;
    public String authorId;
    public Date lastReplyDate;
    public Date postDate;
    public String shortContent;
    public String avatarUrl;
    public boolean canDelete;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
    public boolean approved;
}
