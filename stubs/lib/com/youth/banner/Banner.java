// Stand-in for the com.youth.banner library (not served by any registry here): only what the app calls.
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoaderInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of images one at a time in a single view made by the image loader, moving to the
 * next one every delay time (in ms) after start(), in a loop. A tap reports the position shown.
 * Autoplay pauses while the banner is detached from its window. Draws no indicator, whatever the
 * banner style.
 */
public class Banner extends FrameLayout {
    private static final int ANIMATION_MS = 400;

    private final List<Object> imageUrls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int bannerStyle;
    private int bannerAnimation = Transformer.Default;
    private int delayTime = 2000;
    private ImageLoaderInterface imageLoader;
    private OnBannerListener listener;
    private View imageView;
    private int currentItem;
    private boolean started;

    private final Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            if (imageUrls.size() > 1) {
                show((currentItem + 1) % imageUrls.size(), true);
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Banner setImages(List<?> imageUrls) {
        this.imageUrls.clear();
        this.imageUrls.addAll(imageUrls);
        return this;
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setImageLoader(ImageLoaderInterface imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /**
     * One of the Transformer constants.
     */
    public Banner setBannerAnimation(int transformer) {
        // Takes an int constant here, unlike the library's Banner, which takes a page transformer
        // class.
        this.bannerAnimation = transformer;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the first image and starts the autoplay. Needs the images and the image loader.
     */
    public Banner start() {
        if (imageLoader == null) {
            throw new IllegalStateException("Banner needs an image loader");
        }
        if (imageView == null) {
            imageView = imageLoader.createImageView(getContext());
            imageView.setOnClickListener(v -> {
                if (listener != null && !imageUrls.isEmpty()) {
                    listener.OnBannerClick(currentItem);
                }
            });
            // This single view is reused for every image and no swipe is handled, unlike the
            // library's Banner, which pages through one view per image in a ViewPager that the
            // user can also swipe.
            addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        started = true;
        if (!imageUrls.isEmpty()) {
            show(0, false);
        }
        startAutoPlay();
        return this;
    }

    private void startAutoPlay() {
        handler.removeCallbacks(nextTask);
        if (started && imageUrls.size() > 1) {
            handler.postDelayed(nextTask, delayTime);
        }
    }

    private void stopAutoPlay() {
        handler.removeCallbacks(nextTask);
    }

    @SuppressWarnings("unchecked")
    private void show(int position, boolean animate) {
        currentItem = position;
        imageLoader.displayImage(getContext(), imageUrls.get(position), imageView);
        // Any transformer value other than ZoomOutSlide swaps the image with no animation, unlike
        // the library, which runs the chosen page transformer.
        if (animate && bannerAnimation == Transformer.ZoomOutSlide) {
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f));
            set.addAnimation(new ScaleAnimation(0.85f, 1f, 0.85f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
            set.addAnimation(new AlphaAnimation(0.5f, 1f));
            set.setDuration(ANIMATION_MS);
            imageView.startAnimation(set);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoPlay();
        super.onDetachedFromWindow();
    }
}
