package com.torletro.spark.update;

public interface IUpdate {
	/**
	 * IUpdate
	 * 
	 * Summary: Market URIs used to look up and open the application's store page
	 * 
	 */
	
	public  String MARKET_AP_URI = "market://details?id=";
	public  String MARKET_URI = "http://market.android.com/details?id=";

	
}
