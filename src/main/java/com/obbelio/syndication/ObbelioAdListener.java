package com.obbelio.syndication;

/**
 * Ad lifecycle callbacks raised by PlayerEventListener; a null listener is simply skipped.
 */
public interface ObbelioAdListener {
    public void onAdStarted();

    /**
     * Called when the ad video completes.
     */
    public void onAdCompleted();

    /**
     * Called when the ad reports an error.
     */
    public void onAdError();

    public void onAdClicked();
}
