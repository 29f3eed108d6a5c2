// Stands in for the forum software a Forum module talks to: an XML-RPC server answering the calls
// the app's ForumService makes ("forum.*"), from an in-memory forum seeded by stubs/forum/seed.json.
package stubs.forum;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Start: ForumServer [port (8771)] [seed file (stubs/forum/seed.json)]; it answers on
 * http://127.0.0.1:port/ (any path). Lists are asked for by page and page size, newest activity
 * first; calls about the user take the token signIn hands out ("" for a guest).
 */
public class ForumServer {
    static final long HOUR = 3600_000L;

    // ---- the seed file's shape, which is also the in-memory forum

    static class User {
        String id, username, password, name, avatar;
        Set<String> subscribedTopics = new HashSet<>(), subscribedForums = new HashSet<>(), readTopics = new HashSet<>();
    }

    static class ForumNode {
        String id, name, description, parent, url;
        boolean category;
    }

    static class Post {
        String author, body;
        long time;
    }

    static class TopicData {
        String id, forum, title, author, kind, time, body;
        boolean closed, deleted;
        int views, likes, repeat;
        List<Post> replies = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
    }

    static class Conversation {
        String id, subject, time;
        List<String> users = new ArrayList<>();
        List<Post> messages = new ArrayList<>();
        int repeat;
    }

    static class Seed {
        boolean guestSearch, readTracking;
        List<User> users = new ArrayList<>();
        List<ForumNode> forums = new ArrayList<>();
        List<TopicData> topics = new ArrayList<>();
        List<Conversation> conversations = new ArrayList<>();
    }

    public static class Server extends WebServer {
        /** Milliseconds each call waits before it is answered, as a slow forum's would. */
        public volatile long delay;

        Server(int port) throws IOException {
            super(port, InetAddress.getByName("127.0.0.1"));
        }

        /** Closes the socket at once; shutdown alone frees it at the listener's next accept timeout. */
        public void stop() throws IOException {
            shutdown();
            serverSocket.close();
        }
    }

    public static Server start(int port, String seedFile) throws Exception {
        // The forum lives only in this process's memory: topics, conversations, subscriptions and
        // tokens made through the calls are lost when it stops, unlike forum software, which
        // stores them.
        final Forum forum = new Forum(seedFile);
        Server server = new Server(port);
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(new RequestProcessorFactoryFactory() {
            @Override
            public RequestProcessorFactory getRequestProcessorFactory(Class c) {
                return new RequestProcessorFactory() {
                    @Override
                    public Object getRequestProcessor(XmlRpcRequest request) throws XmlRpcException {
                        try {
                            Thread.sleep(server.delay);
                        } catch (InterruptedException e) {
                            throw new XmlRpcException("interrupted", e);
                        }
                        return forum;
                    }
                };
            }
        });
        mapping.addHandler("forum", Forum.class);
        server.getXmlRpcServer().setHandlerMapping(mapping);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8771;
        start(port, args.length > 1 ? args[1] : "stubs/forum/seed.json");
        System.out.println("Forum stand-in on http://127.0.0.1:" + port + "/forum");
    }

    /** The XML-RPC handler: each public method is the call "forum.<name>". */
    public static class Forum {
        final Seed seed;
        final Map<String, User> users = new HashMap<>();
        final Map<String, TopicData> topics = new HashMap<>();
        final Map<String, String> tokens = new HashMap<>();
        int nextId = 1000;

        public Forum(String seedFile) throws Exception {
            try (Reader reader = new FileReader(seedFile, StandardCharsets.UTF_8)) {
                seed = new Gson().fromJson(reader, Seed.class);
            }
            for (User user : seed.users)
                users.put(user.id, user);
            // "repeat": n makes n numbered copies, each an hour older than the one before.
            List<TopicData> seeded = new ArrayList<>();
            for (TopicData t : seed.topics) {
                for (int n = t.repeat == 0 ? 0 : 1; n <= t.repeat; n++) {
                    TopicData copy = n == 0 ? t : new Gson().fromJson(new Gson().toJson(t), TopicData.class);
                    if (n > 0) {
                        copy.id = t.id + "." + n;
                        copy.title = t.title + " " + n;
                    }
                    long time = Instant.parse(t.time).toEpochMilli() - n * HOUR;
                    copy.posts.add(post(copy.author, copy.body, time));
                    for (Post reply : t.replies)
                        copy.posts.add(post(reply.author, reply.body, time += HOUR));
                    seeded.add(copy);
                }
            }
            seed.topics = seeded;
            for (TopicData t : seeded)
                topics.put(t.id, t);
            List<Conversation> conversations = new ArrayList<>();
            for (Conversation c : seed.conversations) {
                for (int n = c.repeat == 0 ? 0 : 1; n <= c.repeat; n++) {
                    Conversation copy = n == 0 ? c : new Gson().fromJson(new Gson().toJson(c), Conversation.class);
                    if (n > 0) {
                        copy.id = c.id + "." + n;
                        copy.subject = c.subject + " " + n;
                    }
                    long time = Instant.parse(c.time).toEpochMilli() - n * HOUR;
                    for (Post message : copy.messages)
                        message.time = time += 60_000;
                    conversations.add(copy);
                }
            }
            seed.conversations = conversations;
        }

        static Post post(String author, String body, long time) {
            Post post = new Post();
            post.author = author;
            post.body = body;
            post.time = time;
            return post;
        }

        // ---- forum tree and config

        public synchronized Map<String, Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            config.put("guest_search", seed.guestSearch);
            config.put("read_tracking", seed.readTracking);
            return config;
        }

        public synchronized List<Object> getForums() {
            List<Object> list = new ArrayList<>();
            for (ForumNode f : seed.forums)
                list.add(forumMap(f, null));
            return list;
        }

        /** Ids of the forums holding topics the user has not read. */
        public synchronized List<Object> getNewPostForums(String token) {
            User user = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
            Set<Object> ids = new HashSet<>();
            for (TopicData t : seed.topics) {
                if (user != null && !user.readTopics.contains(t.id))
                    ids.add(t.forum);
            }
            return new ArrayList<>(ids);
        }

        public synchronized List<Object> getSubscribedForums(String token) throws XmlRpcException {
            User user = signedIn(token);
            List<Object> list = new ArrayList<>();
            for (ForumNode f : seed.forums) {
                if (user.subscribedForums.contains(f.id))
                    list.add(forumMap(f, user));
            }
            return list;
        }

        // ---- topic lists

        /** mode: "" plain topics, "TOP" sticky ones, "ANN" announcements. */
        public synchronized List<Object> getTopics(String token, String forumId, String mode, int page, int pageSize) {
            String kind = mode.equals("TOP") ? "sticky" : mode.equals("ANN") ? "announcement" : null;
            List<TopicData> list = new ArrayList<>();
            for (TopicData t : seed.topics) {
                if (t.forum.equals(forumId) && (kind == null ? t.kind == null : kind.equals(t.kind)))
                    list.add(t);
            }
            return page(list, token, page, pageSize);
        }

        public synchronized List<Object> getSubscribedTopics(String token, int page, int pageSize) throws XmlRpcException {
            User user = signedIn(token);
            List<TopicData> list = new ArrayList<>();
            for (TopicData t : seed.topics) {
                if (user.subscribedTopics.contains(t.id))
                    list.add(t);
            }
            return page(list, token, page, pageSize);
        }

        /** Topics the named user (else the signed-in one) has posted in. */
        public synchronized List<Object> getParticipatedTopics(String token, String userName, String userId, int page, int pageSize) throws XmlRpcException {
            User user = named(userName, userId);
            if (user == null)
                user = signedIn(token);
            List<TopicData> list = new ArrayList<>();
            for (TopicData t : seed.topics) {
                for (Post p : t.posts) {
                    if (p.author.equals(user.id)) {
                        list.add(t);
                        break;
                    }
                }
            }
            return page(list, token, page, pageSize);
        }

        public synchronized List<Object> getUnreadTopics(String token, int page, int pageSize) throws XmlRpcException {
            User user = signedIn(token);
            List<TopicData> list = new ArrayList<>();
            for (TopicData t : seed.topics) {
                if (!user.readTopics.contains(t.id))
                    list.add(t);
            }
            return page(list, token, page, pageSize);
        }

        public synchronized List<Object> getLatestTopics(String token, int page, int pageSize) {
            return page(new ArrayList<>(seed.topics), token, page, pageSize);
        }

        public synchronized List<Object> searchTopics(String token, String query, int page, int pageSize) throws XmlRpcException {
            if (!seed.guestSearch)
                signedIn(token);
            String q = query.toLowerCase();
            List<TopicData> list = new ArrayList<>();
            for (TopicData t : seed.topics) {
                boolean found = t.title.toLowerCase().contains(q);
                for (Post p : t.posts)
                    found |= p.body.toLowerCase().contains(q);
                if (found)
                    list.add(t);
            }
            return page(list, token, page, pageSize);
        }

        /** All topics the named user (else the signed-in one) started, in one answer. */
        public synchronized Map<String, Object> getStartedByTopics(String token, String userName, String userId) {
            return userTopics(token, userName, userId, true);
        }

        /** All topics the named user (else the signed-in one) replied to, in one answer. */
        public synchronized Map<String, Object> getRepliedByTopics(String token, String userName, String userId) {
            return userTopics(token, userName, userId, false);
        }

        Map<String, Object> userTopics(String token, String userName, String userId, boolean started) {
            User user = named(userName, userId);
            if (user == null && tokens.containsKey(token))
                user = users.get(tokens.get(token));
            if (user == null)
                return answer(false, "Sign in first");
            List<TopicData> list = new ArrayList<>();
            for (TopicData t : seed.topics) {
                for (int i = started ? 0 : 1; i < (started ? 1 : t.posts.size()); i++) {
                    if (t.posts.get(i).author.equals(user.id)) {
                        list.add(t);
                        break;
                    }
                }
            }
            Map<String, Object> answer = answer(true, "");
            answer.put("topics", page(list, token, 0, Integer.MAX_VALUE));
            return answer;
        }

        // ---- actions

        public synchronized Map<String, Object> signIn(String userName, String password) {
            for (User user : seed.users) {
                if (user.username.equalsIgnoreCase(userName) && user.password.equals(password)) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, user.id);
                    Map<String, Object> answer = answer(true, "");
                    answer.put("token", token);
                    answer.put("username", user.username);
                    answer.put("user_id", user.id);
                    return answer;
                }
            }
            return answer(false, "Wrong user name or password");
        }

        public synchronized Map<String, Object> subscribeTopic(String token, String topicId) throws XmlRpcException {
            return subscribe(token, topicId, true);
        }

        public synchronized Map<String, Object> unsubscribeTopic(String token, String topicId) throws XmlRpcException {
            return subscribe(token, topicId, false);
        }

        Map<String, Object> subscribe(String token, String topicId, boolean on) throws XmlRpcException {
            User user = signedIn(token);
            if (!topics.containsKey(topicId))
                return answer(false, "No such topic");
            if (on)
                user.subscribedTopics.add(topicId);
            else
                user.subscribedTopics.remove(topicId);
            return answer(true, "");
        }

        public synchronized Map<String, Object> newTopic(String token, String forumId, String subject, String body) throws XmlRpcException {
            User user = signedIn(token);
            ForumNode forum = null;
            for (ForumNode f : seed.forums) {
                if (f.id.equals(forumId))
                    forum = f;
            }
            if (forum == null || forum.category || forum.url != null)
                return answer(false, "Topics can't be posted in this forum");
            if (subject.trim().isEmpty() || body.trim().isEmpty())
                return answer(false, "A topic needs a subject and a message");
            TopicData t = new TopicData();
            t.id = String.valueOf(nextId++);
            t.forum = forumId;
            t.title = subject;
            t.author = user.id;
            t.posts.add(post(user.id, body, System.currentTimeMillis()));
            seed.topics.add(t);
            topics.put(t.id, t);
            // This is the only call that marks a topic read. No call serves a topic's posts or
            // marks a topic read when it is viewed, so otherwise the read state stays as the seed
            // sets it.
            user.readTopics.add(t.id);
            Map<String, Object> answer = answer(true, "");
            answer.put("topic_id", t.id);
            return answer;
        }

        // ---- conversations

        public synchronized Map<String, Object> getConversations(String token, int page, int pageSize) {
            if (!tokens.containsKey(token))
                return answer(false, "Sign in first");
            String me = tokens.get(token);
            List<Conversation> mine = new ArrayList<>();
            for (Conversation c : seed.conversations) {
                if (c.users.contains(me))
                    mine.add(c);
            }
            mine.sort(Comparator.comparingLong((Conversation c) -> last(c.messages).time).reversed());
            List<Object> list = new ArrayList<>();
            for (int i = page * pageSize; i < Math.min(mine.size(), page * pageSize + pageSize); i++) {
                Conversation c = mine.get(i);
                Post last = last(c.messages);
                Map<String, Object> participants = new HashMap<>();
                for (String id : c.users) {
                    Map<String, Object> p = new HashMap<>();
                    p.put("username", users.get(id).username.getBytes(StandardCharsets.UTF_8));
                    if (users.get(id).avatar != null)
                        p.put("icon_url", users.get(id).avatar);
                    participants.put(id, p);
                }
                Map<String, Object> m = new HashMap<>();
                m.put("conv_id", c.id);
                m.put("conv_subject", c.subject);
                m.put("last_user_id", last.author);
                m.put("last_time", new Date(last.time));
                m.put("participants", participants);
                list.add(m);
            }
            Map<String, Object> answer = answer(true, "");
            answer.put("conversations", list);
            return answer;
        }

        /** recipients: user names, separated by commas. */
        public synchronized Map<String, Object> newConversation(String token, String recipients, String subject, String body) throws XmlRpcException {
            User user = signedIn(token);
            Conversation c = new Conversation();
            c.users.add(user.id);
            for (String name : recipients.split(",")) {
                User to = named(name.trim(), "");
                if (to == null)
                    return answer(false, "No such user: " + name.trim());
                c.users.add(to.id);
            }
            c.id = String.valueOf(nextId++);
            c.subject = subject;
            c.messages.add(post(user.id, body, System.currentTimeMillis()));
            seed.conversations.add(c);
            Map<String, Object> answer = answer(true, "");
            answer.put("conv_id", c.id);
            return answer;
        }

        // ---- helpers

        User signedIn(String token) throws XmlRpcException {
            if (!tokens.containsKey(token))
                throw new XmlRpcException("Sign in first");
            return users.get(tokens.get(token));
        }

        User named(String userName, String userId) {
            for (User user : seed.users) {
                if (user.id.equals(userId) || user.username.equalsIgnoreCase(userName))
                    return user;
            }
            return null;
        }

        static Post last(List<Post> posts) {
            return posts.get(posts.size() - 1);
        }

        static Map<String, Object> answer(boolean result, String text) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("result", result);
            answer.put("result_text", text);
            return answer;
        }

        Map<String, Object> forumMap(ForumNode f, User user) {
            Map<String, Object> m = new HashMap<>();
            m.put("forum_id", f.id);
            m.put("forum_name", f.name);
            m.put("description", f.description == null ? "" : f.description);
            m.put("parent_id", f.parent);
            m.put("sub_only", f.category);
            if (f.url != null)
                m.put("url", f.url);
            if (user != null) {
                m.put("is_subscribed", user.subscribedForums.contains(f.id));
                boolean newPost = false;
                for (TopicData t : seed.topics)
                    newPost |= t.forum.equals(f.id) && !user.readTopics.contains(t.id);
                m.put("new_post", newPost);
            }
            return m;
        }

        /** One page of the topics, newest activity first, as the user (or a guest) sees them. */
        List<Object> page(List<TopicData> list, String token, int page, int pageSize) {
            User user = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
            list.sort(Comparator.comparingLong((TopicData t) -> last(t.posts).time).reversed());
            List<Object> result = new ArrayList<>();
            for (long i = (long) page * pageSize; i < Math.min(list.size(), (long) page * pageSize + pageSize); i++) {
                TopicData t = list.get((int) i);
                User author = users.get(t.author);
                Map<String, Object> m = new HashMap<>();
                m.put("topic_id", t.id);
                m.put("forum_id", t.forum);
                m.put("title", t.title);
                m.put("author_id", author.id);
                m.put("author_username", author.username);
                m.put("author_name", author.name);
                if (author.avatar != null)
                    m.put("icon_url", author.avatar);
                String body = t.posts.get(0).body;
                m.put("short_content", body.length() > 100 ? body.substring(0, 100) : body);
                m.put("post_time", new Date(t.posts.get(0).time));
                m.put("last_reply_time", new Date(last(t.posts).time));
                m.put("reply_count", t.posts.size() - 1);
                m.put("view_count", t.views);
                m.put("like_count", t.likes);
                m.put("is_closed", t.closed);
                m.put("is_deleted", t.deleted);
                m.put("new_post", user != null && !user.readTopics.contains(t.id));
                m.put("is_subscribed", user != null && user.subscribedTopics.contains(t.id));
                result.add(m);
            }
            return result;
        }
    }
}
