/*
 * Fills a library Banner carousel with bundled drawables chosen by system language and loads each
 * one through Glide. English gets two slides, and tapping one opens a web page. Any other language
 * gets one slide, and taps do nothing. Any exception during setup is printed and swallowed, so the
 * caller carries on.
 */
package com.galrenex.ewelinkcamera.View;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.CountryCodeUtil;
import com.youth.banner.Banner;
import com.youth.banner.Transformer;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;

public class AdvertiseBanner {

    static public class GlideImageLoader extends ImageLoader {

        private static final long serialVersionUID = 5361875492995351575L;

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            // Loads with the application context, so the request is tied to the application's
            // lifecycle rather than to the passed context.
            Glide.with(context.getApplicationContext())
                    .load(path)
                    .into(imageView);
        }
    }

    public void start(Banner _banner, Context context) {
        try {
            ArrayList<Integer> images = new ArrayList<>();
            // Exact, case-sensitive match on the language code; the click handler checks the
            // language again when tapped instead of relying on this choice.
            if (CountryCodeUtil.getCurrentSysLanguage().equals("en")) {
                images.add(R.drawable.banner_contact_en);
                images.add(R.drawable.banner_advanced_en);
            } else {
                images.add(R.drawable.banner_contact_zh);
            }

            //set images
            _banner.setImages(images);
            _banner.setBannerStyle(0);
            _banner.setImageLoader(new GlideImageLoader());
            _banner.setBannerAnimation(Transformer.ZoomOutSlide);
            // Slides advance every 3000 ms.
            _banner.setDelayTime(3000);
            _banner.setOnBannerListener(position -> {
                if (CountryCodeUtil.getCurrentSysLanguage().equalsIgnoreCase("en")) {
                    // Position 0 is the first English slide and opens the support page; any other
                    // position opens the second site.
                    String url = position == 0 ? "https://www.facebook.com/vendor.support" : "https://vip.vendor.example/";
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    // Sent with the passed context, so it must be able to start activities.
                    context.startActivity(intent);
                }
            });
            _banner.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
