/*
 * Fades a bar container in and out through its alpha, or switches it at once when animation is
 * off. hide() and show() each end any fade held in mCurrentShowAnim before starting their own, so
 * two fades never drive alpha together. The two listeners apply each transition's final state:
 * GONE plus clearing the transitioning flag for hide, a layout request for show. With animation
 * off, they are also called directly with null, so both paths end in the same state.
 */
package ru.lanvivan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.widget.ActionBarContainer;

public class BottomBarContainer extends ActionBarContainer {
    private boolean mShowHideAnimationEnabled = true;
    private Animator mCurrentShowAnim;
    boolean mWasHiddenBeforeMode;

    public BottomBarContainer(Context context) {
        super(context);
    }

    public BottomBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Hide the bar if it is currently shown.
     */
    public void hide() {
        if (mCurrentShowAnim != null) {
            mCurrentShowAnim.end();
        }
        if (getVisibility() != View.GONE) {
            if (mShowHideAnimationEnabled) {
                // Starting at alpha 1 makes the fade cover the full range even if alpha was left
                // lower.
                setAlpha(1f);
                setTransitioning(true);
                AnimatorSet anim = new AnimatorSet();
                Animator fadeOut = com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator.ofFloat(
                        this, "alpha", 0f);
                anim.play(fadeOut);
                anim.addListener(mHideListener);
                mCurrentShowAnim = anim;
                anim.start();
            } else {
                // The listener ignores its argument, so null yields the same end state as a
                // finished fade.
                mHideListener.onAnimationEnd(null);
            }
        }
    }

    /**
     * Show the bar if it is not already shown.
     */
    public void show() {
        show(true);
    }

    /**
     * markHiddenBeforeMode only matters when the bar is already visible: true then resets
     * mWasHiddenBeforeMode to false, and false leaves it as it is.
     */
    void show(boolean markHiddenBeforeMode) {
        if (mCurrentShowAnim != null) {
            mCurrentShowAnim.end();
        }
        if (getVisibility() != View.VISIBLE) {
            // The bar becomes visible before the fade starts, so it is drawn while alpha rises
            // from 0.
            setVisibility(View.VISIBLE);
            if (mShowHideAnimationEnabled) {
                setAlpha(0f);
                AnimatorSet anim = new AnimatorSet();
                Animator fadeIn = com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator.ofFloat(
                        this, "alpha", 1f);
                anim.play(fadeIn);
                anim.addListener(mShowListener);
                mCurrentShowAnim = anim;
                anim.start();
            } else {
                setAlpha(1f);
                // This clears any vertical offset so the bar appears in place at once.
                setTranslationY(0);
                mShowListener.onAnimationEnd(null);
            }
        } else if (markHiddenBeforeMode) {
            mWasHiddenBeforeMode = false;
        }
    }

    /**
     * Enable or disable the hide/show animation, which is enabled by default.
     */
    public void setShowHideAnimationEnabled(boolean enabled) {
        mShowHideAnimationEnabled = enabled;
        // Turning animation off mid-fade ends the running fade now instead of letting it play out.
        if (!enabled && mCurrentShowAnim != null) {
            mCurrentShowAnim.end();
        }
    }


    final Animator.AnimatorListener mHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.GONE);
            setTransitioning(false);
            mCurrentShowAnim = null;
        }
    };

    final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mCurrentShowAnim = null;
            requestLayout();
        }
    };

}
