/*
 * Callback receiving a fetched list of service integration models, along with an error value.
 */
package com.Zallezo.Services;

import com.Zallezo.Core.Common.ZPException;

import java.util.ArrayList;

public interface ZPFetchServiceIntegrationsList {
	public void onListFetched(ArrayList<ZPServiceIntegrationModel> dataList, ZPException error);
}
