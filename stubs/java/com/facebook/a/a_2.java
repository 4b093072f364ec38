package com.facebook.a;

/**
 * Stand-in for the Facebook Audience Network's ad (its obfuscated name), which no registry serves
 * under this name: an ad answers its placement id.
 */
public interface a_2 {
	String a();
}
