/*
 * Keeps one ForumData per module, built on first use from the module's JSON, and sends every
 * request through call, which opens the module's connection lazily and prefixes the method name.
 * Answers arrive as maps (structs) and Object arrays, which the private converters turn into
 * ForumTopic, Topic and result objects. ForumData carries the shared state: loadConfig and
 * loadForums fill config and the tree, and signIn stores the token that every later user call
 * sends. loadSubscribedForums caches its list until signIn or clearTopicCache drops it. findForum
 * and loadStatus work on the loaded tree, so loadForums must run first.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.base.api.result.ApiResult;
import app.base.data.forum.ForumConversation;
import app.base.data.forum.ForumConversationList;
import app.core.data.forum.ForumData;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.Topic;

/**
 * Client of a Forum module's forum: XML-RPC calls ("forum.*") to the address in the module's data,
 * {"ForumUrl": "..."} (optional "ApiKey", "ApiSecret"). Calls that concern the user pass the token
 * signIn got, or "" for a guest. Lists are asked for by page and page size.
 */
public class ForumService {
    public final ApplicationContext context;
    /**
     * Maps a module id to its ForumData; getForum only ever adds entries, so a module's state
     * lasts as long as this service.
     */
    public final Hashtable<Long, ForumData> forums = new Hashtable<Long, ForumData>();
    /**
     * Service-wide credentials that connect reads for every module's connection.
     */
    public String apiKey;
    public String apiSecret;
    /**
     * Set together by importForums; hasImported looks only at topicUrl.
     */
    public String forumUrl;
    public String topicUrl;

    /**
     * Produced by userTopics: data is a List<Topic> on success and null otherwise, and message is
     * the server's result_text.
     */
    public static class TopicsResult {
        public Object data;
        public boolean success;
        public String message;
    }

    /**
     * success is true only when the answer's result is Boolean true; message may be null when the
     * server sends no result_text.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    public ForumService(ApplicationContext context) {
        this.context = context;
    }

    /** A topic's web address. */
    public static String getTopicUrl(ForumData forum, String topicId, String title, String forumId, boolean announcement) {
        return forum.url + "/topic/" + topicId;
    }

    /**
     * Synchronized so that two threads asking for a new module cannot each build a ForumData,
     * which would lose one thread's later state when the other's object is put.
     */
    public synchronized ForumData getForum(long moduleId) {
        ForumData forum = forums.get(moduleId);
        if (forum == null) {
            JsonObject json = JsonParser.parseString(context.dataStore.getModule(moduleId).getJsonData()).getAsJsonObject();
            forum = new ForumData();
            forum.moduleId = moduleId;
            forum.url = json.get("ForumUrl").getAsString();
            forum.apiKey = json.has("ApiKey") ? json.get("ApiKey").getAsString() : null;
            forum.apiSecret = json.has("ApiSecret") ? json.get("ApiSecret").getAsString() : null;
            // Cached before returning, so later calls share and change this same object.
            forums.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * Searches the flat tree by id, one forum at a time; returns null when the tree was never
     * loaded or was cleared, or when no forum has that id.
     */
    public ForumTopic findForum(Long moduleId, String forumId) {
        List<ForumTopic> list = getForum(moduleId).forumList;
        if (list != null) {
            for (ForumTopic forum : list) {
                if (forum.id.equals(forumId))
                    return forum;
            }
        }
        return null;
    }

    public boolean hasApiCredentials() {
        // Only the key is checked, so a key without a secret still counts.
        return apiKey != null;
    }

    public void setApiCredentials(String key, String secret) {
        apiKey = key;
        apiSecret = secret;
    }

    /** The connection sends the API credentials, when there are any, as HTTP basic credentials. */
    public void connect(long moduleId) throws Exception {
        ForumData forum = getForum(moduleId);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(forum.url));
        config.setBasicUserName(apiKey);
        config.setBasicPassword(apiSecret);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        forum.connection = client;
    }

    public boolean hasImported() {
        return topicUrl != null;
    }

    /** Keeps the web addresses of the forums and topics last imported. */
    public void importForums(String forumUrl, String topicUrl) {
        this.forumUrl = forumUrl;
        this.topicUrl = topicUrl;
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumData forum = getForum(moduleId);
        // Replaces the whole config; ForumData's flag checks read false until this has run.
        forum.config = map(call(forum, "getConfig"));
    }

    public void loadForums(long moduleId) throws Exception {
        ForumData forum = getForum(moduleId);
        // Replaces the tree, with new-post and subscription flags as the server sent them; run
        // loadStatus afterwards, since it marks forums in this list.
        forum.forumList = toForums(call(forum, "getForums"));
    }

    /** Marks the forums with new posts for the signed-in user. */
    public void loadStatus(long moduleId) throws Exception {
        ForumData forum = getForum(moduleId);
        // Guests have no per-user new-post state, so nothing is requested.
        if (!forum.isLoggedIn())
            return;
        // The answer is an array of forum ids; ids not in the loaded tree are skipped, and flags
        // are only ever set, never cleared.
        for (Object id : (Object[]) call(forum, "getNewPostForums", forum.token)) {
            ForumTopic topic = findForum(moduleId, (String) id);
            if (topic != null)
                topic.hasNewPost = true;
        }
    }

    public void clearForums(long moduleId) {
        // Afterwards findForum returns null and loadStatus marks nothing until loadForums runs
        // again.
        getForum(moduleId).forumList = null;
    }

    /** Drops the subscribed forums kept since loadSubscribedForums. */
    public void clearTopicCache(long moduleId) {
        getForum(moduleId).subscribedForums = null;
    }

    /** mode: "" plain topics, "TOP" sticky ones, "ANN" announcements. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        ForumData forum = getForum(moduleId);
        return toTopics(call(forum, "getTopics", token(forum), forumId, mode, page, pageSize));
    }

    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumData forum = getForum(moduleId);
        return toTopics(call(forum, "getSubscribedTopics", token(forum), page, pageSize));
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        ForumData forum = getForum(moduleId);
        // Fetched only while the cache is empty; signIn and clearTopicCache empty it, so the next
        // call asks the server again.
        if (forum.subscribedForums == null)
            forum.subscribedForums = toForums(call(forum, "getSubscribedForums", token(forum)));
    }

    public List<ForumTopic> getSubscribedForums(long moduleId) {
        // Null until loadSubscribedForums has run, and null again after signIn or clearTopicCache.
        return getForum(moduleId).subscribedForums;
    }

    /** Topics the user (by name or id; the signed-in user when both are null) has posted in. */
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        ForumData forum = getForum(moduleId);
        // A null name or id is sent as an empty string.
        return toTopics(call(forum, "getParticipatedTopics", token(forum), text(userName), text(userId), page, pageSize));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumData forum = getForum(moduleId);
        return toTopics(call(forum, "getUnreadTopics", token(forum), page, pageSize));
    }

    /** The latest topics of the whole forum. */
    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        ForumData forum = getForum(moduleId);
        return toTopics(call(forum, "getLatestTopics", token(forum), page, pageSize));
    }

    /** All topics the user started, in one answer. */
    public TopicsResult getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "getStartedByTopics", userName, userId);
    }

    /** All topics the user replied to, in one answer. */
    public TopicsResult getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "getRepliedByTopics", userName, userId);
    }

    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        ForumData forum = getForum(moduleId);
        return toTopics(call(forum, "searchTopics", token(forum), query, page, pageSize));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        ForumData forum = getForum(moduleId);
        return action(call(forum, "subscribeTopic", token(forum), topicId));
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        ForumData forum = getForum(moduleId);
        return action(call(forum, "unsubscribeTopic", token(forum), topicId));
    }

    /** On success the forum keeps the user signed in. */
    public ActionResult signIn(long moduleId, String userName, String password) throws Exception {
        ForumData forum = getForum(moduleId);
        Map<String, Object> answer = map(call(forum, "signIn", userName, password));
        if (Boolean.TRUE.equals(answer.get("result"))) {
            forum.token = (String) answer.get("token");
            forum.userName = (String) answer.get("username");
            forum.userId = (String) answer.get("user_id");
            forum.subscribedForums = null;
        }
        // The same answer struct supplies the reported success and message.
        return action(answer);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String body) throws Exception {
        ForumData forum = getForum(moduleId);
        return action(call(forum, "newTopic", token(forum), forumId, subject, body));
    }

    /** recipients: user names, separated by commas. */
    public ActionResult newConversation(long moduleId, String recipients, String subject, String body) throws Exception {
        ForumData forum = getForum(moduleId);
        return action(call(forum, "newConversation", token(forum), recipients, subject, body));
    }

    /**
     * On success, each struct in the conversations array becomes a ForumConversation, in server
     * order; on failure data stays null and only success and message are set.
     */
    public ApiResult<ForumConversationList> getConversations(long moduleId, int page, int pageSize) throws Exception {
        ForumData forum = getForum(moduleId);
        Map<String, Object> answer = map(call(forum, "getConversations", token(forum), page, pageSize));
        ApiResult<ForumConversationList> result = new ApiResult<ForumConversationList>();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        if (result.success) {
            result.data = new ForumConversationList();
            result.data.conversations = new ArrayList<ForumConversation>();
            for (Object o : (Object[]) answer.get("conversations")) {
                Map<String, Object> m = map(o);
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) m.get("conv_id");
                conversation.title = (String) m.get("conv_subject");
                conversation.authorId = (String) m.get("last_user_id");
                // XML-RPC dateTime values arrive as Date, so a cast is enough.
                conversation.timestamp = (Date) m.get("last_time");
                conversation.participants = map(m.get("participants"));
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }

    /**
     * Shared by the started-by and replied-by calls, which differ only in method name; neither is
     * paged.
     */
    private TopicsResult userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        ForumData forum = getForum(moduleId);
        Map<String, Object> answer = map(call(forum, method, token(forum), text(userName), text(userId)));
        TopicsResult result = new TopicsResult();
        result.success = Boolean.TRUE.equals(answer.get("result"));
        result.message = (String) answer.get("result_text");
        // topics is read only on success, so a failed answer needs no topics array.
        result.data = result.success ? toTopics(answer.get("topics")) : null;
        return result;
    }

    /**
     * Every request passes through here: it connects on first use for this module, then sends
     * params in order. XML-RPC faults and network errors reach the caller as exceptions.
     */
    private Object call(ForumData forum, String method, Object... params) throws Exception {
        if (forum.connection == null)
            connect(forum.moduleId);
        return forum.connection.execute("forum." + method, params);
    }

    private static String token(ForumData forum) {
        return text(forum.token);
    }

    /** XML-RPC has no null. */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object struct) {
        return (Map<String, Object>) struct;
    }

    /**
     * A missing result, or any value other than Boolean true, reads as failure.
     */
    private static ActionResult action(Object answer) {
        Map<String, Object> m = map(answer);
        ActionResult result = new ActionResult();
        result.success = Boolean.TRUE.equals(m.get("result"));
        result.message = (String) m.get("result_text");
        return result;
    }

    /**
     * Keeps the server's order and flat shape; absent boolean keys read as false and absent
     * strings as null.
     */
    private static List<ForumTopic> toForums(Object array) {
        List<ForumTopic> list = new ArrayList<ForumTopic>();
        for (Object o : (Object[]) array) {
            Map<String, Object> m = map(o);
            ForumTopic forum = new ForumTopic();
            forum.id = (String) m.get("forum_id");
            forum.name = (String) m.get("forum_name");
            forum.description = (String) m.get("description");
            forum.parentId = (String) m.get("parent_id");
            forum.url = (String) m.get("url");
            forum.subOnly = Boolean.TRUE.equals(m.get("sub_only"));
            forum.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            forum.subscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            list.add(forum);
        }
        return list;
    }

    /**
     * Keeps the server's order; the reply, view and like counts must be present because they unbox
     * into int fields.
     */
    private static List<Topic> toTopics(Object array) {
        List<Topic> list = new ArrayList<Topic>();
        for (Object o : (Object[]) array) {
            Map<String, Object> m = map(o);
            Topic topic = new Topic();
            topic.forumId = (String) m.get("forum_id");
            topic.topicId = (String) m.get("topic_id");
            topic.title = (String) m.get("title");
            topic.authorId = (String) m.get("author_id");
            topic.authorUserName = (String) m.get("author_username");
            topic.authorName = (String) m.get("author_name");
            topic.avatarUrl = (String) m.get("icon_url");
            topic.shortContent = (String) m.get("short_content");
            topic.postDate = (Date) m.get("post_time");
            topic.lastReplyDate = (Date) m.get("last_reply_time");
            topic.replyCount = (Integer) m.get("reply_count");
            topic.viewCount = (Integer) m.get("view_count");
            topic.likeCount = (Integer) m.get("like_count");
            topic.closed = Boolean.TRUE.equals(m.get("is_closed"));
            topic.deleted = Boolean.TRUE.equals(m.get("is_deleted"));
            topic.hasNewPost = Boolean.TRUE.equals(m.get("new_post"));
            topic.subscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            list.add(topic);
        }
        return list;
    }
}
