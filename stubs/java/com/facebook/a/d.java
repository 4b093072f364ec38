package com.facebook.a;

/**
 * Stand-in for the Facebook Audience Network's ad listener (its obfuscated name): a(ad, error)
 * when an ad fails, a(ad) when it has loaded.
 */
public interface d {
	void a(a_2 ad, c error);

	void a(a_2 ad);
}
