/*
 * Mutable action result: status code 200 unless a check changes it, a description and response
 * arguments.
 */
package com.torletro.dmr.kernel;

import com.torletro.dmr.spark.upnp.ArgumentList;

class ActionResult
{
	public int statusCode = 200;
	public String description = "";
	public ArgumentList responseArgs = new ArgumentList();
}
