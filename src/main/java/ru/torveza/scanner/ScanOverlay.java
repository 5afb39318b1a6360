/*
 * Draws a scanning overlay with three parts: a top banner with the target text, translucent
 * outlined quadrilaterals with labels over recently detected codes, and a bottom receipt bar shown
 * for one second after accepted. update replaces the marks and schedules expire to clear them 500
 * ms after the frame was captured. onDraw checks the same deadlines, so stale marks and receipts
 * vanish even on a redraw before the timer fires. All times use SystemClock.elapsedRealtime, so
 * capturedAt must come from that clock.
 */
package ru.torveza.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScanOverlay extends View {
    /**
     * corners is copied and holds eight floats as x,y pairs in this view's coordinates. A mark
     * with any other length is skipped when drawn. fresh selects the stronger fill and the thicker
     * outline.
     */
    public static final class Mark {
        final float[] corners;
        final String label;
        final boolean fresh;

        public Mark(float[] corners, String label, boolean fresh) {
            this.corners = corners.clone();
            this.label = label;
            this.fresh = fresh;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Mark> marks = Collections.emptyList();
    private long expires;
    private String target = "Ищите фрагмент M";
    private String receipt = "";
    private long receiptExpires;
    /**
     * Posted by update to clear the marks once their deadline passes.
     */
    private final Runnable expire = () -> {
        marks = Collections.emptyList();
        invalidate();
    };

    public ScanOverlay(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void target(String text) {
        target = text;
        setContentDescription(text);
        invalidate();
    }

    public void accepted(String text) {
        receipt = text;
        receiptExpires = SystemClock.elapsedRealtime() + 1000;
        invalidate();
        // Schedules one more redraw at the moment the receipt expires, so the bottom bar
        // disappears without any other invalidation.
        postInvalidateDelayed(1000);
    }

    public void update(List<Mark> next, long capturedAt) {
        // Cancels the previous expiry so that it cannot clear the new marks early.
        removeCallbacks(expire);
        // метки живут 500 мс от момента съёмки кадра
        expires = capturedAt + 500;
        // A frame already older than 500 ms shows nothing. Example: captured at 10000 and now
        // 10120, so expires is 10500 and the clear runs in 380 ms. The method calls invalidate
        // directly, so it must run on the UI thread.
        marks = SystemClock.elapsedRealtime() < expires ? new ArrayList<>(next) : Collections.emptyList();
        if (!marks.isEmpty()) {
            // max(1, ...) keeps the delay positive if the deadline passes between the check and
            // the post.
            postDelayed(expire, Math.max(1, expires - SystemClock.elapsedRealtime()));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        if (SystemClock.elapsedRealtime() < expires) for (Mark m : marks) {
            if (m.corners.length != 8) {
                continue;
            }
            Path p = new Path();
            p.moveTo(m.corners[0], m.corners[1]);
            for (int i = 2; i < 8; i += 2) {
                p.lineTo(m.corners[i], m.corners[i + 1]);
            }
            p.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(m.fresh ? 0x4432ff80 : 0x1832ff80);
            canvas.drawPath(p, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((m.fresh ? 4 : 2) * dp);
            paint.setColor(0xff32ff80);
            canvas.drawPath(p, paint);
            float x = 0;
            float y = 0;
            // The label anchor is the mean of the four corners, and its y is used as the text
            // baseline.
            for (int i = 0; i < 8; i += 2) {
                x += m.corners[i] / 4;
                y += m.corners[i + 1] / 4;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(15 * dp);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            float tw = paint.measureText(m.label);
            // подпись по центру метки, но не за краями экрана
            x = Math.max(tw / 2 + 5 * dp, Math.min(getWidth() - tw / 2 - 5 * dp, x));
            paint.setColor(0xdd15202b);
            // The dark box is padded 4 dp on each side and runs from 17 dp above the baseline to 5
            // dp below it. Only the horizontal position is clamped.
            canvas.drawRect(x - tw / 2 - 4 * dp, y - 17 * dp, x + tw / 2 + 4 * dp, y + 5 * dp, paint);
            paint.setColor(0xff32ff80);
            canvas.drawText(m.label, x - tw / 2, y, paint);
        }
        // The banner is drawn after the marks, so it always covers any mark under its 42 dp
        // height.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xdd15202b);
        canvas.drawRect(0, 0, getWidth(), 42 * dp, paint);
        paint.setTextSize(18 * dp);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(0xffffffff);
        canvas.drawText(target, 10 * dp, 28 * dp, paint);
        if (SystemClock.elapsedRealtime() < receiptExpires) {
            paint.setColor(0xee15202b);
            canvas.drawRect(0, getHeight() - 36 * dp, getWidth(), getHeight(), paint);
            paint.setColor(0xff32ff80);
            paint.setTextSize(16 * dp);
            canvas.drawText(receipt, 10 * dp, getHeight() - 11 * dp, paint);
        }
    }
}
