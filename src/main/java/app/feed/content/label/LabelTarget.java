/*
 * Places a label may target; Launcher is the only one.
 */
package app.feed.content.label;

public enum LabelTarget { Launcher }
