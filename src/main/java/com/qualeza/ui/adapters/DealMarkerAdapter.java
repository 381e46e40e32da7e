/*
 * Keeps markers on a Google Map in step with a set of places and tracks at most one selected
 * marker. Each marker is held in a DealMarkerModelPair together with its DealMarkerInfo, which
 * measures and draws the icon, and its place data. Lookups scan that list by Marker id or by place
 * id. The constructor installs a click listener that routes taps into selectDealOnMap and on to an
 * outer IMapMarkerClickListener. replaceDealsOnMap diffs the shown markers against a new result by
 * place id, and icon bitmaps are reused by measured width.
 */
package com.qualeza.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.model.DealMarkerInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class DealMarkerAdapter {
    private IMapMarkerClickListener markerClickListener;
    private GoogleMap map;
    private Context ctx;
    private final int MAX_ZOOM_LEVEL = 13;


    public DealMarkerClickListener dealMarkerClickListener;
    /**
     * Every marker this adapter shows; each removal path here also calls Marker.remove, so the
     * list and the map stay matched.
     */
    private final ArrayList<DealMarkerModelPair> markerList = new ArrayList<DealMarkerModelPair>();
    /**
     * This class only ever sets it to null or to a pair taken from markerList.
     */
    public DealMarkerModelPair selectedMarker = null;
    /**
     * Bitmaps keyed by measured marker width. Only replaceDealsOnMap adds entries, and only for a
     * width not yet present, so markers of equal width are handed the same cached Bitmap.
     */
    private SparseArray<Bitmap> markerRecycler = new SparseArray<Bitmap>();
    public boolean hasUserClickedOnAnyMarker = false;

    public DealMarkerAdapter(Context ctx, GoogleMap map, IMapMarkerClickListener listener) {
        this.map = map;
        this.ctx = ctx;
        dealMarkerClickListener = new DealMarkerClickListener();
        this.map.setOnMarkerClickListener(dealMarkerClickListener);
        this.map.setInfoWindowAdapter(new MapWindowAdapter(ctx));
        this.markerClickListener = listener;
    }

    /**
     * Matches by the Marker's id string. Returns null for a marker this adapter does not hold, and
     * also for pairs made by addDealOnMap, which never set places.
     */
    public AlertData.Data.Places getPlaceDetailsFromMarker(Marker marker) {
        for (DealMarkerModelPair dataPair : markerList) {
            if (dataPair.marker.getId().equals(marker.getId())) {
                return dataPair.places;
            }
        }
        return null;
    }

    public AlertData.Data.PlaceInfo getDataFromMarker(Marker marker) {
        for (DealMarkerModelPair dataPair : markerList) {
            if (dataPair.marker.getId().equals(marker.getId())) {
                return dataPair.model;
            }
        }
        return null;
    }

    /**
     * Pairs without places data are skipped, and dealIndex must lie inside the deals_info array or
     * the access throws ArrayIndexOutOfBoundsException.
     */
    public AlertData.Data.Deals getDealDataFromMarker(Marker marker, int dealIndex) {
        for (DealMarkerModelPair dataPair : markerList) {
            if (dataPair.marker.getId().equals(marker.getId())) {
                if (dataPair.getPlaces() != null) {
                    if (dataPair.getPlaces().getDeals_info()[dealIndex] != null)
                        return dataPair.getPlaces().getDeals_info()[dealIndex];
                }
            }
        }
        return null;
    }

    /**
     * Returns the live internal list, so changes the caller makes change what this adapter tracks.
     */
    public ArrayList<DealMarkerModelPair> getMarkerList() {
        return markerList;
    }

    /**
     * Appends without checking for a marker that already has the same place id, and attaches no
     * Places data. A cached bitmap of the measured width is reused, but no new one is cached.
     */
    public void addDealOnMap(AlertData.Data.PlaceInfo place) {
        DealMarkerInfo markerInfo = createMarkerInfoFromModel(place);
        markerInfo.measure();
        Bitmap converterBitmap = null;
        if (markerRecycler.get(markerInfo.getMeasuredWidth()) != null) {
            converterBitmap = markerRecycler.get(markerInfo.getMeasuredWidth());
        }
        Marker marker = map.addMarker(DealMarkerInfo.buildMarkerOptions(markerInfo, converterBitmap));

        DealMarkerModelPair item = new DealMarkerModelPair(markerInfo, marker, place);
        markerList.add(item);
    }

    /**
     * The selection is cleared without redrawing its icon, since that marker has just been taken
     * off the map.
     */
    public void removeAllDealsOnMap() {
        for (DealMarkerModelPair markerModelPair : markerList) {
            markerModelPair.marker.remove();
        }
        selectedMarker = null;
        markerList.clear();
    }

    public AlertData.Data.Places getSelectedMarkerData() {
        if (selectedMarker != null) {
            if (selectedMarker.getPlaces() != null) {
                return selectedMarker.getPlaces();
            }
        }
        return null;
    }

    public boolean hasSelectedMarker() {
        return selectedMarker != null;
    }

    public void deselectDealOnMap() {
        selectDealOnMap(null, false);
    }

    public void replaceDealsOnMap(final AlertData.Data.Places[] result, boolean zoomToBound) {
        /*
         * Removes markers that are no longer present and adds the new ones.
         */
        if (result == null || result.length == 0) {
            removeAllDealsOnMap();
            return;
        }
        // map to retrieve places by their id
        final HashMap<String, AlertData.Data.Places> newMarkers = new HashMap<String, AlertData.Data.Places>();
        // Example: with markers A, B and C shown and a result holding B, C and D, A is removed, B
        // and C are kept with their old Places data, and D is added. If two entries share an id,
        // the later one wins.
        for (int i = 0; i < result.length; i++) {
            AlertData.Data.Places thisPlace = result[i];
            newMarkers.put(thisPlace.getPlace_info().getId(), thisPlace);
        }

        ArrayList<DealMarkerModelPair> removalList = new ArrayList<DealMarkerModelPair>();
        ArrayList<DealMarkerModelPair> keptList = new ArrayList<DealMarkerModelPair>();
        for (DealMarkerModelPair model : markerList) {
            if (newMarkers.containsKey(model.model.getId())) {
                keptList.add(model);
            } else {
                removalList.add(model);
            }
        }
        
        // A selected marker is deselected while it is still on the map, so selectedMarker never
        // points at a removed pair.
        for (DealMarkerModelPair model : removalList) {
            if (selectedMarker != null) {
                if (model.model.getId().equals(selectedMarker.model.getId())) {
                    deselectDealOnMap();
                }
            }
            model.marker.remove();
        }

        for (DealMarkerModelPair model : keptList) {
            // avoid duplicates by removing from newMarkers
            newMarkers.remove(model.model.getId());
        }

        // add markers
        ArrayList<DealMarkerModelPair> finalMarkers = new ArrayList<DealMarkerModelPair>();
        ArrayList<Marker> markerObjects = new ArrayList<Marker>();
        finalMarkers.addAll(keptList);
        
        // HashMap.values has no fixed order, so new pairs join markerList in an order unrelated to
        // the result array.
        for (AlertData.Data.Places thisPlace : newMarkers.values()) {
            DealMarkerInfo markerInfo = createMarkerInfoFromModel(thisPlace.getPlace_info());
            markerInfo.measure();
            Bitmap converterBitmap = null;
            if (markerRecycler.get(markerInfo.getMeasuredWidth()) != null) {
                converterBitmap = markerRecycler.get(markerInfo.getMeasuredWidth());
            }
            Marker marker = map.addMarker(DealMarkerInfo.buildMarkerOptions(markerInfo, converterBitmap));
            DealMarkerModelPair curItem = new DealMarkerModelPair(markerInfo, marker,
                    thisPlace.getPlace_info());
            curItem.setPlaces(thisPlace);

            int markerWidth = markerInfo.getMeasuredWidth();
            // Only a width seen for the first time stores its bitmap, so each width keeps the
            // first bitmap drawn for it.
            if (converterBitmap == null) {
                markerRecycler.put(markerWidth, markerInfo.markerBitmap);
            }

            finalMarkers.add(curItem);
            markerObjects.add(marker);
        }

        // The list is swapped only after all map changes, leaving the kept pairs first and then
        // the new ones.
        markerList.clear();
        markerList.addAll(finalMarkers);
       
        // The camera fits every marker now shown, kept ones included, so the builder is never empty.
        if (zoomToBound) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (DealMarkerModelPair m : markerList) {
                builder.include(m.marker.getPosition());
            }
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    ctx.getResources().getDimensionPixelOffset(R.dimen.map_padding));
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Passing null only deselects, and reselecting the current place returns at once with no
     * redraw or camera move. With emulateMarkerClick true, onMarkerClick runs and calls back into
     * this method with the same place; the first check stops that second call, so there is no
     * loop.
     */
    public void selectDealOnMap(AlertData.Data.PlaceInfo placeInfo, boolean emulateMarkerClick) {
        // same as current marker
        if (selectedMarker != null && placeInfo != null) {
            if (selectedMarker.model.getId().equals(placeInfo.getId())) {
                return;
            }
        }

        // turn off existing selected marker
        if (selectedMarker != null) {
            DealMarkerModelPair currentSelectedMarker = selectedMarker;
            // The old marker is redrawn as unselected before the new place is looked up.
            currentSelectedMarker.markerInfo.setSelected(false);
            refreshMarker(currentSelectedMarker);
            selectedMarker = null;
        }

        // turn on new marker
        if (placeInfo != null) {
            int dealIndex = -1;
            for (int i = 0; i < markerList.size(); i++) {
                DealMarkerModelPair dataPair = markerList.get(i);
                if (dataPair.model.getId().equals(placeInfo.getId())) {
                    dealIndex = i;
                    break;
                }
            }
            // A place id missing from markerList leaves nothing selected, so no info window or
            // camera move follows.
            if (dealIndex >= 0) {
                DealMarkerModelPair dataPair = markerList.get(dealIndex);
                dataPair.markerInfo.setSelected(true);
                selectedMarker = dataPair;
                refreshMarker(dataPair);
                if (emulateMarkerClick == true) {
                    dealMarkerClickListener.onMarkerClick(dataPair.marker);
                }
            }

            if (selectedMarker != null) {
                selectedMarker.getMarker().showInfoWindow();
                // newLatLng pans to the marker without changing the zoom level.
                map.animateCamera(CameraUpdateFactory.newLatLng(selectedMarker.getMarker()
                            .getPosition()));
            }
        }
    }

    /**
     * Matches by place id, not by Marker id; an unknown id is ignored.
     */
    public void refreshMarkerById(String dealId) {
        DealMarkerModelPair dealMarker = null;
        for (int i = 0; i < markerList.size(); i++) {
            DealMarkerModelPair dataPair = markerList.get(i);
            if (dataPair.model.getId().equals(dealId)) {
                dealMarker = dataPair;
                break;
            }
        }
        if (dealMarker != null) {
            refreshMarker(dealMarker);
        }
    }

    /**
     * measure must run first, because the cache key is the measured width. A null bitmap from
     * getMarkerFromCanvas leaves the current icon in place.
     */
    public void refreshMarker(DealMarkerModelPair markerModel) {
        Bitmap recycleBitmap = null;
        markerModel.markerInfo.measure();

        if (markerRecycler.get(markerModel.markerInfo.getMeasuredWidth()) != null) {
            recycleBitmap = markerRecycler.get(markerModel.markerInfo.getMeasuredWidth());
        }

        Bitmap markerBitmap = markerModel.markerInfo.getMarkerFromCanvas(recycleBitmap);
        if (markerBitmap != null) {
            markerModel.marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        }
    }

    /**
     * Coordinates arrive as strings; Double.parseDouble throws NumberFormatException on text that
     * is not a number and NullPointerException on null.
     */
    private DealMarkerInfo createMarkerInfoFromModel(AlertData.Data.PlaceInfo place) {
        String placeName = place.getName();
        LatLng location = new LatLng(Double.parseDouble(place.getLatitude()),
                Double.parseDouble(place.getLongitude()));
        return new DealMarkerInfo(ctx, location, placeName, place.getId());
    }

    /**
     * getInfoWindow returns a view for every marker, so the Maps library never falls back to
     * getInfoContents. The context must be an Activity, or the cast throws ClassCastException.
     */
    public class MapWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private Context context = null;

        public MapWindowAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return ((Activity) context).getLayoutInflater().inflate(R.layout.no_info_window,
                    null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    public class DealMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        /**
         * Returning true consumes the tap, so the map's default camera move and info window do not
         * run; selectDealOnMap does both itself. The outer listener is asked to center the marker
         * before the selection changes and is notified after it. A marker this adapter does not
         * hold yields null, which just clears the selection.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            hasUserClickedOnAnyMarker = true;
            if (markerClickListener != null) {
                markerClickListener.centerMarkerOnTheScreen(marker);
            }
            AlertData.Data.PlaceInfo placeInfo = getDataFromMarker(marker);
            selectDealOnMap(placeInfo, false);
            if (markerClickListener != null) {
                markerClickListener.OnMarkerClicked(marker);
            }
            return true;
        }
    }

    /**
     * The fields are package-private and read directly by the adapter; places stays null until
     * setPlaces, which only replaceDealsOnMap calls.
     */
    public static class DealMarkerModelPair {
        Marker marker;
        DealMarkerInfo markerInfo;
        AlertData.Data.PlaceInfo model;
        AlertData.Data.Places places;

        public DealMarkerModelPair(DealMarkerInfo markerInfo, Marker marker,
                AlertData.Data.PlaceInfo model) {
            this.marker = marker;
            this.markerInfo = markerInfo;
            this.model = model;
        }

        public void setPlaces(AlertData.Data.Places places) {
            this.places = places;
        }

        public AlertData.Data.Places getPlaces() {
            return places;
        }

        public AlertData.Data.PlaceInfo getModel() {
            return model;
        }

        public DealMarkerInfo getMarkerInfo() {
            return markerInfo;
        }

        public Marker getMarker() {
            return marker;
        }
    }

    public interface IMapMarkerClickListener {
        void OnMarkerClicked(Marker marker);
        void centerMarkerOnTheScreen(Marker marker);
    }
}
