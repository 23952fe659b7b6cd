package com.mivorio.dev850235.app981650;

/**
 * Passes a resolved track to the activity. On error it only records the message.
 */
final class TrackResultListener implements TrackResolver.ResultListener {
    final Audio590841 activity;
    final AudioItem item;

    TrackResultListener(Audio590841 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Other codes are ignored, and any earlier resolveErrorMessage is left unchanged.
     */
    @Override
    public final void onError(String message, int code) {
        // Only these error codes keep their message
        if (code == -3 || code == -1) {
            activity.resolveErrorMessage = message;
        }

    }

    @Override
    public final void onResolved(ResolvedItem result) {
        Audio590841.handleResolvedItem(this.activity, this.item, result);
    }
}
