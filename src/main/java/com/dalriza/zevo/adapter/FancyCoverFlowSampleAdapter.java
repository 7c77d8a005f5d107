/*
 * Feeds the cover flow one square ImageView per theme drawable; an item's id is its position in
 * images, the same index kept in themeType.
 */
package com.dalriza.zevo.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalriza.zevo.R;

import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

/**
 * The light show themes of the cover flow, one image a theme; the selected one is themeType.
 */
public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter {
    /** Index of the selected theme, read by AudioPlayer and RecordAudio. */
    public static int themeType = 3;

    /**
     * Seven drawables, so valid theme indexes run from 0 to 6; the default themeType of 3 picks
     * the fourth.
     */
    private static final int[] images = {R.drawable.theme1, R.drawable.theme2, R.drawable.theme3,
            R.drawable.theme4, R.drawable.theme5, R.drawable.theme6, R.drawable.theme7};

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Integer getItem(int position) {
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("deprecation")
    public View getCoverFlowItem(int position, View reusableView, ViewGroup parent) {
        // A recycled view is reused with the size it got when it was made; only its image changes.
        ImageView imageView = (ImageView) reusableView;
        if (imageView == null) {
            imageView = new ImageView(parent.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The side of the square is the parent's height when the view is made; before layout
            // that height is 0.
            int size = parent.getHeight();
            imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
        }
        imageView.setImageResource(getItem(position));
        return imageView;
    }
}
