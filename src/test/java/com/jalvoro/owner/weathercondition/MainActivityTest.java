/*
 * Drives MainActivity under Robolectric against a real local HTTP server and checks what the
 * screen shows after each user action. Before every test the server starts on a free port, and the
 * JVM's HTTP proxy settings are pointed at it so the app's requests reach it; after every test it
 * is stopped. Fetches finish asynchronously and their UI updates wait on the main looper. So every
 * check after a fetch goes through waitFor, which alternates sleeping with idling the looper until
 * its condition holds.
 */
package com.jalvoro.owner.weathercondition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import forecast.ForecastServer;

/** What a user does on the weather screen, through MainActivity as the host starts it and the forecast stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One server per test, created before each test; some tests stop it early so that requests
     * fail.
     */
    private HttpServer server;

    /**
     * Runs once before all tests; http.keepAlive is the standard JDK networking property that
     * turns off the HTTP client's connection cache.
     */
    @BeforeClass
    public static void noPooledConnections() {
        // Each test has its own stand-in: a connection kept alive from an earlier one must not be reused.
        System.setProperty("http.keepAlive", "false");
    }

    @Before
    public void startForecastStandIn() throws Exception {
        // Port 0 lets the system choose a free port, which is read back on the next lines.
        server = ForecastServer.start(0);
        // With these proxy properties, every plain-HTTP request from this JVM goes to the local
        // server whatever its host, and the server answers by path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopForecastStandIn() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void startShowsLastSavedTemperatureThenFetchesDefaultCity() throws Exception {
        // Seeded before create, so the next check can only pass if creation itself reads this
        // saved value.
        RuntimeEnvironment.getApplication().getSharedPreferences("TEMP", Context.MODE_PRIVATE)
                .edit().putString("VALUE", "5°C").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Checked after create alone, before start or resume, when no fetch can have answered yet.
        assertEquals("5°C", text(controller.get(), R.id.tempText));

        MainActivity activity = controller.start().resume().visible().get();
        waitFor(() -> text(activity, R.id.cityNameText).equals("London, United Kingdom"));
        // The fetch for the default city overwrites the saved value with the new temperature text.
        assertEquals("7°C", RuntimeEnvironment.getApplication().getSharedPreferences("TEMP", Context.MODE_PRIVATE)
                .getString("VALUE", null));
    }

    @Test
    public void fetchShowsEveryValueOfTheCity() throws Exception {
        // Each expected string mixes the server's values with the activity's fixed labels, spacing
        // and line breaks, so changing a label's text breaks these checks.
        MainActivity activity = startAndFetch("London, United Kingdom");
        assertEquals("7°C", text(activity, R.id.tempText));
        assertEquals("Partly cloudy", text(activity, R.id.descriptionText));
        assertEquals("Feels Like \n4 °C", text(activity, R.id.realFeelText));
        assertEquals("WIND\n18 kph", text(activity, R.id.windText));
        assertEquals("HUMIDITY  \n 81 %", text(activity, R.id.humidText));
        assertEquals("PRESSURE \n1012hPa", text(activity, R.id.pressureText));
        assertEquals("SUNRISE \n08:01 AM", text(activity, R.id.riseText));
        assertEquals("SUNSET \n03:52 PM", text(activity, R.id.setText));
        assertEquals("RAIN?\n  0 mm", text(activity, R.id.rainChance));
        assertEquals("CLOUDS  \n 75 %", text(activity, R.id.cloudText));
        assertEquals(" VISIBILITY \n 10 km", text(activity, R.id.visibilityText));
        assertEquals("9°", text(activity, R.id.highTempText));
        assertEquals("4°", text(activity, R.id.lowTempText));
        // Clock times depend on when the test runs, so only their shape is matched; the local time
        // line also carries the zone id.
        assertTrue(text(activity, R.id.localTimeText).matches(" Europe/London: \\d{1,2}:\\d\\d [AP]M"));
        assertTrue(text(activity, R.id.updateText).matches("Last Update: \\d{1,2}:\\d\\d [AP]M"));

        // Partly cloudy (1003): the day icon goes with the day background, the night icon with the night one.
        int icon = shadowOf(((ImageView) activity.findViewById(R.id.imageIcon)).getDrawable()).getCreatedFromResId();
        int background = shadowOf(activity.findViewById(R.id.relativeLayout).getBackground()).getCreatedFromResId();
        // Which pair is shown depends on the time of day in London during the run, because the
        // server derives is_day from the current clock.
        assertTrue(icon == R.drawable.partly_cloudy && background == R.drawable.new_partly_morning_cloudy
                || icon == R.drawable.night_partly_cloudy && background == R.drawable.new_partly_night_cloudy);
    }

    @Test
    public void iconAndBackgroundFollowConditionAndDaylight() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View relative = activity.findViewById(R.id.relativeLayout);
        // The fields are set directly, with no fetch; as the checks show, getIconId returns the
        // icon and also sets the background as a side effect.
        activity.conditionCode = "1000";
        activity.isDay = "1";
        assertEquals(R.drawable.sunny, activity.getIconId());
        assertEquals(R.drawable.new_sunny_bg, shadowOf(relative.getBackground()).getCreatedFromResId());
        // Same code with the night flag: the icon and the background both switch.
        activity.isDay = "0";
        assertEquals(R.drawable.clear, activity.getIconId());
        assertEquals(R.drawable.new_night_bg, shadowOf(relative.getBackground()).getCreatedFromResId());
        // A code with no case keeps the default icon and leaves the background as it was.
        activity.conditionCode = "9999";
        assertEquals(R.drawable.icon_default, activity.getIconId());
        assertEquals(R.drawable.new_night_bg, shadowOf(relative.getBackground()).getCreatedFromResId());
    }

    @Test
    public void pickedCityIsSavedFetchedAndKeptAfterRestart() throws Exception {
        MainActivity activity = startAndFetch("London, United Kingdom");
        activity.findViewById(R.id.addButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView enterCity = dialog.findViewById(R.id.enterCity);
        // Typing one letter starts the city suggestions; waitFor gives the lookup time until
        // exactly one suggestion is left.
        enterCity.setText("P");
        waitFor(() -> enterCity.getAdapter().getCount() == 1 && enterCity.getAdapter().getItem(0).equals("Paris"));

        // An empty name only shows a toast and leaves the dialog open.
        enterCity.setText("");
        dialog.findViewById(R.id.findWeather).performClick();
        assertEquals("Please enter a city name first", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        enterCity.setText("Tokyo");
        dialog.findViewById(R.id.findWeather).performClick();
        // A non-empty name closes the dialog at once, before the fetch answers.
        assertFalse(dialog.isShowing());
        waitFor(() -> text(activity, R.id.cityNameText).equals("Tokyo, Japan"));
        // Both times are Tokyo's, not this machine's.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Tokyo"));
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        // Two values are accepted, this minute and the one before, because the minute can turn
        // between the server's reply and this check: a reply at 8:59:59 shows 8:59 AM while now
        // gives 9:00 AM.
        String[] tokyoTimes = {now.format(clock), now.minusMinutes(1).format(clock)};
        assertTrue(Arrays.asList(tokyoTimes).contains(text(activity, R.id.localTimeText).replace(" Asia/Tokyo: ", "")));
        assertTrue(Arrays.asList(tokyoTimes).contains(text(activity, R.id.updateText).replace("Last Update: ", "")));

        // A new activity that shows Tokyo with no input proves that the picked city was saved and
        // is read again on start.
        startAndFetch("Tokyo, Japan");
    }

    @Test
    public void refreshFetchesAgainWithProgressBarInPlaceOfButton() throws Exception {
        MainActivity activity = startAndFetch("London, United Kingdom");
        View refresh = activity.findViewById(R.id.refreshButton);
        View progressBar = activity.findViewById(R.id.progressBar);
        ((TextView) activity.findViewById(R.id.cityNameText)).setText("");

        refresh.performClick();
        // Checked right after the click, before the looper runs the reply, so the progress bar is
        // caught in place of the button.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.INVISIBLE, refresh.getVisibility());
        waitFor(() -> text(activity, R.id.cityNameText).equals("London, United Kingdom"));
        // Once the reply is shown, the two views swap back.
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, refresh.getVisibility());
    }

    @Test
    public void offlineHidesWeatherAndSaysSo() {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, setup takes the app's offline path.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Network currently\n     unavailable", text(activity, R.id.networkErrorText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.networkErrorText).getVisibility());
        for (int id : new int[] {R.id.cityNameText, R.id.tempText, R.id.imageIcon, R.id.addButton, R.id.popup}) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.cityNameText, R.id.tempText, R.id.windText, R.id.visibilityText}) {
            assertEquals("--", text(activity, id));
        }
        // The background becomes a plain colour, not one of the drawable resources used when
        // online.
        assertEquals(activity.getColor(R.color.no_network_bg),
                ((ColorDrawable) activity.findViewById(R.id.relativeLayout).getBackground()).getColor());
    }

    @Test
    public void serviceErrorShowsErrorDialog() throws Exception {
        MainActivity activity = startAndFetch("London, United Kingdom");
        activity.findViewById(R.id.addButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.enterCity)).setText("Atlantis");
        dialog.findViewById(R.id.findWeather).performClick();
        waitForErrorDialog(activity);

        // The stand-in is gone: the request itself fails.
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("error_dialog")).dismiss();
        server.stop(0);
        activity.findViewById(R.id.refreshButton).performClick();
        waitForErrorDialog(activity);
        // The refresh button comes back even after a request that failed outright.
        waitFor(() -> activity.findViewById(R.id.refreshButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void popupSwitchesBetweenCelsiusAndFahrenheit() throws Exception {
        MainActivity activity = startAndFetch("London, United Kingdom");
        // Position 1 switches to Fahrenheit and position 0 switches back to Celsius; all four
        // temperatures change together.
        clickPopupItem(activity, 1);
        assertEquals("45°F", text(activity, R.id.tempText));
        assertEquals("Feels Like \n40 °F", text(activity, R.id.realFeelText));
        assertEquals("48°", text(activity, R.id.highTempText));
        assertEquals("38°", text(activity, R.id.lowTempText));

        clickPopupItem(activity, 0);
        assertEquals("7°C", text(activity, R.id.tempText));
        assertEquals("Feels Like \n4 °C", text(activity, R.id.realFeelText));
        assertEquals("9°", text(activity, R.id.highTempText));
        assertEquals("4°", text(activity, R.id.lowTempText));

        // Before any successful response there is nothing to switch to: the saved temperature stays.
        server.stop(0);
        // With the server stopped, this activity's own fetch fails and leaves no response to
        // convert; the 7°C shown is what this test's first fetch saved.
        MainActivity unanswered = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickPopupItem(unanswered, 0);
        assertEquals("7°C", text(unanswered, R.id.tempText));
    }

    @Test
    public void optionsMenuIsInActionBarAndConsumesItsItems() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main-looper work queued during setup, with the clock moved on, before the toolbar's
        // menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // Two items, and true from performIdentifierAction shows that the activity consumed each
        // one.
        assertEquals(2, menu.size());
        assertTrue(menu.performIdentifierAction(R.id.changeC, 0));
        assertTrue(menu.performIdentifierAction(R.id.changeF, 0));
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        // The first press only warns.
        assertEquals("Please click again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Advancing 2000 ms ends the window, so the next press counts as a first press again and
        // only warns; the press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastUpdateLineSlidesDownAtBottomAndUpElsewhere() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScrollView scrolling = (ScrollView) activity.findViewById(R.id.scrolling);
        View lastUpdate = activity.findViewById(R.id.updateText);

        // Scrolling to the child's bottom reaches the end of the content.
        scrollTo(scrolling, scrolling.getChildAt(0).getBottom());
        assertEquals(View.INVISIBLE, lastUpdate.getVisibility());
        // Kept so the test can check that scrolling back starts a different animation.
        Animation slideDown = lastUpdate.getAnimation();

        scrollTo(scrolling, 0);
        assertEquals(View.VISIBLE, lastUpdate.getVisibility());
        assertNotSame(slideDown, lastUpdate.getAnimation());
    }

    private static MainActivity startAndFetch(String shownCity) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only once the fetch shows the expected city; otherwise waitFor's final check
        // fails the test.
        waitFor(() -> text(activity, R.id.cityNameText).equals(shownCity));
        return activity;
    }

    /** Scrolls, then tells the scroll listeners as a drawn frame would (Robolectric draws none). */
    private static void scrollTo(ScrollView scrolling, int y) {
        scrolling.scrollTo(0, y);
        // dispatchOnScrollChanged is hidden from the public SDK, so it is called through
        // reflection.
        ReflectionHelpers.callInstanceMethod(scrolling.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    private static void clickPopupItem(MainActivity activity, int position) {
        activity.findViewById(R.id.popup).performClick();
        // Idling lets the popup open before its window is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The id is passed equal to the position, and the null view means only those two values
        // reach the item listener.
        items.performItemClick(null, position, position);
    }

    private static void waitForErrorDialog(Activity activity) throws InterruptedException {
        waitFor(() -> {
            // All three checks are needed: the fragment is null until the app adds it, and its
            // dialog may not exist or be showing yet.
            DialogFragment error = (DialogFragment) activity.getFragmentManager().findFragmentByTag("error_dialog");
            return error != null && error.getDialog() != null && error.getDialog().isShowing();
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds; each sleep gives the app's background
        // work time, and each idle runs the UI updates it posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that never held fails the test instead
        // of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
