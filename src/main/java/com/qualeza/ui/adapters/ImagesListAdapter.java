/*
 * Feeds a list-type view from the drawable id array given at construction: the count is the array
 * length, each position's item is its id boxed as an Integer, and getView binds that id into an
 * ImageView.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Display-only grid of drawables, one ImageView per resource id.
 */
public class ImagesListAdapter extends BaseAdapter {

    private Context context;
    private int[] drawableResIds;

    public ImagesListAdapter(Context context, int[] drawableResIds) {
        this.context = context;
        this.drawableResIds = drawableResIds;
    }

    @Override
    public int getCount() {
        return drawableResIds.length;
    }

    @Override
    public Object getItem(int position) {
        return drawableResIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only a new view gets its layout and scaling; a recycled one keeps them. Full width with
        // wrapped height, plus adjusted bounds, makes each image's height follow its aspect ratio.
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageResource(drawableResIds[position]);
        return imageView;
    }
}
