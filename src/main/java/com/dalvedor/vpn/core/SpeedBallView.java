package com.dalvedor.vpn.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The floating speed ball: a solid circle showing the live download speed above the upload speed.
 * It is the root of R.layout.floating_window, and {@link FloatingWindowService} feeds it through
 * {@link #setSpeeds(long, long)} once a second.
 */
public class SpeedBallView extends View {
    private static final int COLOR_BALL = 0xE61B2240;
    /**
     * Text height as a fraction of the ball's diameter. At 58 dp the text is about 9 dp, so a
     * line such as "↓1023.5 KB" still fits across the ball.
     */
    private static final float TEXT_SIZE_RATIO = 0.16f;

    private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Bytes per second, as last passed to setSpeeds.
    private long recvSpeed;
    private long sendSpeed;

    public SpeedBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ballPaint.setColor(COLOR_BALL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * Redraws only when a value changed, so the one-second refresh costs nothing while idle.
     */
    public void setSpeeds(long recvSpeed, long sendSpeed) {
        if (this.recvSpeed == recvSpeed && this.sendSpeed == sendSpeed) {
            return;
        }
        this.recvSpeed = recvSpeed;
        this.sendSpeed = sendSpeed;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float diameter = Math.min(getWidth(), getHeight());
        canvas.drawCircle(cx, cy, diameter / 2f, ballPaint);

        textPaint.setTextSize(diameter * TEXT_SIZE_RATIO);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        // The two lines are centred as a block: download above the centre, upload below it.
        float downBaseline = cy - fm.descent;
        float upBaseline = downBaseline + lineHeight;
        textPaint.setColor(FloatingWindowService.COLOR_DOWN);
        canvas.drawText("↓" + FloatingWindowService.formatBytes(recvSpeed), cx, downBaseline, textPaint);
        textPaint.setColor(FloatingWindowService.COLOR_UP);
        canvas.drawText("↑" + FloatingWindowService.formatBytes(sendSpeed), cx, upBaseline, textPaint);
    }
}
