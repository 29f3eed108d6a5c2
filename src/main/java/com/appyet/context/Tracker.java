/*
 * Each call writes one debug line through ErrorLogger, prefixed "page " or "screen " and followed
 * by the argument's text.
 */
package com.appyet.context;

import app.core.util.ErrorLogger;
import app.feed.core.type.ScreenName;

/** Stand-in for an analytics service: page and screen views are only logged. */
public class Tracker {
    public void trackPage(String page) {
        ErrorLogger.debug("page " + page);
    }

    public void setCurrentScreen(ScreenName screen) {
        ErrorLogger.debug("screen " + screen);
    }
}
