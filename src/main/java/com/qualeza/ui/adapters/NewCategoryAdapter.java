/*
 * Feeds a grid with one category and its children. Each cell shows a name and an image that
 * Picasso loads from the image base URL in Preferences, with a generic placeholder until the image
 * arrives. Inflated cells are recycled, and each keeps a ViewHolder in its tag so findViewById
 * runs only when a cell is first inflated.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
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

/**
 * Grid of one category's children. Position 0 is an "All" cell standing for the parent and child i
 * sits at position i + 1, e.g. 3 children use positions 1 to 3. Checked cells are marked by the
 * grid itself (activated background).
 */
public class NewCategoryAdapter extends BaseAdapter {

    private Context context;
    private SeedData.CategoryType parent;
    private LayoutInflater inflater;

    public NewCategoryAdapter(Context context, SeedData.CategoryType parent) {
        this.context = context;
        this.parent = parent;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The extra cell is "All", so a parent with no children still yields one cell.
        return parent.getCategories().length + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 returns the parent itself, so position p of 1 or more reads child p - 1. For
        // example, position 2 gives the second child, which is index 1 of the array.
        return position == 0 ? parent : parent.getCategories()[position - 1];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder viewHolder;

        // A recycled view already carries its holder in its tag, so the view lookups below happen
        // once per inflated cell.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_category_list, viewGroup, false);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.name = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SeedData.CategoryType category = (SeedData.CategoryType) getItem(position);
        // The parent's own image stands for "All".
        viewHolder.name.setText(position == 0 ? context.getString(R.string.category_cell_all) : category.getName());
        // A recycled cell starts a new load into the same ImageView. Picasso cancels the earlier
        // request for that view, so an old image does not land in the reused cell.
        Picasso.with(context).
                load(Preferences.getImageBaseUrl(context) + category.getImage_url()).
                placeholder(R.drawable.generic_category).
                into(viewHolder.image);

        return convertView;
    }

    public class ViewHolder {
        ImageView image;
        TextView name;
    }
}
