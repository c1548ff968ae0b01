/*
 * Shows the current weather and today's high and low for one city, fetched as JSON from a forecast
 * web service over OkHttp. onCreate binds the views, shows the last temperature saved in
 * SharedPreferences and calls getForecast for the city held by CityPreference; the refresh button
 * and the city dialog call getForecast again. When offline, getForecast hides the weather views
 * and pulses a network message. Otherwise it enqueues a request whose callback parses the body
 * with getCurrentDetails under the activity's lock, then posts updateDisplay to the UI thread. The
 * parse fills both the returned CurrentWeather and several activity fields (day flag, condition
 * code, feels-like, Fahrenheit and high/low strings), which updateDisplay, getIconId and the unit
 * popup read later.
 */
package com.jalvoro.owner.weathercondition;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag for the raw response body and for read or parse failures in the request callback.
     */
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Last successfully parsed weather. It stays null until the first successful response and is
     * replaced or read only while holding the activity's lock, which updateDisplay and the unit
     * popup also take.
     */
    private CurrentWeather mCurrentWeather;

    private TextView cityNameTextView;
    private TextView tempTextView;
    private TextView descriptionTextView;
    private TextView realFeelTextView;
    private TextView windTextView;
    private TextView humidityTextView;
    private TextView pressureTextView;
    /**
     * Strip whose visibility and slide animation follow the scroll position; it shows the update
     * time, or "Last Update: --" when offline.
     */
    private TextView lastUpdateTextView;
    private TextView localTimeTextView;
    private TextView sunriseTextView;
    private TextView sunsetTextView;
    private TextView precipitationTextView;
    private TextView visibilityTextView;
    private TextView cloudsTextView;
    private TextView lowTempTextView;
    private TextView highTempTextView;
    private TextView dailyForecastTextView;

    /**
     * toggleRefresh always sets this button to the opposite visibility of mProgressBar, so the two
     * swap when a request starts and ends.
     */
    private ImageView refresh;
    /**
     * Offline message; while offline its text color is animated by networkPulse.
     */
    private TextView networkTextView;

    /**
     * Root layout whose background getIconId sets per weather condition and getForecast sets to
     * the no-network color when offline.
     */
    private RelativeLayout relative;
    private ImageView iconImageView;

    private ImageView popup;
    ImageView maxtempImage;
    ImageView mintempImage;
    ImageView findCity;
    ScrollView mScrollView;

    /**
     * URL-encoded form of the city last passed to getForecast, spliced into the query string.
     */
    String encodedCityName;
    /**
     * Condition code from the last parse, kept as text such as "1183"; getIconId switches on it.
     */
    String conditionCode;
    /**
     * City the refresh button fetches; set at startup from CityPreference and again whenever the
     * dialog saves a new name.
     */
    String city;
    Request request;
    /**
     * Full URL of the latest request, rebuilt on every getForecast call.
     */
    String forecastUrl;
    ProgressBar mProgressBar;
    /**
     * "1" from the last parse means daytime; any other value makes getIconId pick the night
     * variant.
     */
    String isDay;
    /**
     * Dialog from the latest tap on the add button; its search button dismisses it after starting
     * a fetch.
     */
    AlertDialog mDialog;
    /**
     * True for 2000 ms after a first back press, during which a second press exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Pattern "#" prints a whole number with no fraction, rounding half to even, so 23.5 becomes
     * "24" and 24.5 becomes "24"; it is recreated on each parse.
     */
    DecimalFormat decimalFormat;
    /**
     * Feels-like values in both units, filled by getCurrentDetails so the popup can switch units
     * without a new request.
     */
    String celsiusFeelLike, fahrenheitFeelLike;
    /**
     * Today's high and low as whole-number strings for each unit, taken from the first forecast
     * day.
     */
    String mMaxTempStringC, mMinTempStringC;
    String mMaxTempStringF, mMinTempStringF;
    /**
     * Current temperature in Fahrenheit as a whole-number string; the Celsius value is held in
     * mCurrentWeather instead.
     */
    String tempF;
    String uvIndexString;
    /**
     * Running infinite text-color pulse on networkTextView, or null. It is kept so a later fetch
     * can cancel it.
     */
    ObjectAnimator networkPulse;

    //ad
    AdView mAdView;

    private InterstitialAd mInterstitialAd;




    /**
     * Binds views, wires the scroll, city-search and refresh handlers, then starts the first
     * fetch. The fetch comes last because getForecast touches every view looked up above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        //scroll
        mScrollView = (ScrollView) findViewById(R.id.scrolling);
        // Both animations are loaded once and reused by the scroll listener on every scroll event.
        final Animation animDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        final Animation animUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        // Fires on every scroll change, not only at the ends, so the matching animation restarts
        // while the user keeps scrolling.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if (mScrollView != null) {
                    // Counts as the end when the child's bottom edge is no lower than the visible
                    // bottom: with child bottom 2000, height 800 and scrollY 1200, 2000 <= 2000
                    // holds and the strip slides away. This needs the scroll view to hold at least
                    // one child.
                    if (mScrollView.getChildAt(0).getBottom() <= (mScrollView.getHeight() + mScrollView.getScrollY())) {

                        //last
                        lastUpdateTextView.setVisibility(View.INVISIBLE);
                        lastUpdateTextView.startAnimation(animDown);
                        // Fill-after keeps the view at the slide's end position once the animation
                        // finishes, instead of snapping back.
                        animDown.setFillAfter(true);
                    }
                    else
                    {
                        //first
                        lastUpdateTextView.setVisibility(View.VISIBLE);
                        lastUpdateTextView.startAnimation(animUp);
                        animUp.setFillAfter(true);
                    }
                }
            }
        });


        //layout whose background follows the weather
        relative = (RelativeLayout) findViewById(R.id.relativeLayout);

        //find id in layout
        cityNameTextView = (TextView)findViewById(R.id.cityNameText);
        localTimeTextView = (TextView)findViewById(R.id.localTimeText);
        tempTextView = (TextView)findViewById(R.id.tempText);
        descriptionTextView = (TextView)findViewById(R.id.descriptionText);
        realFeelTextView = (TextView)findViewById(R.id.realFeelText);
        windTextView = (TextView)findViewById(R.id.windText);
        humidityTextView = (TextView)findViewById(R.id.humidText);
        pressureTextView = (TextView)findViewById(R.id.pressureText);
        lastUpdateTextView = (TextView)findViewById(R.id.updateText);
        sunriseTextView = (TextView)findViewById(R.id.riseText);
        sunsetTextView = (TextView)findViewById(R.id.setText);
        precipitationTextView = (TextView)findViewById(R.id.rainChance);
        visibilityTextView = (TextView)findViewById(R.id.visibilityText);
        cloudsTextView = (TextView)findViewById(R.id.cloudText);
        highTempTextView = (TextView)findViewById(R.id.highTempText);
        lowTempTextView = (TextView)findViewById(R.id.lowTempText);
        networkTextView = (TextView)findViewById(R.id.networkErrorText);

        iconImageView = (ImageView)findViewById(R.id.imageIcon);
        maxtempImage = (ImageView)findViewById(R.id.highTempImage);
        mintempImage = (ImageView)findViewById(R.id.lowTempImage);
        //hide temp icon Image view
        maxtempImage.setVisibility(View.INVISIBLE);
        // The low arrow is hidden too; updateDisplay and weatherDataVisible show both arrows
        // again, and weatherInvisible hides them.
        mintempImage.setVisibility(View.INVISIBLE);

        refresh = (ImageView)findViewById(R.id.refreshButton);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        findCity = (ImageView) findViewById(R.id.addButton);
        popup = (ImageView) findViewById(R.id.popup);


        //show the last saved temperature
        SharedPreferences sharedPreferences = getSharedPreferences("TEMP", Context.MODE_PRIVATE);
        // Until the new request answers, shows the text updateDisplay saved on the last successful
        // fetch, such as "22°C", or "--" when nothing has been saved.
        tempTextView.setText(sharedPreferences.getString("VALUE","--"));



        //start of picking a city from the user
        findCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds and inflates a fresh dialog styled by DialogTheme.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this , R.style.DialogTheme);
                View mView = getLayoutInflater().inflate(R.layout.activity_edit_weather,null);

                final AutoCompleteTextView autoComplete = (AutoCompleteTextView) mView.findViewById(R.id.enterCity);
                // Threshold 1 lists suggestions from the bundled city array after a single typed
                // character; free text that is not in the list is still accepted.
                autoComplete.setThreshold(1);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(MainActivity.this,android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.citiesList));
                autoComplete.setAdapter(arrayAdapter);

                Button findWeatherButton = (Button) mView.findViewById(R.id.findWeather);
                findWeatherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a non-empty entry is used; an empty field shows a toast and leaves
                        // the dialog open.
                        if(!autoComplete.getText().toString().isEmpty()){

                            CityPreference cityPreference = new CityPreference(MainActivity.this);
                            // The name is saved first and then read back, so the field city holds
                            // what CityPreference returns and the refresh button reuses it.
                            cityPreference.setCity(autoComplete.getText().toString());
                            city = cityPreference.getCity();
                            getForecast(city);
                            // mDialog was assigned when this same dialog was created below, so it
                            // is set by the time this button can be pressed.
                            mDialog.dismiss();
                        }
                        else{
                            Toast.makeText(getApplicationContext(), "Please enter a city name first", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                builder.setView(mView);
                mDialog = builder.create();
                mDialog.show();
            }
        });


        // Reads the stored city for the first fetch and for the refresh button.
        CityPreference cityPreference = new CityPreference(MainActivity.this);
        city = cityPreference.getCity();
        // The progress bar starts hidden, so the first toggleRefresh in getForecast shows it.
        mProgressBar.setVisibility(View.INVISIBLE);
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field city at click time, so it fetches whichever city the dialog
                // saved last.
                getForecast(city);
            }
        });



        // The first fetch runs on every creation of the activity, including recreation after a
        // configuration change.
        getForecast(city);

    }

    /**
     * Builds the request URL for the given city, then either starts an async fetch or, when no
     * network is connected, switches the screen to an offline state. The parameter hides the field
     * of the same name, so the field city is not changed here.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void getForecast(String city) {


        try {
            // Encoding makes spaces and symbols safe in a query string; for example, "New York"
            // becomes "New+York".
            encodedCityName = URLEncoder.encode(city, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String baseUrl = "http://api.apixu.com/v1/forecast.json?key=";
        String apiKey = "YOUR_API_KEY";
        // days=5 asks for five forecast days, though getCurrentDetails reads only the first.
        forecastUrl = baseUrl + apiKey + "&q=" + encodedCityName + "&days=5";

        if(isNetworkAvailable()) {

            // Shows the progress bar. The matching toggleRefresh in onFailure or onResponse hides
            // it again; OkHttp calls exactly one of the two, so the pair stays balanced.
            toggleRefresh();
            //show the weather views again
            weatherDataVisible();
            // Clears the offline message and stops its pulse in case an earlier fetch found no
            // network.
            networkTextView.setVisibility(View.INVISIBLE);
            if (networkPulse != null) {
                networkPulse.cancel();
            }

            //request the forecast asynchronously
            OkHttpClient client = new OkHttpClient();

            request = new Request.Builder()

                    .url(forecastUrl)
                    .build();

            Call call = client.newCall(request);
            // enqueue returns at once and OkHttp calls back on its own worker thread, which is why
            // each view change below is posted with runOnUiThread.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleRefresh();
                        }
                    });

                    // Shows the error dialog after a failed call. No values are cleared, so
                    // whatever was shown before stays on screen.
                    alertUserAboutError();

                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Hides the progress bar whether or not the body parses.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleRefresh();
                        }
                    });

                    try {
                        // An OkHttp body can be read only once, so its text is kept in jsonData
                        // for both logging and parsing.
                        String jsonData = response.body().string();
                        Log.v(TAG, jsonData);

                        // isSuccessful means a 2xx status; any other status shows the error dialog
                        // instead of parsing.
                        if (response.isSuccessful()) {
                            // This runs on the OkHttp callback thread. Parsing also fills the
                            // fields isDay, conditionCode, celsiusFeelLike, tempF and the high/low strings,
                            // and updateDisplay and getIconId read those fields as well as the
                            // returned object. So the parse must finish before updateDisplay is
                            // posted, and it holds the activity's lock so that updateDisplay and
                            // the unit popup, which take it too, never read a parse half done.
                            synchronized (MainActivity.this) {
                                mCurrentWeather = getCurrentDetails(jsonData);
                            }

                            // Posted only after the lock above has been released with the new
                            // object in place.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateDisplay();

                                }
                            });
                        }
                        else {
                            alertUserAboutError();
                        }

                    } catch (IOException e) {
                        // A failure reading the body, or JSON whose shape the parser does not
                        // expect, is only logged. The screen keeps its earlier values, and the
                        // progress bar has already been hidden.
                        Log.e(TAG, "Exception caught: ", e);
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception caught: ", e);

                    }
                }
            });
        }
        else {

            // Offline branch: shows the message, recolors the background and replaces each value
            // with a placeholder.
            networkTextView.setVisibility(View.VISIBLE);
            networkTextView.setText("Network currently\n     unavailable");
            relative.setBackgroundResource(R.color.no_network_bg);

            weatherInvisible();
            cityNameTextView.setText("--");
            tempTextView.setText("--");
            descriptionTextView.setText("--");
            windTextView.setText("--");
            humidityTextView.setText("--");
            pressureTextView.setText("--");
            // Feels-like is blanked rather than set to "--".
            realFeelTextView.setText("");
            lastUpdateTextView.setText("Last Update: --");
            localTimeTextView.setText("--");
            sunriseTextView.setText("--");
            sunsetTextView.setText("--");
            precipitationTextView.setText("--");
            cloudsTextView.setText("--");
            visibilityTextView.setText("--");


            //task of color pulsing
            if (networkPulse != null) {
                // Cancelling first keeps a single pulse running, since each offline fetch starts a
                // new infinite animator on the same property.
                networkPulse.cancel();
            }
            ObjectAnimator anim = ObjectAnimator.ofInt(networkTextView, "textColor", Color.GREEN, Color.WHITE);
            anim.setDuration(1000);
            // ArgbEvaluator blends each color channel separately; plain int interpolation between
            // the two packed colors would pass through unrelated colors.
            anim.setEvaluator(new ArgbEvaluator());
            // The green-to-white pulse restarts every 1000 ms until a later fetch finds a network.
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.start();
            // Kept so the next fetch, online or offline, can cancel it.
            networkPulse = anim;

        }

    }

    /**
     * Switches between loading and idle by testing only the progress bar: if it is hidden, it is
     * shown and the refresh button hidden, otherwise the reverse. Calls must come in start and
     * finish pairs, or the two views end up in the wrong state.
     */
    private void toggleRefresh() {

        if(mProgressBar.getVisibility() == View.INVISIBLE)
        {
            mProgressBar.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.INVISIBLE);
        }
        else
        {
            mProgressBar.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports whether an active network is connected. getActiveNetworkInfo returns null when there
     * is none, which counts as unavailable. A true result does not mean the forecast server can be
     * reached.
     */
    private boolean isNetworkAvailable(){

        ConnectivityManager manager = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if(networkInfo !=null && networkInfo.isConnected()){
            isAvailable = true;
        }
        return isAvailable;
    }


    /**
     * Runs on the UI thread after a successful parse and copies mCurrentWeather and the parsed
     * string fields into the views, always in Celsius. synchronized takes the same activity lock
     * as the parse and the popup, so all values come from one response.
     */
    private synchronized void updateDisplay() {

        cityNameTextView.setText(mCurrentWeather.getCityName() + ", " + mCurrentWeather.getCountry());
        tempTextView.setText(mCurrentWeather.getTempC() + "°C");
        // Saves the exact text shown, e.g. "22°C", which onCreate reads back on the next start;
        // apply writes it in the background.
        getSharedPreferences("TEMP", Context.MODE_PRIVATE).edit().putString("VALUE", tempTextView.getText().toString()).apply();
        descriptionTextView.setText(mCurrentWeather.getDescription());
        windTextView.setText("WIND" + "\n" + mCurrentWeather.getWindKph() + " kph");
        humidityTextView.setText("HUMIDITY" + "  " + "\n " + mCurrentWeather.getHumidity() + " %");
        pressureTextView.setText("PRESSURE" + " " + "\n" + mCurrentWeather.getPressure() + "hPa");
        realFeelTextView.setText("Feels Like"+" " + "\n"+ celsiusFeelLike +" "+"°C");
        lastUpdateTextView.setText("Last Update: "+ mCurrentWeather.getFormattedUpdateTime());
        // Shows the zone id, e.g. "Europe/Paris", next to the formatted local time.
        localTimeTextView.setText(" "+ mCurrentWeather.getTimeZoneId() + ": " + mCurrentWeather.getFormattedTime());
        sunriseTextView.setText("SUNRISE" + " "+"\n"+mCurrentWeather.getSunrise());
        sunsetTextView.setText("SUNSET" + " " + "\n" + mCurrentWeather.getSunset());
        precipitationTextView.setText("RAIN?" + "\n" + "  "+mCurrentWeather.getPrecipitation()+" mm");
        cloudsTextView.setText("CLOUDS" + "  " +"\n"+ " " + mCurrentWeather.getClouds()+" %");
        visibilityTextView.setText(" VISIBILITY" + " "+ "\n" + " " + mCurrentWeather.getVisibility()+" km");
        highTempTextView.setText(mMaxTempStringC + "°");
        lowTempTextView.setText(mMinTempStringC + "°");

        // getIconId also sets the layout background as a side effect, so the background changes
        // here too.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), getIconId(), null);
        iconImageView.setImageDrawable(drawable);

        // The arrows appear only once real high and low values are shown.
        maxtempImage.setVisibility(View.VISIBLE);
        mintempImage.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the service's JSON into a new CurrentWeather and, along the way, overwrites the
     * activity fields for day flag, condition code, Fahrenheit temperature, feels-like and
     * high/low strings. A missing key or wrong type throws JSONException, which the caller logs.
     */
    private CurrentWeather getCurrentDetails(String jsonData) throws JSONException {

        // Expected shape: "location" with name, country, localtime_epoch and tz_id; "current" with
        // the readings and a condition object; "forecast" with a forecastday array whose first
        // entry holds astro and day.
        JSONObject weather = new JSONObject(jsonData);
        JSONObject location = weather.getJSONObject("location");
        CurrentWeather currentWeather = new CurrentWeather();

        String cityName = location.getString("name");
        String country = location.getString("country");
        long cityTime = location.getLong("localtime_epoch");
        String timeZoneId = location.getString("tz_id");


        currentWeather.setCityName(cityName);
        currentWeather.setCountry(country);
        currentWeather.setCityTime(cityTime);
        currentWeather.setTimeZoneId(timeZoneId);

        JSONObject current = weather.getJSONObject("current");
        String updateTime = current.getString("last_updated");
        currentWeather.setUpdateTime(updateTime);

        // temp_c is rounded half-even like the other temperatures below, so 21.7 is stored as 22.
        // For wind, pressure, humidity, cloud, visibility and precipitation below, getInt drops
        // the fraction toward zero.
        double tempCel = Math.rint(current.getDouble("temp_c"));
        currentWeather.setTempC((int) tempCel);

        int windSpeed = current.getInt("wind_kph");
        currentWeather.setWindKph(windSpeed);

        int pressure = current.getInt("pressure_mb");
        currentWeather.setPressure(pressure);

        int humidity = current.getInt("humidity");
        currentWeather.setHumidity(humidity);

        // Android's getString turns a numeric is_day into text, so 1 becomes "1", which is what
        // getIconId compares against.
        isDay = current.getString("is_day");

        int clouds = current.getInt("cloud");
        currentWeather.setClouds(clouds);

        int vis = current.getInt("vis_km");
        currentWeather.setVisibility(vis);

        int precip = current.getInt("precip_mm");
        currentWeather.setPrecipitation(precip);

        decimalFormat = new DecimalFormat("#");
        // Feels-like and Fahrenheit values are rounded to whole-number strings by the "#" pattern;
        // for example, 25.4 gives "25".
        celsiusFeelLike = decimalFormat.format(current.getDouble("feelslike_c"));
        fahrenheitFeelLike = decimalFormat.format(current.getDouble("feelslike_f"));
        tempF = decimalFormat.format(current.getDouble("temp_f"));


        // getString returns the nested object as JSON text, which is parsed again into a new
        // JSONObject with the same keys.
        JSONObject condition = new JSONObject(current.getString("condition"));
        String description = condition.getString("text");
        currentWeather.setDescription(description);
        // The numeric code is kept as text, e.g. "1183", because getIconId switches on strings.
        conditionCode = condition.getString("code");

        JSONObject forecast = new JSONObject(weather.getString("forecast"));
        JSONArray forecastday = forecast.getJSONArray("forecastday");
        // Only the first forecast day is used, for sunrise, sunset and the high and low; an empty
        // array throws JSONException.
        JSONObject firstDay = forecastday.getJSONObject(0);

        JSONObject astro = new JSONObject(firstDay.getString("astro"));


        String sunrise = astro.getString("sunrise");
        currentWeather.setSunrise(sunrise);


        String sunset = astro.getString("sunset");
        currentWeather.setSunset(sunset);

        JSONObject day = new JSONObject(firstDay.getString("day"));

        // Each unit's high and low is rounded separately, so a high of 29.5 °C shows as "30" while
        // its Fahrenheit value of 85.1 shows as "85".
        mMaxTempStringC = decimalFormat.format(day.getDouble("maxtemp_c"));
        mMinTempStringC = decimalFormat.format(day.getDouble("mintemp_c"));
        mMaxTempStringF = decimalFormat.format(day.getDouble("maxtemp_f"));
        mMinTempStringF = decimalFormat.format(day.getDouble("mintemp_f"));

        return currentWeather;
    }

    /**
     * Shows AlertDialogFragment through the framework fragment manager under the tag
     * "error_dialog".
     */
    private void alertUserAboutError() {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.show(getFragmentManager(), "error_dialog");

    }

    /**
     * Maps the last parsed condition code and day flag to an icon resource and, for most codes,
     * also sets the root layout's background. An unlisted code returns icon_default and leaves the
     * background as it was. For example, code "1183" with isDay "0" gives light_night_rain and the
     * new_rain background.
     */
    public int getIconId() {

        int iconId = R.drawable.icon_default;
        switch (conditionCode) {
            // Clear sky: the day and night icons and backgrounds all differ.
            case "1000":
                if (isDay.equals("1")) {
                    iconId = R.drawable.sunny;
                    relative.setBackgroundResource(R.drawable.new_sunny_bg);
                } else {
                    iconId = R.drawable.clear;
                    relative.setBackgroundResource(R.drawable.new_night_bg);
                }
                break;


            case "1003":
                if (isDay.equals("1")) {
                    iconId = R.drawable.partly_cloudy;
                    relative.setBackgroundResource(R.drawable.new_partly_morning_cloudy);
                } else {
                    iconId = R.drawable.night_partly_cloudy;
                    relative.setBackgroundResource(R.drawable.new_partly_night_cloudy);
                }
                break;


            case "1006":
                if (isDay.equals("1")) {
                    iconId = R.drawable.cloudy;
                    relative.setBackgroundResource(R.drawable.new_morning_cloudy);
                } else {
                    iconId = R.drawable.cloudy_night;
                    relative.setBackgroundResource(R.drawable.new_night_cloudy);
                }
                break;


            case "1009":
                if (isDay.equals("1")) {
                    iconId = R.drawable.overcast;
                    relative.setBackgroundResource(R.drawable.new_overcast_bg);
                } else {
                    iconId = R.drawable.night_overcast;
                    relative.setBackgroundResource(R.drawable.new_overcast_bg);
                }
                break;


            case "1030":
                if (isDay.equals("1")) {
                    iconId = R.drawable.mist;
                    relative.setBackgroundResource(R.drawable.mis);
                } else {
                    iconId = R.drawable.night_mist;
                    relative.setBackgroundResource(R.drawable.mis);
                }
                break;


            // This code, like the others that use R.color.extra, gets the same plain color
            // background by day and by night.
            case "1063":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_rain_possible;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.patchy_rain_night_possible;
                    relative.setBackgroundResource(R.color.extra);
                }
                break;


            case "1066":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_snow_possible;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.patchy_night_snow_possible;
                    relative.setBackgroundResource(R.color.extra);

                }
                break;


            case "1072":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_freezing_drizzling_possible;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.patchy_freezing_night_drizzling_possible;
                    relative.setBackgroundResource(R.color.extra);
                }
                break;


            case "1087":
                if (isDay.equals("1")) {
                    iconId = R.drawable.thundery_outbreaks_possible;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.thundery_outbreaks_night_possible;
                    relative.setBackgroundResource(R.color.extra);
                }
                break;


            case "1114":
                if (isDay.equals("1")) {
                    iconId = R.drawable.blowing_snow;
                    relative.setBackgroundResource(R.drawable.new_snow);
                } else {
                    iconId = R.drawable.blowing_night_snow;
                    relative.setBackgroundResource(R.drawable.new_snow);
                }
                break;


            // 1117 changes only the icon; the background keeps whatever an earlier fetch or the
            // offline branch set.
            case "1117":
                if (isDay.equals("1")) {
                    iconId = R.drawable.blizzerd;
                } else {
                    iconId = R.drawable.blizzerd_night;
                }
                break;


            case "1135":
                if (isDay.equals("1")) {
                    iconId = R.drawable.fog;
                    relative.setBackgroundResource(R.color.fogBg);
                } else {
                    iconId = R.drawable.night_fog;
                    relative.setBackgroundResource(R.color.fogBg);
                }
                break;


            case "1147":
                if (isDay.equals("1")) {
                    iconId = R.drawable.freezing_fog;
                    relative.setBackgroundResource(R.color.fogBg);
                } else {
                    iconId = R.drawable.freezing_night_fog;
                    relative.setBackgroundResource(R.color.fogBg);
                }
                break;


            // 1150 and 1153 use the same drizzle icon by day and by night.
            case "1150":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.light_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1153":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.light_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1168":
                if (isDay.equals("1")) {
                    iconId = R.drawable.freezing_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.freezing_night_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1171":
                if (isDay.equals("1")) {
                    iconId = R.drawable.heavy_freezing_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.heavy_night_freezing_drizzle;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1180":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_light_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.patchy_night_light_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1183":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.light_night_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1186":
                if (isDay.equals("1")) {
                    iconId = R.drawable.modrate_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.modrate_night_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            // 1186 and 1189 share icons, as do 1192 and 1195 below.
            case "1189":
                if (isDay.equals("1")) {
                    iconId = R.drawable.modrate_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.modrate_night_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1192":
                if (isDay.equals("1")) {
                    iconId = R.drawable.heavy_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.heavy_night_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1195":
                if (isDay.equals("1")) {
                    iconId = R.drawable.heavy_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.heavy_night_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1198":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_freezing_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.light_night_freezing_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1201":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_freezing_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.moderate_or_heavy_night_freezing_rain;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1204":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_sleet;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.light_night_sleet;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1207":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_sleet;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.night_moderate_or_heavy_sleet;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1210":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_light_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.night_patchy_light_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1213":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.light_night_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1216":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_moderate_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.night_patchy_moderate_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1219":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.moderate_night_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1222":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_heavy_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.patchy_night_heavy_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1225":
                if (isDay.equals("1")) {
                    iconId = R.drawable.heavy_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.heavy_night_snow;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1237":
                if (isDay.equals("1")) {
                    iconId = R.drawable.ice_plates;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                } else {
                    iconId = R.drawable.ice_night_plates;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;


            case "1240":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_rain_shower;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.light_night_rain_shower;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1243":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_rain_shower;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.night_moderate_or_heavy_rain_shower;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1246":
                if (isDay.equals("1")) {
                    iconId = R.drawable.torrential_rain_shower;
                    relative.setBackgroundResource(R.drawable.new_rain);
                } else {
                    iconId = R.drawable.torrential_night_rain_shower;
                    relative.setBackgroundResource(R.drawable.new_rain);
                }
                break;


            case "1249":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_sleet_showers;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.light_night_sleet_showers;
                    relative.setBackgroundResource(R.color.extra);
                }
                break;

            // Unlike most codes here, day and night use different backgrounds, as with 1000, 1003
            // and 1006.
            case "1258":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_snow_showers;
                    relative.setBackgroundResource(R.drawable.new_snow);
                } else {
                    iconId = R.drawable.moderate_or_heavy_night_snow_showers;
                    relative.setBackgroundResource(R.drawable.snow_bg);
                }
                break;

            case "1273":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_light_rain_with_thunder;
                    relative.setBackgroundResource(R.drawable.new_thuderstrom);
                } else {
                    iconId = R.drawable.night_patchy_light_rain_with_thunder;
                    relative.setBackgroundResource(R.drawable.new_thuderstrom);
                }
                break;

            case "1276":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_rain_with_thunder;
                    relative.setBackgroundResource(R.drawable.new_thuderstrom);
                } else {
                    iconId = R.drawable.night_moderate_or_heavy_rain_with_thunder;
                    relative.setBackgroundResource(R.drawable.new_thuderstrom);
                }
                break;

            case "1279":
                if (isDay.equals("1")) {
                    iconId = R.drawable.patchy_light_snow_with_thunder;
                    relative.setBackgroundResource(R.drawable.snow_with_thuder_bg);
                } else {
                    iconId = R.drawable.night_patchy_light_snow_with_thunder;
                    relative.setBackgroundResource(R.drawable.snow_with_thuder_bg);
                }
                break;

            case "1282":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_snow_with_thunder;
                    relative.setBackgroundResource(R.drawable.snow_with_thuder_bg);
                } else {
                    iconId = R.drawable.night_moderate_or_heavy_snow_with_thunder;
                    relative.setBackgroundResource(R.drawable.snow_with_thuder_bg);
                }
                break;

            // These cases come after the thunder codes, but switch cases on strings match by
            // value, so their order does not matter.
            case "1261":
                if (isDay.equals("1")) {
                    iconId = R.drawable.light_showers_of_ice_pellets;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.night_light_showers_of_ice_pellets;
                    relative.setBackgroundResource(R.color.extra);
                }
                break;

            case "1264":
                if (isDay.equals("1")) {
                    iconId = R.drawable.moderate_or_heavy_showers_of_ice_pellets;
                    relative.setBackgroundResource(R.color.extra);
                } else {
                    iconId = R.drawable.night_moderate_or_heavy_showers_of_ice_pellets;
                    relative.setBackgroundResource(R.color.extra);
                }
                break;

        }
        return iconId;
    }

    /**
     * Opens the unit menu anchored on the given view and switches the displayed temperatures
     * between Celsius and Fahrenheit using values already parsed.
     */
    public void showPopup(View view) {

        PopupMenu popup = new PopupMenu(this, view);
        // Uses the same menu resource as the action bar, whose handler consumes these items
        // without changing anything.
        popup.inflate(R.menu.menu_main); //Inflating the Popup using xml file
        // Showing the menu before the listener is set is fine, because the listener is needed only
        // when an item is tapped.
        popup.show();


        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Only the displayed text changes; no new request is made. The values come from
                // the last successful parse in getCurrentDetails, and before one there are none.
                synchronized (MainActivity.this) {
                    if (mCurrentWeather == null) {
                        // Before any successful parse there is nothing to switch, so the click is
                        // reported as unhandled.
                        return false;
                    }
                    switch (item.getItemId()) {
                        case R.id.changeC:
                            // Celsius comes from the rounded temp_c in mCurrentWeather and
                            // Fahrenheit from the tempF string; both are already whole numbers.
                            tempTextView.setText(mCurrentWeather.getTempC() + "°C");
                            realFeelTextView.setText("Feels Like" + " " + "\n" + celsiusFeelLike + " " + "°C");
                            highTempTextView.setText(mMaxTempStringC + "°");
                            lowTempTextView.setText(mMinTempStringC + "°");
                            return true;
                        case R.id.changeF:
                            // The unit choice is not saved: the next updateDisplay shows Celsius
                            // again.
                            tempTextView.setText(tempF + "°F");
                            realFeelTextView.setText("Feels Like" + " " + "\n" + fahrenheitFeelLike + " " + "°F");
                            highTempTextView.setText(mMaxTempStringF + "°");
                            lowTempTextView.setText(mMinTempStringF + "°");
                            return true;
                        default:
                            return false;
                    }
                }

            }
        });
    }

    /**
     * Exits only on a second back press within 2000 ms; the first press shows a toast and sets the
     * flag.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this.getApplicationContext(), "Please click again to exit", Toast.LENGTH_SHORT).show();

            // A Handler created on the UI thread clears the flag after 2000 ms, so a later single
            // press warns again instead of exiting.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }


    }

    /**
     * Shows every weather view plus the add and popup buttons, undoing weatherInvisible.
     * getForecast calls it at the start of each online fetch, so earlier values reappear until the
     * response arrives.
     */
    public void weatherDataVisible(){
        descriptionTextView.setVisibility(View.VISIBLE);
        localTimeTextView.setVisibility(View.VISIBLE);
        cityNameTextView.setVisibility(View.VISIBLE);
        tempTextView.setVisibility(View.VISIBLE);
        realFeelTextView.setVisibility(View.VISIBLE);
        iconImageView.setVisibility(View.VISIBLE);
        windTextView.setVisibility(View.VISIBLE);
        humidityTextView.setVisibility(View.VISIBLE);
        pressureTextView.setVisibility(View.VISIBLE);
        sunriseTextView.setVisibility(View.VISIBLE);
        sunsetTextView.setVisibility(View.VISIBLE);
        cloudsTextView.setVisibility(View.VISIBLE);
        visibilityTextView.setVisibility(View.VISIBLE);
        precipitationTextView.setVisibility(View.VISIBLE);
        iconImageView.setVisibility(View.VISIBLE);
        lastUpdateTextView.setVisibility(View.VISIBLE);
        findCity.setVisibility(View.VISIBLE);
        popup.setVisibility(View.VISIBLE);
        highTempTextView.setVisibility(View.VISIBLE);
        lowTempTextView.setVisibility(View.VISIBLE);
        maxtempImage.setVisibility(View.VISIBLE);
        mintempImage.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the same views weatherDataVisible shows and is used by the offline branch; INVISIBLE
     * keeps their space in the layout, so nothing shifts.
     */
    public void weatherInvisible(){
        descriptionTextView.setVisibility(View.INVISIBLE);
        localTimeTextView.setVisibility(View.INVISIBLE);
        cityNameTextView.setVisibility(View.INVISIBLE);
        tempTextView.setVisibility(View.INVISIBLE);
        realFeelTextView.setVisibility(View.INVISIBLE);
        iconImageView.setVisibility(View.INVISIBLE);
        windTextView.setVisibility(View.INVISIBLE);
        humidityTextView.setVisibility(View.INVISIBLE);
        pressureTextView.setVisibility(View.INVISIBLE);
        sunriseTextView.setVisibility(View.INVISIBLE);
        sunsetTextView.setVisibility(View.INVISIBLE);
        cloudsTextView.setVisibility(View.INVISIBLE);
        visibilityTextView.setVisibility(View.INVISIBLE);
        precipitationTextView.setVisibility(View.INVISIBLE);
        iconImageView.setVisibility(View.INVISIBLE);
        lastUpdateTextView.setVisibility(View.INVISIBLE);
        findCity.setVisibility(View.INVISIBLE);
        popup.setVisibility(View.INVISIBLE);
        highTempTextView.setVisibility(View.INVISIBLE);
        lowTempTextView.setVisibility(View.INVISIBLE);
        maxtempImage.setVisibility(View.INVISIBLE);
        mintempImage.setVisibility(View.INVISIBLE);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        // The unit items are consumed here with no effect; units switch only through showPopup's
        // listener.
        if (id == R.id.changeF || id == R.id.changeC){
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
