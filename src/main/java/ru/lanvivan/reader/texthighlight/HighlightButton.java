/*
 * Button for the text-highlight bar that fades in over 200 ms when attached, then swaps the shared
 * bar layout's background to a platform frame. It works on HighlightHelper's static highlightLay
 * and renderView, so those must be set before any button is attached.
 */
package ru.lanvivan.reader.texthighlight;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.widget.Button;

public class HighlightButton extends Button {
    private static final String TAG = "HighlightButton";

    public HighlightButton(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200);
        startAnimation(anim);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if(Build.VERSION.SDK_INT >= 11) {
            HighlightHelper.highlightLay.setBackgroundResource(android.R.drawable.toast_frame);
        } else {
            HighlightHelper.highlightLay.setBackgroundResource(android.R.drawable.dialog_frame);
        }
        DisplayMetrics metrics = HighlightHelper.renderView.getContext().getResources().getDisplayMetrics();
        // Density is truncated before scaling: 1.5 gives 7 px and 3.0 gives 21 px.
        int shadowSize = ((int)  metrics.density) * 7;
        HighlightHelper.highlightLay.setPadding(shadowSize, shadowSize, shadowSize, shadowSize);
    }
}
