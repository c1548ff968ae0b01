/*
 * Holds one reading of a city's weather in plain fields that setters fill with no checks. It also
 * turns its two raw times into 12-hour clock text. The city time is an instant in epoch seconds,
 * shown in the stored zone. The update time is local wall-clock text, reformatted with no shift.
 * Both formatters read whatever was last set, so the zone id and both times must be set before
 * formatting.
 */
package com.jalvoro.owner.weathercondition;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CurrentWeather {

    private String mCityName;
    private String mCountry;
    /**
     * Epoch seconds, not milliseconds; it has no getter and is read only by getFormattedTime.
     */
    private long mCityTime;
    private String mTimeZoneId;
    /**
     * Raw text as received; getFormattedUpdateTime parses it again on every call.
     */
    private String mUpdateTime;
    private int mTempC;
    private int mWindKph;
    private int mPressure;
    private int mHumidity;
    private int mClouds;
    private int mVisibility;
    private int mPrecipitation;
    private String mDescription;
    private String mSunrise;
    private String mSunset;

    /**
     * The city's local time of day, from the epoch seconds in cityTime read in the zone timeZoneId.
     */
    public String getFormattedTime() {
        // A new formatter on each call, since SimpleDateFormat keeps mutable state and is not
        // thread-safe; the AM/PM marker follows the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
        // An id that Java does not recognise gives GMT rather than an error.
        formatter.setTimeZone(TimeZone.getTimeZone(mTimeZoneId));
        // Seconds times 1000 gives milliseconds in long arithmetic; for example, 3600 seconds in
        // zone UTC formats as 1:00 AM.
        return formatter.format(new Date(mCityTime * 1000));
    }

    /**
     * The time of the last update. The service gives it as the city's local "yyyy-MM-dd HH:mm",
     * so it is read and written in one zone; text in another form is returned as it came.
     */
    public String getFormattedUpdateTime() {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
        // Parser and formatter share one zone, so the wall-clock time passes through unchanged:
        // text ending 14:05 becomes 2:05 PM whatever zone the device is in.
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return formatter.format(parser.parse(mUpdateTime));
        } catch (ParseException e) {
            // Only text whose start does not fit the pattern ends up here and is returned
            // unchanged; parse ignores any extra text after a match.
            return mUpdateTime;
        }
    }

    public String getCityName() {
        return mCityName;
    }

    public void setCityName(String cityName) {
        mCityName = cityName;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setCityTime(long cityTime) {
        mCityTime = cityTime;
    }

    public String getTimeZoneId() {
        return mTimeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    public int getTempC() {
        return mTempC;
    }

    public void setTempC(int tempC) {
        mTempC = tempC;
    }

    public int getWindKph() {
        return mWindKph;
    }

    public void setWindKph(int windKph) {
        mWindKph = windKph;
    }

    public int getPressure() {
        return mPressure;
    }

    public void setPressure(int pressure) {
        mPressure = pressure;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public void setHumidity(int humidity) {
        mHumidity = humidity;
    }

    public int getClouds() {
        return mClouds;
    }

    public void setClouds(int clouds) {
        mClouds = clouds;
    }

    public int getVisibility() {
        return mVisibility;
    }

    public void setVisibility(int visibility) {
        mVisibility = visibility;
    }

    public int getPrecipitation() {
        return mPrecipitation;
    }

    public void setPrecipitation(int precipitation) {
        mPrecipitation = precipitation;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getSunrise() {
        return mSunrise;
    }

    public void setSunrise(String sunrise) {
        mSunrise = sunrise;
    }

    public String getSunset() {
        return mSunset;
    }

    public void setSunset(String sunset) {
        mSunset = sunset;
    }
}
