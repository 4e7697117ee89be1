/*
 * Tracks whether the device has an active connected network by listening for connectivity
 * broadcasts and passes on only actual changes to its listeners. The constructor registers the
 * receiver and records the starting state, and unregisterReceivers must later release that
 * registration. isNetworkConnected() returns the cached state rather than querying the system.
 */
package com.vellemex.ghostapp.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellemex.ghostapp.sdk.Kryptos;

import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {

	private static final String LOG_TAG = ConnectionManager.class.getSimpleName();

	public interface INetworkStateListener {
		void networkStateChanged(boolean isConnectionEnabled);
	}
	private Context context = null;
	private List<INetworkStateListener> networkStateListeners = new ArrayList<>();

	/**
	 * Starts true, is overwritten in the constructor, and is then compared with each broadcast to
	 * filter out repeats.
	 */
	private boolean isNetworkEnabledLastState = true;

	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast re-queries ConnectivityManager instead of reading the intent extras.
			ConnectionManager.this.notifyNetworkStateChanged(isNetworkConnected(context));
		}
	};

	public ConnectionManager(Context context) {
		this.context = context;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkStateReceiver, intentFilter);
		isNetworkEnabledLastState = isNetworkConnected(context);
	}

	public void unregisterReceivers() {
		// Pairs with the registration in the constructor.
		context.unregisterReceiver(networkStateReceiver);
	}

	public void addNetworkStateListener(INetworkStateListener networkStateListener) {
		networkStateListeners.add(networkStateListener);
	}

	public void removeNetworkStateListener(INetworkStateListener networkStateListener) {
		networkStateListeners.remove(networkStateListener);
	}

	public void notifyNetworkStateChanged(boolean isNetworkEnabled) {
		// If the last state is true and a broadcast reports true, nothing happens; false updates
		// the state and then tells each listener false.
		if( isNetworkEnabledLastState != isNetworkEnabled ) {
			Kryptos.logd(LOG_TAG, "Network State Changed: NetworkEnabled == " + isNetworkEnabled);
			isNetworkEnabledLastState = isNetworkEnabled;
			for (INetworkStateListener networkStateListener : networkStateListeners) {
				networkStateListener.networkStateChanged(isNetworkEnabled);
			}
		}
	}

	public boolean isNetworkConnected() {
		// Returns the cached state without asking the system.
		return isNetworkEnabledLastState;
	}

	private boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as disconnected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

}
