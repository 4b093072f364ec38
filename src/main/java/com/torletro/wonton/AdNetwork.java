package com.torletro.wonton;

/** The networks that serve native ads. */
public enum AdNetwork {
	Google, Facebook
}
