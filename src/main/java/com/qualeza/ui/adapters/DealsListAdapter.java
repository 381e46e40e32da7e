/*
 * Feeds a RecyclerView with one row per deal for a single place, followed by one footer row with
 * the place's Yelp details. getItemViewType splits positions into deal rows and the footer.
 * onCreateViewHolder inflates the matching layout and tags it, and the inner ViewHolder reads that
 * tag to decide which child views to look up. Binding fills in prices, description and provider
 * icon for deals, and name, reviews, price range, category and rating image for the footer. Taps
 * are handled in ViewHolder, which opens the deal's buy URL, the Yelp page, the dialer or Google
 * Maps navigation.
 */
package com.qualeza.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

public class DealsListAdapter extends RecyclerView.Adapter<DealsListAdapter.ViewHolder> {

    /**
     * Deals shown one per row in array order; the footer comes after the last of them.
     */
    private AlertData.Data.Deals[] deals;
    /**
     * Place shared by every row: deal rows show its name, the footer reads its Yelp info, and the
     * click handlers use its phone number, coordinates and Yelp URL.
     */
    private AlertData.Data.PlaceInfo place;

    private Context context;

    private LayoutInflater inflater;

    public DealsListAdapter(Context context, AlertData.Data.PlaceInfo place, AlertData.Data.Deals[] deals) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.place = place;
        this.deals = deals;
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so an empty deals array still yields a single footer
        // row; the array itself must not be null.
        return deals.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to deals.length-1 are deal rows (type 0) and the last position, equal to
        // deals.length, is the footer (type 1); with 3 deals, positions 0 to 2 are deals and 3 is
        // the footer.
        return position < deals.length ? 0 : 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deal_snippet_row, viewGroup, false);
            // ViewHolder's constructor compares against this string tag, so it has to be set
            // before the holder is built below.
            view.setTag("deal");
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.deal_detail_footer, viewGroup, false);
            view.setTag("footer");
        }
        return new ViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the position, so they identify a slot rather than a particular deal.
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        if (position < deals.length) {
            // Only the first deal row hides the go arrow and later rows show it; both branches set
            // visibility explicitly because holders are recycled between positions.
            if (position == 0) {
                viewHolder.goToDealImageView.setVisibility(View.GONE);
                viewHolder.dealLocationNameTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.goToDealImageView.setVisibility(View.VISIBLE);
                viewHolder.dealLocationNameTextView.setVisibility(View.VISIBLE);
            }

            AlertData.Data.Deals dealInfo = deals[position];
            // The deal is stored on the clickable layout so ViewHolder.onClick can read it back
            // without knowing the adapter position.
            viewHolder.dealLayout.setTag(dealInfo);
            viewHolder.dealPriceTextView.setVisibility(View.VISIBLE);
            viewHolder.dealLocationNameTextView.setText(place.getName());
            // Prices are rounded to whole dollars, and the long returned by Math.round is narrowed
            // to int; for example 25.4 becomes 25 and 9.6 becomes 10, giving the text "$25  $10".
            int roundedOfOriginalPrice = (int) Math.round(dealInfo.getOriginal_price());
            int roundedOfDealPrice = (int) Math.round(dealInfo.getDeal_price());
            String textVal = "$" + roundedOfOriginalPrice + "  "
                    + "$" + roundedOfDealPrice;
            // BufferType.SPANNABLE makes getText return a Spannable whose spans can be set in
            // place, which is what the cast on the next line relies on.
            viewHolder.dealPriceTextView.setText(textVal, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) viewHolder.dealPriceTextView.getText();

            // The original-price style and the strikethrough run from index 0 to digits+2
            // exclusive, covering the "$", the digits and the first of the two spaces; for "$25
            // $10" that is indices 0 to 3, "$25 ".
            spannable.setSpan(
                    new TextAppearanceSpan(context, R.style
                            .deal_bottom_snippet_style_orig_price), 0, String.valueOf(roundedOfOriginalPrice).length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StrikethroughSpan(), 0, String.valueOf(roundedOfOriginalPrice).length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The deal price starts after "$", the original price and the two spaces.
            spannable.setSpan(
                    new TextAppearanceSpan(context, R.style
                            .deal_bottom_snippet_style_deal_price), String.valueOf(roundedOfOriginalPrice).length()+1+2, textVal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A null description hides the view, so a recycled row does not show an earlier deal's
            // text.
            if (dealInfo.getDescription() != null) {
                viewHolder.dealDescriptionTextView.setVisibility(View.VISIBLE);
                viewHolder.dealDescriptionTextView.setText(dealInfo.getDescription());
            } else {
                viewHolder.dealDescriptionTextView.setVisibility(View.GONE);
            }

            if (dealInfo.getProvider_type() != null) {
                // The icon URL is the configured provider image base URL, then the provider type,
                // then "-medium.png"; with a null provider type the image view is left as it was.
                String imageUrl = Preferences.getDealProviderImageBaseUrl(context) + dealInfo.getProvider_type() + "-medium.png";
                Picasso.with(context).load(imageUrl).into(viewHolder.dealProviderIconImageView);
            }
        } else {

            // Footer branch, reached only at position deals.length.
            AlertData.Data.PlaceInfo.Yelp_info yelpData = place.getYelp_info();

            // The Yelp block is filled only when Yelp info exists and has a name; each field below
            // is then set only when its own value is non-empty.
            if (yelpData != null && !TextUtils.isEmpty(yelpData.getName())) {

                viewHolder.yelpLayout.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(yelpData.getName())) {
                    viewHolder.placeName.setText(yelpData.getName());
                }

                if (!TextUtils.isEmpty(yelpData.getReview_count())) {
                    viewHolder.yelpReviewCount.setText(yelpData.getReview_count() + " " + "Reviews");
                }

                if (!TextUtils.isEmpty(yelpData.getRestaurantsPriceRange2())) {
                    // The price range arrives as a count in string form and is shown as that many
                    // dollar signs.
                    viewHolder.yelpPriceRange.setText(getDollarSignForPriceRange(yelpData.getRestaurantsPriceRange2()));
                }

                // Only the first element of the first category entry is displayed.
                if (AppUtils.isNotEmpty(yelpData.getCategories()) && !TextUtils.isEmpty(yelpData.getCategories()[0][0])) {
                    viewHolder.categoryName.setText(yelpData.getCategories()[0][0]);
                }

                if (!TextUtils.isEmpty(yelpData.getRating_img_url_large())) {
                    Picasso.with(context).load(yelpData.getRating_img_url_large()).
                            into(viewHolder.yelpRatingsLogo);
                }

                // Display Yelp Review if available.
                if (AppUtils.isNotEmpty(yelpData.getReviews()) &&
                        !TextUtils.isEmpty(yelpData.getReviews()[0].getExcerpt())) {

                    // Only the first review's excerpt is shown, wrapped in double quotes; without
                    // one the review view is hidden.
                    viewHolder.yelpReview.setVisibility(View.VISIBLE);
                    viewHolder.yelpReview.setText("\"" + yelpData.getReviews()[0].getExcerpt() + "\"");

                } else {
                    viewHolder.yelpReview.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Turns a numeric string into that many "$" characters, so "3" gives "$$$". A non-numeric
     * string is caught and yields an empty string, as do zero and negative numbers, for which the
     * loop never runs.
     */
    private String getDollarSignForPriceRange(String numberOfDollars) {
        String ans = "";
        try {
            int num = Integer.parseInt(numberOfDollars);
            for (int i = 0; i < num; i++) {
                ans += "$";
            }
        } catch (NumberFormatException e) {
        }
        return ans;

    }

    /**
     * Holds views for either row type. Which fields are set depends on the item view's tag, so
     * deal fields stay null in a footer holder and footer fields stay null in a deal holder. As an
     * inner class it uses the adapter's place and context when handling clicks.
     */
    public class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        // Deal Holder
        RelativeLayout dealLayout;
        TextView dealDescriptionTextView;
        ImageView dealProviderIconImageView;
        TextView dealLocationNameTextView;
        TextView dealPriceTextView;
        ImageView goToDealImageView;

        // Place Holder
        RelativeLayout yelpLayout;
        TextView placeName;
        TextView yelpReviewCount;
        TextView yelpPriceRange;
        TextView categoryName;
        TextView yelpReview;
        ImageView yelpRatingsLogo;
        TextView callDealButton;
        TextView drivingDirectionButton;

        public ViewHolder(View itemView) {
            super(itemView);
            // Any tag other than "deal" is treated as the footer; the tag must be non-null, which
            // onCreateViewHolder ensures.
            if (itemView.getTag().equals("deal")) {

                dealProviderIconImageView = (ImageView) itemView.findViewById(R.id.bottom_deal_logo);
                goToDealImageView = (ImageView) itemView.findViewById(R.id.go);
                dealLocationNameTextView = (TextView) itemView.findViewById(R.id.bottom_deal_name);
                dealDescriptionTextView = (TextView) itemView.findViewById(R.id.bottom_deal_desc);
                dealPriceTextView = (TextView) itemView.findViewById(R.id.bottom_deal_price);
                dealLayout = (RelativeLayout) itemView.findViewById(R.id.deal_map_bottom_snippet);
                // In a deal row only the deal layout is clickable, and onClick routes by view id.
                dealLayout.setOnClickListener(this);
            } else {
                placeName = (TextView) itemView.findViewById(R.id.yelp_place_name);
                yelpReviewCount = (TextView) itemView.findViewById(R.id.yelp_review_count);
                yelpPriceRange = (TextView) itemView.findViewById(R.id.yelp_expensive_rate);
                categoryName = (TextView) itemView.findViewById(R.id.yelp_place_category_type);
                yelpReview = (TextView) itemView.findViewById(R.id.yelp_review);
                yelpRatingsLogo = (ImageView) itemView.findViewById(R.id.yelp_ratings_logo);
                yelpLayout = (RelativeLayout) itemView.findViewById(R.id.yelp_data_container);
                // The Yelp container and the two footer buttons share this listener.
                yelpLayout.setOnClickListener(this);
                callDealButton = (TextView) itemView.findViewById(R.id.yelp_call_place_button);
                callDealButton.setOnClickListener(this);
                drivingDirectionButton = (TextView) itemView.findViewById(R.id.yelp_get_direction_to_place);
                drivingDirectionButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the clicked view's id; ids not listed here are ignored.
            switch (view.getId()) {
                case R.id.yelp_data_container:
                    goToYelp();
                    break;
                case R.id.yelp_call_place_button:
                    callMerchant();
                    break;
                case R.id.yelp_get_direction_to_place:
                    navigateMap();
                    break;
                case R.id.deal_map_bottom_snippet:
                    // onBindViewHolder set this tag to the bound deal, so it reflects the row's
                    // current data.
                    AlertData.Data.Deals dealInfo = (AlertData.Data.Deals) view.getTag();
                    goToDeal(dealInfo);
                    break;
            }
        }

        private void goToYelp() {

            // Opens the Yelp mobile URL when one is present; otherwise a short toast is shown.
            if (place != null && place.getYelp_info() != null &&
                    !TextUtils.isEmpty(place.getYelp_info().getMobile_url())) {
                String url = place.getYelp_info().getMobile_url();
                AppUtils.openUrl(context, url);
            } else {
                GUIUtils.showToast(context, "Yelp url not available", Toast.LENGTH_SHORT);
            }
        }

        private void callMerchant() {
            if (!TextUtils.isEmpty(place.getTelephone())) {
                String uri = "tel:" + place.getTelephone();
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            } else {
                GUIUtils.showToast(context, "Merchant phone number is not available", Toast.LENGTH_SHORT);
            }
        }

        private void navigateMap() {

            if (place != null) {
                // The google.navigation URI with "q=latitude,longitude" requests turn-by-turn
                // directions, and setPackage limits the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + place.getLatitude() + "," +
                        place.getLongitude());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                context.startActivity(mapIntent);
            }
        }

        private void goToDeal(AlertData.Data.Deals dealInfo) {
            if (dealInfo != null) {
                // A deal with an empty buy URL is ignored without any message.
                if (!TextUtils.isEmpty(dealInfo.getBuy_url())) {
                    AppUtils.openUrl(context, dealInfo.getBuy_url());
                }
            } else {
                Log.e("Qualeza", "Deal does not have buy_url parameter");
            }
        }
    }
}
