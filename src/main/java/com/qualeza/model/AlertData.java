/*
 * Holds a deals response that is either filled by Gson from JSON or assembled step by step. In the
 * step-by-step case, addPlace appends a Places entry with an empty deals array and addDealInfo
 * appends to the last place. Calls must therefore come in place-then-deals order. The arrays grow
 * by copying, one element per call. findPlaceFromId looks up a place by its numeric id. Every
 * class here is Serializable, so the whole tree can go through Java serialization.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Deals around a location: the Gson response of GET places, or the model StreamParser builds
 * element by element from GET stream/places.
 */
public class AlertData implements Serializable {

	/**
	 * Fixed serialization version, so serialized instances stay readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Without SerializedName, Gson would match the key "statusCode" instead of "status_code".
	 */
	@SerializedName("status_code")
	private String statusCode;
	private String reason;
	private String description;

	@SerializedName("notification_tray_body")
	private String notificationTrayBody;

	private Data data;

	public String getStatusCode() {
		return statusCode;
	}

	public String getNotificationTrayBody() {
		return notificationTrayBody;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	/**
	 * The payload; Gson leaves any of its fields null when its key is absent.
	 */
	public static class Data implements Serializable {

		private static final long serialVersionUID = 1L;

		private Places[] places;

		@SerializedName("feedback_questions")
		private Feedback.FeedbackQuestion[] feedbackQuestions;

		/**
		 * Id of the place to centre on. The default matches no place.
		 */
		@SerializedName("selected_place")
		private int selectedPlaceId = -1;

		@SerializedName("bounding_info")
		private BoundingInfo boundingInfo;

		/**
		 * Fully qualified name of the Activity opened from the notification.
		 */
		private String screen;

		@SerializedName("alert_notification_data")
		private AlertNotificationData alertNotificationData;

		public Places[] getPlaces() {
			return places;
		}

		/**
		 * Appends a place with no deals yet; the deals that follow it in the stream go to it
		 * through addDealInfo.
		 */
		public void addPlace(PlaceInfo placeInfo) {
			// The new Places is appended as is, so addDealInfo can change it in place through the
			// array afterwards.
			Places place = new Places();
			place.place_info = placeInfo;
			// Starts as an empty array rather than null, so addDealInfo can copy it without a null
			// check.
			place.deals_info = new Deals[0];
			// The first call creates a one-element array, and each later call copies to length +
			// 1. Example: after three addPlace calls places.length is 3, and the newest place sits
			// at index 2.
			if (places == null) {
				places = new Places[] { place };
			} else {
				places = Arrays.copyOf(places, places.length + 1);
				places[places.length - 1] = place;
			}
		}

		/**
		 * Appends the deal to the most recently added place, changing that same Places instance.
		 */
		public void addDealInfo(Deals deal) {
			// Needs at least one prior addPlace: with places still null this throws
			// NullPointerException. On a Gson-filled instance it appends to the last parsed place,
			// whose deals_info must then be non-null.
			Places place = places[places.length - 1];
			// Example: a deals_info of length 2 is copied to length 3, and the new deal goes to
			// index 2.
			place.deals_info = Arrays.copyOf(place.deals_info, place.deals_info.length + 1);
			place.deals_info[place.deals_info.length - 1] = deal;
		}

		/**
		 * The place whose place_info id is that number, else null. Ids are compared as numbers,
		 * since the stream re-writes every number as a double ("7.0").
		 */
		public Places findPlaceFromId(int placeId) {
			// Scans in array order and returns the first match; places must not be null here.
			for (Places place : places) {
				// Example: id "7.0" parses to 7.0, which equals placeId 7. A null id throws
				// NullPointerException and a non-numeric id throws NumberFormatException.
				if (Double.parseDouble(place.place_info.id) == placeId) {
					return place;
				}
			}
			// Also reached for the default selectedPlaceId of -1 when no place has that id.
			return null;
		}

		public Feedback.FeedbackQuestion[] getFeedbackQuestions() {
			return feedbackQuestions;
		}

		public void setFeedbackQuestions(Feedback.FeedbackQuestion[] feedbackQuestions) {
			this.feedbackQuestions = feedbackQuestions;
		}

		public int getSelectedPlaceId() {
			return selectedPlaceId;
		}

		public void setSelectedPlaceId(int selectedPlaceId) {
			this.selectedPlaceId = selectedPlaceId;
		}

		public BoundingInfo getBoundingInfo() {
			return boundingInfo;
		}

		public void setBoundingInfo(BoundingInfo boundingInfo) {
			this.boundingInfo = boundingInfo;
		}

		public String getScreen() {
			return screen;
		}

		public AlertNotificationData getAlertNotificationData() {
			return alertNotificationData;
		}

		/**
		 * Title, body and image the server sends for the alert notification.
		 */
		public static class AlertNotificationData implements Serializable {

			private static final long serialVersionUID = 1L;

			private String title;

			private String body;

			@SerializedName("image_url")
			private String imageUrl;

			public String getTitle() {
				return title;
			}

			public String getBody() {
				return body;
			}

			public String getImageUrl() {
				return imageUrl;
			}
		}

		/**
		 * A place and its deals. Fields are named like their JSON keys.
		 */
		public static class Places implements Serializable {

			private static final long serialVersionUID = 1L;

			/**
			 * Field names equal the JSON keys, so Gson needs no SerializedName here.
			 */
			private PlaceInfo place_info;

			private Deals[] deals_info;

			public PlaceInfo getPlace_info() {
				return place_info;
			}

			public Deals[] getDeals_info() {
				return deals_info;
			}
		}

		public static class PlaceInfo implements Serializable {

			private static final long serialVersionUID = 1L;

			/**
			 * Kept as text; findPlaceFromId parses it as a double before comparing.
			 */
			private String id;

			private String name;

			private String latitude;

			private String longitude;

			private String street;

			private String telephone;

			private Yelp_info yelp_info;

			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getLatitude() {
				return latitude;
			}

			public String getLongitude() {
				return longitude;
			}

			public String getStreet() {
				return street;
			}

			public String getTelephone() {
				return telephone;
			}

			public Yelp_info getYelp_info() {
				return yelp_info;
			}

			public static class Yelp_info implements Serializable {

				private static final long serialVersionUID = 1L;

				private String name;

				private String review_count;

				private String RestaurantsPriceRange2;

				private String rating_img_url_large;

				private String mobile_url;

				private String url;

				private String image_url;

				/**
				 * A JSON array of arrays, parsed into one String array per inner array.
				 */
				private String[][] categories;

				private Review[] reviews;

				public String getName() {
					return name;
				}

				public String getReview_count() {
					return review_count;
				}

				public String getRestaurantsPriceRange2() {
					return RestaurantsPriceRange2;
				}

				public String getRating_img_url_large() {
					return rating_img_url_large;
				}

				public String getMobile_url() {
					return mobile_url;
				}

				public String getUrl() {
					return url;
				}

				public String getImage_url() {
					return image_url;
				}

				public String[][] getCategories() {
					return categories;
				}

				public Review[] getReviews() {
					return reviews;
				}

				public static class Review implements Serializable {

					private static final long serialVersionUID = 1L;

					private String excerpt;

					public String getExcerpt() {
						return excerpt;
					}
				}
			}
		}

		public static class Deals implements Serializable {

			private static final long serialVersionUID = 1L;

			private String name;

			private String description;

			private String provider_type;

			private String image_url;

			private String buy_url;

			/**
			 * Absent price keys leave 0.0, since Gson keeps a primitive's default.
			 */
			private double original_price;

			private double deal_price;

			public String getName() {
				return name;
			}

			public String getDescription() {
				return description;
			}

			public String getProvider_type() {
				return provider_type;
			}

			public String getImage_url() {
				return image_url;
			}

			public String getBuy_url() {
				return buy_url;
			}

			public double getOriginal_price() {
				return original_price;
			}

			public double getDeal_price() {
				return deal_price;
			}
		}

		/**
		 * The box around the places as centre, north, south, east and west coordinates; missing
		 * keys read as 0.0.
		 */
		public static class BoundingInfo implements Serializable {

			private static final long serialVersionUID = 1L;

			@SerializedName("center_lat")
			private double centerLat;

			@SerializedName("center_long")
			private double centerLong;

			@SerializedName("north_lat")
			private double northLat;

			@SerializedName("south_lat")
			private double southLat;

			@SerializedName("east_long")
			private double eastLong;

			@SerializedName("west_long")
			private double westLong;

			public double getCenterLat() {
				return centerLat;
			}

			public double getCenterLong() {
				return centerLong;
			}

			public double getNorthLat() {
				return northLat;
			}

			public double getSouthLat() {
				return southLat;
			}

			public double getEastLong() {
				return eastLong;
			}

			public double getWestLong() {
				return westLong;
			}
		}
	}
}
