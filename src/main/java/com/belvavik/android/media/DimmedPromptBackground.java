/*
 * Draws a black dimming layer over the whole display, under the library's circular prompt
 * background. prepare sizes the dim rectangle from the system display metrics once the parent has
 * prepared. update scales the layer's alpha with the prompt's fade. draw paints the dim layer
 * before calling the parent, so the parent's drawing lands on top of it.
 */
package com.belvavik.android.media;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import uk.co.samuelwall.materialtaptargetprompt.extras.PromptOptions;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.CirclePromptBackground;

public class DimmedPromptBackground extends CirclePromptBackground {
    /**
     * Stays empty (0,0,0,0) until prepare runs, so draw paints nothing visible before then.
     */
    private RectF dimBounds = new RectF();
    private Paint dimPaint = new Paint();

    public DimmedPromptBackground() {
        dimPaint.setColor(Color.BLACK);
    }

    @Override
    public void prepare(PromptOptions promptOptions, boolean clipToBounds, Rect screenBounds) {
        super.prepare(promptOptions, clipToBounds, screenBounds);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        dimBounds.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    public void update(PromptOptions promptOptions, float revealModifier, float alphaModifier) {
        super.update(promptOptions, revealModifier, alphaModifier);
        // Alpha peaks at 200 of 255: an alphaModifier of 1 gives 200, and 0.5 gives 100.
        dimPaint.setAlpha((int)(200*alphaModifier));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(dimBounds, dimPaint);
        super.draw(canvas);
    }
}
