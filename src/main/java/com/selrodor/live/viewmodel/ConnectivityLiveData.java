/*
 * LiveData telling whether the default network is up. A ConnectivityManager callback feeds it and
 * is registered only while the LiveData has active observers.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.lifecycle.LiveData;

public class ConnectivityLiveData extends LiveData<Boolean> {
    private final ConnectivityManager connectivityManager;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // postValue, because the callback runs off the main thread; there is no value until
            // the first callback arrives.
            postValue(true);
        }

        @Override
        public void onLost(Network network) {
            postValue(false);
        }
    };

    public ConnectivityLiveData(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onActive() {
        // LiveData alternates onActive and onInactive, so registering in one and unregistering in
        // the other keeps the callback registered at most once.
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    @Override
    protected void onInactive() {
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
