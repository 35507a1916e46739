// Stand-in of the Teads ad SDK's TeadsInterstitial (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

import android.content.Context;

/** A full-screen ad: shown, it takes over the screen and is dismissed when it has played. */
public class TeadsInterstitial extends TeadsAd {
    private final TeadsInterstitialEventListener listener;

    private TeadsInterstitial(String placementId, TeadsInterstitialEventListener listener) {
        super(placementId);
        this.listener = listener;
    }

    public void load() {
        load(listener::teadsInterstitialWillLoad, listener::teadsInterstitialDidLoad, listener::teadsInterstitialDidFailLoading);
    }

    public void show() {
        // Nothing is drawn here; the listener is only told of the takeover, whereas the Teads SDK
        // shows the ad over the whole screen.
        play(() -> {
            listener.teadsInterstitialWillTakeOverFullScreen();
            listener.teadsInterstitialDidTakeOverFullScreen();
        }, () -> {
            end();
            listener.teadsInterstitialWillDismissFullScreen();
            listener.teadsInterstitialDidDismissFullScreen();
        });
    }

    public void clean() {
        clean(listener::teadsInterstitialDidClean);
    }

    public static class TeadsInterstitialBuilder {
        private final String placementId;
        private TeadsInterstitialEventListener listener;

        public TeadsInterstitialBuilder(Context context, String placementId) {
            this.placementId = placementId;
        }

        public TeadsInterstitialBuilder eventListener(TeadsInterstitialEventListener listener) {
            this.listener = listener;
            return this;
        }

        public TeadsInterstitial build() {
            return new TeadsInterstitial(placementId, listener);
        }
    }
}
