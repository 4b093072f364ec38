/*
 * Interface whose OnCreate method receives an IHufJS object.
 */
package com.torletro.huf;

public interface IHufNativeObject {
	public void OnCreate(IHufJS Name);
}
