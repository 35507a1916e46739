// Stand-in of the Teads ad SDK's TeadsVideo (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

import android.content.Context;

/**
 * An in-view video ad in a TeadsVideoView that the app places. Once the app has expanded the view,
 * the video plays; when it ends, the SDK asks the app to collapse the view (teadsVideoDidCollapse).
 */
public class TeadsVideo extends TeadsAd {
    private final TeadsVideoEventListener listener;

    private TeadsVideo(String placementId, TeadsVideoEventListener listener) {
        super(placementId);
        this.listener = listener;
    }

    /** The stand-in plays nothing into the view. */
    public void attachView(TeadsVideoView view) {
    }

    public void teadsVideoViewAdded() {
    }

    public void load() {
        load(listener::teadsVideoWillLoad, listener::teadsVideoDidLoad, listener::teadsVideoDidFailLoading);
    }

    public void adViewDidExpand() {
        play(listener::teadsVideoDidExpand, listener::teadsVideoDidCollapse);
    }

    public void adViewDidClose() {
        end();
    }

    public void clean() {
        clean(listener::teadsVideoDidClean);
    }

    public static class TeadsVideoBuilder {
        private final String placementId;
        private TeadsVideoEventListener listener;

        public TeadsVideoBuilder(Context context, String placementId) {
            this.placementId = placementId;
        }

        /**
         * The container type is ignored here, unlike the Teads SDK, whose builder applies it to
         * the ad it builds.
         */
        public TeadsVideoBuilder containerType(TeadsContainerType containerType) {
            return this;
        }

        public TeadsVideoBuilder eventListener(TeadsVideoEventListener listener) {
            this.listener = listener;
            return this;
        }

        public TeadsVideo build() {
            return new TeadsVideo(placementId, listener);
        }
    }
}
