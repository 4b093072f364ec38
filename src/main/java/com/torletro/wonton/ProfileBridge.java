package com.torletro.wonton;

/**
 * The page's Android profile ("HUFANDROIDPROFILE"), registered by the video player.
 */
public class ProfileBridge {
}
