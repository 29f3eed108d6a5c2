/*
 * Per-module forum state that ForumService creates once and then changes in place: config and
 * forum tree after loading, the connection on the first call, and token and user after signIn.
 */
package app.core.data.forum;

import org.apache.xmlrpc.client.XmlRpcClient;

import java.util.List;
import java.util.Map;

/** A Forum module's forum: its address, the loaded tree and config, the connection and the signed-in user. */
public class ForumData {
    public long moduleId;
    public String url;
    public String apiKey;
    public String apiSecret;
    public List<ForumTopic> forumList;
    public List<ForumTopic> subscribedForums;
    public Map<String, Object> config;
    public XmlRpcClient connection;
    public String token;
    public String userName;
    public String userId;

    public boolean isLoggedIn() {
        return token != null;
    }

    /** Guests may search. */
    public boolean isPublicForum() {
        // Only a Boolean true counts, so a missing key, a string such as "1", or an unloaded
        // config all give false.
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean isReadTrackingEnabled() {
        return config != null && Boolean.TRUE.equals(config.get("read_tracking"));
    }
}
