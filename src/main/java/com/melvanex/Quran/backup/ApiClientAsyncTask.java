package com.melvanex.Quran.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * An AsyncTask that works through a GoogleApiClient: the background step connects the client when
 * needed, then runs doInBackgroundConnected. It gives null when the client cannot connect.
 */
public abstract class ApiClientAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final GoogleApiClient client;

    public ApiClientAsyncTask(Context context, GoogleApiClient client) {
        this.client = client;
    }

    @Override
    protected final Result doInBackground(Params... params) {
        if (!client.isConnected() && !client.blockingConnect().isSuccess()) {
            return null;
        }
        return doInBackgroundConnected(params);
    }

    protected abstract Result doInBackgroundConnected(Params... params);
}
