// Stand-in for the store app's billing interface: the four calls that IABPlugin makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String orderId) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * Casts the binder itself; generated AIDL code wraps a remote binder in a proxy instead.
		 */
		public static IInAppBillingService asInterface(IBinder service) {
			return (IInAppBillingService) service;
		}
	}
}
