/*
 * A CLDLSkeleton carrying string key/value attributes, one value per key, where setting a key
 * again replaces its value. pack hands each pair to addPropValue in HashMap order, then lets the
 * superclass pack into the same builder.
 */
package com.torletro.spark.directory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CLDLAttributes extends CLDLSkeleton
{
    private HashMap<String, String> mAttributes = new HashMap<String, String>();
	public String getAttribute (String key) 				{return mAttributes.get(key);}
	public void	  setAttribute (String key, String value) 	{mAttributes.put(key, value);}
	@Override
	public StringBuilder pack(StringBuilder appendTo) throws Exception {
    	Iterator<Map.Entry<String, String>> itr = mAttributes.entrySet().iterator();
    	while (itr.hasNext()) {
    		Map.Entry<String, String> entry = itr.next();
			addPropValue(entry.getKey(), entry.getValue());
    	}
		return super.pack(appendTo);
	}
}
