/*
 * Shows and hides views with a 200 ms slide-and-fade along the y axis. In the hidden state the
 * view is GONE, transparent and moved down by its own height, and showAnimated starts from exactly
 * that state. hideAnimated moves from the shown state back to it, setting GONE only when the
 * animation ends.
 */
package com.peltatix.android.proxycloud.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ViewFadeUtils {

    public static void hide(View view) {
        view.setVisibility(View.GONE);
        // If the view has never been laid out its height is 0, so later animations only fade and
        // do not slide.
        view.setTranslationY(view.getHeight());
        view.setAlpha(0);
    }

    public static void showAnimated(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0);
        view.setTranslationY(view.getHeight());
        view.animate()
                .setDuration(200)
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(1)
                .start();
    }

    public static void hideAnimated(View view) {
        // The view stays visible during the hide so that the motion can be seen, and it starts
        // from the fully shown state.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1);
        view.setTranslationY(0);
        view.animate()
                .setDuration(200)
                .translationY(view.getHeight())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE is set only after the slide, so the view stops taking layout space
                        // once it is out of sight.
                        view.setVisibility(View.GONE);
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(0)
                .start();
    }
}
