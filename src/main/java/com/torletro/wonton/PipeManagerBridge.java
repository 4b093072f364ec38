package com.torletro.wonton;

import android.content.Context;

/**
 * The page's pipe manager ("HUFPIPEMANAGER"), registered by the video player.
 */
public class PipeManagerBridge {
	public PipeManagerBridge(Context context) {
	}
}
