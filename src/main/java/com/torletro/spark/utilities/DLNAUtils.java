/*
 * Maps a MIME type to a DLNA profile name and builds the strings a DLNA media description needs.
 * getProtocolInfo wraps getContentFeatures, which looks up the profile through getPNValue. For
 * example, "video/mp4" becomes
 * "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_MP_SD_AAC_MULT5;DLNA.ORG_OP=01;DLNA.ORG_CI=0".
 */
package com.torletro.spark.utilities;

import java.util.HashMap;
import java.util.Locale;

/**
 * Utilities for DLNA related format setting.
 *
 */
public class DLNAUtils {

  private static final HashMap<String, String> sMediaProfileMap = new HashMap<String, String>();
  static {
      sMediaProfileMap.put("audio/l16", "LPCM");
      sMediaProfileMap.put("audio/mpeg", "MP3");
      sMediaProfileMap.put("audio/3gpp", "AAC_ISO");
      sMediaProfileMap.put("audio/x-ms-wma", "WMAFULL");
      sMediaProfileMap.put("image/jpeg", "JPEG_MED");
      sMediaProfileMap.put("image/png", "PNG_LRG");
      sMediaProfileMap.put("video/mpeg", "MPEG_PS_NTSC");
      sMediaProfileMap.put("video/mp4", "AVC_MP4_MP_SD_AAC_MULT5");
      sMediaProfileMap.put("video/x-ms-wmv", "WMVHIGH_FULL");
  }

  /**
   * Generate protocol information
   */
  public static String getProtocolInfo(final String mimetype) {
      StringBuilder sb = new StringBuilder(64);
      sb.append("http-get:*:").append(mimetype).append(":")
              .append(getContentFeatures(mimetype));
      return sb.toString();
  }

  /**
   * Get profile name value
   */
  public static String getPNValue(final String mimetype) {
      // The key is lowercased with Locale.US, so "Audio/MPEG" still finds "MP3". An unmapped type
      // gives null, and a null mimetype throws NullPointerException here.
      return sMediaProfileMap.get(mimetype.toLowerCase(Locale.US));
  }

  /**
   * Get content feature
   */
  public static String getContentFeatures(final String mimetype) {
      String pn = getPNValue(mimetype);

      StringBuilder sb = new StringBuilder(64);
      // For an unknown type the PN field is left out, giving just "DLNA.ORG_OP=01;DLNA.ORG_CI=0".
      if (pn != null) sb.append("DLNA.ORG_PN=").append(pn).append(";");
      sb.append("DLNA.ORG_OP=01;DLNA.ORG_CI=0");
      return sb.toString();
  }
}
