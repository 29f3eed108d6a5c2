// Stand-in for the QBadgeView badge library (not served): a badge view drawn over the top-right
// corner of the view it is bound to.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private View target;
    private String text;
    private float padding;
    private float offsetX;
    private float offsetY;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(toPx(11f, TypedValue.COMPLEX_UNIT_SP));
        padding = toPx(5f, TypedValue.COMPLEX_UNIT_DIP);
        offsetX = offsetY = toPx(1f, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * Binds the badge to target: it is added to the overlay of target (or of its parent when
     * target is no ViewGroup) and kept on target's bounds.
     */
    public Badge bindTarget(View target) {
        // The library instead moves target into a new container in its parent, next to the badge;
        // this stub leaves the hierarchy unchanged and draws in an overlay.
        ViewGroup host = target instanceof ViewGroup ? (ViewGroup) target : (ViewGroup) target.getParent();
        if (host == null)
            return this;
        this.target = target;
        host.getOverlay().add(this);
        // A view that skips its own draw also skips its overlay when drawn in software.
        host.setWillNotDraw(false);
        target.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                place();
            }
        });
        place();
        return this;
    }

    private void place() {
        if (target instanceof ViewGroup)
            layout(0, 0, target.getWidth(), target.getHeight());
        else
            layout(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        invalidate();
    }

    /** Shadow under the badge. */
    public Badge setShowShadow(boolean showShadow) {
        if (showShadow)
            backgroundPaint.setShadowLayer(toPx(1f, TypedValue.COMPLEX_UNIT_DIP), 0, toPx(1f, TypedValue.COMPLEX_UNIT_DIP), 0x55000000);
        else
            backgroundPaint.clearShadowLayer();
        invalidate();
        return this;
    }

    /** Distance of the badge from the target's right and top edges. */
    public Badge setGravityOffset(float x, float y, boolean isDp) {
        offsetX = isDp ? toPx(x, TypedValue.COMPLEX_UNIT_DIP) : x;
        offsetY = isDp ? toPx(y, TypedValue.COMPLEX_UNIT_DIP) : y;
        invalidate();
        return this;
    }

    /** Space between the text and the badge edge. */
    public Badge setBadgePadding(float padding, boolean isDp) {
        this.padding = isDp ? toPx(padding, TypedValue.COMPLEX_UNIT_DIP) : padding;
        invalidate();
        return this;
    }

    /** Text size. */
    public Badge setBadgeTextSize(float size, boolean isSp) {
        textPaint.setTextSize(isSp ? toPx(size, TypedValue.COMPLEX_UNIT_SP) : size);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeText(String text) {
        this.text = text;
        invalidate();
        return this;
    }

    /** The callers only pass false, so hiding is immediate. */
    @Override
    public void hide(boolean animate) {
        // animate is ignored and the badge vanishes at once, whereas the library plays an
        // animation when it is true.
        text = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null)
            return;

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float right = getWidth() - offsetX;
        float top = offsetY;
        if (text.isEmpty()) {
            float radius = toPx(4f, TypedValue.COMPLEX_UNIT_DIP);
            canvas.drawCircle(right - radius, top + radius, radius, backgroundPaint);
            return;
        }

        float height = metrics.descent - metrics.ascent + 2 * padding;
        float width = Math.max(height, textPaint.measureText(text) + 2 * padding);
        badgeRect.set(right - width, top, right, top + height);
        canvas.drawRoundRect(badgeRect, height / 2, height / 2, backgroundPaint);
        canvas.drawText(text, badgeRect.centerX(), badgeRect.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    private float toPx(float value, int unit) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }
}
