// Stand-in of the Teads ad SDK's TeadsVideoEventListener (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

import tv.teads.utils.TeadsError;

public interface TeadsVideoEventListener {
    void teadsVideoWillLoad();

    void teadsVideoDidLoad();

    void teadsVideoDidFailLoading(TeadsError teadsError);

    void teadsVideoWillStart();

    void teadsVideoDidStart();

    void teadsVideoWillStop();

    void teadsVideoDidStop();

    void teadsVideoDidResume();

    void teadsVideoDidPause();

    void teadsVideoDidMute();

    void teadsVideoDidUnmute();

    void teadsVideoDidOpenInternalBrowser();

    void teadsVideoDidClickBrowserClose();

    void teadsVideoWillTakerOverFullScreen();

    void teadsVideoDidTakeOverFullScreen();

    void teadsVideoWillDismissFullscreen();

    void teadsVideoDidDismissFullscreen();

    void teadsVideoSkipButtonTapped();

    void teadsVideoSkipButtonDidShow();

    void teadsVideoWillExpand();

    void teadsVideoDidExpand();

    void teadsVideoWillCollapse();

    void teadsVideoDidCollapse();

    void teadsVideoDidClean();

    void teadsVideoNoSlotAvailable();
}
