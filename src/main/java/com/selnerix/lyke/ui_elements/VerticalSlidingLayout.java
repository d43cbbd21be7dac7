/*
 * A bottom-anchored panel that moves between a hidden position at hiddenY plus hiddenYOffset and a
 * shown position with its bottom edge at hiddenY, by animation or by a vertical finger drag. The
 * show, hide and toggle calls, touch release and height changes all go through doAction, which
 * sets the target position, alpha and state, then either starts an AnimatorSet or snaps there at
 * once. completeSliding applies the target values and the final state, and stopSliding clears the
 * in-flight action. Touch handling first waits for vertical movement past the slop, then moves Y
 * directly, and on release picks show or hide by fling or by how far the panel is up.
 */
package com.selnerix.lyke.ui_elements;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.selnerix.lyke.LykeApplication;

import java.util.ArrayList;

/**
 * Frame layout that slides up from the bottom of its parent to be shown and slides back down to be
 * hidden, fading in and out on the way unless setAnimateAlpha(false). It can be dragged vertically
 * by the user.
 */
public class VerticalSlidingLayout extends FrameLayout {

    /**
     * Floor for any slide duration; calculateSlidingDuration never returns less, and
     * setSlidingDuration rejects smaller values.
     */
    private static final int SLIDING_DURATION_MIN = 200;
    /**
     * Minimum total drag, in density-independent units, for a release to count as a fling; scaled
     * to pixels on attach.
     */
    private static final int MIN_DISTANCE_FOR_FLING = 25;
    private static final int INVALID_POINTER = -1;

    private enum Action {SHOW, HIDE}
    public enum State {HIDING, HIDDEN, SHOWING, SHOWN}

    private final Point layoutSize = new Point();
    /**
     * Id of the pointer that drives the drag, or INVALID_POINTER when none is tracked or the id is
     * missing from the current event.
     */
    protected int activePointerId = INVALID_POINTER;
    /**
     * Top Y of the hidden position before hiddenYOffset is added; the shown position puts the
     * bottom edge here.
     */
    private int hiddenY;
    private boolean initialized = false;
    private boolean gesturesEnabled = true;
    private State currentState = State.HIDDEN;
    private int slidingDuration = 500;
    // quintic ease-out
    private Interpolator interpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // Worked value: t = 0.5 gives f = -0.5, f^5 = -0.03125, so the result is 0.96875,
            // meaning most of the travel happens early.
            float f = t - 1.0f;
            return f * f * f * f * f + 1.0f;
        }
    };
    private VerticalSlidingLayoutListener listener;
    private Animator currentAnimation;
    private boolean animateOnResize = true;
    /**
     * Height seen at the previous layout pass, so only real height changes trigger a re-show.
     */
    private int lastHeight;
    private OnLayoutChangeListener layoutChangeListener;

    private boolean sliding = false;
    private float initialMotionY;
    private float lastMotionY;
    private float lastMotionX;
    private boolean isUnableToDrag;
    private boolean isBeingDragged = false;
    protected VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumVelocity, maximumVelocity;
    private float flingDistance;
    private State targetState = State.HIDDEN;
    private float targetX, targetY;
    private float targetAlpha;
    /**
     * The action being carried out; doAction ignores a repeat of the same action until stopSliding
     * resets this to null.
     */
    private Action currentAction;
    private boolean allowStopSliding = true;
    private boolean autoLayout = true;
    private boolean animateAlpha = true;
    private int hiddenYOffset = 0;

    public VerticalSlidingLayout(Context context) {
        super(context);
    }

    public VerticalSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSlidingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final View parentView = (View) getParent();

        // The previous attach's listener goes, so each attach leaves exactly one.
        removeOnLayoutChangeListener(layoutChangeListener);
        addOnLayoutChangeListener(layoutChangeListener = new OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                          int oldRight, int oldBottom) {
            if (lastHeight != v.getHeight()) {
                // Layout height has changed since the last layout.
                lastHeight = v.getHeight();
                // While shown, re-running SHOW moves the top to hiddenY minus the new height,
                // keeping the bottom edge at hiddenY.
                if (currentState == State.SHOWN) {
                    if (animateOnResize) {
                        doAction(Action.SHOW, true, 0);
                    } else
                        doAction(Action.SHOW, false, 0);
                }
            }
        }});

        // can't get a size on the layout until attached to a layout and the global layout listener has
        // been run, so lets do this here. Without autoLayout the owner positions the layout itself.
        final VerticalSlidingLayout layout = this;
        ViewTreeObserver vto = parentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, and initialized keeps the
                // measurement from being redone on later attaches.
                parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!initialized && autoLayout) {
                    layoutSize.y = parentView.getHeight();
                    layoutSize.x = parentView.getWidth();
                    hiddenY = layoutSize.y;
                    layout.setY(hiddenY + hiddenYOffset);
                    initialized = true;
                }
            }
        });
        // A layout attached while hidden starts at the hidden position and, when alpha animation
        // is on, fully transparent.
        if (currentState == State.HIDDEN) {
            if (animateAlpha) {
                this.setAlpha(0f);
            }
            if (autoLayout) {
                this.setY(hiddenY + hiddenYOffset);
            }
        }

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // The paging slop is used as the threshold before a vertical drag starts.
        touchSlop = configuration.getScaledPagingTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // For example, a density of 2 makes the fling distance 50 pixels.
        flingDistance = MIN_DISTANCE_FOR_FLING * LykeApplication.SCREEN_DENSITY;
    }

    /**
     * Velocity is passed on to calculateSlidingDuration; 0 means the duration comes from the
     * distance alone.
     */
    private void doAction(Action action, boolean smooth, float velocity) {
        if (currentAction != action) {
            currentAction = action;
            switch (action) {
                case SHOW:
                    targetAlpha = 1.f;
                    targetX = this.getX();
                    // Worked example: hiddenY 1920 and height 800 give 1120; a height of 2000
                    // gives 0, so the top never goes above the parent. hiddenYOffset is not
                    // applied here.
                    targetY = Math.max(hiddenY - getHeight(), 0);
                    targetState = State.SHOWN;
                    setCurrentState(State.SHOWING);
                    break;
                case HIDE:
                    // With animateAlpha off the target alpha stays 1, so hiding only moves the
                    // layout.
                    targetAlpha = animateAlpha ? 0.f : 1.f;
                    targetX = this.getX();
                    targetY = hiddenY + hiddenYOffset;
                    targetState = State.HIDDEN;
                    setCurrentState(State.HIDING);
                    break;
            }

            if (currentState != targetState || targetX != getX() || targetY != getY()) {
                sliding = true;
                if (smooth) {

                    int slidingDuration = calculateSlidingDuration(velocity);

                    // stop current animation
                    if (currentAnimation != null && currentAnimation.isRunning()) {
                        // Listeners are removed before cancel because cancelling an Animator also
                        // delivers onAnimationEnd, which would otherwise run completeSliding with
                        // the new targets.
                        currentAnimation.removeAllListeners();
                        currentAnimation.cancel();
                    }
                    // start animation
                    currentAnimation = getSlideAnimation(targetX, targetY, targetAlpha,
                            interpolator, slidingDuration);
                    currentAnimation.start();
                } else {
                    // not smooth, complete slide now
                    completeSliding();
                }
            }
        }
    }

    /**
     * Called when a slide animation ends or when a non-smooth action runs; it snaps to the exact
     * targets so the final state never depends on interpolation rounding.
     */
    private void completeSliding() {
        this.setX(targetX);
        this.setY(targetY);
        this.setAlpha(targetAlpha);

        setCurrentState(targetState);

        stopSliding();
    }

    /**
     * Also called on touch down, which freezes the layout wherever the animation left it;
     * currentState stays SHOWING or HIDING until the release picks a new action.
     */
    private void stopSliding() {
        if (sliding) {
            if (currentAnimation != null) {
                currentAnimation.removeAllListeners();
                if (currentAnimation.isRunning()) {
                    currentAnimation.cancel();
                }
            }
            currentAction = null;
        }
        sliding = false;
    }

    /**
     * Worked example: 600 px to travel at 3000 px/s gives 200 ms. With zero velocity, 400 px on an
     * 800 px tall layout gives half of slidingDuration, 250 ms at the default 500. Both are then
     * clamped between 200 and slidingDuration.
     */
    private int calculateSlidingDuration(float velocity) {
        // velocity should be px/seconds, where px should account for density
        int slidingDuration = 0;
        float distance = targetY - getY();
        float absVelocity = Math.abs(velocity);
        if (absVelocity > 0) {
            slidingDuration = Math.round(1000 * Math.abs(distance / absVelocity));
        } else {
            float pageDelta = Math.abs(distance) / getHeight();
            slidingDuration = (int) (pageDelta * this.slidingDuration);
        }

        // clamp down the duration
        return Math.max(Math.min(slidingDuration, this.slidingDuration), SLIDING_DURATION_MIN);
    }

    /**
     * Returning false when gestures are disabled lets the touch pass to views beneath; otherwise
     * every event is consumed except a MOVE that determineDrag has marked unable to drag.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (!gesturesEnabled) {
            return false;
        }
        // With allowStopSliding false an in-flight slide cannot be interrupted by touch.
        if (sliding && !allowStopSliding) {
            // consume this touch event since we can't do anything with it.
            return true;
        }

        // Since we have received a touch event, we should adjust based on how the view has been moved
        ev.offsetLocation(getX(), getY());

        final int action = ev.getAction();

        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            // A new touch stops any slide so the finger takes over from the current position.
            case MotionEvent.ACTION_DOWN: {
                // If user interacts with screen, we will stopSliding and process this movement
                stopSliding();
                final int index = ev.getActionIndex();
                activePointerId = ev.getPointerId(index);
                final float y = ev.getY();
                initialMotionY = lastMotionY = y;
                lastMotionX = ev.getX();
                break;
            }

            // A second finger becomes the active pointer; movement is measured from its position
            // onward.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = ev.getActionIndex();
                final float y = ev.getY(index);
                lastMotionY = y;
                activePointerId = ev.getPointerId(index);
                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged) {
                    // The drag starts only once determineDrag sees enough vertical movement, so
                    // small or sideways touches move nothing.
                    determineDrag(ev);
                    if (isUnableToDrag) {
                        return false;
                    }
                }

                if (isBeingDragged) {
                    final int pointerIndex = getPointerIndex(ev, activePointerId);
                    // getPointerIndex has reset activePointerId if the id was not in this event,
                    // so this check also covers a missing index.
                    if (activePointerId == INVALID_POINTER) {
                        break;
                    }
                    final float y = this.getY();
                    final float y2 = ev.getY(pointerIndex);
                    final float dyCurrentEvent = y2 - lastMotionY;
                    lastMotionY = y2;

                    float newY = y + dyCurrentEvent;

                    // move to desired location
                    float minimum = Math.max(0, hiddenY - getHeight());
                    // The drag is bounded by the shown position above and the hidden position
                    // below.
                    float maximum = hiddenY + hiddenYOffset;
                    if (newY < minimum) {
                        newY = minimum;  // Update Y if outbounds
                    } else if (newY > maximum) {
                        newY = maximum;
                    }

                    // fade in/out the alpha
                    float alpha = Math.min(1f, Math.max(0f, maximum - newY)/(float)getHeight());

                    this.setY(newY);
                    if (animateAlpha) {
                        this.setAlpha(alpha);
                    }
                }
                break;

            // A release without a drag still runs determineAction with zero velocity, so a tap
            // settles the layout on whichever side its position favours.
            case MotionEvent.ACTION_UP:

                Action action2 = null;
                // Fraction of the height above the hidden position; 0 when hidden.
                float slideOffset = ((hiddenY + hiddenYOffset - getY())/ (float)getHeight());
                float velocity = 0;
                float dy = 0;
                if (isBeingDragged) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is computed in pixels per second, capped by the system maximum
                    // fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    velocity = velocityTracker.getYVelocity(activePointerId);

                    final int pointerIndex = getPointerIndex(ev, activePointerId);
                    if (activePointerId != INVALID_POINTER) {
                        final float y = ev.getY(pointerIndex);
                        dy = y - initialMotionY;
                    }

                    activePointerId = INVALID_POINTER;
                    endDrag();
                }

                action2 = determineAction(slideOffset, velocity, dy);
                doAction(action2, true, velocity);
                break;

            // A cancelled drag settles by position only, with no fling.
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    // Determine the action
                    Action action3 = determineAction((hiddenY + hiddenYOffset - getY())/ (float)getHeight(), 0, 0);
                    doAction(action3, true, 0);

                    activePointerId = INVALID_POINTER;
                    endDrag();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                // After onSecondaryPointerUp may have switched pointers, lastMotionY is refreshed
                // so the next MOVE delta starts from the remaining finger.
                final int pointerIndex = getPointerIndex(ev, activePointerId);
                if (activePointerId != INVALID_POINTER) {
                    final float y = ev.getY(pointerIndex);
                    lastMotionY = y;
                }
                break;
        }

        return true;
    }

    /**
     * Determine the action to take following a gesture. A downward fling hides the view, an
     * upward fling shows it, otherwise the visible fraction decides.
     * @param slideOffset fraction of the view's height that is visible
     * @param velocity vertical velocity in pixels/sec, positive downwards
     * @param dy total vertical movement in pixels, positive downwards
     * @return the action to perform
     */
    private Action determineAction(float slideOffset, float velocity, float dy) {
        Action action;
        // Both conditions are needed: a fast but short flick or a long slow drag falls through to
        // the position test.
        if (velocity > minimumVelocity && dy > flingDistance) {
            action = Action.HIDE;
        } else if (velocity < -minimumVelocity && dy < -flingDistance) {
            action = Action.SHOW;
        } else if (slideOffset >= 0.5f) {
            action = Action.SHOW;
        } else {
            action = Action.HIDE;
        }
        return action;
    }

    /**
     * Compares movement since the last recorded position with the slop; while shown the vertical
     * slop is halved, using integer division.
     */
    private void determineDrag(MotionEvent ev) {
        final int activePointerIFinal = this.activePointerId;
        final int pointerIndex = getPointerIndex(ev, activePointerIFinal);
        if (activePointerIFinal != INVALID_POINTER && pointerIndex!= INVALID_POINTER) {
            final float x = ev.getX(pointerIndex);
            final float dx = x - lastMotionX;
            final float xDiff = Math.abs(dx);
            final float y = ev.getY(pointerIndex);
            final float dy = y - lastMotionY;
            final float yDiff = Math.abs(dy);

            // Vertical movement must also exceed horizontal movement, so mostly sideways gestures
            // never start a drag.
            if (yDiff > (currentState == State.SHOWN? touchSlop/2 : touchSlop) && yDiff > xDiff) { // half the slop when SHOWN
                // begin drag
                startDrag();
                lastMotionX = x;
                lastMotionY = y;
            } else if (yDiff > touchSlop) {
                // mark unable to drag
                isUnableToDrag = true;
            }
        }
    }

    private void startDrag() {
        isBeingDragged = true;
    }

    /**
     * Resets the drag flags and recycles the velocity tracker; onTouchEvent obtains a new one on
     * the next event.
     */
    private void endDrag() {
        isBeingDragged = false;
        isUnableToDrag = false;
        activePointerId = INVALID_POINTER;

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * findPointerIndex returns -1 for an unknown id; the active id is then cleared as a side
     * effect, which callers check instead of the index.
     */
    private int getPointerIndex(MotionEvent ev, int id) {
        int activePointerIndex = ev.findPointerIndex(id);
        if (activePointerIndex == -1){
            activePointerId = INVALID_POINTER;
        }

        return activePointerIndex;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == activePointerId) {
            // Only the case of two pointers is handled: the other of indexes 0 and 1 takes over.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastMotionY = ev.getY(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                // Cleared so samples from the lifted finger do not affect the release velocity.
                velocityTracker.clear();
            }
        }
    }

    private AnimatorSet getSlideAnimation(float targetX, float targetY, float targetAlpha,
                                          Interpolator interpolator, int duration) {
        // The property names resolve to setX, setY and setAlpha, so the overridden setY reports
        // every animation frame to the listener.
        Animator animator1 = ObjectAnimator.ofFloat(this, "x", targetX);
        Animator animator2 = ObjectAnimator.ofFloat(this, "y", targetY);
        Animator animator3 = ObjectAnimator.ofFloat(this, "alpha", targetAlpha);

        ArrayList<Animator> animators = new ArrayList<>();
        animators.add(animator1);
        animators.add(animator2);
        animators.add(animator3);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setInterpolator(interpolator);
        set.setDuration(duration);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a natural end reaches here, because every cancel path removes listeners
                // first.
                completeSliding();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        return set;
    }

    public void show() {
        // Also reverses a hide in progress; calls while already showing or shown do nothing.
        if (currentState == State.HIDDEN || currentState == State.HIDING) {
            doAction(Action.SHOW, true, 0);
        }
    }

    public void hide() {
        if (currentState == State.SHOWN || currentState == State.SHOWING) {
            doAction(Action.HIDE, true, 0);
        }
    }

    /**
     * Does nothing while a slide is in progress, since only the two resting states are handled.
     */
    public void toggle() {
        if (currentState == State.HIDDEN) {
            doAction(Action.SHOW, true, 0);
        } else if (currentState == State.SHOWN) {
            doAction(Action.HIDE, true, 0);
        }
    }

    public void setGesturesEnabled(boolean gesturesEnabled) {
        this.gesturesEnabled = gesturesEnabled;
    }

    public State getCurrentState() {
        return currentState;
    }

    /**
     * The listener hears only the resting states; SHOWING and HIDING are set silently.
     */
    private void setCurrentState(State state) {
        this.currentState = state;
        if (listener != null) {
            switch (currentState) {
                case HIDDEN:
                    listener.onHidden();
                    break;
                case SHOWN:
                    listener.onShown();
                    break;
            }
        }
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setSlidingDuration(int milliseconds) throws Exception {
        if(milliseconds < SLIDING_DURATION_MIN) {
            throw new Exception("sliding duration can not be less than " + SLIDING_DURATION_MIN);
        } else {
            this.slidingDuration = milliseconds;
        }
    }

    public void setVerticalSlidingLayoutListener(VerticalSlidingLayoutListener eventListener) {
        this.listener = eventListener;
    }

    /**
     * Every change of Y, by a slide, a drag or a caller, is reported with its delta.
     */
    @Override
    public void setY(float y) {
        // The delta is taken before super.setY changes the position.
        float deltaY = y - getY();
        super.setY(y);
        if (listener != null && deltaY != 0) {
            listener.onPositionChanged(deltaY);
        }
    }

    /**
     * With false, the layout does not move itself to the bottom of its parent on the first layout;
     * the owner sets hiddenY and the position.
     */
    public void setAutoLayout(boolean autoLayout) {
        // Checked both on attach and in the first global layout pass.
        this.autoLayout = autoLayout;
    }

    /**
     * With false, the alpha stays 1 while sliding and dragging.
     */
    public void setAnimateAlpha(boolean animateAlpha) {
        this.animateAlpha = animateAlpha;
    }

    /**
     * Added to hiddenY for the hidden position; a negative offset leaves the top of the layout
     * showing when hidden.
     */
    public void setHiddenYOffset(int hiddenYOffset) {
        // Used by the hide target, the drag limit, the release offset and the initial placement,
        // but not by the shown position.
        this.hiddenYOffset = hiddenYOffset;
    }

    public void setAnimateOnResize(boolean animateOnResize) {
        this.animateOnResize = animateOnResize;
    }

    /**
     * Set the Y position at which the view is fully hidden.
     * @param y the position, in pixels, at which the view is hidden
     */
    public void setHiddenY(int y) {
        // Takes effect on the next action or drag; the current position is not moved.
        hiddenY = y;
    }

    public void setAllowStopSliding(boolean allowStopSliding) {
        // When false, touches during a slide are consumed and ignored.
        this.allowStopSliding = allowStopSliding;
    }

    public interface VerticalSlidingLayoutListener {
        void onShown();
        void onHidden();
        /**
         * deltaY is positive when the layout moves down and is never reported as 0.
         */
        void onPositionChanged(float deltaY);
    }
}
