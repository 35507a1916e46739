// Stand-in of the Teads ad SDK's TeadsContainerType (an ad service is not rebuilt here).
package tv.teads.sdk.publisher;

/** Where an in-view ad is placed; custom: in a view that the app places itself. */
public enum TeadsContainerType {
    custom
}
