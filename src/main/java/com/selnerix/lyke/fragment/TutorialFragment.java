/*
 * Shows an animated tutorial inside a vertical sliding panel, opened and closed by a toggle button
 * that pops into view each time the fragment starts. The first time the panel reports it is shown,
 * four step images are created lazily and faded and scaled in one after another, and the end of
 * the last step's animation marks the tutorial played and reveals the replay and finish buttons.
 * Finish asks whether to stop showing the tutorial; confirming stores that through
 * LykeSharedPrefs, hides the panel and shrinks the toggle button away. The opt-out flag is carried
 * across configuration changes through a ConfigurationChangeHandler.
 */
package com.selnerix.lyke.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.selnerix.lyke.LykeSharedPrefs;
import com.selnerix.lyke.R;
import com.selnerix.lyke.configuration_change_handler.ConfigurationChangeHandler;
import com.selnerix.lyke.configuration_change_handler.RestorableFragment;
import com.selnerix.lyke.ui.LykeButton;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;

import java.util.ArrayList;

public class TutorialFragment extends RestorableFragment {
    /**
     * Moves from NONE to PLAYING when play() runs and to PLAYED when the last step's animation
     * ends; replay() sets it back to PLAYING.
     */
    public enum State {
        NONE,
        PLAYING,
        PLAYED
    }

    /**
     * Read by the slider's onShown callback, so the sequence starts by itself only while nothing
     * has been played yet.
     */
    private State state = State.NONE;

    private static final String DATA_KEY = "TUTORIAL_FRAGMENT";
    /**
     * Milliseconds, shared by every button entrance and exit animation.
     */
    private static final int BUTTON_ANIMATION_TIME = 500;
    private String packageName;
    private android.view.ViewGroup imageContainer;
    private ImageView tutorialBackground;

    private LykeButton replayButton;
    private LykeButton finishButton;

    private LykeButton tutorialButton;
    private VerticalSlidingLayout slider;
    /**
     * Shared by the buttons and the steps; with tension 1 each animation runs slightly past its
     * target before settling, so views briefly grow beyond full size.
     */
    private Interpolator interpolator = new OvershootInterpolator(1);

    private static final int TUTORIAL_STEPS_COUNT = 4;
    /**
     * Step at index i starts after (i + 1) * 1000 ms, so with four steps the last one starts at
     * 4000 ms and, running 200 ms, ends at 4200 ms.
     */
    private static final int STEP_SHOW_DURATION = 1000;
    private static final int STEP_ANIMATION_DURATION = 200;
    /**
     * Indexed by step 0 to 3; the images are built once and reused, while the animations are
     * replaced on every play.
     */
    private ImageView[] tutorialSteps = new ImageView[TUTORIAL_STEPS_COUNT];
    private ViewPropertyAnimator[] tutorialStepsAnimations = new ViewPropertyAnimator[TUTORIAL_STEPS_COUNT];
    /**
     * Kept in a field so onDestroy can cancel it if it is still running.
     */
    private android.animation.AnimatorSet tutorialButtonAnimation;

    /**
     * When true, the panel opens as soon as the toggle button finishes appearing.
     */
    private boolean showOnStart = false;
    private boolean doNotShowAnyMore = false;

    /**
     * Milliseconds before the toggle button's entrance begins; it only takes effect if set before
     * onStart calls showTutorialButton.
     */
    private int tutorialDelay = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed to look up the step drawables by name in initTutorialStep.
        packageName = getActivity().getPackageName();

        imageContainer = (ViewGroup) getView().findViewById(R.id.imageContainer);
        tutorialBackground = (ImageView) getView().findViewById(R.id.helper_background);

        replayButton = (LykeButton) getView().findViewById(R.id.button_replay);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        // Starts collapsed, transparent and invisible so showButtons can grow it from nothing
        // after the tutorial has played.
        replayButton.setScaleX(0f);
        replayButton.setScaleY(0f);
        replayButton.setAlpha(0f);
        replayButton.setVisibility(View.INVISIBLE);

        finishButton = (LykeButton) getView().findViewById(R.id.button_finish);
        finishButton.setScaleX(0f);
        finishButton.setScaleY(0f);
        finishButton.setAlpha(0f);
        finishButton.setVisibility(View.INVISIBLE);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // Sets the flag first so later onStart calls no longer show the toggle
                            // button, then closes the panel and shrinks the button.
                            case DialogInterface.BUTTON_POSITIVE: {
                                doNotShowAnyMore = true;
                                LykeSharedPrefs.setShowTutorial(false);
                                slider.hide();
                                hideTutorialButton();
                                break;
                            }

                            // Choosing No only closes the dialog and leaves everything as it was.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                break;
                            }
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Don't show anymore?")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener)
                        .show();
            }
        });

        tutorialButton = (LykeButton) getView().findViewById(R.id.button_show_in_game_help);
        tutorialButton.setScaleY(0f);
        tutorialButton.setScaleX(0f);
        tutorialButton.setAlpha(0f);
        tutorialButton.setVisibility(View.INVISIBLE);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first opening of the panel leads to onShown, which starts the tutorial.
                slider.toggle();
            }
        });

        slider = (VerticalSlidingLayout) getView().findViewById(R.id.in_game_help_slider);
        slider.setGesturesEnabled(true);
        slider.setVerticalSlidingLayoutListener(new VerticalSlidingLayout.VerticalSlidingLayoutListener() {

            @Override
            public void onHidden() {
            }

            @Override
            public void onShown() {
                // Later openings leave the images as they are; only the replay button restarts the
                // sequence.
                if (state == State.NONE) {
                    play();
                }
            }

            @Override
            public void onPositionChanged(float deltaY) {
            }
        });
    }

    @Override
    public void onStart () {
        super.onStart();

        // onStart runs on every start, so the button's entrance plays each time unless the user
        // opted out.
        if (!doNotShowAnyMore) {
            showTutorialButton();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are removed before cancelling because cancelling an AnimatorSet also reports
        // onAnimationEnd, which would otherwise call show() while the fragment is being destroyed.
        if (tutorialButtonAnimation != null && tutorialButtonAnimation.isStarted()) {
            tutorialButtonAnimation.removeAllListeners();
            tutorialButtonAnimation.cancel();
            tutorialButtonAnimation = null;
        }
    }

    /**
     * Opening the slider fires onShown, which starts the tutorial if it has not played yet.
     */
    public void show() {
        slider.show();
    }

    private void play() {
        // Every step animation starts here at once; the visible one-by-one order comes only from
        // the growing start delays set in initTutorialStep.
        for (int i = 0; i < TUTORIAL_STEPS_COUNT; i++) {
            initTutorialStep (i);
            tutorialStepsAnimations[i].start();
        }

        state = State.PLAYING;
    }

    /**
     * The replay button appears only after a full play, so every array slot is filled; cancelling
     * first stops pending steps before play() resets each image and schedules it again.
     */
    private void replay() {
        for (int i = 0; i < TUTORIAL_STEPS_COUNT; i++) {
            tutorialStepsAnimations[i].cancel();
        }

        play();
    }

    /**
     * Made visible before animating because the entrance only changes scale and alpha; each
     * ObjectAnimator with one value animates from the current value to 1.
     */
    private void showTutorialButton() {
        tutorialButton.setVisibility(View.VISIBLE);

        Animator tutorialButtonScaleX = ObjectAnimator.ofFloat(tutorialButton, "scaleX", 1f);
        Animator tutorialButtonScaleY = ObjectAnimator.ofFloat(tutorialButton, "scaleY", 1f);

        Animator tutorialButtonAlpha = ObjectAnimator.ofFloat(tutorialButton, "alpha", 1f);

        java.util.ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(tutorialButtonScaleX);
        animators.add(tutorialButtonScaleY);
        animators.add(tutorialButtonAlpha);

        tutorialButtonAnimation = new android.animation.AnimatorSet();
        tutorialButtonAnimation.playTogether(animators);
        tutorialButtonAnimation.setDuration(BUTTON_ANIMATION_TIME);
        // Start delay comes from tutorialDelay, which restoreData resets to 0.
        tutorialButtonAnimation.setStartDelay(tutorialDelay);
        tutorialButtonAnimation.setInterpolator(interpolator);
        tutorialButtonAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Opening the panel here makes it slide in only after the button has fully
                // appeared.
                if (showOnStart) {
                    show();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        tutorialButtonAnimation.start();
    }

    private void hideTutorialButton() {
        // The listener is dropped first so the button can no longer toggle the panel; it stays
        // VISIBLE but ends at zero scale and alpha.
        tutorialButton.setOnClickListener(null);

        Animator tutorialButtonScaleX = ObjectAnimator.ofFloat(tutorialButton, "scaleX", 0f);
        Animator tutorialButtonScaleY = ObjectAnimator.ofFloat(tutorialButton, "scaleY", 0f);
        Animator tutorialButtonAlpha = ObjectAnimator.ofFloat(tutorialButton, "alpha", 0f);

        java.util.ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(tutorialButtonScaleX);
        animators.add(tutorialButtonScaleY);
        animators.add(tutorialButtonAlpha);

        android.animation.AnimatorSet animation = new android.animation.AnimatorSet();
        animation.playTogether(animators);
        animation.setDuration(BUTTON_ANIMATION_TIME);
        animation.setInterpolator(new OvershootInterpolator(1));
        animation.start();
    }

    private void showButtons() {
        replayButton.setVisibility(View.VISIBLE);
        finishButton.setVisibility(View.VISIBLE);

        Animator replayButtonScaleX = ObjectAnimator.ofFloat(replayButton, "scaleX", 1f);
        Animator replayButtonScaleY = ObjectAnimator.ofFloat(replayButton, "scaleY", 1f);
        Animator replayButtonAlpha = ObjectAnimator.ofFloat(replayButton, "alpha", 1f);

        Animator finishButtonScaleX = ObjectAnimator.ofFloat(finishButton, "scaleX", 1f);
        Animator finishButtonScaleY = ObjectAnimator.ofFloat(finishButton, "scaleY", 1f);
        Animator finishButtonAlpha = ObjectAnimator.ofFloat(finishButton, "alpha", 1f);

        java.util.ArrayList<Animator> animators = new ArrayList<Animator>();
        animators.add(replayButtonScaleX);
        animators.add(replayButtonScaleY);
        animators.add(replayButtonAlpha);

        animators.add(finishButtonScaleX);
        animators.add(finishButtonScaleY);
        animators.add(finishButtonAlpha);

        android.animation.AnimatorSet animation = new android.animation.AnimatorSet();
        animation.playTogether(animators);
        animation.setDuration(BUTTON_ANIMATION_TIME);
        // Waits 100 ms before growing the replay and finish buttons.
        animation.setStartDelay(100);
        animation.setInterpolator(interpolator);
        animation.start();
    }

    private void initTutorialStep (int index) {
        // A null slot means this step has not been built yet; replays reuse the existing image.
        ImageView step = tutorialSteps[index];

        if (step == null) {
            step = new ImageView(getActivity());
            tutorialSteps[index] = step;

            step.setAdjustViewBounds(true);
            // Shares the background's LayoutParams object, so each step takes the same size and
            // placement as the background inside the container.
            step.setLayoutParams(tutorialBackground.getLayoutParams());

            // Index 0 gives "tutorial_step1" and index 3 gives "tutorial_step4"; getIdentifier
            // returns 0 when no drawable has that name.
            String imageName = "tutorial_step" + (index + 1);
            int res =  getResources().getIdentifier(imageName, "drawable", packageName);
            step.setImageResource(res);

            step.setAlpha(0f);

            imageContainer.addView(step);
        }

        // Reset on every call, including replays, so each step grows from transparent and half
        // size.
        step.setAlpha(0f);
        step.setScaleX(0.5f);
        step.setScaleY(0.5f);

        // Each step appears one second after the previous one
        tutorialStepsAnimations[index] = step.animate()
                .alpha(1)
                .scaleX(1)
                .scaleY(1)
                .setDuration(STEP_ANIMATION_DURATION)
                .setStartDelay((index + 1) * STEP_SHOW_DURATION)
                .setInterpolator(interpolator);

        // Only the last step gets a listener; since its start delay is the longest, its end marks
        // the whole sequence finished.
        if (index + 1 == TUTORIAL_STEPS_COUNT) {
            tutorialStepsAnimations[index].setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    state = State.PLAYED;
                    showButtons();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
    }

    /**
     * Holder passed to the ConfigurationChangeHandler under DATA_KEY; only the opt-out flag
     * survives.
     */
    private static class RetainedData {
        private boolean doNotShowAnyMore = false;
    }

    @Override
    public void saveData(ConfigurationChangeHandler configurationChangeHandler) {
        RetainedData data = new RetainedData();
        data.doNotShowAnyMore = doNotShowAnyMore;

        configurationChangeHandler.saveData(DATA_KEY, data);
    }

    @Override
    public void restoreData(ConfigurationChangeHandler configurationChangeHandler) {
        // A null result leaves the current fields untouched.
        RetainedData data = (RetainedData) configurationChangeHandler.getData(DATA_KEY);

        if (data != null) {
            doNotShowAnyMore = data.doNotShowAnyMore;
            // After a configuration change the toggle button reappears without the initial delay.
            tutorialDelay = 0;
        }
    }

    /**
     * Takes effect only if set before the toggle button's entrance animation ends.
     */
    public void setShowOnStart(boolean showOnStart) {
        this.showOnStart = showOnStart;
    }

    public void setTutorialDelay(int tutorialDelay) {
        this.tutorialDelay = tutorialDelay;
    }
}
