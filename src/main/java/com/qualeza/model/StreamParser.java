/*
 * Streams a JSON array from a URL on a background AsyncTask and builds one model from it, a
 * NewsFeed or an AlertData depending on the class passed in. jsonObjectStr copies each array
 * element out as a JSON string. readCard decodes that string into the shared feed or alertData
 * field. After every element, the model built so far is handed to the listener on the main thread.
 * A run that ends without an exception ends with a null to the listener; an exception goes to the
 * error listener instead.
 */
package com.qualeza.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamParser {

	/**
	 * Filled only when modelClass is NewsFeed; otherwise its data stays null, and doInBackground
	 * uses that null to decide what to publish.
	 */
	private NewsFeed feed = new NewsFeed();
	/**
	 * Filled only when modelClass is AlertData; it is changed on the background thread and handed
	 * out on the main thread in onProgressUpdate.
	 */
	private AlertData alertData = new AlertData();
	Response.Listener listener;
	Response.ErrorListener errorListener;
	private Context mContext;
	private Class modelClass;

	/**
	 * In listener if null is received, it means all json objects have been read successfully.
	 * If nothing or any other intermediate object is received, it means its still running and receiving data
	 * 
	 * @param listener
	 * @param errorListener
	 */
	public StreamParser(Context context, Class modelClass, Response.Listener listener, Response.ErrorListener errorListener) {
		this.listener=listener;
		this.errorListener=errorListener;
		// The application context outlives any activity, so the background task can keep using it
		// after the caller is gone.
		this.mContext = context.getApplicationContext();
		this.modelClass = modelClass;
		// Classes are compared by canonical name; for any other class neither model is set up, so
		// nothing is parsed and the listener only gets the final null.
		if(modelClass.getCanonicalName().equals(NewsFeed.class.getCanonicalName())){
			NewsFeed.Data data = new NewsFeed.Data();
			data.setCards(new ArrayList<NewsFeed.Data.Card>());
			feed.setData(data);
		}else if(modelClass.getCanonicalName().equals(AlertData.class.getCanonicalName())){
			alertData.setData(new AlertData.Data());
		}
	}

	public void parse(URL url){
		// Progress values are NewsFeed copies; the result is the caught exception, or null on
		// success.
		new AsyncTask<URL, NewsFeed, Exception>() {

			@Override
			protected Exception doInBackground(URL... params) {
				InputStream in = null;
				try {
				    URL url = params[0];
				    Log.w("URL = " + url);
				    URLConnection urlConnection = url.openConnection();
					urlConnection.setRequestProperty("app_os", Build.VERSION.RELEASE);
					urlConnection.setRequestProperty("app_version", AppUtils.getAppVersion(mContext));
				    in = urlConnection.getInputStream();
				    JsonReader reader = new JsonReader(new InputStreamReader(
				            in, "UTF-8"));

				    // Only a top-level array is read as cards; a top-level object is only logged
				    // and the task still ends with null, which the listener reads as completion.
				    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
					    reader.beginArray();
				    	// read n card objects until end of array
				    	while (reader.hasNext()) {
				    		readCard(reader);

							// Fires even for the closing {"end": true} object, which adds nothing. A
							// news feed goes with a copy of its cards so far, made here where they
							// are added.
							publishProgress(feed.getData() == null ? null : new Gson().fromJson(new Gson().toJson(feed), NewsFeed.class));
				    	}
				    } else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
						String str = jsonObjectStr(reader);
					    Log.d("ERROR" + str);
				    }

				} catch (Exception e) {
				    e.printStackTrace();
					return e;
				} finally {
				    if (in != null) {
				        try {
				            in.close();
				        } catch (IOException ignored) { }
				    }
				}
				return null;
			}

			// Passes the whole model each time, not just the newest card, so receivers see every
			// card read so far. A news feed is the copy published with the card, as the background
			// thread keeps adding to the feed's own card list.
			@Override
			protected void onProgressUpdate(NewsFeed... values) {
				super.onProgressUpdate(values);
				if(modelClass.getCanonicalName().equals(NewsFeed.class.getCanonicalName())) {
					// values[0] is the Gson copy made in doInBackground for this card.
					listener.onResponse(values[0]);
				}else if(modelClass.getCanonicalName().equals(AlertData.class.getCanonicalName())) {
					// In this mode feed has no data, so values[0] is null; the live alertData
					// instance is passed instead, the same object on every call.
					listener.onResponse(alertData);
				}
			}

			@Override
			protected void onPostExecute(Exception e) {
				super.onPostExecute(e);
				if(e != null) {
					// Only the stack trace of the caught exception is carried over to the
					// VolleyError.
					VolleyError ve = new VolleyError();
					ve.setStackTrace(e.getStackTrace());
					errorListener.onErrorResponse(ve);
				}else {
					// null marks the end of the stream, as the constructor's Javadoc describes.
					listener.onResponse(null);
				}
			}

		}.execute(url);
	}

	private void readCard(JsonReader reader) {
		try {
			String strJson = jsonObjectStr(reader);
			Boolean bEnd = false;
			try{
				JSONObject object = new JSONObject(strJson);
				// getBoolean throws when "end" is missing or not a boolean, leaving bEnd false, so
				// ordinary elements go on to be parsed.
				bEnd = object.getBoolean("end");
			}
			catch(JSONException ex){
			}
			if (!bEnd){
				Gson gson = new Gson();
					Log.w("stream parser -- " +strJson);
				if(modelClass.getCanonicalName().equals(NewsFeed.class.getCanonicalName())) {
					NewsFeed.Data.Card card = gson.fromJson(strJson, NewsFeed.Data.Card.class);
					feed.getData().getCards().add(card);
				}else if(modelClass.getCanonicalName().equals(AlertData.class.getCanonicalName())){
					try {
						//extract alert info from json string
						JSONObject object = new JSONObject(strJson);
						// Keys are found by substring search over the whole text and the first
						// match wins: an element holding both place_info and deal_info only adds
						// the place, and a value that merely contains one of these words also
						// matches.
						if(strJson.contains("place_info")) {
							AlertData.Data.PlaceInfo place = gson.fromJson(object.getString("place_info"), AlertData.Data.PlaceInfo.class);
							alertData.getData().addPlace(place);
						}else if (strJson.contains("deal_info")){
							AlertData.Data.Deals dealInfo =  gson.fromJson(object.getString("deal_info"), AlertData.Data.Deals.class);
							alertData.getData().addDealInfo(dealInfo);
						}else if(strJson.contains("bounding_info")){
							AlertData.Data.BoundingInfo boundingInfo =  gson.fromJson(object.getString("bounding_info"), AlertData.Data.BoundingInfo.class);
							alertData.getData().setBoundingInfo(boundingInfo);
						}else if(strJson.contains("feedback_questions")){
							// Only the feedback questions are kept from this parse; the other Data
							// fields in the element are not copied.
							AlertData.Data data = gson.fromJson(strJson, AlertData.Data.class);
							alertData.getData().setFeedbackQuestions(data.getFeedbackQuestions());
						}else if(strJson.contains("selected_place")){
                            alertData.getData().setSelectedPlaceId(object.getInt("selected_place"));
                        }
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    /**
     * Rewrites exactly one JSON object from reader into a string, from its opening brace until the
     * matching closing brace is consumed. objDepth counts only objects; arrays pass through
     * uncounted. For {"a":{"b":[1]}} the depth goes 1, then 2 at the inner brace, then back to 1
     * and 0, which ends the loop with the reader just past the object.
     */
    private String jsonObjectStr(JsonReader reader) throws IOException {

    	StringWriter w = new StringWriter();
    	JsonWriter writer = new JsonWriter(w);
        reader.beginObject();
        writer.beginObject();
		int objDepth = 1;
		JsonToken token;
		do {
			token = reader.peek();
			switch(token) {
				case BEGIN_ARRAY:
					reader.beginArray();
					writer.beginArray();
					break;
				case END_ARRAY:
					reader.endArray();
					writer.endArray();
					break;
				case BEGIN_OBJECT:
					reader.beginObject();
					writer.beginObject();
					objDepth++;
					break;
				case END_OBJECT:
					reader.endObject();
					writer.endObject();
					objDepth--;
					break;
				case NAME:
					String name = reader.nextName();
					writer.name(name);
					break;
				case STRING:
					String s = reader.nextString();
						writer.value(s);
					break;
				case NUMBER:
					// Numbers are read as double and written as a Double, so an integer such as 3
					// comes out as 3.0 in the copied string.
					Double n = reader.nextDouble();
					writer.value(n);
					break;
				case BOOLEAN:
					boolean b = reader.nextBoolean();
					writer.value(b);
					break;
				case NULL:
					reader.nextNull();
					writer.nullValue();
					break;
				default:
					reader.skipValue();
					break;
			}
		} while (objDepth != 0 && token != JsonToken.END_DOCUMENT);
        return w.toString();
    }
}
