/*
 * Backs a grid or list with one of four kinds of seed data: types, deal providers, category types
 * or brands, each shown as a remote image with optional text. Each constructor fills exactly one
 * of the four arrays and picks the row layout, so the adapter's mode is fixed at construction.
 * getCount, getItem and getView all check the arrays in the same order, types first and brands
 * last, and use the first non-null one. Images are loaded with Picasso from the configured image
 * base URL joined with the item's relative path.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

public class GridTypeAdapter extends BaseAdapter {

    private Context context;
    private SeedData.Type types[];
    private SeedData.DealProvider dealProviders[];
    private SeedData.Brand brands[];
    private SeedData.CategoryType categoryTypes[];
    /**
     * Every constructor overwrites this; getView looks up image, text1 and text2 in whichever
     * layout is used.
     */
    private int layoutResId = -1;
    private LayoutInflater inflater;

    public GridTypeAdapter(Context context, SeedData.Brand brands[], int layoutResId) {
        this.brands = brands;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    public GridTypeAdapter(Context context, SeedData.CategoryType categoryTypes[], int layoutResId) {
        this.categoryTypes = categoryTypes;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    /**
     * Deal providers always use the provider list layout.
     */
    public GridTypeAdapter(Context context, SeedData.DealProvider dealProviders[]) {
        this.dealProviders = dealProviders;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutResId = R.layout.item_deal_provider_list;
    }

    /**
     * Without an explicit layout, types use the category list layout.
     */
    public GridTypeAdapter(Context context, SeedData.Type types[]) {
        this.types = types;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutResId = R.layout.item_category_list;
    }

    public GridTypeAdapter(Context context, SeedData.Type types[], int layoutResId) {
        this.types = types;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        // With no array set, the count is 0.
        return types != null ? types.length : (dealProviders != null ?
                dealProviders.length : (categoryTypes != null ? categoryTypes.length :
                (brands != null ? brands.length : 0)));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return types != null ? types[position] : (dealProviders != null ?
                dealProviders[position] : (categoryTypes != null ? categoryTypes[position] : (brands != null ? brands[position] : null)));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Child views are looked up once per inflated row and cached in its tag; recycled rows
        // reuse the cached holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(layoutResId, parent, false);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.name = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.comingSoon = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (types != null) {
            SeedData.Type category = (SeedData.Type) getItem(position);
            // Name visibility is set in both cases so a recycled cell does not keep a previous
            // label.
            if (!TextUtils.isEmpty(category.getLabel())) {
                viewHolder.name.setText(category.getLabel());
                viewHolder.name.setVisibility(View.VISIBLE);
            } else {
                viewHolder.name.setVisibility(View.GONE);
            }
            Picasso.with(context).load(Preferences.getImageBaseUrl(context) + category.getImageUrl()).into(viewHolder.image);
        } else if (dealProviders != null) {
            SeedData.DealProvider dealProvider = (SeedData.DealProvider) getItem(position);
            // Only live providers hide the coming-soon label, and INVISIBLE keeps its space in the
            // layout.
            if (dealProvider.isLive()) {
                viewHolder.comingSoon.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.comingSoon.setVisibility(View.VISIBLE);
            }
            Picasso.with(context).load(Preferences.getImageBaseUrl(context) + dealProvider.getUrl()).into(viewHolder.image);
        } else if (categoryTypes != null) {
            SeedData.CategoryType categoryType = (SeedData.CategoryType) getItem(position);
            if (!TextUtils.isEmpty(categoryType.getName())) {
                viewHolder.name.setText(categoryType.getName());
                viewHolder.name.setVisibility(View.VISIBLE);
            } else {
                viewHolder.name.setVisibility(View.GONE);
            }
            Picasso.with(context).load(Preferences.getImageBaseUrl(context) + categoryType.getImage_url()).into(viewHolder.image);
        } else if (brands != null) {
            // Brand cells only get an image; the name view is not touched.
            SeedData.Brand brand = brands[position];
            Picasso.with(context).load(Preferences.getImageBaseUrl(context) + brand.getImageUrl()).into(viewHolder.image);
        }

        return convertView;
    }

    /**
     * Cached child views of one cell; comingSoon is used only for deal providers.
     */
    public class ViewHolder {
        ImageView image;
        TextView name;
        TextView comingSoon;
    }
}
