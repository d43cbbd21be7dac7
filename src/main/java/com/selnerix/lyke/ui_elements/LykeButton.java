/*
 * An image button that shrinks to 60% of its size when pressed and springs back with an overshoot
 * when released or cancelled. onTouchEvent sends each press phase to one of two animation builders
 * and fires the click itself on release. Each builder makes a fresh AnimatorSet on scaleX and
 * scaleY and names only the end value, so each animation starts from whatever scale the view has
 * at that moment. A quick second press therefore shrinks from mid-bounce rather than from full
 * size.
 */
package com.selnerix.lyke.ui_elements;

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

    public LykeButton(Context context) {
        super(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LykeButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public LykeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LykeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only DOWN, UP and CANCEL are consumed. Returning true on DOWN is what keeps later events of the
     * gesture coming to this view. ImageButton's own touch handling never runs, so the click is
     * fired here directly.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ate = true;
        // getAction keeps any pointer index bits, so secondary-pointer and move events reach
        // default and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateActionDown();
                break;
            case MotionEvent.ACTION_UP:
                animateActionUp();
                // The click fires on any UP, wherever the finger is lifted, because no bounds
                // check is made.
                callOnClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: spring back without a click.
                animateActionUp();
                break;
            default:
                ate = false;
        }
        return ate;
    }

    private void animateActionDown() {
        // With only a target value, each animator runs from the current scale to 0.6 over 100 ms,
        // slowing as it nears the end.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(this, "scaleX", 0.6f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(this, "scaleY", 0.6f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(pulseX).with(pulseY);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(100);
        animatorSet.start();
    }

    private void animateActionUp() {
        // Always returns to exactly 1, so a cancelled press leaves no residual shrink.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(this, "scaleX", 1f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(this, "scaleY", 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(pulseX).with(pulseY);
        // A tension of 2 carries the scale a little past 1 before it settles, which gives the
        // spring-back look.
        animatorSet.setInterpolator(new OvershootInterpolator(2));
        animatorSet.setDuration(100);
        animatorSet.addListener(new Animator.AnimatorListener() {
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
        animatorSet.start();
    }
}
