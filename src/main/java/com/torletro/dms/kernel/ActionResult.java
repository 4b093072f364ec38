/*
 * Mutable action outcome: status 200 by default, an empty description and empty response
 * arguments.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.ArgumentList;

class ActionResult
{
	public int statusCode;
	public String description;
	public ArgumentList responseArgs;
	
	public ActionResult()
	{
		statusCode = 200;
		description = "";
		responseArgs = new ArgumentList();
	}
}
