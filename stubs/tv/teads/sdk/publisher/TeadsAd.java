// Stand-in of the Teads ad SDK: what its two ad kinds share (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

import tv.teads.utils.TeadsError;

/**
 * An ad of a placement. Its callbacks reach the listener later on the main looper, never inside
 * the call that caused them. A placement id that is missing, empty or not a number is refused.
 */
abstract class TeadsAd {
    /** How long an ad plays, in milliseconds. */
    static final long AD_LENGTH = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private boolean loaded;

    TeadsAd(String placementId) {
        this.placementId = placementId;
    }

    public boolean isLoaded() {
        return loaded;
    }

    void load(Runnable willLoad, Runnable didLoad, Consumer<TeadsError> didFailLoading) {
        later(0, () -> {
            willLoad.run();
            // The outcome here depends only on the form of the placement id and no ad is fetched,
            // whereas the Teads SDK requests the ad from its ad server.
            if (placementId == null || placementId.isEmpty()) {
                didFailLoading.accept(new TeadsError("No placement id", 1));
            } else if (!placementId.matches("\\d+")) {
                didFailLoading.accept(new TeadsError("Unknown placement id " + placementId, 2));
            } else {
                loaded = true;
                didLoad.run();
            }
        });
    }

    /** A loaded ad starts now and ends after AD_LENGTH. */
    void play(Runnable start, Runnable end) {
        if (loaded) {
            later(0, start);
            later(AD_LENGTH, end);
        }
    }

    /** Drops the pending callbacks; the ad is no longer loaded. */
    void end() {
        handler.removeCallbacksAndMessages(null);
        loaded = false;
    }

    void clean(Runnable didClean) {
        end();
        later(0, didClean);
    }

    private void later(long delay, Runnable callbacks) {
        handler.postDelayed(callbacks, delay);
    }
}
