/*
 * Reads the key and secret straight from the ForumData passed in, with no caching or checks, so a
 * field that is null comes back null.
 */
package com.appyet.context;

import app.core.data.forum.ForumData;

/** The API credentials a forum asks of its clients, from the Forum module's data. */
public class ForumAuth {
    public String getApiKey(ForumData forum) {
        return forum.apiKey;
    }

    public String getApiSecret(ForumData forum) {
        return forum.apiSecret;
    }
}
