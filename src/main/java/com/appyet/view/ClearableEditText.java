/*
 * Keeps a clear icon in step with the field's content. A TextWatcher reruns updateClearIcon after
 * every edit. onTouchEvent turns a finger lifted over the icon into emptying the text and calling
 * the listener. updateClearIcon is the only place that adds or removes the icon. isOnClearIcon
 * relies on the same side and the same drawable instance that updateClearIcon set.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that shows a clear icon on the chosen side while it holds text. A tap on the icon
 * empties the field and tells the listener. The chosen side's compound drawable belongs to the
 * icon.
 */
public class ClearableEditText extends AppCompatEditText {

    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mutate() gives this view its own drawable state, so changing the bounds here doesn't
        // reach other users of the same resource.
        clearIcon = AppCompatResources.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel).mutate();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Text set from XML during super() arrives before the watcher exists, so the icon is
        // settled once here by hand.
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateClearIcon() {
        // The icon is sized to one line of text; its own size is a menu icon's.
        int size = getLineHeight();
        clearIcon.setBounds(0, 0, size, size);

        Drawable[] drawables = getCompoundDrawables();
        // The comparison is by identity. It strips this icon from both sides and keeps any other
        // compound drawables. That lets a side change move the icon and lets empty text remove it.
        // For example, switching from RIGHT to LEFT with text present clears slot 2 and fills slot
        // 0.
        Drawable left = drawables[0] == clearIcon ? null : drawables[0];
        Drawable right = drawables[2] == clearIcon ? null : drawables[2];
        if (length() > 0) {
            if (location == Location.LEFT)
                left = clearIcon;
            else
                right = clearIcon;
        }
        setCompoundDrawables(left, drawables[1], right, drawables[3]);
    }

    private boolean isOnClearIcon(MotionEvent event) {
        Drawable[] drawables = getCompoundDrawables();
        // The total padding on a side includes the compound drawable's width, so the hit area is
        // the whole strip from the edge to the text. A tap there counts only while the icon is
        // actually shown on that side.
        if (location == Location.LEFT)
            return drawables[0] == clearIcon && event.getX() <= getTotalPaddingLeft();
        return drawables[2] == clearIcon && event.getX() >= getWidth() - getTotalPaddingRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isOnClearIcon(event)) {
            // setText("") fires the watcher, so the icon is already gone when the listener runs.
            setText("");
            if (listener != null)
                listener.didClearText();
        }
        // The event still goes to the base class whether or not the icon was hit.
        return super.onTouchEvent(event);
    }
}
