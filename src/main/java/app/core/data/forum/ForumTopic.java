/*
 * Filled by ForumService from the getForums answer; the tree is a flat list linked by parentId.
 */
package app.core.data.forum;

/** One forum of a forum's tree (the code calls a forum of the tree a topic). */
public class ForumTopic {
    public String id;
    public String name;
    public String description;
    /** The parent forum's id; top-level forums name a parent that is not in the tree. */
    public String parentId;
    /** A web address the forum stands for, opened instead of its topics. */
    public String url;
    /** A category: it holds forums, no topics. */
    public boolean subOnly;
    /**
     * Set from the server's answer; loadStatus may later set it to true, never back to false.
     */
    public boolean hasNewPost;
    public boolean subscribed;
}
