package app.core.common.enums;

/** Which topics a ForumTopicFragment lists. */
public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
