package com.torletro.huf4android;

import android.os.Parcel;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timed source for SubRipText containerType
 *
 */
class SRTSource extends CLTimedTextSource {
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

    /** The cues in file order: start and end in ms, and the text. */
    private final List<int[]> mTimes = new ArrayList<int[]>();
    private final List<String> mTexts = new ArrayList<String>();

    /**
     * The language is always "und", the undetermined code. The source is parsed once, during
     * construction.
     */
    public SRTSource(FileDescriptor src, int type, String mimeType) {
    	super(type, mimeType, "und");
		
    	parseContent(src);
	}
    	
    /**
     * Reads the SubRip cues (UTF-8): a line "00:00:01,000 --> 00:00:04,000" starts one, and its
     * text runs to the next blank line. An unreadable file leaves no cues.
     */
    @Override
    protected void parseContent(FileDescriptor src) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(src), "UTF-8"));
            StringBuilder text = null;
            String line;
            while ((line = in.readLine()) != null) {
                Matcher m = TIMES.matcher(line);
                if (m.find()) {
                    mTimes.add(new int[] { toMs(m, 1), toMs(m, 5) });
                    text = new StringBuilder();
                    mTexts.add("");
                } else if (text != null && line.trim().length() > 0) {
                    text.append(text.length() > 0 ? "\n" : "").append(line.trim());
                    mTexts.set(mTexts.size() - 1, text.toString());
                } else {
                    text = null;
                }
            }
        } catch (IOException e) {
            Log.e("SRTSource", "parseContent", e);
        }
    }

    private static int toMs(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    /**
     * Writes the text of the cue shown at playerPosMs into parcel and returns true; false when
     * none is. lengthMs is not used.
     */
	@Override
    public boolean read(int playerPosMs, int lengthMs, Parcel parcel){
		boolean ret=false;
		for (int i = 0; i < mTimes.size() && !ret; i++) {
			if (mTimes.get(i)[0] <= playerPosMs && playerPosMs < mTimes.get(i)[1]) {
				parcel.writeString(mTexts.get(i));
				ret = true;
			}
		}
		return ret;
	}
}
