/*
 * Draws a map marker bitmap and wraps it in Google Maps MarkerOptions: a balloon drawable sized to
 * one label line, with white text when selected and black otherwise. measure() must run before
 * getMarkerFromCanvas or buildMarkerOptions, because it fills the sizes and the text draw list
 * that writeOnDrawable uses. While the sizes are still zero, no bitmap is drawn and the marker
 * keeps the default icon. All instances share one Paint, and a caller may pass one shared bitmap
 * that every marker draws into in turn.
 */
package com.qualeza.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.qualeza.android.client.R;

import java.util.ArrayList;
import java.util.List;

public class DealMarkerInfo {
	/**
	 * Each entry draws itself from the balloon body height with the arrow left out, so the text
	 * baseline sits at half that height.
	 */
	private interface Draw {
		void draw(Canvas c, Paint p, int bitmapNoArrowH);
	}

	private static class TextDrawSpecs implements Draw {
		String text;
		int textX;
		Rect bound;
		int color;

		public void draw(Canvas c, Paint p, int bitmapNoArrowH) {
			p.setColor(color);
			p.setTextAlign(Paint.Align.LEFT);
			int textY = bitmapNoArrowH / 2;
			c.drawText(text, textX, textY, p);
		}

	}

	protected static final int MARKER_DRAWABLE_SELECTED = R.drawable.balloon_overlay_focused,
			MARKER_DRAWABLE_UNSELECTED = R.drawable.balloon_overlay_unfocused;

	public Bitmap markerBitmap;
	/**
	 * text color <br>
	 * text size
	 */
	private static Paint markerPaint = null;

	/**
	 * redrawn starts true, so the first getMarkerFromCanvas always draws. setSelected sets it
	 * again whenever the state flips.
	 */
	private boolean redrawn = true, isSelected;

	int measuredWidth = 0, measuredHeight = 0;

	protected Context mContext;
	protected Resources mResources;
	protected String mLabel;

	private LatLng position;
	private int minHeight, spacing, extraW, arrowH;

	private List<Draw> drawSpecs = new ArrayList<Draw>();

	public static final String MARKER_TITLE = "deal";

	private String placeId;

	public DealMarkerInfo(Context c, LatLng pt, String label, String placeId) {
		init(c, pt, label);
		this.placeId = placeId;
	}

	private void init(Context c, LatLng pt, String label) {
		mLabel = label;
		mContext = c;
		mResources = c.getResources();
		position = pt;
		
		minHeight = mResources.getDimensionPixelSize(R.dimen.marker_min_height);
		spacing = mResources.getDimensionPixelSize(R.dimen.marker_image_spacing);
		extraW = mResources.getDimensionPixelSize(R.dimen.map_marker_padding_width);
		arrowH = mResources.getDimensionPixelSize(R.dimen.map_marker_arrow_height);
		// The first instance builds the shared Paint, so its text size comes from that instance's
		// resources and later instances reuse it.
		if (markerPaint == null)
			preparePaint();
	}

	private void preparePaint() {
		markerPaint = new Paint();

		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setColor(Color.WHITE);
		markerPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.marker_text_size));
		markerPaint.setAntiAlias(true);
	}

	public static MarkerOptions buildMarkerOptions(DealMarkerInfo markerInfo, Bitmap converterBitmap) {

		Bitmap markerBitmap = markerInfo.getMarkerFromCanvas(converterBitmap);

		// The title is always MARKER_TITLE and the snippet holds the place id, so markers are told
		// apart by snippet.
		MarkerOptions markerOptions = new MarkerOptions().position(markerInfo.position).title(MARKER_TITLE)
				.snippet(markerInfo.placeId);

		if (markerBitmap != null)
			markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
		return markerOptions;
	}

	public Bitmap getMarkerFromCanvas(Bitmap convertBitmap) {
		// The cached bitmap is reused until setSelected changes the state. A new label or a new
		// measure() does not force a redraw. A cached bitmap that is the shared one passed in is
		// redrawn, as other markers draw on it too.
		if (!redrawn && markerBitmap != null && markerBitmap != convertBitmap)
			return markerBitmap;
		redrawn = false;
		int backgroundResId = getDrawableResId();

		markerBitmap = writeOnDrawable(backgroundResId, convertBitmap);

		return markerBitmap;
	}

	private int getDrawableResId() {
		return isSelected() ? MARKER_DRAWABLE_SELECTED : MARKER_DRAWABLE_UNSELECTED;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		if (selected == isSelected)
			return;
		isSelected = selected;
		redrawn = true;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	public int getMeasuredWidth() {
		return measuredWidth;
	}

	public void measure() {
		String text = mLabel;
		drawSpecs.clear();

		// Width is padding, then label, then padding. Height is the larger of the minimum and the
		// text height, plus the arrow. With extraW 10, a 50×20 label, minHeight 30 and arrowH 8
		// this gives 70×38, and the text starts at x 10.
		measuredWidth = extraW;
		measuredHeight = minHeight;

		if (!TextUtils.isEmpty(text)) {
			Rect labelTextBound = new Rect();
			text = ellipsizeText(text, 20);
			measureAndSaveTextSpecs(text, measuredWidth, labelTextBound);

			int labelWidth = labelTextBound.width();
			updateMeasuredWidthAndHeight(labelWidth, labelTextBound.height());

		}

		measuredWidth += extraW;
		measuredHeight += arrowH;// balloon arrow

	}

	private void updateMeasuredWidthAndHeight(int width, int height) {
		measuredWidth += width;
		measuredHeight = Math.max(measuredHeight, height);

	}

	private void measureAndSaveTextSpecs(String text, int startX, Rect bound) {
		markerPaint.getTextBounds(text, 0, text.length(), bound);

		TextDrawSpecs specs = new TextDrawSpecs();
		specs.textX = startX;
		specs.bound = bound;
		specs.text = text;
		specs.color = Color.BLACK;

		// Text colour is fixed here, so after setSelected, measure must run again before drawing
		// for the label colour to follow the new state.
		if (isSelected)
			specs.color = Color.WHITE;
		drawSpecs.add(specs);
	}

	private Bitmap writeOnDrawable(int backgroundResId, Bitmap converterBitmap) {
		Bitmap bm = null;

		Drawable d = mResources.getDrawable(backgroundResId);

		if (d != null && measuredHeight > 0 && measuredWidth > 0) {
			bm = converterBitmap;
			if (bm == null)
				bm = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap

			Canvas canvas = new Canvas(bm);

			// A passed-in bitmap still holds the last marker drawn on it, so it is cleared to
			// transparent before the balloon is drawn.
			if (converterBitmap != null)
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			d.setBounds(0, 0, measuredWidth, measuredHeight);
			d.draw(canvas);

			// Uses the bitmap's own height, so with a shared bitmap taller than the measured size,
			// the text is placed by that bitmap's height.
			int bitmapNoArrowH = bm.getHeight() - arrowH;

			/** text draw */
			for (Draw draw : drawSpecs)
				draw.draw(canvas, markerPaint, bitmapNoArrowH);

		}

		return bm;
	}

	/**
	 * A label of at least beginAt characters keeps its first beginAt characters and gains "...",
	 * so a 25-character label becomes 23 characters. A shorter label makes substring throw and is
	 * returned unchanged.
	 */
	private String ellipsizeText(String text, int beginAt) {
		try {
			text = text.substring(0, beginAt);
			text += "...";
		} catch (IndexOutOfBoundsException e) {
			// shorter than beginAt: keep the text as it is
		}
		return text;
	}

}
