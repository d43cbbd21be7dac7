/*
 * Animates a pulsing circle with rings that spread out from it. startAnimation scales the circle
 * container from 0 up to 1.5, then loops between 1.5 and 1. Each time the circle reaches 1.5, a
 * new ring view is added to the wave container, grows to radius while it fades, and removes itself
 * when done. stopAnimation detaches the loop's listeners, cancels the loop, and plays a
 * shrink-and-fade exit that reports to the caller's listener. The animating flag keeps start and
 * stop from overlapping. The colour and radius must be set before rings are created, because each
 * ring reads them.
 */
package com.selnerix.lyke.ui_elements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.R;

import java.util.HashMap;
import java.util.Map;

public class RadioWavesView extends FrameLayout {

    /**
     * The radius the rings grow to; each ring also measures itself as a square of twice this size,
     * so at the default 0 the rings have no size.
     */
    private int radius = 0;
    private Point center;

    private int color;

    /**
     * In density-independent units, multiplied by LykeApplication.SCREEN_DENSITY: at a density of
     * 2 the ring outline is 10 pixels wide.
     */
    private static final int STROKE_WIDTH = 5;
    private static final int MAX_ALPHA = 255;

    private ViewGroup waveContainer, circleContainer, root;

    private Interpolator circleInterpolator = new DecelerateInterpolator();
    private Interpolator waveInterpolator = new DecelerateInterpolator();

    private long circleAnimationDuration = 1000;
    private long waveAnimationDuration = 5000;

    /**
     * Written when a ring's animator starts and cleared when it ends, so it holds only the rings
     * still running.
     */
    private Map<Animator, View> animationToWave = new HashMap<>();

    /**
     * show grows the circle from 0, circleUp and circleDown alternate in the loop, and hide is the
     * exit set built by stopAnimation.
     */
    private AnimatorSet circleUp, circleDown, show, hide;

    /**
     * Set from startAnimation until stopAnimation; it blocks a second start and tells
     * onDetachedFromWindow whether a stop is needed.
     */
    private boolean animating = false;

    public RadioWavesView(Context context) {
        super(context);
        init(context);
    }

    public RadioWavesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RadioWavesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        View v = LayoutInflater.from(context).inflate(R.layout.layout_radio_waves, null, false);
        addView(v);

        waveContainer = (ViewGroup) v.findViewById(R.id.waves_container);
        circleContainer = (ViewGroup) v.findViewById(R.id.text_container);
        root = (ViewGroup) v.findViewById(R.id.root);

    }

    public void startAnimation() {
        if(!animating) {
            animating = true;
            // circle animation
            if(hide!=null)
            {
                hide.removeAllListeners();
                if(hide.isRunning())
                    hide.cancel();
            }
            circleContainer.setScaleX(0);
            circleContainer.setScaleY(0);
            // The three sets are rebuilt on each start, so the duration and interpolator setters
            // take effect from the next start; show always lasts 500 ms.
            show = getCircleAnimation(0, 1.5f, 500);
            circleUp = getCircleAnimation(1, 1.5f, circleAnimationDuration);
            circleDown = getCircleAnimation(1.5f, 1, circleAnimationDuration);
            // show and circleUp end the same way: the circle starts shrinking and a ring is
            // launched. With the default 1000 ms circle steps, rings start at 500 ms, then every
            // 2000 ms, and with 5000 ms rings up to three run at once.
            show.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    circleDown.start();
                    startNewWave(waveAnimationDuration);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            circleUp.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    circleDown.start();
                    startNewWave(waveAnimationDuration);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Ending circleDown restarts circleUp, which closes the loop; only stripping these
            // listeners ends it.
            circleDown.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    circleUp.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Restores the opacity that a previous hide faded to 0.
            waveContainer.setAlpha(1);
            waveContainer.setVisibility(VISIBLE);
            show.start();
        }
    }

    private AnimatorSet getCircleAnimation(float from, float to, long duration)
    {
        ObjectAnimator circleScaleX = ObjectAnimator.ofFloat(circleContainer, "scaleX", from, to);
        ObjectAnimator circleScaleY = ObjectAnimator.ofFloat(circleContainer, "scaleY", from, to);
        circleScaleX.setDuration(duration);
        circleScaleY.setDuration(duration);
        AnimatorSet circleAnimation = new AnimatorSet();
        circleAnimation.play(circleScaleX).with(circleScaleY);
        circleAnimation.setInterpolator(circleInterpolator);
        return circleAnimation;
    }

    private void startNewWave(long duration){
        final RadioWave radioWave = new RadioWave(getContext());
        // getWidth ignores scale, so a ring starts at the radius the circle has at scale 1, inside
        // the circle while it is at 1.5.
        radioWave.setStartRadius(circleContainer.getWidth() / 2);
        waveContainer.addView(radioWave);

        ValueAnimator waveAnimation = new ValueAnimator();
        waveAnimation.setRepeatCount(0);
        waveAnimation.setFloatValues(0.0f, 1.0f);
        waveAnimation.setDuration(duration);
        waveAnimation.setEvaluator(new FloatEvaluator());
        waveAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = animation.getAnimatedFraction();
                radioWave.setFraction(value);
                radioWave.invalidate();
            }
        });
        waveAnimation.setInterpolator(waveInterpolator);
        waveAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Rings are built invisible and appear only once their animator runs.
                radioWave.setVisibility(VISIBLE);
                animationToWave.put(animation, radioWave);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator also reports its end, so the ring is removed in that case
                // too.
                if(radioWave!=null)
                    waveContainer.removeView(radioWave);
                animationToWave.remove(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        waveAnimation.start();
    }

    /**
     * Cancelling an animator still calls its end listeners, so they are removed first; otherwise
     * cancelling circleDown would start circleUp again.
     */
    public void stopAnimation(Animator.AnimatorListener listener)
    {
        if(show!=null)
        {
            show.removeAllListeners();
            if(show.isRunning())
                show.cancel();
        }
        if(circleDown!=null)
        {
            circleDown.removeAllListeners();
            if(circleDown.isRunning())
                circleDown.cancel();
        }
        if(circleUp!=null)
        {
            circleUp.removeAllListeners();
            if(circleUp.isRunning())
                circleUp.cancel();
        }
        // Shrinks from the current scale to avoid a jump: a circle at 1.2 goes to 0 in 500 ms.
        // Rings that are still running are not cancelled and finish under the fading container.
        AnimatorSet shrinkCircle = getCircleAnimation(circleContainer.getScaleX(), 0f, 500);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(waveContainer, "alpha", 0);
        fadeOut.setDuration(500);
        hide = new AnimatorSet();
        hide.play(fadeOut).with(shrinkCircle);
        hide.addListener(listener);
        hide.start();
        // Cleared at once, before the exit ends, so startAnimation can be called during the exit
        // and will cancel it.
        animating=false;
    }

    /**
     * The loop restarts itself, so it is stopped when the view leaves its window, as when its
     * screen is closed while the waves run.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // No caller is waiting here, so an empty listener is passed.
        if(animating)
            stopAnimation(new AnimatorListenerAdapter() {
            });
    }

    public void setRadius(int radius)
    {
        this.radius = radius;
    }

    /**
     * Each ring's onSizeChanged replaces this shared field with the ring's own middle, so a value
     * set here lasts only until the first ring is laid out.
     */
    public void setCenter(Point center)
    {
        this.center = center;
    }

    /**
     * A square view that draws a filled circle and its outline at the same radius, startRadius
     * plus (radius − startRadius) × fraction. With startRadius 40, radius 200 and fraction 0.5,
     * both circles are drawn at 120. The outline alpha is 127 and the fill alpha is 63.
     */
    private class RadioWave extends View{
        private Paint paintStroke;
        private Paint paintFill;
        private float strokeWidth;
        private float fraction = 0.0f;
        private float startRadius = 0.0f;

        public RadioWave(Context context) {
            super(context);
            paintStroke = new Paint();
            // The colour is read only here, so setColor affects only rings created after it.
            paintStroke.setColor(color);
            paintStroke.setStyle(Paint.Style.STROKE);
            paintStroke.setStrokeWidth((STROKE_WIDTH * LykeApplication.SCREEN_DENSITY));
            paintFill = new Paint();
            paintFill.setColor(color);
            paintFill.setStyle(Paint.Style.FILL_AND_STROKE);
            paintStroke.setStrokeWidth((STROKE_WIDTH * LykeApplication.SCREEN_DENSITY));
            paintFill.setStrokeWidth((STROKE_WIDTH * LykeApplication.SCREEN_DENSITY));
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            center = new Point(w/2, h/2);
        }

        @Override
        public void onDraw(Canvas c) {
            paintFill.setAlpha(((int)((1.0f - fraction) * MAX_ALPHA))/2);
            paintStroke.setAlpha((int)((1.0f - fraction) * MAX_ALPHA));
            c.drawCircle(center.x, center.y, (radius-startRadius)*fraction+startRadius, paintFill);
            c.drawCircle(center.x, center.y, (radius-startRadius)*fraction+startRadius, paintStroke);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's size limits and always asks for a square with sides of twice
            // the radius.
            setMeasuredDimension(radius*2, radius*2);
        }


        public float getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public Paint getPaintStroke() {
            return paintStroke;
        }

        public void setPaintStroke(Paint paintStroke) {
            this.paintStroke = paintStroke;
        }

        public Paint getPaintFill() {
            return paintFill;
        }

        public void setPaintFill(Paint paintFill) {
            this.paintFill = paintFill;
        }

        public float getFraction() {
            return fraction;
        }

        public void setFraction(float fraction) {
            this.fraction = fraction;
        }

        public float getStartRadius() {
            return startRadius;
        }

        public void setStartRadius(float startRadius) {
            this.startRadius = startRadius;
        }
    }

    /**
     * Rings already on screen keep their old colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleInterpolator(Interpolator circleInterpolator) {
        this.circleInterpolator = circleInterpolator;
    }

    /**
     * Used only when startAnimation builds the loop sets, so a change applies from the next start.
     */
    public void setCircleAnimationDuration(long circleAnimationDuration) {
        this.circleAnimationDuration = circleAnimationDuration;
    }

    /**
     * Read each time a ring is launched, so a change applies from the next ring, even during a
     * running loop.
     */
    public void setWaveAnimationDuration(long waveAnimationDuration) {
        this.waveAnimationDuration = waveAnimationDuration;
    }
}
