/*
 * Callbacks fired by EvveLorService.setNoNetwork on network loss or recovery.
 */
package com.brinerex.evvelor.services;

public interface INetworkListener {

	public void onNetworkFail();
	public void onNetworkOk();
}
