/*
 * Fills a ListView with one row per recommended place from an AlertData response, showing the
 * first deal, its prices, the images, and the street address with the distance from the user's
 * location. getView reuses rows through a ViewHolder kept in the row's tag and re-binds every
 * field and click listener on each call. Tapping the row opens DealDetailsActivity. The go-to-deal
 * view opens the first deal's buy URL, and the directions view opens a maps URL from the current
 * location to the place. The location may be null and can be replaced later through setLocation;
 * distance and directions read it at the moment they run.
 */
package com.qualeza.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.activities.DealDetailsActivity;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class PlacesListAdapter extends BaseAdapter implements AppConstants {
    private final LayoutInflater inflater;
    private Activity activity;
    private Location location;
    /**
     * Read from the response once in the constructor; the count, the items and all click handlers
     * index this array by position.
     */
    private AlertData.Data.Places[] recommendations;

    public PlacesListAdapter(Activity activity, AlertData alertData, Location location) {
        this.activity = activity;
        this.recommendations = alertData.getData().getPlaces();
        this.location = location;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return recommendations.length;
    }

    @Override
    public Object getItem(int i) {
        return recommendations[i];
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(final int position, View inView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A null inView means a new row is inflated and its views are looked up once; otherwise
        // the holder stored in its tag is reused.
        if (inView == null) {
            inView = inflater.inflate(R.layout.item_recommendation_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.dealText = (TextView) inView.findViewById(R.id.deal_text);
            viewHolder.restaurantName = (TextView) inView.findViewById(R.id.place_name);
            viewHolder.restaurantAddress = (TextView) inView.findViewById(R.id.address_distance);
            viewHolder.dealPriceTextView = (TextView) inView.findViewById(R.id.deal_price);
            viewHolder.originalPriceTextView = (TextView) inView.findViewById(R.id.original_price);
            viewHolder.restaurantImage = (ImageView) inView.findViewById(R.id.restaurant_image);
            viewHolder.dealProviderIcon = (ImageView) inView.findViewById(R.id.deal_provider);
            viewHolder.goToDeal = inView.findViewById(R.id.go_to_deal);
            viewHolder.directions = inView.findViewById(R.id.directions);
            inView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) inView.getTag();
        }

        final AlertData.Data.Places recommendation = recommendations[position];
        AlertData.Data.PlaceInfo place = recommendation.getPlace_info();
        // getView reads the first deal directly, so each place is expected to have at least one.
        AlertData.Data.Deals deal = recommendation.getDeals_info()[0];
        AlertData.Data.PlaceInfo.Yelp_info yelp = place.getYelp_info();

        //restaurant
        viewHolder.dealText.setText(deal.getName());
        // The provider icon is loaded only when a provider type is present.
        if (!TextUtils.isEmpty(deal.getProvider_type())) {
            String imageUrl = Preferences.getDealProviderImageBaseUrl(activity)
                    + deal.getProvider_type() + "-medium.png";
            Picasso.with(activity).load(imageUrl).into(viewHolder.dealProviderIcon);
        }

        // The deal image is preferred and the Yelp image is the fallback; when neither applies,
        // the null path cancels the row's earlier load and clears the image.
        if (!TextUtils.isEmpty(deal.getImage_url())) {
            Picasso.with(activity).load(deal.getImage_url()).into(viewHolder.restaurantImage);
        } else if (yelp != null && !TextUtils.isEmpty(yelp.getImage_url())) {
            Picasso.with(activity).load(yelp.getImage_url()).into(viewHolder.restaurantImage);
        } else {
            Picasso.with(activity).load((String) null).into(viewHolder.restaurantImage);
        }

        //deal. parse it to int
        int originalPrice = (int) Math.round(deal.getOriginal_price());
        int dealPrice = (int) Math.round(deal.getDeal_price());

        String origPrice = "$" + originalPrice;
        viewHolder.originalPriceTextView.setText(origPrice, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) viewHolder.originalPriceTextView.getText();
        // The style span and the strike-through both cover the whole "$" plus amount text, from 0
        // to its length.
        spannable.setSpan(new TextAppearanceSpan(activity,
                        R.style.deal_bottom_snippet_style_orig_price),
                0, origPrice.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new StrikethroughSpan(), 0, origPrice.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewHolder.dealPriceTextView.setText("$" + dealPrice);
        String address = place.getStreet();
        // Only a distance of zero or more gets a prefix; 1.234 becomes "<b>1.23 mi - </b>" before
        // the street, which Html.fromHtml then renders in bold.
        float distance = AppUtils.getDistanceToPlace(place, location);
        if (distance >= 0) {
            String distStr = String.format("<b>%1$.2f mi - </b>", distance);
            address = distStr + address;
        }

        viewHolder.restaurantName.setText(place.getName());
        viewHolder.restaurantAddress.setText(Html.fromHtml(address));

        // Listeners are replaced on each bind, so a recycled row acts on the position captured by
        // the final parameter of this call.
        viewHolder.goToDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToDeal(position);
            }
        });

        viewHolder.directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateMap(position);
            }
        });

        inView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPlaceDetails(position);
            }
        });

        return inView;
    }

    private void goToPlaceDetails(int position) {
        AlertData.Data.Places place = recommendations[position];
        Intent placeDetailsIntent = new Intent(activity, DealDetailsActivity.class);
        placeDetailsIntent.putExtra("LOAD_DEAL_DETAIL", place);
        activity.startActivity(placeDetailsIntent);
    }

    private void navigateMap(int position) {
        // With no location, only a toast is shown.
        if (location != null) {
            AlertData.Data.PlaceInfo place = recommendations[position].getPlace_info();
            // The source is formatted with %f in Locale.US, giving six decimals after a point. The
            // place coordinates go in through %s, as their string form.
            String url = "http://maps.google.com/maps?saddr=%1$f,%2$f&daddr=%3$s,%4$s";
            // A location of 40.5,-73.25 gives saddr=40.500000,-73.250000; the daddr part is
            // whatever string form the place's latitude and longitude have.
            String fullUrl = String.format(Locale.US, url, location.getLatitude(), location.getLongitude(),
                    place.getLatitude(), place.getLongitude());

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(fullUrl));
            activity.startActivity(intent);
        } else {
            GUIUtils.showToast(activity, "Location not available");
        }
    }

    private void goToDeal(int position) {
        AlertData.Data.Places place = recommendations[position];
        // The buy URL opens only when a first deal exists and its buy_url is non-empty; the error
        // is logged only in the branch where the place has no deals.
        if (place.getDeals_info() != null && place.getDeals_info().length > 0) {
            AlertData.Data.Deals deal = place.getDeals_info()[0];
            if (!TextUtils.isEmpty(deal.getBuy_url())) {
                AppUtils.openUrl(activity, deal.getBuy_url());
            }
        } else {
            Log.e("Deal does not have buy_url parameter");
        }
    }

    /**
     * The new location is used by rows bound afterwards and by later directions taps; distances
     * already on screen stay until getView runs again for them.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Static holder for one row's views, kept in the row's tag so view lookups happen once per
     * inflated row.
     */
    public static class ViewHolder {
        ImageView dealProviderIcon;
        ImageView restaurantImage;
        TextView dealText;
        TextView restaurantName;
        TextView restaurantAddress;
        TextView dealPriceTextView;
        TextView originalPriceTextView;
        View goToDeal;
        View directions;
    }

}
