/*
 * Draws a circular progress indicator: a full background track, a gradient arc that sweeps from
 * the top according to the percentage, and centered text. setState and setBig store state and
 * invalidate. onSizeChanged sizes the oval and the sweep shader. onDraw chooses a mode:
 * indeterminate wins for the arc, while done wins for the text. In indeterminate mode, onDraw
 * keeps scheduling its own frames to turn a 70-degree arc.
 */
package com.jalleza.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 进度圆环：底轨 + 渐变进度弧，当前百分比居中。
 * 进度未知时转成旋转的加载弧，完成时变成 ✓。
 */
public class RingView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int percent = 0;
    private boolean indeterminate;
    private boolean done;
    private boolean big;
    private long lastFrame;
    private float spin;

    public RingView(Context context) {
        this(context, null);
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * d);
        trackPaint.setColor(0xFF22324A);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * d);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setColor(0xFFEAF2FF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /** 更新状态，内部自动触发重绘 */
    public void setState(int percent, boolean indeterminate, boolean done) {
        // Clamped to the 0..100 range, so 140 becomes 100 and -5 becomes 0.
        this.percent = Math.max(0, Math.min(100, percent));
        this.indeterminate = indeterminate;
        this.done = done;
        invalidate();
    }

    public void setBig(boolean big) {
        this.big = big;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        float pad = 5 * getResources().getDisplayMetrics().density;
        oval.set(pad, pad, w - pad, h - pad);
        // The gradient is centered on the view, so its colors run around the ring.
        arcPaint.setShader(new SweepGradient(w / 2f, h / 2f,
                new int[]{0xFF35E0C4, 0xFF4C8DFF, 0xFF35E0C4},
                new float[]{0f, 0.55f, 1f}));
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        // Stroke width scales with the view, at 7.5% of the width but never below 3px. A 48px view
        // gets 3.6px and a 32px view gets 3px. This overrides the width set in the constructor.
        float sw = Math.max(3f, w * 0.075f);
        trackPaint.setStrokeWidth(sw);
        arcPaint.setStrokeWidth(sw);
        // Big mode uses smaller text, 17% of the width instead of 30%.
        textPaint.setTextSize(w * (big ? 0.17f : 0.30f));

        // 底轨
        c.drawArc(oval, 0, 360, false, trackPaint);

        // The canvas is saved and restored, so the text drawn afterward is not rotated.
        c.save();
        c.rotate(-90, cx, cy); // 从正上方起扫

        if (indeterminate) {
            long now = System.currentTimeMillis();
            // The arc turns 0.28 degrees per millisecond, or 280 degrees per second, based on
            // elapsed wall time, so speed does not depend on frame rate. The first frame only
            // records the time.
            if (lastFrame > 0) spin += (now - lastFrame) * 0.28f;
            lastFrame = now;
            c.drawArc(oval, spin % 360, 70, false, arcPaint);
            // Requests the next frame, so the animation runs for as long as indeterminate stays
            // true.
            postInvalidateOnAnimation();
        } else if (done) {
            arcPaint.setAlpha(255);
            c.drawArc(oval, 0, 359.9f, false, arcPaint);
        } else if (percent > 0) {
            // For example, 25% sweeps 90 degrees, from the top round to the right side.
            float sweep = percent * 360f / 100f;
            c.drawArc(oval, 0, sweep, false, arcPaint);
        }
        c.restore();

        CharSequence s;
        if (done) s = "\u2713";
        else if (indeterminate) s = "\u00B7\u00B7\u00B7";
        else if (percent > 0) s = percent + "%";
        else s = "";
        if (!s.equals("")) {
            // The baseline sits 0.36 of the text size below cy, which roughly centers the glyphs
            // vertically.
            c.drawText(s.toString(), cx, cy + textPaint.getTextSize() * 0.36f, textPaint);
        }
    }
}
