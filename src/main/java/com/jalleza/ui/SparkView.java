/*
 * Keeps the 48 most recent speed samples and draws them as a filled line chart, with the newest at
 * the right edge. push shifts the buffer and records a sample, reset clears it, and both
 * invalidate. onDraw scales every point against the largest stored sample, so the peak always
 * reaches near the top.
 */
package com.jalleza.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 速度迷你折线（面积图），保留最近 N 个速度样本，最新的画在最右边。
 */
public class SparkView extends View {

    private static final int N = 48;
    /**
     * Index 0 holds the newest sample. size counts the filled slots, up to N.
     */
    private final float[] data = new float[N];
    private int size = 0;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path area = new Path();

    public SparkView(Context context) {
        this(context, null);
    }

    public SparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = context.getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.8f * d);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(0xFF35E0C4);
        dot.setColor(0xFF35E0C4);
    }

    /** 追加一个速度样本，内部自动裁剪并重绘 */
    public void push(float bytesPerSec) {
        // 整体后移一位，最新样本放在 0 号位，最旧的被挤掉
        System.arraycopy(data, 0, data, 1, N - 1);
        // Negative speeds are stored as 0.
        data[0] = Math.max(0, bytesPerSec);
        if (size < N) size++;
        invalidate();
    }

    public void reset() {
        for (int i = 0; i < N; i++) data[i] = 0;
        size = 0;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        line.setShader(new LinearGradient(0, 0, w, 0,
                new int[]{0xFF35E0C4, 0xFF4C8DFF}, null, Shader.TileMode.CLAMP));
        fill.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0x5535E0C4, 0x00080D15}, null, Shader.TileMode.CLAMP));
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // 以样本最大值归一化（至少为 1）
        float max = 1;
        // The floor of 1 avoids dividing by zero when all samples are 0. In that case the chart
        // lies flat on the base.
        for (int i = 0; i < size; i++) max = Math.max(max, data[i]);

        path.reset();
        area.reset();
        // 至少画两个点，避免单点退化
        int n = Math.max(size, 2);
        // For example, with w = 100 and one sample, n is 2 and step is 100: the newest point is at
        // x = 100 and a zero-valued point is at x = 0.
        float step = w / (float) (n - 1);
        // The base is 2px above the bottom and values scale over h - 8, so the largest sample
        // lands at y = 6.
        float base = h - 2f;

        for (int i = 0; i < n; i++) {
            float v = i < size ? data[i] : 0;
            float x = w - i * step;
            float y = base - (v / max) * (h - 8f);
            if (i == 0) {
                path.moveTo(x, y);
                area.moveTo(x, base);
                area.lineTo(x, y);
            } else {
                path.lineTo(x, y);
                area.lineTo(x, y);
            }
        }
        // Drops back to the base at the leftmost point and closes the shape, so the fill covers
        // the area under the line.
        area.lineTo(w - (n - 1) * step, base);
        area.close();

        c.drawPath(area, fill);
        c.drawPath(path, line);
        // 末端打一个点，标出最新样本
        if (size > 0) {
            // Uses the same height formula as the newest point of the line.
            float v = data[0] / max;
            float x = w - 1;
            float y = base - v * (h - 8f);
            dot.setAlpha(255);
            c.drawCircle(x, y, 3f, dot);
        }
    }
}
