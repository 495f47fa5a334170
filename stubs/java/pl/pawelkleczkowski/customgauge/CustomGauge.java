// Stand-in for the CustomGauge library's view (not served): a 270-degree arc gauge for values 0..100;
// a grey track with the value's share drawn over it. setValue stores the value and redraws.
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a 270-degree arc gauge for values 0 to 100, with the value's share in green over a grey
 * track. This stub reads none of the gauge's XML attributes, so the angles, value range, stroke
 * width and colours are fixed, whereas the library's view takes them from the layout.
 */
public class CustomGauge extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final int START_VALUE = 0;
    private static final int END_VALUE = 100;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int value;

    public CustomGauge(Context context) {
        this(context, null);
    }

    public CustomGauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomGauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = 8f * getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[] {track, arc}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(stroke);
            p.setStrokeCap(Paint.Cap.ROUND);
        }
        track.setColor(Color.parseColor("#E0E0E0"));
        arc.setColor(Color.parseColor("#4CAF50"));
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = track.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, track);
        int clamped = Math.max(START_VALUE, Math.min(END_VALUE, value));
        float sweep = SWEEP_ANGLE * (clamped - START_VALUE) / (END_VALUE - START_VALUE);
        if (sweep > 0f) {
            canvas.drawArc(bounds, START_ANGLE, sweep, false, arc);
        }
    }
}
