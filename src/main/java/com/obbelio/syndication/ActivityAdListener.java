/*
 * Closes the owning player activity once the ad completes or fails. Start and click events are
 * received here but trigger nothing.
 */
package com.obbelio.syndication;

class ActivityAdListener implements ObbelioAdListener {

    final ObbelioAdPlayerActivity activity;

    ActivityAdListener(ObbelioAdPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdStarted() {
        
    }

    @Override
    public void onAdCompleted() {
        activity.finish();
    }

    @Override
    public void onAdError() {
        activity.finish();
    }

    @Override
    public void onAdClicked() {
        
    }

}
