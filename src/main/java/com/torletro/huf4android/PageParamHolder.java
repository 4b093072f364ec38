package com.torletro.huf4android;

/**
 * The parameter that the next video player takes for its page when no Intent gives one.
 */
public class PageParamHolder
{
	public static String pageParam = "";
}
