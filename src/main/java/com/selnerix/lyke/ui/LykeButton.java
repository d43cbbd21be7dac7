/*
 * A touch-feedback image button: a press scales the view down to 60% in both axes, and release or
 * cancel scales it back to full size with an overshoot. All touch handling happens here, so the
 * release path is also what fires the click listener, while a cancelled gesture only restores the
 * size.
 */
package com.selnerix.lyke.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

public class LykeButton extends ImageButton {

    public LykeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LykeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LykeButton(Context context) {
        super(context);
    }
    
    /**
     * This four-argument form only exists from Lollipop on, hence the annotation; every
     * constructor just forwards to ImageButton.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LykeButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * The superclass is never called, so clicks reach listeners only through callOnClick below.
     * Only down, up and cancel are consumed; every other action returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateActionDown();
                break;
            case MotionEvent.ACTION_UP:
                animateActionUp();
                // Runs after the scale-up has started, so the click listener sees the button
                // already returning to full size; a cancel never clicks.
                callOnClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                animateActionUp();
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    private void animateActionDown() {
        // Given a single value, each animator starts from the current scale, so a press during a
        // running scale-up shrinks from wherever it is rather than jumping back to 1 first.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(this, "scaleX", 0.6f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(this, "scaleY", 0.6f);

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.play(scaleDownX).with(scaleDownY);

        scaleDown.setInterpolator(new DecelerateInterpolator());
        // A duration set on the AnimatorSet is applied to both children, keeping X and Y in step
        // over 100 ms.
        scaleDown.setDuration(100);


        scaleDown.start();
    }

    private void animateActionUp() {
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(this, "scaleX", 1f);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(this, "scaleY", 1f);

        AnimatorSet scaleUp = new AnimatorSet();
        scaleUp.play(scaleUpX).with(scaleUpY);
        // Tension 2 makes the scale pass beyond 1 and settle back, giving the spring-back within
        // the same 100 ms.
        scaleUp.setInterpolator(new OvershootInterpolator(2));
        scaleUp.setDuration(100);
        scaleUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        scaleUp.start();
    }
}
