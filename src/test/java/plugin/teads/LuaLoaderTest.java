/*
 * Drives the plug-in end to end under Robolectric. Each test starts a fresh CoronaActivity, runs
 * Lua on its runtime through lua(), and reads back what the listener recorded through events().
 * The Lua thread is the main looper, so queued callbacks (load results, display, close) run only
 * when events() advances that looper's clock; events(0) runs only what is already due. Errors the
 * plug-in reports are read from the Corona log tag. The beacon test runs a loopback BeaconServer
 * and points the plug-in at it through the system property.
 */
package plugin.teads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import beacon.BeaconServer;
import tv.teads.sdk.publisher.TeadsVideoView;

/** The plug-in as a Corona app uses it: Lua code run on the runtime of a CoronaActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-xhdpi")
public class LuaLoaderTest {
    /** Longer than an ad of the SDK stand-in plays. */
    private static final long AD_PLAYED_MS = 5000;
    /**
     * The listener keeps the latest event in last and appends "phase type" to events, followed by
     * ", response" when isError. So "init nil" means phase init with no type field.
     */
    private static final String INIT = "teads = require 'plugin.teads'\n"
            + "events = {}\n"
            + "function listener(e)\n"
            + "    last = e\n"
            + "    events[#events + 1] = e.phase .. ' ' .. tostring(e.type) .. (e.isError and ', ' .. e.response or '')\n"
            + "end\n"
            + "teads.init(listener)\n";

    /**
     * Replaced partway through aNewRuntimeNeedsInitAgain, so exit() always destroys the activity
     * that is current.
     */
    private ActivityController<CoronaActivity> app;

    @Before
    public void start() {
        // Clears the log so that errors() sees only the lines logged by this test.
        ShadowLog.clear();
        app = Robolectric.buildActivity(CoronaActivity.class).setup();
    }

    @After
    public void exit() {
        app.destroy();
    }

    /** Runs Lua code on the runtime and returns its first result as a string. */
    private String lua(String code) {
        LuaState L = app.get().getRuntime().getLuaState();
        L.load(code, "=test");
        // Exactly one result is kept. For code without a return that result is nil, and toString
        // gives null for it.
        L.call(0, 1);
        String result = L.toString(-1);
        // The state is shared by every lua() call in a test, so the result is popped to keep the
        // stack from growing.
        L.pop(1);
        return result;
    }

    /** Lets the main looper, the Lua thread, run for the given time, and returns the events so far. */
    private String events(long ms) {
        // Advances the looper's clock by ms and runs every task due by then. With 0, only tasks
        // that are already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return lua("return table.concat(events, '; ')");
    }

    private String errors() {
        // The messages are joined with newlines, so tests can check a prefix, search for a phrase
        // or count how often it appears.
        return ShadowLog.getLogsForTag("Corona").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    private FrameLayout overlay() {
        return app.get().getOverlayView();
    }

    @Test
    public void requireGivesTheFunctionsAndInitSendsOneEvent() {
        assertEquals("function function function function", lua("local teads = require 'plugin.teads'\n"
                + "return type(teads.init) .. ' ' .. type(teads.load) .. ' ' .. type(teads.isLoaded) .. ' ' .. type(teads.show)"));
        // INIT resets events and then calls init, and a second init follows. Only one "init nil"
        // is recorded, so repeating init sends no further event.
        lua(INIT + "teads.init(listener)");
        assertEquals("init nil", events(0));
        // The init event is named adsRequest and has provider teads.
        assertEquals("adsRequest teads", lua("return last.name .. ' ' .. last.provider"));
    }

    @Test
    public void aTableListenerGetsItsAdsRequestMethodCalled() {
        lua("teads = require 'plugin.teads'\n"
                + "events = {}\n"
                + "app = {adsRequest = function(self, e) events[1] = tostring(self == app) .. ' ' .. e.phase end}\n"
                + "teads.init(app)");
        assertEquals("true init", events(0));
    }

    @Test
    public void callsAreRefusedUntilAGoodInit() {
        // init(5) is refused, so the later calls are refused too. select('#') of 0 shows that
        // isLoaded then returns nothing at all, not false.
        assertEquals("0", lua("teads = require 'plugin.teads'\n"
                + "teads.init(5)\n"
                + "teads.load('interstitial', '42')\n"
                + "teads.show('interstitial')\n"
                + "return select('#', teads.isLoaded('interstitial'))"));
        assertTrue(errors(), errors().startsWith("ERROR: teads.init(listener) listener expected, got number\n"));
        // The piece count minus one gives how often the phrase appears: three times, once each for
        // load, show and isLoaded.
        assertEquals(3, errors().split("you must call teads.init\\(\\) before").length - 1);
        lua(INIT + "teads.load('interstitial', '42')");
        assertEquals("init nil; loaded interstitial", events(0));
    }

    @Test
    public void interstitialLoadsShowsAndCloses() {
        // The show before any load is ignored: no displayed event follows.
        lua(INIT + "teads.show('interstitial') teads.load('interstitial', '42')");
        assertEquals("init nil; loaded interstitial", events(0));
        // isLoaded is still true during display. It becomes false only after the close.
        assertEquals("true", lua("teads.show('interstitial') return tostring(teads.isLoaded('interstitial'))"));
        assertEquals("init nil; loaded interstitial; displayed interstitial", events(0));
        // Moving the clock past the ad's play time delivers the closed event.
        assertEquals("init nil; loaded interstitial; displayed interstitial; closed interstitial", events(AD_PLAYED_MS));
        assertEquals("false", lua("return tostring(teads.isLoaded('interstitial'))"));
    }

    @Test
    public void refusedPlacementFails() {
        lua(INIT + "teads.load('interstitial', 'abc')");
        // The failure's response follows the phase because the event has isError set.
        assertEquals("init nil; failed interstitial, Unknown placement id abc - Error code: 2", events(0));
        assertEquals("false", lua("return tostring(teads.isLoaded('interstitial'))"));
    }

    @Test
    public void inViewAdMovesTheTableView() {
        // A plain table with the fields the plug-in reads of a tableView widget. _reloadData
        // records the _topPadding it sees.
        lua(INIT + "view = {_widgetType = 'tableView', _left = 10, _top = 200, _width = 300, _height = 100, y = 100,\n"
                + "    _reloadData = function(v) reloadedWith = v._topPadding end}\n"
                + "teads.show('inView')\n"
                + "teads.load('inView', '7', {view = {_view = view}})");
        // display: a 320 x 480 content area on a 640 x 960 pixel screen, so 2 pixels a point.
        TeadsVideoView ad = (TeadsVideoView) overlay().getChildAt(0);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) ad.getLayoutParams();
        // At 2 pixels a point, _width 300, _height 100 and _left 10 become 600, 200 and 20.
        assertEquals("600 x 200 at 20, 300", place.width + " x " + place.height + " at " + place.leftMargin + ", " + place.topMargin);
        // A loaded in-view ad is placed at once but stays hidden until it is shown.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals("init nil; loaded inView", events(0));

        lua("teads.show('inView')");
        assertEquals("init nil; loaded inView; displayed inView", events(0));
        // The ad height: _width 300 times 4/5 of the 9:16 ratio, times contentScaleY 0.5.
        assertEquals("167.5 67.5 67.5", lua("return view.y .. ' ' .. view._topPadding .. ' ' .. reloadedWith"));
        assertEquals(View.VISIBLE, ad.getVisibility());

        assertEquals("init nil; loaded inView; displayed inView; closed inView", events(AD_PLAYED_MS));
        // Closing the ad puts y and the padding back and reloads again, which now sees 0.
        assertEquals("100 0 0", lua("return view.y .. ' ' .. view._topPadding .. ' ' .. reloadedWith"));
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void inViewAdReadsAScrollViewAndRefusesOtherWidgets() {
        lua(INIT + "view = {_widgetType = 'scrollView', _left = 0, _top = 0, _width = 300, _height = 100,\n"
                + "    _getContentPosition = function(v) return 0, 50 end}\n"
                + "teads.load('inView', '7', {view = {_view = view}})");
        // Delivers the loaded event before show is called.
        events(0);
        lua("teads.show('inView')");
        assertEquals("init nil; loaded inView; displayed inView", events(0));
        // 117.5 equals the 50 that _getContentPosition reports plus the 67.5 ad height.
        assertEquals("117.5 67.5", lua("return view.y .. ' ' .. view._topPadding"));

        lua("teads.load('inView', '8', {view = {_view = {_widgetType = 'slider'}}})");
        // The refused slider load adds no second view: the overlay still holds only the first ad.
        assertEquals(1, overlay().getChildCount());
        assertTrue(errors(), errors().contains("ERROR: teads.load(adUnitType, placementId, [options]) Only widget TableView's and ScrollView's"));
    }

    @Test
    public void otherAdTypesAreRefused() {
        // Before any load, both supported types report false.
        assertEquals("false false", lua(INIT + "return tostring(teads.isLoaded('inView')) .. ' ' .. tostring(teads.isLoaded('interstitial'))"));
        assertEquals("false", lua("return tostring(teads.isLoaded('banner'))"));
        assertTrue(errors(), errors().contains("ERROR: teads.isLoaded(adUnitType) unsupported adUnitType"));
        // An unknown type string gives false, but a non-string argument gives no value at all.
        assertEquals("0", lua("return select('#', teads.isLoaded(1))"));
        assertTrue(errors(), errors().contains("ERROR: teads.isLoaded(adUnitType) adUnitType (string) expected, got number"));
        lua("teads.load(nil, '42', {})");
        assertTrue(errors(), errors().contains("ERROR: teads.load(adUnitType, placementId, [options]) adUnitType (string) expected, got nil"));
    }

    @Test
    public void requestAndImpressionSendBeacons() throws Exception {
        LinkedBlockingQueue<String> beacons = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port. Each beacon body lands in the queue for poll
        // to take.
        HttpServer server = BeaconServer.start(0, beacons::add);
        // Set before load, because CoronaBeacon reads the property on each send.
        System.setProperty("plugin.teads.beaconUrl", "http://localhost:" + server.getAddress().getPort() + "/beacon");
        try {
            lua(INIT + "teads.load('interstitial', '42')");
            // Waits up to 10 s for the beacon thread, which runs on real time, not on the looper's
            // clock.
            JSONObject request = new JSONObject(beacons.poll(10, TimeUnit.SECONDS));
            // Runs the queued loaded event so that the ad counts as loaded when show is called.
            events(0);
            lua("teads.show('interstitial')");
            JSONObject impression = new JSONObject(beacons.poll(10, TimeUnit.SECONDS));
            assertEquals("request 42 plugin.teads", request.get("event") + " " + request.get("placementId") + " " + request.get("plugin"));
            assertEquals("impression 42", impression.get("event") + " " + impression.get("placementId"));
        } finally {
            // Cleared in finally so that other tests send to the default address, even if an
            // assertion fails.
            System.clearProperty("plugin.teads.beaconUrl");
            server.stop(0);
        }
    }

    @Test
    public void aNewRuntimeNeedsInitAgain() {
        lua(INIT + "teads.load('interstitial', '42')");
        // Destroying the activity closes its Lua state. The new activity brings a fresh state, so
        // require loads the module anew.
        app.destroy();
        app = Robolectric.buildActivity(CoronaActivity.class).setup();
        ShadowLog.clear();
        lua("teads = require 'plugin.teads' teads.load('interstitial', '42')");
        // The first runtime's init does not carry over, so load is refused until init is called
        // again.
        assertTrue(errors(), errors().contains("you must call teads.init() before"));
        lua(INIT);
        assertEquals("init nil", events(0));
    }
}
