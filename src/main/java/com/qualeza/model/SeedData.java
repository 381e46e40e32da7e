/*
 * Models a response whose Data payload gathers nested category trees, brands, deal providers,
 * upcoming-event types, restaurant use cases and an image_cache string array, all filled by Gson
 * from field names or @SerializedName keys. Most nested types only expose getters. CategoryType
 * also holds selection state: a list of selected children, kept free of duplicates through its
 * id-based equals, and an all-selected flag. The toString overrides build text dumps, in which
 * array fields print as Java's default array string rather than their elements.
 */
package com.qualeza.model;

import com.google.gson.annotations.SerializedName;
import com.qualeza.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class SeedData implements Serializable{

	/**
	 * The key here is camelCase statusCode, and its setter is named setStatus_code, not
	 * setStatusCode.
	 */
	@SerializedName(value="statusCode")
	private String  statusCode;

	private String  reason;

	private String  description;

	private Data data;

	public String getStatusCode ()
	{
		return statusCode;
	}

	public void setStatus_code (String status_code)
	{
		this.statusCode = status_code;
	}

	public String getReason ()
	{
		return reason;
	}

	public void setReason (String reason)
	{
		this.reason = reason;
	}

	public String getDescription ()
	{
		return description;
	}

	public void setDescription (String description)
	{
		this.description = description;
	}

	public Data getData ()
	{
		return data;
	}

	public void setData (Data data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return "ClassPojo [statusCode = "+statusCode+", reason = "+reason+", description = "+description+", data = "+data+"]";
	}

    /**
     * A node in a category tree, where categories holds child nodes of the same type nested to
     * whatever depth the JSON gives. Fields carry no annotations, so the JSON keys are the field
     * names as written, image_url included.
     */
    public class CategoryType implements Serializable {

		/**
		 * Starts empty for objects built through a constructor. It is not transient, so Java
		 * serialization writes it and Gson reads and writes it under the key selectedChildren.
		 */
		private ArrayList<CategoryType> selectedChildren = new ArrayList<>();

		/**
		 * Held as text; nothing in this class converts it to a boolean.
		 */
		private	String          selectable;

		private	String          image_url;

		private	String          id;

		private	String          name;

		private	CategoryType[]          categories;

		private	String          type;

		/**
		 * Gson maps this to the key isAllSelected, and nothing in this class keeps it in step with
		 * selectedChildren.
		 */
		private	boolean          isAllSelected;

		public String getSelectable ()
		{
			return selectable;
		}

		public void setSelectable (String selectable)
		{
			this.selectable = selectable;
		}

		public String getImage_url ()
		{
			return image_url;
		}

		public void setImage_url (String image_url)
		{
			this.image_url = image_url;
		}

		public String getId ()
		{
			return id;
		}

		public void setId (String id)
		{
			this.id = id;
		}

		public String getName ()
		{
			return name;
		}

		public void setName (String name)
		{
			this.name = name;
		}

		public CategoryType[] getCategories ()
		{
			return categories;
		}

		public void setCategories (CategoryType[] categories)
		{
			this.categories = categories;
		}

		public String getType ()
		{
			return type;
		}

		public void setType (String type)
		{
			this.type = type;
		}

		public boolean isAllSelected() {
			return isAllSelected;
		}

		/**
		 * Returns the list itself, not a copy, so changes a caller makes to it change this node;
		 * it is null after setSelectedChildren(null) until addSelectedChild runs.
		 */
		public ArrayList<CategoryType> getSelectedChildren() {
			return selectedChildren;
		}

		public void setSelectedChildren(ArrayList<CategoryType> selectedChildren) {
			this.selectedChildren = selectedChildren;
		}

		public void setIsAllSelected(boolean isAllSelected) {
			this.isAllSelected = isAllSelected;
		}

		/**
		 * Creates the list if it is null, then adds the child only when contains finds no equal
		 * entry. Because equality is by id ignoring case, once a child with id A1 is added, a
		 * second child with id a1 is skipped.
		 */
		public void addSelectedChild( CategoryType categoryType ){
			if(  selectedChildren == null )
				selectedChildren = new ArrayList<>();

			if( ! selectedChildren.contains( categoryType ) )
				selectedChildren.add( categoryType );
		}

		@Override
		public String toString()
		{
			return "ClassPojo [selectable = "+selectable+", image_url = "+image_url+", id = "+id+", name = "+name+", categories = "+categories+", type = "+type+"]";
		}

        /**
         * Any CategoryType matches when the ids are equal ignoring case, regardless of name or
         * children; anything else falls back to identity. This object's id must be non-null or
         * equalsIgnoreCase throws NullPointerException, while a null id on the other side just
         * gives false.
         */
        @Override
        public boolean equals(Object o) {
            if( o instanceof SeedData.CategoryType ){
                return id.equalsIgnoreCase( ((CategoryType)o).getId() );
            }

            return super.equals( o );
        }
    }

    public class Brand implements Serializable{
		@SerializedName(value="image_url")
		private	String          imageUrl;

		private	String          id;

		private	String          name;

		public String getImageUrl ()
		{
			return imageUrl;
		}

		public String getId ()
		{
			return id;
		}

		public String getName ()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return "ClassPojo [image_url = "+imageUrl+", id = "+id+", name = "+name+"]";
		}

    }

    public class Categories implements Serializable{

        @SerializedName(value="onboarding")
        private CategoryType[]          onboardingPageCategories;

		@SerializedName(value="rest_profile")
		private CategoryType[]          restaurantProfile;

		@SerializedName(value="settings_page")
		private CategoryType[]          settingsPageCategories;

		public CategoryType[] getOnboardingPageCategories ()
		{
			return onboardingPageCategories;
		}

		public CategoryType[] getSettingsPageCategories ()
		{
			return settingsPageCategories;
		}

		/**
		 * Only the first element of the rest_profile array is returned, and the result is null
		 * when AppUtils.isNotEmpty rejects the array.
		 */
		public CategoryType getRestaurantProfile(){
			return AppUtils.isNotEmpty( restaurantProfile ) ? restaurantProfile[0] : null;
		}

		@Override
		public String toString()
		{
			return "ClassPojo [onboarding = "+ onboardingPageCategories +", settings_page = "+ settingsPageCategories +"]";
		}

    }

	/**
	 * Wraps the bw_onboarding_brands array; Data reads this object from the key brands, since that
	 * field has no annotation.
	 */
	public class Brands implements Serializable{
		@SerializedName(value="bw_onboarding_brands")
		private Brand[]          onboardingBrands;

		public Brand[] getOnboardingBrands ()
		{
			return onboardingBrands;
		}

	}
	/**
	 * live defaults to false when its key is absent, and package_name is the only annotated key
	 * here.
	 */
	public class DealProvider implements Serializable{
		private	String          id;

		private	String          label;

		private	String          url;

		private	boolean          live;

		@SerializedName( value = "package_name" )
		private String packageName;

		public String getId ()
		{
			return id;
		}

		public void setId (String id)
		{
			this.id = id;
		}

		public String getLabel ()
		{
			return label;
		}

		public void setLabel (String label)
		{
			this.label = label;
		}

		public String getUrl ()
		{
			return url;
		}

		public void setUrl (String url)
		{
			this.url = url;
		}

		public boolean isLive ()
		{
			return live;
		}

		public void setLive (boolean live)
		{
			this.live = live;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		@Override
		public String toString()
		{
			return "ClassPojo [id = "+id+", label = "+label+", url = "+url+", live = "+live+"]";
		}
	}
	public class UpcomingEvent implements Serializable{
		@SerializedName(value="event_types")
		private Type[]          eventTypes;

		@SerializedName(value="event_category_ids")
		private Type[]          eventCategoryIds;

		public Type[] getEventTypes ()
		{
			return eventTypes;
		}

		public Type[] getEventCategoryIds ()
		{
			return eventCategoryIds;
		}

		@Override
		public String toString()
		{
			return "ClassPojo [eventTypes = "+eventTypes+", eventCategoryIds = "+eventCategoryIds+"]";
		}

	}
	public class Type implements Serializable{
		@SerializedName(value="image_url")
		private	String          imageUrl;

		private	String          name;

		@SerializedName(value="category_ids")
		private	String[]          categoryIds;

		private	String          label;

		private	String          type;

		public String getName ()
		{
			return name;
		}

		public String getImageUrl ()
		{
			return imageUrl;
		}

		public String[] getCategoryIds ()
		{
			return categoryIds;
		}

		public String getLabel ()
		{
			return label;
		}

		public String getType ()
		{
			return type;
		}

		@Override
		public String toString()
		{
			return "ClassPojo [imageUrl = "+imageUrl+", name = "+name+", categoryIds = "+categoryIds+", label = "+label+", type = "+type+"]";
		}

    }

    /**
     * Payload of SeedData; each array or object stays null when its key is missing from the JSON.
     */
    public class Data implements Serializable{

        @SerializedName(value="upcoming_event")
        private UpcomingEvent upcomingEvent;

		@SerializedName(value="deal_providers")
		private DealProvider[]          dealProviders;

		/**
		 * Gson matches this key exactly as spelled, categroies, so changing the spelling on either
		 * side leaves categories null.
		 */
		@SerializedName(value="categroies")
        private Categories categories;

		@SerializedName(value="restaurant_use_cases")
		private CategoryType[]          restaurantUseCases;

        @SerializedName(value="image_cache")
        private String[] imageCache;

        private Brands brands;

		public UpcomingEvent getUpcomingEvent() {
			return upcomingEvent;
		}

		public DealProvider[] getDealProviders() {
			return dealProviders;
		}

        public Categories getCategories() {
            return categories;
        }

		public CategoryType[] getRestaurantUseCases() {
			return restaurantUseCases;
		}

        public String[] getImageCache() {
            return imageCache;
        }

		public Brands getBrands() {
			return brands;
		}

		@Override
		public String toString()
		{
			return "ClassPojo [upcomingEvent = "+upcomingEvent+", dealProviders "+dealProviders+", categories" + categories +"]";
		}
	}
}
