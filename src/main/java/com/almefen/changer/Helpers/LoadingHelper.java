/*
 * Runs a loading overlay inside a given RelativeLayout. The constructor finds the progress bar and
 * background image in that layout, fills the image with a screen-covering drawable or a plain
 * colour, and starts a five-second CountDownTimer that advances the bar. Either the timer
 * finishing or an outside call to hideLoading runs the exit sequence: the bar animates to full,
 * the container fades out, and clearAll hides it and frees the bitmap. The isHiding flag keeps the
 * timer's finish from starting that sequence a second time.
 */
package com.almefen.changer.Helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.almefen.changer.R;

public class LoadingHelper {
    public ProgressBar progressBar;
    public ImageView loadingBackGroundPreview;
    RelativeLayout loadingContainerR;

    /**
     * pStatus counts elapsed milliseconds in steps of loadingTick; the bar's max is set to
     * loadingDuration, so its progress reads directly in milliseconds.
     */
    CountDownTimer loadingTimer;
    int pStatus = 0;
    int loadingDuration = 5000;
    int loadingTick = 20;

    Context mContext;
    /**
     * Set by hideLoading so the timer's onFinish does not start the exit sequence again.
     */
    boolean isHiding = false;

    /**
     * Static, so the last measured screen size is shared by all instances; getScreenSizeInPixels
     * fills them just before a bitmap is scaled.
     */
    public static float WIDTH;
    public static float HEIGHT;

    /**
     * A null container leaves every view field and mContext null, so no image is loaded and no
     * timer starts. Drawables are looked up by name; a missing one gives id 0 and the next choice
     * is tried, ending with a fixed ARGB background colour.
     */
    public LoadingHelper(RelativeLayout loadingContainerR) {
        init(loadingContainerR);

        if (loadingBackGroundPreview != null) {
            if (mContext != null && mContext.getResources().getIdentifier("loading_splash", "drawable", mContext.getPackageName()) != 0) {
                loadResourceToImageView("loading_splash");
            } else if (mContext != null && mContext.getResources().getIdentifier("android_v", "drawable", mContext.getPackageName()) != 0) {
                loadResourceToImageView("android_v");
            } else
                loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#BE000000"));
        }
        startAnimationOfProgress();

    }

    Bitmap bmp;

    /**
     * Scales by the larger of the two ratios so the bitmap covers the screen in both directions,
     * overflowing in the other. E.g. a 540x1280 image on a 1080x1920 screen gives ratios 2 and
     * 1.5, so it is scaled by 2 to 1080x2560.
     */
    private void loadResourceToImageView(String drawableName) {
        bmp = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(drawableName, "drawable", mContext.getPackageName()));
        if (bmp != null) {
            getScreenSizeInPixels(mContext);
            float scaleWidth = WIDTH / bmp.getWidth();
            float scaleHeight = HEIGHT / bmp.getHeight();
            float scale = Math.max(scaleWidth, scaleHeight);
            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale), true);
            loadingBackGroundPreview.setImageBitmap(bmp);
        } else
            loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#BE000000"));
    }

    private void init(RelativeLayout loadingContainerR) {
        this.loadingContainerR = loadingContainerR;
        if (loadingContainerR != null) {
            progressBar = loadingContainerR.findViewById(R.id.loadingProgressBar);
            loadingBackGroundPreview = loadingContainerR.findViewById(R.id.loadingBackGroundPreview);
            mContext = loadingContainerR.getContext();
        }
    }

    private void startAnimationOfProgress() {
        if (progressBar != null && loadingContainerR != null) {
            progressBar.setMax(loadingDuration);

            // An empty click listener makes the overlay clickable, so taps are consumed here
            // instead of reaching the views underneath while loading shows.
            loadingContainerR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //to have nothing
                }
            });

            // Each tick adds loadingTick to pStatus, e.g. after 50 ticks the bar shows 1000 of
            // 5000; the bound check keeps the bar from being set past its max.
            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
                @Override
                public void onTick(long l) {
                    pStatus += loadingTick;
                    if (pStatus <= loadingDuration) {
                        if (progressBar != null) {
                            progressBar.setProgress(pStatus);

                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Skipped when hideLoading already ran, since that call cancelled the timer
                    // and started the exit animations itself.
                    if(isHiding==false)
                    hideLoading();


                }
            }.start();
        }

    }


    /**
     * Cancels the timer, then animates the bar from its current value to max over 300 ms; only
     * when that ends does the container fade, so the bar visibly completes first. With no progress
     * bar the fade starts straight away.
     */
    public void hideLoading() {
        isHiding = true;
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        if (progressBar != null) {
            final ValueAnimator valueAnimator = ValueAnimator.ofInt(progressBar.getProgress(), progressBar.getMax());
            valueAnimator.setDuration(300);
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateLoadingContainer();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int currentValue = (int) animation.getAnimatedValue();
                    progressBar.setProgress(currentValue);
                }
            });
            valueAnimator.start();
        } else animateLoadingContainer();

    }

    /**
     * Fades alpha to 0 over 300 ms; both the end and the cancel callbacks call clearAll, so the
     * overlay is removed even when the fade is interrupted.
     */
    private void animateLoadingContainer() {
        if (loadingContainerR != null) {
            loadingContainerR.animate().alpha(0f).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    clearAll();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearAll();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Drops the blocking click listener and sets GONE so touches reach the views below, then
     * recycles the scaled bitmap. The container is non-null here because clearAll is only reached
     * from the listener animateLoadingContainer sets on it.
     */
    private void clearAll() {
        loadingContainerR.setOnClickListener(null);
        loadingContainerR.setVisibility(View.GONE);
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }

    }

    /**
     * Stores the display size in pixels into the static WIDTH and HEIGHT; the DisplayMetrics it
     * fills are not used.
     */
    public void getScreenSizeInPixels(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display mdisp = windowManager.getDefaultDisplay();
        mdisp.getMetrics(dm);
        Display display = windowManager.getDefaultDisplay();
        WIDTH = display.getWidth();  // deprecated
        HEIGHT = display.getHeight();
    }
}
