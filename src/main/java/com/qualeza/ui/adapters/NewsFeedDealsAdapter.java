/*
 * Binds an array of places to a RecyclerView of deal cards, one card per place. onCreateViewHolder
 * inflates the card, and the ViewHolder finds its views once and registers itself as the deal
 * layout's click listener. onBindViewHolder fills the card from the place's first deal. When the
 * place has no deals it clears the deal fields and shows a place image instead, and in both cases
 * it ends by tagging the deal layout with the place. A click reads that tag back, sends an
 * analytics event and opens DealDetailsActivity with the place as the LOAD_DEAL_DETAIL extra, so
 * the tag must be set on every bind.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.activities.DealDetailsActivity;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

public class NewsFeedDealsAdapter extends RecyclerView.Adapter<NewsFeedDealsAdapter.ViewHolder> implements
        AppConstants {

    /**
     * Backing data, indexed directly by adapter position and used as given; getItemCount reads its
     * length, so it must not be null.
     */
    private AlertData.Data.Places[] places;
    private Context context;


    /**
     * One span instance is reused for every bound original price, so binding a card allocates no
     * new span.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    public NewsFeedDealsAdapter(Context context, AlertData.Data.Places[] places) {
        this.context = context;
        this.places = places;
    }

    /**
     * Holds one card's views, looked up once per inflated card; it is an inner class so its click
     * handler can use the adapter's context.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView placeNameTextView;
        private TextView dealTextView;
        private TextView originalPriceTextView;
        private TextView dealPriceTextView;

        private ImageView dealProviderImageView;
        private ImageView restaurantImageView;

        private RelativeLayout dealLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            placeNameTextView = (TextView) itemView.findViewById(R.id.place_name);
            dealTextView = (TextView) itemView.findViewById(R.id.deal_text);

            dealProviderImageView = (ImageView) itemView.findViewById(R.id.deal_provider);
            restaurantImageView = (ImageView) itemView.findViewById(R.id.restaurant_image);

            originalPriceTextView = (TextView) itemView.findViewById(R.id.orignal_price);
            dealPriceTextView = (TextView) itemView.findViewById(R.id.deal_price);

            dealLayout = (RelativeLayout) itemView.findViewById(R.id.deal_layout);
            // The holder itself is the listener, and only the deal layout is registered here.
            dealLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.deal_layout:
                    AppUtils.sendEventAnalytics(context, context.getString(R.string.news_feed_deal_clicked));
                    // The place comes from the view's tag, not from an adapter position, so it is
                    // whatever onBindViewHolder last bound to this card.
                    AlertData.Data.Places place = (AlertData.Data.Places) view.getTag();
                    Intent intent = new Intent(context, DealDetailsActivity.class);
                    intent.putExtra("LOAD_DEAL_DETAIL", place);
                    context.startActivity(intent);
            }
        }
    }

    @Override
    public int getItemCount() {
        return places.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        AlertData.Data.Places place = places[position];
        viewHolder.placeNameTextView.setText(place.getPlace_info().getName());

        AlertData.Data.Deals[] deals = place.getDeals_info();
        if (AppUtils.isNotEmpty(deals)) {
            // Only the first deal is shown, even when the place has several.
            AlertData.Data.Deals deal = deals[0];

            // Provider icon URL is the base URL from preferences, then the provider type, then
            // "-medium.png"; a type of abc gives <base>abc-medium.png.
            String dealProviderImageUrl = Preferences.getDealProviderImageBaseUrl(context) + deal.getProvider_type() + "-medium.png";
            Picasso.with(context).load(dealProviderImageUrl).into(viewHolder.dealProviderImageView);

            Log.d("deal image url : "+ deal.getImage_url());
            viewHolder.dealTextView.setText(deal.getName());

            // Picasso rejects an empty path; a null one shows the placeholder.
            Picasso.with(context).load(TextUtils.isEmpty(deal.getImage_url()) ? null : deal.getImage_url()).placeholder(R.drawable.mw_gradient_bg).error(R.drawable.mw_gradient_bg).into(viewHolder.restaurantImageView);


            // Both price views are set only for a deal price above zero; otherwise they are
            // cleared.
            if (deal.getDeal_price() > 0.0) {
                // Prices are rounded to whole dollars with Math.round, so 24.5 shows as "$25" and
                // 24.4 as "$24". BufferType.SPANNABLE makes getText return a Spannable, which the
                // cast below needs.
                viewHolder.originalPriceTextView.setText("$" + Math.round(deal.getOriginal_price()), TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) viewHolder.originalPriceTextView.getText();
                // The strike-through covers the whole "$" plus amount text, from 0 to its length.
                spannable.setSpan(STRIKE_THROUGH_SPAN, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.dealPriceTextView.setText("$" + Math.round(deal.getDeal_price()));
            } else {
                viewHolder.originalPriceTextView.setText("");
                viewHolder.dealPriceTextView.setText("");
            }
        } else {
            // Without deals the deal text, prices and provider icon are cleared and the image
            // falls back to the Yelp image or a generic picture.
            viewHolder.dealTextView.setText("");
            viewHolder.originalPriceTextView.setText("");
            viewHolder.dealPriceTextView.setText("");
            // Loading a null path starts no request and clears the provider icon left by an
            // earlier bind of this recycled card.
            Picasso.with(context).load((String) null).into(viewHolder.dealProviderImageView);

            AlertData.Data.PlaceInfo.Yelp_info yelp = place.getPlace_info().getYelp_info();
            String restaurantIconUrl = yelp != null ? yelp.getImage_url() : null;
            // Null and empty URLs both take the generic picture branch.
            if(!TextUtils.isEmpty(restaurantIconUrl)) {
                Log.d("restaurantIconUrl:"+ restaurantIconUrl);
                Picasso.with(context).load(restaurantIconUrl).placeholder(R.drawable.fa_picture_o).error(R.drawable.fa_picture_o).into(viewHolder.restaurantImageView);
            } else {
                viewHolder.restaurantImageView.setImageResource(R.drawable.fa_picture_o);
            }
        }
        // Set on both paths so the click handler reads the place bound now and not one from an
        // earlier bind.
        viewHolder.dealLayout.setTag(place);
    }

    @Override
    public NewsFeedDealsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card to itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_deal, parent, false);
        return new ViewHolder(v);
    }
}
