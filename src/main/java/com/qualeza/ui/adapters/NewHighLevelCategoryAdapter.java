/*
 * Shows a list of category types, each with a name and an image loaded from the image base URL
 * behind a generic placeholder. Rows whose type is "high_level_category" also get an upper-case,
 * comma-separated summary of their selected children, plus a small triangle icon when they have
 * subcategories. Other rows have both of these cleared. The array can be replaced through
 * setCategories, and each row is read from it by position.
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
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

public class NewHighLevelCategoryAdapter extends BaseAdapter {

    private SeedData.CategoryType[] categories;

    private LayoutInflater inflater;

    public NewHighLevelCategoryAdapter(Context context, SeedData.CategoryType[] categories) {
        this.categories = categories;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The categories array must not be null.
        return categories.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return categories[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Child views are looked up once per inflated row and kept in its tag for reuse.
            convertView = inflater.inflate(R.layout.new_item_category_list, parent, false);

            viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
            viewHolder.name = (TextView) convertView.findViewById(android.R.id.text1);
            viewHolder.selectedCategories = (TextView) convertView.findViewById(android.R.id.text2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SeedData.CategoryType category = categories[position];

        viewHolder.name.setText(category.getName());
        // The placeholder replaces a recycled row's old image until the new one arrives.
        Picasso.with(convertView.getContext()).
                load(Preferences.getImageBaseUrl(convertView.getContext()) + category.getImage_url()).
                placeholder(R.drawable.generic_category).
                into(viewHolder.image);

        // The type comparison ignores case.
        if(category.getType().equalsIgnoreCase("high_level_category")){

            if (AppUtils.isNotEmpty(category.getSelectedChildren())) {

                viewHolder.selectedCategories.setVisibility(View.VISIBLE);
                StringBuffer stringBuffer = new StringBuffer();

                for (SeedData.CategoryType child : category.getSelectedChildren()) {
                    stringBuffer.append(child.getName() + ",");
                }

                // Each child name is followed by a comma, and the trailing comma is cut before
                // upper-casing: children Pizza and Sushi give "Pizza,Sushi," and then
                // "PIZZA,SUSHI".
                viewHolder.selectedCategories.setText(stringBuffer.toString().
                        substring(0, stringBuffer.length() - 1).toUpperCase());
            } else if (category.isAllSelected()) {
                viewHolder.selectedCategories.setVisibility(View.GONE);

            } else {
                viewHolder.selectedCategories.setVisibility(View.GONE);

            }

            // Set Drawable image here
            if (AppUtils.isNotEmpty(category.getCategories())){
                // A small triangle at the right end of the name marks a category with
                // subcategories; otherwise all compound drawables are removed, since rows are
                // recycled.
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.whitetriangle_small, 0);
          } else {
                viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else {
            // The drawable and the selected children are cleared explicitly because a recycled
            // view may still carry them from a high-level row.
            viewHolder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.selectedCategories.setVisibility(View.GONE);
        }

        return convertView;
    }

    public SeedData.CategoryType[] getCategories() {
        return categories;
    }

    /**
     * Only swaps the array; it does not call notifyDataSetChanged itself.
     */
    public void setCategories(SeedData.CategoryType[] categories) {
        this.categories = categories;
    }

    /**
     * Cached child views of one row; selectedCategories holds the summary of selected children.
     */
    public class ViewHolder {
        ImageView image;
        TextView name;
        TextView selectedCategories;
    }
}
