/*
 * Shows a prompt that slides a button and two text views in from above the screen while fading a
 * background tint in, and opens the system location-source settings when the button is pressed. On
 * the first onStart a one-shot global layout listener waits until the views have real heights,
 * computes every start and end Y from them, then builds and starts one combined animation.
 * Returning from the settings screen with the matching request code notifies the registered
 * Callback, whatever the result code was.
 */
package com.selnerix.lyke.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.R;
import com.selnerix.lyke.ui_elements.LykeButton;
import com.selnerix.lyke.utils.LykeLog;

import java.util.ArrayList;

public class LocationSettingsFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the return from the location settings screen.
     */
    private static final int GPS_ENABLE_REQUEST = 5;

    private FrameLayout background;
    private LykeButton button;
    private TextView textView1;
    private TextView textView2;

    /**
     * Vertical gap between the stacked views, multiplied by LykeApplication.SCREEN_DENSITY before
     * use.
     */
    private final int padding = 15;

    private float buttonEndY, textView1EndY, textView2EndY;
    private float buttonStartY, textView1StartY, textView2StartY;

    /**
     * Only ever assigned its initial value here.
     */
    private boolean gpsEnabled = false;
    /**
     * Set once the click listener and layout listener are installed, so a later onStart, such as
     * on returning from settings, neither adds a second layout listener nor replays the entrance
     * animation.
     */
    private boolean initialized = false;

    private Callback callback;

    public LocationSettingsFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case (GPS_ENABLE_REQUEST):
                LykeLog.d("back from gps settings");
                if (callback != null) {
                    // Called for any result code, so the receiver must check the location setting
                    // itself.
                    callback.onFinish();
                }
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_resolve_location_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView1 = (TextView) getView().findViewById(R.id.gps_resolve_text_view1);
        textView2 = (TextView) getView().findViewById(R.id.gps_resolve_text_view2);
        button = (LykeButton) getView().findViewById(R.id.go_to_location_settings_button);
        background = (FrameLayout) getView().findViewById(R.id.location_settings_resolve_background);
    }

    @Override
    public void onStart() {
        super.onStart();
        initializeIfNeeded();
    }

    private void initializeIfNeeded() {
        if (!initialized) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToGPSSettings();
                }
            });

            // Positions cannot be computed here because views have zero height until laid out, so
            // the work waits for the first global layout pass.
            final RelativeLayout rootLayout = (RelativeLayout) getView().findViewById(R.id.gps_resolve_root_layout);
                    ViewTreeObserver vto = rootLayout.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so the positions are computed and the animation
                            // started only once, even though global layout fires on every later
                            // layout pass.
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            initPositionsOnScreen(rootLayout.getWidth(), rootLayout.getHeight());
                            startAnimation();
                        }
                    });
            initialized = true;
                 }
    }

    private void goToGPSSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, GPS_ENABLE_REQUEST);
    }

    private void initPositionsOnScreen(int layoutWidth, int layoutHeight) {

        // Centres the button vertically using integer division; then each text view sits above the
        // one below it with a gap. Example: layout 1000, button 100, textView2 60, textView1 40,
        // density 2 gives button 450, textView2 450-60-30=360, textView1 360-40-30=290.
        buttonEndY = layoutHeight / 2 - button.getHeight() / 2;
        textView2EndY = buttonEndY - textView2.getHeight() - padding * LykeApplication.SCREEN_DENSITY;
        textView1EndY = textView2EndY - textView1.getHeight() - padding * LykeApplication.SCREEN_DENSITY;

        // The button starts with its bottom edge at the layout top, and both text views are
        // shifted up by the same distance so the stack keeps its spacing while sliding. With the
        // numbers above deltaY is 550, giving text starts of -190 and -260.
        buttonStartY = 0 - button.getHeight();
        float deltaY = buttonEndY - buttonStartY;
        textView2StartY = textView2EndY - deltaY;
        textView1StartY = textView1EndY - deltaY;
    }

    private void startAnimation() {
        LykeLog.d("start location settings resolve animation");

        int animationTime = 500;
        int startDelay = 500;


        AnimatorSet tintAnimation = getTintAnimation(animationTime, 0.7f);

        AnimatorSet showButtonAnimation = getShowButtonAnimation(animationTime);
        showButtonAnimation.setInterpolator(new OvershootInterpolator(1));
        showButtonAnimation.setStartDelay(100);

        AnimatorSet showTextView2Animation = getShowTextView2Animation(animationTime);
        showTextView2Animation.setInterpolator(new OvershootInterpolator(1));
        showTextView2Animation.setStartDelay(200);

        AnimatorSet showTextView1Animation = getShowTextView1Animation(animationTime);
        showTextView1Animation.setInterpolator(new OvershootInterpolator(1));
        showTextView1Animation.setStartDelay(300);

        AnimatorSet s = new AnimatorSet();
        s.setStartDelay(startDelay);

        // The three chained play().with() calls make all four animations children of one set,
        // starting together after the 500 ms outer delay; each child's own delay staggers them:
        // button at 100, textView2 at 200, textView1 at 300, so the stack fills in bottom to top.
        s.play(tintAnimation).with(showButtonAnimation);
        s.play(showButtonAnimation).with(showTextView1Animation);
        s.play(showTextView1Animation).with(showTextView2Animation);


        s.start();
    }

    private AnimatorSet getTintAnimation(int animationTime, float endTintStrength) {
        // Only an end value is given, so the background alpha animates from whatever it currently
        // is to endTintStrength.
        ObjectAnimator tintAnimation = ObjectAnimator.ofFloat(background, "alpha", endTintStrength);




        ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();
        arrayListObjectAnimators.add(tintAnimation);
        ObjectAnimator[] objectAnimators = arrayListObjectAnimators
                .toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);

        AnimatorSet tintAnimationSet = new AnimatorSet();


        tintAnimationSet.playTogether(objectAnimators);


        tintAnimationSet.setDuration(animationTime);

        return tintAnimationSet;
    }

    private AnimatorSet getShowButtonAnimation(int animationTime) {
        // Setting the start Y and visibility while the animation is being built places the button
        // above the top edge before the delayed animation runs; it relies on initPositionsOnScreen
        // having already run.
        button.setY(buttonStartY);
        button.setVisibility(View.VISIBLE);

        ObjectAnimator buttonAnimation = ObjectAnimator.ofFloat(button, "y", buttonEndY);
        // Fades in over the same duration as the slide; the set applies OvershootInterpolator to
        // both, so the button briefly passes its end position.
        ObjectAnimator showButtonAnimation = ObjectAnimator.ofFloat(button, "alpha", 0, 1);



        ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();
        arrayListObjectAnimators.add(buttonAnimation);
        arrayListObjectAnimators.add(showButtonAnimation);
        ObjectAnimator[] objectAnimators = arrayListObjectAnimators
                .toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);

        AnimatorSet showButtonAnimationSet = new AnimatorSet();

        showButtonAnimationSet.playTogether(objectAnimators);

        showButtonAnimationSet.setDuration(animationTime);

        return showButtonAnimationSet;
    }

    private AnimatorSet getShowTextView2Animation(int animationTime) {
        // Same pattern as the button: starts above the screen by the shared offset and slides to
        // its end Y while fading in.
        textView2.setY(textView2StartY);
        textView2.setVisibility(View.VISIBLE);

        ObjectAnimator questionTextAnimation = ObjectAnimator.ofFloat(textView2, "y", textView2EndY);
        ObjectAnimator showQuestionTextAnimation = ObjectAnimator.ofFloat(textView2, "alpha", 0, 1);

        ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();
        arrayListObjectAnimators.add(questionTextAnimation);
        arrayListObjectAnimators.add(showQuestionTextAnimation);
        ObjectAnimator[] objectAnimators = arrayListObjectAnimators
                .toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);

        AnimatorSet textView2AnimationSet = new AnimatorSet();

        textView2AnimationSet.playTogether(objectAnimators);

        textView2AnimationSet.setDuration(animationTime);

        return textView2AnimationSet;
    }

    private AnimatorSet getShowTextView1Animation(int animationTime) {
        // Top text view; its start is furthest above the screen and it has the longest start
        // delay, so it lands last.
        textView1.setY(textView1StartY);
        textView1.setVisibility(View.VISIBLE);

        ObjectAnimator questionTextAnimation = ObjectAnimator.ofFloat(textView1, "y", textView1EndY);
        ObjectAnimator showQuestionTextAnimation = ObjectAnimator.ofFloat(textView1, "alpha", 0, 1);

        ArrayList<ObjectAnimator> arrayListObjectAnimators = new ArrayList<>();
        arrayListObjectAnimators.add(questionTextAnimation);
        arrayListObjectAnimators.add(showQuestionTextAnimation);
        ObjectAnimator[] objectAnimators = arrayListObjectAnimators
                .toArray(new ObjectAnimator[arrayListObjectAnimators.size()]);

        AnimatorSet textView1AnimationSet = new AnimatorSet();

        textView1AnimationSet.playTogether(objectAnimators);

        textView1AnimationSet.setDuration(animationTime);

        return textView1AnimationSet;
    }

    /**
     * Implemented by the host to learn that the user has come back from the location settings
     * screen.
     */
    public interface Callback {
        void onFinish();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
