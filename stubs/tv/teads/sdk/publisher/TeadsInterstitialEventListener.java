// Stand-in of the Teads ad SDK's TeadsInterstitialEventListener (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

import tv.teads.utils.TeadsError;

public interface TeadsInterstitialEventListener {
    void teadsInterstitialWillLoad();

    void teadsInterstitialDidLoad();

    void teadsInterstitialDidFailLoading(TeadsError teadsError);

    void teadsInterstitialWillTakeOverFullScreen();

    void teadsInterstitialDidTakeOverFullScreen();

    void teadsInterstitialWillDismissFullScreen();

    void teadsInterstitialDidDismissFullScreen();

    void teadsInterstitialDidClean();
}
