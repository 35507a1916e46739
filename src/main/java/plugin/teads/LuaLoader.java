/*
 * Exposes a Lua library (init, load, isLoaded, show) that drives two kinds of Teads ad: an in-view
 * video placed in the Corona overlay over a Lua table or scroll widget, and a full-screen
 * interstitial. Each Lua call validates its arguments on the Lua thread, then posts the ad work to
 * the UI thread with runOnUiThread. SDK callbacks arrive on the two listener classes, which build
 * event maps and pass them to dispatchLuaEvent; that method hands them back to the Lua thread
 * through the runtime task dispatcher. All state lives in static fields shared by every call and
 * released in onExiting, and init must succeed before the other functions act.
 */
package plugin.teads;

import android.app.Fragment;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

import tv.teads.sdk.publisher.TeadsContainerType;
import tv.teads.sdk.publisher.TeadsInterstitial;
import tv.teads.sdk.publisher.TeadsInterstitialEventListener;
import tv.teads.sdk.publisher.TeadsVideo;
import tv.teads.sdk.publisher.TeadsVideoEventListener;
import tv.teads.sdk.publisher.TeadsVideoView;
import tv.teads.utils.TeadsError;

// This corresponds to the name of the library, e.g. [Lua] require "plugin.library"
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * kName and kVersion go to every beacon call, kEvent names the event that the listener must
     * accept and that newEvent creates, and kProviderName fills each event's provider field.
     */
    private static final String kName = "plugin.teads";
    private static final String kVersion = "1";
    private static final String kEvent = "adsRequest";
    private static final String kProviderName = "teads";

    private static final String CORONA_LOG_TAG = "Corona";

    /**
     * Ad unit types are matched with equalsIgnoreCase, so "INVIEW" selects the same branch as
     * "inView"; the same strings are sent back as the event's type field.
     */
    private static final String INVIEW_AD_KEY = "inView";
    private static final String INTERSTITIAL_AD_KEY = "interstitial";

    private static final String PHASE_KEY = "phase";
    private static final String TYPE_KEY = "type";

    /**
     * Values for the event's phase field; init also sends the literal phase "init".
     */
    private static final String LOADED_KEY = "loaded";
    private static final String FAILED_KEY = "failed";
    private static final String DISPLAYED_KEY = "displayed";
    private static final String CLOSED_KEY = "closed";
    private static final String CLICKED_KEY = "clicked";

    /**
     * Created once in onLoaded and set to null in onExiting; every Lua event and every moveView
     * call is queued through it, so it must exist before any ad callback fires.
     */
    private static CoronaRuntimeTaskDispatcher fRuntimeTaskDispatcher;
    /**
     * REFNIL means init has not yet succeeded, and load, isLoaded and show refuse to run until it
     * has; otherwise it holds the registry reference to the Lua listener.
     */
    private static int fListener = CoronaLua.REFNIL;

    /**
     * At most one video, one interstitial and one video view exist at a time, because each load
     * cleans and replaces the previous one before building a new one.
     */
    private static TeadsVideo teadsVideo;
    private static TeadsInterstitial teadsInterstitial;
    private static TeadsVideoView teadsVideoView;
    /**
     * The placement ids from the last load are kept so that show can send its impression beacon
     * with the same id.
     */
    private static String inViewPid = null;
    private static String interstitialPid = null;
    /**
     * Registry reference to the widget's _view table taken by load; moveView reads it back. It is
     * 0 until a load with a view, and each such load releases the old reference before taking a
     * new one.
     */
    private static int luaViewRef = 0;

    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Runs when Lua requires the plugin: the four functions are registered into a table named by
     * the first argument, and returning 1 leaves that library table on the stack as the result of
     * require.
     */
    @SuppressWarnings("unused")
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new init(),
                new load(),
                new isLoaded(),
                new show()
        };

        String libName = L.toString(1);
        L.register(libName, luaFunctions);
        return 1;
    }

    private class init implements NamedJavaFunction {

        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            // Only the first successful call stores a listener; later calls do nothing, even when
            // they pass a different listener.
            if (fListener == CoronaLua.REFNIL) {
                if (!CoronaLua.isListener(L, 1, kEvent)) {
                    Log.i(CORONA_LOG_TAG, String.format("ERROR: teads.init(listener) listener expected, got %s", L.typeName(1)));
                    return 0;
                }

                // The reference keeps the listener function alive in the registry so events can
                // reach it long after this call returns.
                fListener = CoronaLua.newRef(L, 1);

                HashMap<String, Object> event = new HashMap<>();
                event.put(PHASE_KEY, "init");
                // The init phase is delivered asynchronously, by the same UI-thread and dispatcher
                // hop as every other event.
                LuaLoader.dispatchLuaEvent(event);
            }
            return 0;
        }
    }

    private class load implements NamedJavaFunction {

        @Override
        public String getName() {
            return "load";
        }

        @Override
        public int invoke(LuaState L) {

            // Without a listener no event could be reported, so the call is refused before any
            // argument is read.
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: teads.load(adUnitType, placementId, [options]) you must call teads.init() before making any other teads.* Api calls");
                return 0;
            }

            String adUnitType = null;
            String placementId = null;
            double x = 0;
            double y = 0;
            double width = 0;
            double height = 0;

            // adUnitType is required; placementId is optional and stays null when argument 2 is
            // not a string, and the null is passed on to the SDK and the beacon.
            if (L.type(1) == LuaType.STRING) {
                adUnitType = L.toString(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: teads.load(adUnitType, placementId, [options]) adUnitType (string) expected, got " + L.typeName(1));
                return 0;
            }
            if (L.type(2) == LuaType.STRING) {
                placementId = L.toString(2);
            }

            // An in-view load with no options only logs the problem and continues, so the view is
            // created with width and height 0.
            if (L.isNoneOrNil(3)) {
                if (adUnitType.equalsIgnoreCase(INVIEW_AD_KEY)) {
                    Log.i(CORONA_LOG_TAG, "ERROR: teads.load(adUnitType, placementId, [options]) options.view expected, got nil");
                }
            } else {
                // options.view must be a widget whose _view table reports a _widgetType of
                // tableView or scrollView; any other widget ends the call with no ad created.
                if (L.type(3) == LuaType.TABLE) {
                    L.getField(3, "view");
                    if (L.type(-1) == LuaType.TABLE) {
                        L.getField(-1, "_view");
                        if (L.type(-1) == LuaType.TABLE) {
                            L.getField(-1, "_widgetType");
                            String widgetType = L.toString(-1);
                            L.pop(1);
                            if (!widgetType.equalsIgnoreCase("tableView") && !widgetType.equalsIgnoreCase("scrollView")) {
                                Log.i(CORONA_LOG_TAG, "ERROR: teads.load(adUnitType, placementId, [options]) Only widget TableView's and ScrollView's are compatible with inRead ads");
                                return 0;
                            }
                            // The widget's bounds are read in Corona content units and converted
                            // to pixels further down.
                            L.getField(-1, "_left");
                            x = L.toNumber(-1);
                            L.pop(1);
                            L.getField(-1, "_top");
                            y = L.toNumber(-1);
                            L.pop(1);
                            L.getField(-1, "_width");
                            width = L.toNumber(-1);
                            L.pop(1);
                            L.getField(-1, "_height");
                            height = L.toNumber(-1);
                            L.pop(1);
                            // ref pops the _view table from the stack and stores it, so the old
                            // reference is released first to keep only one widget referenced.
                            L.unref(LuaState.REGISTRYINDEX, luaViewRef);
                            luaViewRef = L.ref(LuaState.REGISTRYINDEX);
                            L.pop(1);
                        } else {
                            Log.i(CORONA_LOG_TAG, "ERROR: teads.load(adUnitType, placementId, [options]) Only widget tableView's and scrollView's are compatible with inRead ads");
                            return 0;
                        }
                    }
                    L.pop(1);
                }
            }


            // Stack is [display] while each field is read and popped; the final pop(2) removes the
            // last value together with the display table.
            L.getGlobal("display");
            L.getField(-1, "contentWidth");
            double contentWidth = L.toNumber(-1);
            L.pop(1);
            L.getField(-1, "contentHeight");
            double contentHeight = L.toNumber(-1);
            L.pop(1);

            L.getField(-1, "actualContentWidth");
            double actualContentWidth = L.toNumber(-1);
            L.pop(1);
            L.getField(-1, "actualContentHeight");
            double actualContentHeight = L.toNumber(-1);
            L.pop(2);

            final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

            // get display width and height in pixels similar to what Corona expects for content width/height given current device
            Display display = coronaActivity.getWindowManager().getDefaultDisplay();
            Point contentSize = new Point();

            display.getSize(contentSize);

            // Only the horizontal pixel width is measured, so a single scale taken from the x axis
            // converts both x and y values.
            final int kDisplayPixelWidth = contentSize.x;

            // figure out scale used
            final double kCoronaScale = kDisplayPixelWidth / actualContentWidth;

            // calculate custom positioning offsets
            final double kOffsetHorizontal = ((actualContentWidth - contentWidth) / 2) * kCoronaScale;
            // With 1080 pixels across, actualContentWidth 360 and contentWidth 320, the scale is 3
            // and the horizontal offset is (40 / 2) * 3 = 60 pixels; the vertical offset is
            // derived the same way from the heights.
            final double kOffsetVertical = ((actualContentHeight - contentHeight) / 2) * kCoronaScale;

            // calculate custom physical sizes
            final double kWidth = width * kCoronaScale;
            final double kHeight = height * kCoronaScale;

            // calcualate custom physical positions
            final double kXPosition = kOffsetHorizontal + (x * kCoronaScale);
            // With the scale 3 and offset 60 above, a widget at x = 10 lands at 60 + 30 = 90
            // pixels, and a width of 300 becomes 900 pixels.
            final double kYPosition = kOffsetVertical + (y * kCoronaScale);

            // Final copies
            final String fAdUnitType = adUnitType;
            final String fPlacementId = placementId;

            // With no activity nothing is loaded and no event is sent, though the widget reference
            // taken above stays stored.
            if (coronaActivity != null) {
                Runnable runnableActivity = new Runnable() {
                    public void run() {

                        if (fAdUnitType.equalsIgnoreCase(INVIEW_AD_KEY)) {

                            // A request beacon is sent with the placement id before the ad is
                            // built; its result goes to PerkBeaconListener.
                            CoronaBeacon.sendDeviceDataToBeacon(
                                    LuaLoader.fRuntimeTaskDispatcher,
                                    kName,
                                    kVersion,
                                    "request",
                                    fPlacementId,
                                    new PerkBeaconListener()
                            );

                            inViewPid = fPlacementId;

                            // Any previous video ad is cleaned and its view removed, so only one
                            // in-view ad exists at a time.
                            if (teadsVideo != null) {
                                teadsVideo.clean();
                                teadsVideo = null;
                                coronaActivity.getOverlayView().removeView(teadsVideoView);
                            }

                            // A new view is made on each load and positioned purely by its layout
                            // params inside the overlay.
                            teadsVideoView = new TeadsVideoView(CoronaEnvironment.getApplicationContext());

                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) kWidth, (int) kHeight);
                            // Half the height is subtracted from the top margin, so kYPosition is
                            // used as the vertical centre: a y of 500 pixels with a height of 200
                            // gives a top margin of 400. The casts truncate each value toward
                            // zero.
                            layoutParams.setMargins((int) kXPosition, (int) kYPosition - (int) (kHeight / 2), 0, 0);

                            teadsVideoView.setLayoutParams(layoutParams);

                            coronaActivity.getOverlayView().addView(teadsVideoView);

                            // The custom container type goes with the manually placed view
                            // attached below.
                            teadsVideo = new TeadsVideo.TeadsVideoBuilder(coronaActivity, fPlacementId)
                                    .containerType(TeadsContainerType.custom)
                                    .eventListener(new TeadsVideoListenerClass())
                                    .build();

                            // The view is attached, the SDK is told it was added, and it starts
                            // collapsed; show later expands it.
                            teadsVideo.attachView(teadsVideoView);
                            teadsVideo.teadsVideoViewAdded();
                            teadsVideoView.setCollapsed();

                            // The outcome arrives on TeadsVideoListenerClass as a loaded or failed
                            // event, not as a return value.
                            teadsVideo.load();
                        } else if (fAdUnitType.equalsIgnoreCase(INTERSTITIAL_AD_KEY)) {

                            CoronaBeacon.sendDeviceDataToBeacon(
                                    LuaLoader.fRuntimeTaskDispatcher,
                                    kName,
                                    kVersion,
                                    "request",
                                    fPlacementId,
                                    new PerkBeaconListener()
                            );

                            // Stored for the impression beacon sent by show.
                            interstitialPid = fPlacementId;

                            // The previous interstitial is cleaned before the field is replaced,
                            // so only the newest one receives callbacks.
                            if (teadsInterstitial != null) {
                                teadsInterstitial.clean();
                                teadsInterstitial = null;
                            }

                            teadsInterstitial = new TeadsInterstitial.TeadsInterstitialBuilder(coronaActivity, fPlacementId)
                                    .eventListener(new TeadsInterstitialListenerClass())
                                    .build();

                            teadsInterstitial.load();

                        } else {
                            // This runs on the UI thread after the Lua call has already returned
                            // 0, so the only trace of a bad type is the log.
                            Log.i(CORONA_LOG_TAG, String.format("ERROR: teads.load(adUnitType, placementId, [options]) unsupported adUnitType. Valid values are: '%s', '%s'", INVIEW_AD_KEY, INTERSTITIAL_AD_KEY));
                        }
                    }
                };

                coronaActivity.runOnUiThread(runnableActivity);
            }
            return 0;
        }
    }

    /**
     * Callback passed to every beacon call; it returns no values, so the beacon's reply has no
     * effect.
     */
    public class PerkBeaconListener implements JavaFunction {

        public int invoke(LuaState L) {
            return 0;
        }
    }

    private class isLoaded implements NamedJavaFunction {

        @Override
        public String getName() {
            return "isLoaded";
        }

        @Override
        public int invoke(LuaState L) {

            // Stays false for an unknown ad type, so such a call still returns one boolean.
            boolean hasLoaded = false;

            // Before init, and when adUnitType is not a string, nothing is pushed and Lua receives
            // nil instead of a boolean.
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: teads.isLoaded(adUnitType) you must call teads.init() before making any other teads.* Api calls");
                return 0;
            }

            String adUnitType = null;
            if (L.type(1) == LuaType.STRING) {
                adUnitType = L.toString(1);

                if (adUnitType.equalsIgnoreCase(INVIEW_AD_KEY)) {
                    // A null ad, meaning none loaded yet or cleaned in onExiting, counts as not
                    // loaded.
                    hasLoaded = teadsVideo != null && teadsVideo.isLoaded();
                } else if (adUnitType.equalsIgnoreCase(INTERSTITIAL_AD_KEY)) {
                    hasLoaded = teadsInterstitial != null && teadsInterstitial.isLoaded();
                } else {
                    Log.i(CORONA_LOG_TAG, String.format("ERROR: teads.isLoaded(adUnitType) unsupported adUnitType. Valid values are: '%s', '%s'", INVIEW_AD_KEY, INTERSTITIAL_AD_KEY));
                }

                L.pushBoolean(hasLoaded);
                return 1;
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: teads.isLoaded(adUnitType) adUnitType (string) expected, got " + L.typeName(1));
                return 0;
            }
        }
    }

    private class show implements NamedJavaFunction {

        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {

            // Same init gate as load; show returns no values in any case.
            if (fListener == CoronaLua.REFNIL) {
                Log.i(CORONA_LOG_TAG, "ERROR: teads.show(adUnitType) you must call teads.init() before making any other teads.* Api calls");
                return 0;
            }

            String adUnitType = null;
            if (L.type(1) == LuaType.STRING) {
                adUnitType = L.toString(1);
            } else {
                Log.i(CORONA_LOG_TAG, "ERROR: teads.show(adUnitType) adUnitType (string) expected, got " + L.typeName(1));
                return 0;
            }

            // contentScaleY is read here on the Lua thread because the runnable below runs on the
            // UI thread, and carried into it as a final value.
            L.getGlobal("display");
            L.getField(-1, "contentScaleY");
            final double contentScaleY = L.toNumber(-1);
            L.pop(2);

            final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

            final String fAdUnitType = adUnitType;
            // All SDK and view work happens on the UI thread; without an activity the call does
            // nothing.
            if (coronaActivity != null) {
                Runnable runnableActivity = new Runnable() {
                    public void run() {
                        if (fAdUnitType.equalsIgnoreCase(INVIEW_AD_KEY)) {
                            // Nothing is shown before an in-view ad was loaded.
                            if (teadsVideo == null) {
                                return;
                            }

                            // The impression beacon uses the placement id saved by the last
                            // in-view load.
                            CoronaBeacon.sendDeviceDataToBeacon(
                                    LuaLoader.fRuntimeTaskDispatcher,
                                    kName,
                                    kVersion,
                                    "impression",
                                    inViewPid,
                                    new PerkBeaconListener()
                            );

                            // moveView needs the Lua state, so it is queued to the Lua thread
                            // instead of running here; it shifts the widget down to make room for
                            // the expanding ad.
                            fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    try {
                                        LuaState L = runtime.getLuaState();
                                        moveView(L, true, contentScaleY);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                            // The view is sized to the overlay, then expanded; the SDK is told the
                            // ad expanded only when the animation ends, and the displayed event
                            // comes from teadsVideoDidExpand.
                            teadsVideoView.updateSize(coronaActivity.getOverlayView());
                            teadsVideoView.expand(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    teadsVideo.adViewDidExpand();
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                        } else if (fAdUnitType.equalsIgnoreCase(INTERSTITIAL_AD_KEY)) {
                            // Nothing is shown before an interstitial was loaded.
                            if (teadsInterstitial == null) {
                                return;
                            }

                            CoronaBeacon.sendDeviceDataToBeacon(
                                    LuaLoader.fRuntimeTaskDispatcher,
                                    kName,
                                    kVersion,
                                    "impression",
                                    interstitialPid,
                                    new PerkBeaconListener()
                            );

                            // The displayed event for the interstitial is sent from
                            // teadsInterstitialDidTakeOverFullScreen.
                            teadsInterstitial.show();
                        } else {
                            Log.i(CORONA_LOG_TAG, String.format("ERROR: teads.show(adUnitType) unsupported adUnitType. Valid values are: '%s', '%s'", INVIEW_AD_KEY, INTERSTITIAL_AD_KEY));
                        }
                    }
                };

                coronaActivity.runOnUiThread(runnableActivity);
            }
            return 0;
        }
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        // The dispatcher is created only once and kept until onExiting sets it back to null.
        if (fRuntimeTaskDispatcher == null) {
            fRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
        }
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    /**
     * Releases both registry references and cleans both ads; resetting fListener means a restarted
     * runtime must call init again before any other call.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();

        CoronaLua.deleteRef(L, fListener);

        fListener = CoronaLua.REFNIL;
        L.unref(LuaState.REGISTRYINDEX, luaViewRef);
        luaViewRef = 0;

        if (teadsInterstitial != null) {
            teadsInterstitial.clean();
            teadsInterstitial = null;
        }

        if (teadsVideo != null) {
            teadsVideo.clean();
            teadsVideo = null;
        }

        fRuntimeTaskDispatcher = null;
    }

    /**
     * Events reach Lua in two hops: a runnable on the UI thread sends a task, and the dispatcher
     * runs that task on the Lua thread, where the event table is built and delivered. Without an
     * activity the event is dropped, and exceptions inside the task are printed, not rethrown.
     */
    public static void dispatchLuaEvent(final HashMap<String, Object> event) {
        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity != null) {
            Runnable runnableActivity = new Runnable() {
                public void run() {
                    fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();
                                // newEvent pushes a table whose name is kEvent; each map entry
                                // then becomes a field of that table, with values such as true for
                                // isError or strings for phase and response.
                                CoronaLua.newEvent(L, LuaLoader.kEvent);

                                for (Map.Entry<String, Object> entry : event.entrySet()) {
                                    CoronaLua.pushValue(L, entry.getValue());  // push value
                                    L.setField(-2, entry.getKey());  // set field
                                }

                                L.pushString(kProviderName);
                                L.setField(-2, "provider");

                                // The event goes to the listener stored by init; the 0 asks for no
                                // results back.
                                CoronaLua.dispatchEvent(L, fListener, 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };

            coronaActivity.runOnUiThread(runnableActivity);
        }
    }

    /**
     * Turns four interstitial callbacks into Lua events (loaded, failed, displayed, closed) tagged
     * with the interstitial type; the other callbacks are empty.
     */
    public static class TeadsInterstitialListenerClass extends Fragment implements TeadsInterstitialEventListener {

        @Override
        public void teadsInterstitialWillLoad() {
        }

        @Override
        public void teadsInterstitialDidLoad() {
            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, LOADED_KEY);
            event.put(TYPE_KEY, INTERSTITIAL_AD_KEY);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsInterstitialDidFailLoading(TeadsError teadsError) {

            // A message M with error code 3 becomes "M - Error code: 3", sent as response with
            // isError true.
            String errorMessage = String.format("%s - Error code: %s", teadsError.getMessage(), teadsError.getErrorCode());

            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, FAILED_KEY);
            event.put(TYPE_KEY, INTERSTITIAL_AD_KEY);
            event.put("isError", true);
            event.put("response", errorMessage);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsInterstitialWillTakeOverFullScreen() {
        }

        @Override
        public void teadsInterstitialDidTakeOverFullScreen() {
            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, DISPLAYED_KEY);
            event.put(TYPE_KEY, INTERSTITIAL_AD_KEY);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsInterstitialWillDismissFullScreen() {
        }

        @Override
        public void teadsInterstitialDidDismissFullScreen() {
            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, CLOSED_KEY);
            event.put(TYPE_KEY, INTERSTITIAL_AD_KEY);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsInterstitialDidClean() {
        }

    }

    /**
     * Turns video callbacks into Lua events tagged with the in-view type; only load, failure,
     * expand and collapse produce events, and collapse also moves the widget back.
     */
    public static class TeadsVideoListenerClass extends Fragment implements TeadsVideoEventListener {

        @Override
        public void teadsVideoWillLoad() {
        }

        @Override
        public void teadsVideoDidLoad() {
            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, LOADED_KEY);
            event.put(TYPE_KEY, INVIEW_AD_KEY);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsVideoDidFailLoading(TeadsError teadsError) {
            // Built the same way as the interstitial failure text, as "message - Error code:
            // code".
            String errorMessage = String.format("%s - Error code: %s", teadsError.getMessage(), teadsError.getErrorCode());

            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, FAILED_KEY);
            event.put(TYPE_KEY, INVIEW_AD_KEY);
            event.put("isError", true);
            event.put("response", errorMessage);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsVideoWillStart() {
        }

        @Override
        public void teadsVideoDidStart() {
        }

        @Override
        public void teadsVideoWillStop() {
        }

        @Override
        public void teadsVideoDidStop() {
        }

        @Override
        public void teadsVideoDidResume() {
        }

        @Override
        public void teadsVideoDidPause() {
        }

        @Override
        public void teadsVideoDidMute() {
        }

        @Override
        public void teadsVideoDidUnmute() {
        }

        @Override
        public void teadsVideoDidOpenInternalBrowser() {
        }

        @Override
        public void teadsVideoDidClickBrowserClose() {
        }

        @Override
        public void teadsVideoWillTakerOverFullScreen() {
        }

        @Override
        public void teadsVideoDidTakeOverFullScreen() {
        }

        @Override
        public void teadsVideoWillDismissFullscreen() {
        }

        @Override
        public void teadsVideoDidDismissFullscreen() {
        }

        @Override
        public void teadsVideoSkipButtonTapped() {
        }

        @Override
        public void teadsVideoSkipButtonDidShow() {
        }

        @Override
        public void teadsVideoWillExpand() {
        }

        @Override
        public void teadsVideoDidExpand() {
            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, DISPLAYED_KEY);
            event.put(TYPE_KEY, INVIEW_AD_KEY);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsVideoWillCollapse() {
        }

        /**
         * Undoes show in three parts: a Lua-thread task shifts the widget back up, the view
         * collapses with adViewDidClose sent when the animation ends, and the closed event is sent
         * right away without waiting for the animation.
         */
        @Override
        public void teadsVideoDidCollapse() {
            fRuntimeTaskDispatcher.send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    try {
                        LuaState L = runtime.getLuaState();

                        // Unlike show, contentScaleY is read inside the task because this code
                        // already runs on the Lua thread.
                        L.getGlobal("display");
                        L.getField(-1, "contentScaleY");
                        double contentScaleY = L.toNumber(-1);
                        L.pop(2);

                        moveView(L, false, contentScaleY);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            teadsVideoView.collapse(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    teadsVideo.adViewDidClose();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            HashMap<String, Object> event = new HashMap<>();
            event.put(PHASE_KEY, CLOSED_KEY);
            event.put(TYPE_KEY, INVIEW_AD_KEY);
            LuaLoader.dispatchLuaEvent(event);
        }

        @Override
        public void teadsVideoDidClean() {
        }

        @Override
        public void teadsVideoNoSlotAvailable() {
        }

    }

    /**
     * Must run on the Lua thread and needs luaViewRef set by a load with a view. It pads the top
     * of the widget and animates its y by the same amount, down when expanding and back up when
     * collapsing.
     */
    public static void moveView(LuaState L, boolean expand, double contentScaleY) {
        String widgetType = null;
        double viewYPos = 0;

        // The widget table stays at the bottom of this method's stack until the final pop.
        L.rawGet(LuaState.REGISTRYINDEX, luaViewRef);
        L.getField(-1, "_widgetType");
        widgetType = L.toString(-1);
        L.pop(1);

        L.getField(-1, "_width");
        double height = L.toNumber(-1);
        L.pop(1);

        // The base value read from _width is scaled by four fifths of the view's ratio: _width 300
        // with a ratio of 0.5625 gives 300 * 0.45 = 135, and a contentScaleY of 0.5 then gives
        // 67.5.
        height = height * (teadsVideoView.getRatio() - (teadsVideoView.getRatio() / 5));

        double fHeight = height * contentScaleY;

        // The padding is set on expand and reset to 0 on collapse, so repeated show and collapse
        // do not stack padding.
        L.pushNumber(expand ? fHeight : 0.0);
        L.setField(-2, "_topPadding");

        if (widgetType.equalsIgnoreCase("tableView")) {
            L.getField(-1, "y");
            viewYPos = L.toNumber(-1);
            L.pop(1);

            // _reloadData is called with the widget as its only argument so the table lays out
            // again with the new padding.
            L.getField(-1, "_reloadData");
            L.rawGet(LuaState.REGISTRYINDEX, luaViewRef);
            L.call(1, 0);

        } else if (widgetType.equalsIgnoreCase("scrollView")) {
            // _getContentPosition(widget) returns two values; remove(-2) drops the first, leaving
            // the second as the y position read below.
            L.getField(-1, "_getContentPosition");
            if (L.type(-1) == LuaType.FUNCTION) {
                L.pushValue(-2);
                L.call(1, 2);
                L.remove(-2);
            }

            viewYPos = L.toNumber(-1);
            L.pop(1);
        }

        // This calls transition.to(view, {y = ..., time = ...}). call(2, 0) consumes the function
        // and both arguments, and pop(2) then removes the transition table and the widget.
        L.getGlobal("transition");
        L.getField(-1, "to");
        L.rawGet(LuaState.REGISTRYINDEX, luaViewRef);
        L.newTable();

        // With a starting y of 100 and a height of 67.5, the widget moves to 167.5 on expand and
        // to 32.5 on collapse.
        L.pushNumber(expand ? viewYPos + fHeight : viewYPos - fHeight);
        L.setField(-2, "y");

        // Times for transition.to, in milliseconds: 600 when expanding, 650 when collapsing.
        final double kFastSpeed = 600.0;
        final double kSlowSpeed = 650.0;

        L.pushNumber(expand ? kFastSpeed : kSlowSpeed);
        L.setField(-2, "time");

        L.call(2, 0);
        L.pop(2);
    }
}
