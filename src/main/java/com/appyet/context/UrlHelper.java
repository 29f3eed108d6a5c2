/*
 * Appends a fixed path to the forum's base url, so a base that ends in a slash yields a doubled
 * slash before "forum/".
 */
package com.appyet.context;

import app.core.data.forum.ForumData;

/** Web addresses of a forum's pages. */
public class UrlHelper {
    public String getForumUrl(ForumData forum) {
        return forum.url + "/forum/";
    }

    public String getTopicUrl(ForumData forum) {
        return forum.url + "/topic/";
    }
}
