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

/**
 * This parse the news feed stream and returns the object in collection to the caller.
 */
public class NewsFeedParser {

    Response.Listener listener;
    Response.ErrorListener errorListener;
    private Context mContext;
    /**
     * One NewsFeed is shared by every parse call on this parser. Cards are appended to the same
     * list, so a second parse adds to the cards of the first. The listener gets a copy made after
     * each card, never this object, which the background thread keeps appending to.
     */
    private NewsFeed                feed = new NewsFeed();

    public NewsFeedParser( Context context,
                           Response.Listener<NewsFeed> _listener,
                           Response.ErrorListener _errorListener ){
        listener = _listener;
        errorListener = _errorListener;
        // Keeps the application context rather than the caller's, so the background task holds no
        // reference to a shorter-lived context.
        mContext = context.getApplicationContext();

        // Data and its card list are created up front so readCard can append without checking for
        // null.
        NewsFeed.Data data = new NewsFeed.Data();
        data.setCards(new ArrayList<NewsFeed.Data.Card>());
        feed.setData(data);
    }

    /**
     * Starts a new AsyncTask for each call. The listener gets a copy of the feed once per array
     * element, then null when the stream ends without error. On failure the error listener is
     * called instead.
     */
    public void parse( final URL url ){
        /**
         * Create instance ofthe Async Task for each downloads.
         */
        new AsyncTask<URL, NewsFeed, Exception>(){

            @Override
            protected Exception doInBackground(URL... params) {

                InputStream in = null;
                try{
                    URL url = params[0];
                    Log.d( "URL = "+url);
                    URLConnection urlConnection = url.openConnection();
                    // The app_os and app_version request headers go with every request.
                    urlConnection.setRequestProperty("app_os", Build.VERSION.RELEASE);
                    String versionName = AppUtils.getAppVersion(mContext);
                    urlConnection.setRequestProperty("app_version", versionName);
                    in = urlConnection.getInputStream();
                    JsonReader reader = new JsonReader(new InputStreamReader( in, "UTF-8"));
                    // Only a top-level array is read as cards. A top-level object is read whole
                    // and logged, and still ends with onResponse(null). Any other first token
                    // reads nothing.
                    if( reader.peek() == JsonToken.BEGIN_ARRAY ){
                        reader.beginArray();

                        while ( reader.hasNext() )
                        {
                            // Progress fires after every element, even if readCard dropped or
                            // skipped it.
                            readCard(reader);

                            /**
                             * Invoke publish progress everytime a single object gets parsed, with a
                             * copy of the feed so far, made here where the cards are added.
                             */
                            publishProgress(new Gson().fromJson(new Gson().toJson(feed), NewsFeed.class));
                        }

                    }else if( reader.peek() == JsonToken.BEGIN_OBJECT ) {
                        String str = jsonObjectStr(reader);
                        Log.d("ERROR"+str);
                    }
                }catch ( Exception e ){
                    e.printStackTrace();
                    // The exception is returned, not thrown, so onPostExecute can report it on the
                    // main thread.
                    return e;
                }finally {
                    if( in != null ) try {
                        in.close();
                    }catch (IOException e ){}
                }

                return null;
            }

            /**
             * Push each card object to UI as soon as it gets parsed, so that it can be updated immediately.
             */
            @Override
            protected void onProgressUpdate(NewsFeed... values) {
                super.onProgressUpdate(values);
                // Runs on the main thread while the background thread may still be adding to the
                // feed's card list, so the listener gets the copy published with this card.
                listener.onResponse(values[0]);
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                if( e != null ){
                        // Only the stack trace is copied across; the original message and cause
                        // are not carried.
                        VolleyError ve = new VolleyError();
                        ve.setStackTrace(e.getStackTrace());
                        errorListener.onErrorResponse( ve );
                }else{
                    // A null response marks the end of the stream.
                    listener.onResponse( null );
                }
            }
        }.execute( url );
    }

    /**
     * Read each element in array and convert the object to card object.
     */
    private void readCard( JsonReader reader ){
        Gson gson;
        try {
            /**
             * Read the complete object before parsing, so that 'end' tag can be examined
             */
            String strJson = jsonObjectStr(reader);
            // Stays false when the object has no boolean "end" key. An object with "end" true is
            // dropped and never added as a card.
            Boolean bEnd = false;
            try{
                bEnd = new JSONObject(strJson).getBoolean( "end" );
            }catch ( JSONException e ){
                //Probably the response isn't json, ignore.
            }finally {
                if( bEnd ){
                    return;
                }
            }
            gson = new Gson();
            NewsFeed.Data.Card card = gson.fromJson(strJson, NewsFeed.Data.Card.class);
            feed.getData().getCards().add(card);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies exactly one object from the reader into a compact JSON string and leaves the reader
     * just past its closing brace. The next token must begin an object, or beginObject throws.
     * Numbers are written back as doubles, so 5 becomes 5.0.
     */
    private String jsonObjectStr( JsonReader reader ) throws IOException {
        StringWriter strWriter = new StringWriter();
        JsonWriter  writer = new JsonWriter( strWriter );
        reader.beginObject();
        writer.beginObject();
        // Only object depth is counted. Arrays need no count, because each one must close before
        // the object that holds it.
        int objDepth = 1; // reader.beginObject() has already been called.

        while ( true ){
            JsonToken token  = reader.peek();
            switch (token) {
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
                    Double n = reader.nextDouble();
                    writer.value(n);
                    break;
                case BOOLEAN:
                    boolean b = reader.nextBoolean();
                    writer.value( b );
                    break;
                case NULL:
                    reader.nextNull();
                    writer.nullValue();
                    break;
                default:
                    reader.skipValue();
                    break;
            }

            // Stops once the object opened above has closed.
            if( objDepth == 0 )
                break;

            if( token == JsonToken.END_DOCUMENT )
                break;
        }

        return strWriter.toString();
    }

}
