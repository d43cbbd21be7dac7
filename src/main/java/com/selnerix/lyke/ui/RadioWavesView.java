/*
 * A pulsing view: a circle container scales in, then breathes between 1 and 1.5 times its size,
 * while rings expand from the circle's edge out to a set radius and fade. startAnimation builds
 * three scale animations that chain through their end listeners (show, then down, up, down and so
 * on), and each end of show or up spawns a new wave view in the wave container. stopAnimation
 * strips those listeners so the chain halts, then fades the waves and shrinks the circle to zero.
 * The animating flag keeps the chain from starting twice. Radius, center and color are fields of
 * the outer view shared by every wave.
 */
package com.selnerix.lyke.ui;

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

    private static final int MAX_ALPHA = 255;
    private static final int STROKE_WIDTH = 5;

    private Interpolator circleInterpolator = new DecelerateInterpolator();
    private Interpolator waveInterpolator = new DecelerateInterpolator();

    private long circleAnimationDuration = 1000;
    private long waveAnimationDuration = 5000;
    private int radius = 0;
    private int color;
    /**
     * Every wave draws around this point; it can come from setCenter, and it is also overwritten
     * whenever any wave's size changes.
     */
    private Point center;

    private AnimatorSet hide;
    private AnimatorSet circleUp;
    private AnimatorSet circleDown;
    private AnimatorSet circleShow;

    /**
     * Holds each running wave's animator and view from its start to its end.
     */
    private Map<Animator, View> animationToWave = new HashMap<>();
    private boolean animating = false;

    private ViewGroup root;

    private ViewGroup waveContainer;
    private ViewGroup circleContainer;

    /**
     * One expanding ring whose radius and alpha both come from fraction, which its animator moves
     * from 0 to 1. Paint colours are fixed at construction, so a later setColor affects only waves
     * created after it.
     */
    private class RadioWave extends View {
        private float strokeWidth;
        private Paint paintStroke;
        private Paint paintFill;
        private float fraction;
        private float startRadius;

        public RadioWave(Context context) {
            super(context);
            this.paintStroke = new Paint();
            this.fraction = 0.0f;
            this.startRadius = 0f;
            this.paintStroke.setColor(color);
            this.paintStroke.setStyle(Paint.Style.STROKE);
            this.paintStroke.setStrokeWidth(LykeApplication.SCREEN_DENSITY * STROKE_WIDTH);

            this.paintFill = new Paint();
            this.paintFill.setColor(color);
            this.paintFill.setStyle(Paint.Style.FILL_AND_STROKE);

            this.paintStroke.setStrokeWidth(LykeApplication.SCREEN_DENSITY * STROKE_WIDTH);
            this.paintFill.setStrokeWidth(LykeApplication.SCREEN_DENSITY * STROKE_WIDTH);
            // Stays hidden until its animator starts, so the ring is not drawn before the first
            // animated frame.
            this.setVisibility(INVISIBLE);
        }

        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Writes the outer view's shared center, so after layout every wave draws around the
            // middle of its own radius*2 box.
            center = new Point(w / 2, h / 2);
        }

        @Override
        public void onDraw(Canvas c) {
                // Example: at fraction 0.5 the stroke gets (int) 127.5 = 127 and the fill 127 / 2
                // = 63, so the fill is always about half as opaque as the outline.
                paintFill.setAlpha((int) ((1-fraction) * MAX_ALPHA) / 2);
                paintStroke.setAlpha((int) ((1 - fraction) * MAX_ALPHA));
                // The ring moves from startRadius to radius; with startRadius 40 and radius 100,
                // fraction 0.5 gives 40 + 60 * 0.5 = 70.
                c.drawCircle(center.x, center.y, ((radius-startRadius) * fraction) + startRadius, paintFill);
                c.drawCircle(center.x, center.y, ((radius-startRadius) * fraction) + startRadius, paintStroke);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measure specs are ignored: the box is always exactly the full circle's diameter, and
            // 0 by 0 until setRadius is called.
            setMeasuredDimension(radius * 2, radius * 2);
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

    public RadioWavesView(Context context) {
        super(context);
        init(context);
    }

    public RadioWavesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RadioWavesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflated without a parent and then added, so this FrameLayout becomes its parent; the
        // containers are looked up once here and used by every later animation.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_radio_waves, null, false);
        addView(v);
        this.waveContainer = (ViewGroup) v.findViewById(R.id.radiowave_container);
        this.circleContainer = (ViewGroup) v.findViewById(R.id.circle_container);
        this.root = (ViewGroup) v.findViewById(R.id.root);
    }

    public void startAnimation() {
        if (!this.animating) {
            this.animating = true;
            // Listeners are removed before the cancel so that stopping a fade still in progress
            // does not call the end listener its caller passed to stopAnimation.
            if (this.hide != null) {
                this.hide.removeAllListeners();
                if (this.hide.isRunning()) {
                    this.hide.cancel();
                }
            }

            this.circleContainer.setScaleX(0f);
            this.circleContainer.setScaleY(0f);

            // Show grows from 0 to 1.5 in 500 ms; up and down then alternate between 1 and 1.5 at
            // circleAnimationDuration each, so at the default 1000 ms one full breath takes 2000
            // ms.
            this.circleShow = getCircleAnimation(0f, 1.5f, 500);
            this.circleUp = getCircleAnimation(1f, 1.5f, this.circleAnimationDuration);
            this.circleDown = getCircleAnimation(1.5f, 1f, this.circleAnimationDuration);

            this.circleShow.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    circleDown.start();
                    // A wave starts each time the circle begins shrinking from 1.5. With the
                    // defaults a 5000 ms wave overlaps the next two: waves start at 0.5 s, 2.5 s
                    // and 4.5 s, so three are on screen at 5 s.
                    startNewWave(waveAnimationDuration);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            this.circleUp.addListener(new Animator.AnimatorListener() {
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

            this.circleDown.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Closes the loop: down restarts up, and up restarts down and adds a wave, so
                    // the cycle runs until stopAnimation removes these listeners.
                    circleUp.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // Undoes the fade left by an earlier stopAnimation, which ends with the wave container
            // at alpha 0.
            waveContainer.setAlpha(1);
            waveContainer.setVisibility(VISIBLE);
            this.circleShow.start();
        }
    }

    /**
     * Builds a paired X/Y scale on the circle container; the duration is set on each child, and
     * the interpolator is set on the set, which applies it to both.
     */
    private AnimatorSet getCircleAnimation(float from, float to, long duration) {
        ObjectAnimator circleScaleX = ObjectAnimator.ofFloat(circleContainer, "scaleX", from, to);
        ObjectAnimator circleScaleY = ObjectAnimator.ofFloat(circleContainer, "scaleY", from, to);
        circleScaleX.setDuration(duration);
        circleScaleY.setDuration(duration);

        AnimatorSet circleAnimation = new AnimatorSet();
        circleAnimation.play(circleScaleX).with(circleScaleY);
        circleAnimation.setInterpolator(this.circleInterpolator);

        return circleAnimation;
    }

    private void startNewWave(final long duration) {
        final RadioWave radioWave = new RadioWave(getContext());
        // Uses the layout width, which scaling does not change, so every ring starts at the
        // circle's unscaled edge whatever scale the circle currently has.
        radioWave.setStartRadius(circleContainer.getWidth() / 2);
        waveContainer.addView(radioWave);
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setRepeatCount(0);
        valueAnimator.setFloatValues(0f, 1f);
        valueAnimator.setDuration(duration);
        valueAnimator.setEvaluator(new FloatEvaluator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated fraction already has waveInterpolator applied, so with the default
                // decelerating curve rings slow down as they near full radius.
                float f = valueAnimator.getAnimatedFraction();
                radioWave.setFraction(f);
                radioWave.invalidate();
            }
        });

        valueAnimator.setInterpolator(this.waveInterpolator);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                radioWave.setVisibility(VISIBLE);
                animationToWave.put(animation, radioWave);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (radioWave != null) {
                    // Each wave removes its own view when done, so the container holds only waves
                    // still running.
                    waveContainer.removeView(radioWave);
                }
                animationToWave.remove(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    public void stopAnimation(final Animator.AnimatorListener onEndListener) {
        // Listeners are removed before each cancel because cancelling ends the set, and its end
        // listener would otherwise start the next step of the loop.
        if (this.circleShow != null) {
            this.circleShow.removeAllListeners();
            if (this.circleShow.isRunning()) {
                this.circleShow.cancel();
            }
        }
        if (this.circleDown != null) {
            this.circleDown.removeAllListeners();
            if (this.circleDown.isRunning()) {
                this.circleDown.cancel();
            }
        }
        if (this.circleUp != null) {
            this.circleUp.removeAllListeners();
            if (this.circleUp.isRunning()) {
                this.circleUp.cancel();
            }
        }

        // Shrinks from whatever scale the breathing loop had reached, over 500 ms, in parallel
        // with the 500 ms wave fade.
        AnimatorSet shrinkCircle = getCircleAnimation(this.circleContainer.getScaleX(), 0, 500);

        ObjectAnimator animWaves = ObjectAnimator.ofFloat(this.waveContainer, "alpha", 0f);
        animWaves.setDuration(500);
        this.hide = new AnimatorSet();
        this.hide.play(animWaves).with(shrinkCircle);
        // The caller's listener hears when both fade and shrink are done; running waves are not
        // cancelled and keep expanding under the fading container.
        this.hide.addListener(onEndListener);
        this.hide.start();

        // Cleared at once rather than when hide ends, so startAnimation may be called during the
        // fade, and it will cancel that fade.
        this.animating = false;
    }

    /**
     * The loop restarts itself, so it is stopped when the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.animating) {
            stopAnimation(new AnimatorListenerAdapter() {
            });
        }
    }

    /**
     * Each wave reads this when it measures and on every draw.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCircleInterpolator(Interpolator circleInterpolator) {
        this.circleInterpolator = circleInterpolator;
    }

    public void setCircleAnimationDuration(long circleAnimationDuration) {
        this.circleAnimationDuration = circleAnimationDuration;
    }

    public void setWaveAnimationDuration(long waveAnimationDuration) {
        this.waveAnimationDuration = waveAnimationDuration;
    }
}
