/*
 * Only fixes AsyncTask's progress type to Void; subclasses choose their parameter and result types
 * and their own callbacks.
 */
package com.syvovia.fernandes;

import android.os.AsyncTask;

/**
 * A background lookup of track info that the screen keeps while dialog 3 is showing, so it can
 * cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the metadata of a finished lookup.
     */
    interface Callback {
        void onComplete(TrackMetadata metadata);
    }
}
