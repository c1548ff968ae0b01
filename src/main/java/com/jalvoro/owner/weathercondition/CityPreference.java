package com.jalvoro.owner.weathercondition;

import android.app.Activity;
import android.content.SharedPreferences;

public class CityPreference {

    SharedPreferences prefs;

    public CityPreference(Activity activity) {
        prefs = activity.getPreferences(Activity.MODE_PRIVATE);
    }

    // London is the city shown before the user has picked one.
    String getCity() {
        return prefs.getString("city", "London");
    }

    void setCity(String city) {
        prefs.edit().putString("city", city).commit();
    }
}
