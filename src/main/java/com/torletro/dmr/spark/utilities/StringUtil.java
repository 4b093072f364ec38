package com.torletro.dmr.spark.utilities;

public final class StringUtil {

    public static boolean hasData(String value) {
        return value != null && value.length() > 0;
    }

    /** Escapes & < > " ' for XML text and attribute values, in place. */
    public static StringBuilder xmlFormalize(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            String rep;
            switch (sb.charAt(i)) {
                case '&': rep = "&amp;"; break;
                case '<': rep = "&lt;"; break;
                case '>': rep = "&gt;"; break;
                case '"': rep = "&quot;"; break;
                case '\'': rep = "&apos;"; break;
                default: continue;
            }
            sb.replace(i, i + 1, rep);
            i += rep.length() - 1;
        }
        return sb;
    }
}
