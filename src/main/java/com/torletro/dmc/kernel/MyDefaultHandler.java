/*
 * SAX handler that turns an XML listing of containers and items into one JSONObject. Top-level
 * values such as numberReturned and totalMatches become plain keys, and each container or item
 * becomes a map appended to mediaArray. startElement opens a fresh dataMap for each container or
 * item and a resMap for each res, seeds them with defaults and copies wanted attributes.
 * characters collects text into buf, and endElement unescapes and trims that text, files it under
 * the key from keyMapping, then clears buf. endDocument makes sure mediaArray exists, and
 * getJSONObj returns the serialized result.
 */
package com.torletro.dmc.kernel;

import com.torletro.dmc.json.JSONArray;
import com.torletro.dmc.json.JSONException;
import com.torletro.dmc.json.JSONObject;
import com.torletro.dmc.spark.utilities.Logger;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class MyDefaultHandler extends DefaultHandler{
	private static final String TAG = "MyDefaultHandler";
	
	////////// Key name ////////////
	//Basic
	private static final String sNumberReturned = "numberReturned";
	private static final String sTotalMatches = "totalMatches";
	private static final String sUpdateId = "updateId";
	//container/item
	private static final String sId = "id";
	private static final String sParentid = "parentid";
	private static final String sChildCount = "childCount";
	//res
	private static final String sDuration = "duration";
	private static final String sBitrate = "bitrate";
	private static final String sProtocolInfo = "protocolInfo";
	private static final String sSize = "size";
	private static final String sTitle = "title";
	private static final String sUrl = "url";
	private static final String sResolution = "resolution";
	private static final String sLocalurl = "localurl";
	private static final String sMimetype = "mimetype";
	private static final String sFilepath = "filepath";
	//upnp:class
	private static final String sUpnpClassName = "upnpclass";
	
	private static final String sTrack = "track";
	private static final String sOrientation = "orientation";
	private static final String sDate = "date";
	private static final String sGenre = "genre";
	private static final String sAlbum = "album";
	private static final String sArtist = "artist";
	private static final String sAlbumArtURI = "albumArtURI";
	private static final String sLocationx = "locationx";
	private static final String sLocationy = "locationy";
	//other
	private static final String sRemote = "remote";
	/**
	 * Default for childCount and size, so these keys hold "0" rather than an empty string when the
	 * XML leaves them out.
	 */
	private static final String sZero = "0";
	//mediaArray
	private static final String sMediaArray = "mediaArray";
	private static final String sRes = "res";
	
	////////// Key Map ////////////
	//Basic
	private static final String sUpnp = "upnp";
	private static final String sDc = "dc";
	private static final String sUpnpClass = "upnp:class";
	private static final String sDCTitle = "dc:title";
	private static final String sDCDate = "dc:date";
	private static final String sUpnpArtist = "upnp:artist";
	private static final String sUpnpAlbum = "upnp:album";
	private static final String sUpnpAlbumArtURI =	"upnp:albumArtURI";
	private static final String sUpnpGenre = "upnp:genre";
	private static final String sUpnpOriginalTrackNumber =	"upnp:originalTrackNumber";
		
	//Characters
	private static final String sUnicodePrefix = "&#";
	/**
	 * The empty string serves as the default for most map keys and as the "no text" marker in
	 * endElement.
	 */
	private static final String sTmpStr = "";
	
	private static final String sCharsetUTF8 = "UTF-8";	
	private static final String sColon = ":";
	private static final String sSemicolon = ";";
	
	private static final String sContainer = "container";
	private static final String sItem = "item";
	
	private static final String sUsn = "usn";
	
	////////// Characters ////////////
	private static final String sQuotMark = "\"";
	private static final String sQuot = "&quot;";
	private static final String sAposMark = "'";
	private static final String sApos1 = "&#39;";
	private static final String sApos2 = "&apos;";
	private static final String sLTMark = "<";
	private static final String sLT = "&lt;";
	private static final String sGTMark = ">";
	private static final String sGT = "&gt;";
	private static final String sSlashMark = "\\";
	private static final String sSlash = "&#92;";
	private static final String sAmpMark = "&";
	private static final String sAmp = "&amp;";
	
	// temp String buffer
	private StringBuilder buf;
	private String m_tmpStr;
	
	/**
	 * Set in startDocument. When it is false, escape rewrites each non-ASCII char as a numeric
	 * reference.
	 */
	private boolean m_bUTF8;
	
	//mediaArray Group
	private JSONObject jsonObj = new JSONObject();
	/**
	 * Collects the res maps of the most recently opened container or item, and only an item's
	 * closing tag attaches it to dataMap.
	 */
	private JSONArray resArray;
	/**
	 * True from the start of a container or item to its end. endElement uses it to choose between
	 * dataMap and the top-level jsonObj.
	 */
	private boolean bInMedia = false;
	private Map dataMap;
	private Map resMap;

	//////////// XML Parser temp Values ///////////
	private static boolean bHasCheckQName = false;
	private static boolean bHasQName = false;
	/**
	 * Maps a namespace URI to its prefix, for dc and upnp only. This lets names be rebuilt as
	 * prefix:local when the parser supplies no qName, and a later prefix for the same URI replaces
	 * the earlier one.
	 */
	private HashMap<String, String> prefixMap = new HashMap<String, String>(); 
	
	@Override
	public void finalize() {
		// prefixMap belongs to this handler, so this clears only its own prefix mappings.
		prefixMap.clear();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Element 0 is always the empty string, and element 1 is the serialized JSON. mediaArray is
	 * only sure to be present after endDocument has run.
	 */
	public String[] getJSONObj() {
		String[] strRet = new String[2];
		
		strRet[0] = sTmpStr;
		strRet[1] = jsonObj.toString();		
		return strRet;
	}
	
	/**
	 * Matching ignores case, so "DC" and "UPnP" also qualify.
	 */
	public boolean isNeedPrefix(String sPrefix) {
		if (sPrefix.equalsIgnoreCase(sDc) || sPrefix.equalsIgnoreCase(sUpnp))
			return true;
		
		return false;
	}
	
	/**
	 * Only names in this list, matched ignoring case, keep their values, both as attributes in
	 * startElement and as element text in endElement.
	 */
	public boolean isNeedElement(String sEleName) {
		if (sEleName.equalsIgnoreCase(sItem)
			|| sEleName.equalsIgnoreCase(sContainer)
			|| sEleName.equalsIgnoreCase(sRes)
			|| sEleName.equalsIgnoreCase(sId)
			|| sEleName.equalsIgnoreCase(sNumberReturned)
			|| sEleName.equalsIgnoreCase(sTotalMatches)
			|| sEleName.equalsIgnoreCase(sUpdateId)
			|| sEleName.equalsIgnoreCase(sParentid)
			|| sEleName.equalsIgnoreCase(sChildCount)
			|| sEleName.equalsIgnoreCase(sDuration)
			|| sEleName.equalsIgnoreCase(sBitrate)
			|| sEleName.equalsIgnoreCase(sProtocolInfo)
			|| sEleName.equalsIgnoreCase(sSize)
			|| sEleName.equalsIgnoreCase(sResolution)
			|| sEleName.equalsIgnoreCase(sDCTitle)
			|| sEleName.equalsIgnoreCase(sDCDate)			
			|| sEleName.equalsIgnoreCase(sUpnpClass)
			|| sEleName.equalsIgnoreCase(sUpnpArtist)
			|| sEleName.equalsIgnoreCase(sUpnpAlbum)
			|| sEleName.equalsIgnoreCase(sUpnpAlbumArtURI)
			|| sEleName.equalsIgnoreCase(sUpnpGenre)
			|| sEleName.equalsIgnoreCase(sUpnpOriginalTrackNumber) )		
				return true;
		return false;
	}
	
	public boolean isLiteElement(String sEleName) {
		if (sEleName.equalsIgnoreCase(sItem)
			|| sEleName.equalsIgnoreCase(sContainer)
			|| sEleName.equalsIgnoreCase(sId)
			|| sEleName.equalsIgnoreCase(sNumberReturned)
			|| sEleName.equalsIgnoreCase(sTotalMatches)
			|| sEleName.equalsIgnoreCase(sDCTitle)
			|| sEleName.equalsIgnoreCase(sUpnpClass)
			|| sEleName.equalsIgnoreCase(sUpnpArtist)
			|| sEleName.equalsIgnoreCase(sUpnpAlbum)
			|| sEleName.equalsIgnoreCase(sUpnpAlbumArtURI) )		
				return true;
		return false;
	}
	
	/**
	 * Prefixed names map to short keys, for example dc:title to title and upnp:originalTrackNumber
	 * to track. Unprefixed names come back in the constant's own spelling, so "NUMBERRETURNED"
	 * yields "numberReturned" and "parentID" yields "parentid". Any other name returns "Error!!"
	 * plus the name, for example "item" gives "Error!!item".
	 */
	public String keyMapping(String sKeyName) {
		if (sKeyName.equalsIgnoreCase(sNumberReturned))		
			return sNumberReturned;
		else if (sKeyName.equalsIgnoreCase(sTotalMatches))	
			return sTotalMatches;
		else if (sKeyName.equalsIgnoreCase(sId))
			return sId;
		else if (sKeyName.equalsIgnoreCase(sUpdateId))			
			return sUpdateId;
		else if (sKeyName.equalsIgnoreCase(sParentid))			
			return sParentid;
		else if (sKeyName.equalsIgnoreCase(sChildCount))			
			return sChildCount;
		else if (sKeyName.equalsIgnoreCase(sDuration))
			return sDuration;
		else if (sKeyName.equalsIgnoreCase(sBitrate))			
			return sBitrate;
		else if (sKeyName.equalsIgnoreCase(sProtocolInfo))			
			return sProtocolInfo;
		else if (sKeyName.equalsIgnoreCase(sSize))
			return sSize;				
		else if (sKeyName.equalsIgnoreCase(sResolution))			
			return sResolution;
		else if (sKeyName.equalsIgnoreCase(sDCTitle))			
			return sTitle;
		else if (sKeyName.equalsIgnoreCase(sDCDate))			
			return sDate;	
		else if (sKeyName.equalsIgnoreCase(sUpnpClass))
			return sUpnpClassName;
		else if (sKeyName.equalsIgnoreCase(sUpnpArtist))			
			return sArtist;
		else if (sKeyName.equalsIgnoreCase(sUpnpAlbum))			
			return sAlbum;
		else if (sKeyName.equalsIgnoreCase(sUpnpAlbumArtURI))
			return sAlbumArtURI;
		else if (sKeyName.equalsIgnoreCase(sUpnpGenre))
			return sGenre;
		else if (sKeyName.equalsIgnoreCase(sUpnpOriginalTrackNumber))
			return sTrack;		
		else {
			return "Error!!" + sKeyName;
		}
	}

	/**
	 * Replaces every match in place and returns the same builder. With bcontinue the scan resumes
	 * after the inserted text. Without it, the inserted text is scanned again, so "&amp;amp;" with
	 * "&amp;"→"&" ends as "&". An empty org_str matches at every index, and the loop never ends.
	 */
	public static StringBuilder replaceSB(StringBuilder sb, String org_str, String new_str, boolean bcontinue) {
		final int ORG_STR_LEN = org_str.length();
		final int NEW_STR_LEN = new_str.length();
		
		int i = 0;
		while( (i = sb.indexOf(org_str,i)) >= 0 ) {
			sb.replace(i, i+ORG_STR_LEN, new_str);
			if( bcontinue )
				i = i+NEW_STR_LEN;
		}
		return sb;
	}

	/**
	 * &amp; is decoded last so that an escaped entity survives one level: "&amp;lt;" becomes
	 * "&lt;", not "<". This changes srcSB itself.
	 */
	public static StringBuilder charUnEscape(StringBuilder srcSB) {
		srcSB = replaceSB(srcSB, sQuot, sQuotMark, true);
		srcSB = replaceSB(srcSB, sApos1, sAposMark, true);
		srcSB = replaceSB(srcSB, sApos2, sAposMark, true);
		srcSB = replaceSB(srcSB, sLT, sLTMark, true);
		srcSB = replaceSB(srcSB, sGT, sGTMark, true);	
		srcSB = replaceSB(srcSB, sAmp, sAmpMark, true);

		return srcSB;
	}

	/**
	 * buf is unescaped in place first. If the default charset is not UTF-8, every char above 0x7F
	 * then becomes a decimal reference, e.g. 'é' (0xE9) becomes "&#233;". Chars are UTF-16 units,
	 * so U+1F600 becomes "&#55357;&#56832;".
	 */
	public StringBuilder escape(StringBuilder srcSB) {
		StringBuilder srcSB2 = charUnEscape(srcSB);
		
		if (!m_bUTF8) {
			m_tmpStr = sTmpStr;
			final int srcSBLen = srcSB2.length();
			// This is only the starting capacity: a single reference can take up to 8 chars
			// ("&#65535;"), and the builder grows as needed.
			StringBuilder encodeStr = new StringBuilder(srcSBLen*6);

			for (int i=0; i < srcSBLen; i++) {
				final char charCode = srcSB2.charAt(i);
				if (charCode > 0x7F) {
					m_tmpStr = sUnicodePrefix + Integer.toString(charCode, 10) + sSemicolon;
					encodeStr.append(m_tmpStr);
				}
				else {
					// Concatenating with the empty string turns the char into a one-char String.
					m_tmpStr = sTmpStr + charCode;
					encodeStr.append(m_tmpStr);
				}
			}
			// From here the caller gets a new builder, while in the UTF-8 case the caller's own
			// buf is returned.
			srcSB2 = encodeStr;
		}
			
		return srcSB2;
	}
		
	@Override
	public void startDocument () throws SAXException {
		// The check compares the canonical charset name, and it is redone for each
		// document.
		if( java.nio.charset.Charset.defaultCharset().name().equalsIgnoreCase( sCharsetUTF8 ) )
			m_bUTF8 = true;
		else
			m_bUTF8 = false;
		
		// A new buf per document. startElement never clears it, so it holds all text since the
		// previous end tag, including indentation.
		buf = new StringBuilder();	
	}

	@Override
	public void endDocument() throws SAXException {
		// Covers a document with no container or item, so the output still carries an empty
		// mediaArray.
		if( !jsonObj.has(sMediaArray) ){
			
			try {
				jsonObj.put(sMediaArray, new JSONArray());
			} catch (com.torletro.dmc.json.JSONException e) {
				e.printStackTrace();
			}			
		}	
	}
		
	@Override
	public void startPrefixMapping(String prefix, String uri) {
		// don't support non-prefix
		if (!bHasQName && prefix.length() > 0 && isNeedPrefix(prefix) && uri.length() > 0)
			prefixMap.put(uri, prefix);
	}
	
	@Override
	public void endPrefixMapping(String prefix) {
		// ignore
	}

	@Override
	public void startElement (String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		final String sEleName;
		// The first element decides for good: a non-empty qName there makes every later name come
		// from qName, and otherwise from the local name plus prefixMap.
		if (!bHasCheckQName) {
			if (qName.length() > 0)
				bHasQName = true;
			bHasCheckQName = true;
		}
		if (!bHasQName) {
			// For example, local name "title" in the namespace mapped to "dc" becomes "dc:title",
			// which matches the constants, while an unmapped namespace keeps the bare local name.
			if (namespaceURI.length() > 0 && prefixMap.containsKey(namespaceURI) && localName.length() > 0)			
				sEleName = prefixMap.get(namespaceURI) + sColon + localName;			
			else
				sEleName = localName;
		}
		else
			sEleName = qName;

		// dataMap and resArray are replaced here, so they always describe the most recently opened
		// container or item.
		if ( sEleName.equalsIgnoreCase( sContainer ) || sEleName.equalsIgnoreCase( sItem ) ) {
			bInMedia = true;
			dataMap = new HashMap();
			
			// usn is fixed at "remote" and childCount defaults to "0". The other keys start empty,
			// so every appended map has at least this set of keys.
			dataMap.put(sUsn, sRemote);
			dataMap.put(sId, sTmpStr);
			dataMap.put(sParentid, sTmpStr);
			dataMap.put(sUpnpClassName, sTmpStr);
			dataMap.put(sChildCount, sZero);
			
			dataMap.put(sTitle, sTmpStr);
			dataMap.put(sAlbum, sTmpStr);
			dataMap.put(sArtist, sTmpStr);
			dataMap.put(sGenre, sTmpStr);
			dataMap.put(sAlbumArtURI, sTmpStr);

			dataMap.put(sLocationx, sTmpStr);
			dataMap.put(sLocationy, sTmpStr);
			dataMap.put(sDate, sTmpStr);
			dataMap.put(sTrack, sTmpStr);
			dataMap.put(sOrientation, sTmpStr);
			
			// res starts as an empty string, and only an item's closing tag swaps in resArray, so
			// a container keeps the empty string.
			dataMap.put(sRes, sTmpStr);
			resArray = new JSONArray();

			final int attLen = atts.getLength();
			// Attributes use the same name source as elements. For example, id="5" parentID="0"
			// stores id as "5" and parentid as "0", because matching ignores case.
			if (bHasQName) {
				for(int i = 0; i < attLen; i++) {
					if( isNeedElement( atts.getQName(i) )) {
						final String attributeName = keyMapping(atts.getQName(i));
						final String attributeValue = atts.getValue(i);
						dataMap.put(attributeName, attributeValue);
					}				
				}
			}
			else {
				for(int i = 0; i < attLen; i++) {
					if( isNeedElement( atts.getLocalName(i) )) {
						final String attributeName = keyMapping(atts.getLocalName(i));
						final String attributeValue = atts.getValue(i);
						dataMap.put(attributeName, attributeValue);
					}				
				}
			}
		}
		else if (sEleName.equalsIgnoreCase(sRes)) {
			// Each res gets its own map with defaults, where size is "0", and then takes wanted
			// attributes such as protocolInfo, duration, size, bitrate and resolution when
			// present.
			resMap = new HashMap();
			
			resMap.put(sProtocolInfo, sTmpStr);		
			resMap.put(sUrl, sTmpStr);
			resMap.put(sLocalurl, sTmpStr);
			resMap.put(sDuration, sTmpStr);
			resMap.put(sSize, sZero);
			resMap.put(sResolution, sTmpStr);
			resMap.put(sFilepath, sTmpStr);

			resMap.put(sMimetype, sTmpStr);
			resMap.put(sBitrate, sTmpStr);
			
			final int attLen = atts.getLength();
			if (bHasQName) {
				for(int i = 0; i < attLen; i++) {
					if( isNeedElement( atts.getQName(i) )) {
						final String attributeName = keyMapping(atts.getQName(i));
						final String attributeValue = atts.getValue(i);
						resMap.put(attributeName, attributeValue);
					}
				}
			}
			else {
				for(int i = 0; i < attLen; i++) {
					if( isNeedElement( atts.getLocalName(i) )) {
						final String attributeName = keyMapping(atts.getLocalName(i));
						final String attributeValue = atts.getValue(i);
						resMap.put(attributeName, attributeValue);
					}				
				}
			}		
		}
	}
	
	@Override
	public void endElement (String namespaceURI, String localName, String qName) throws SAXException {		
		final String sEleName;
		// Unlike startElement, when qNames are off and the namespace is unmapped, a non-empty
		// qName is still preferred over the local name.
		if (!bHasQName) {
			if (namespaceURI.length() > 0 && prefixMap.containsKey(namespaceURI) && localName.length() > 0)			
				sEleName = prefixMap.get(namespaceURI) + sColon + localName;
			else if (qName.length() == 0)
				sEleName = localName;
			else
				sEleName = qName;
		}
		else
			sEleName = qName;

		// Text of unwanted elements is thrown away here, so it cannot run into the next wanted
		// element's value.
		if (!isNeedElement( sEleName )) {
			buf.setLength(0);
			return;
		}
		
		// escape unescapes buf in place first, then trim strips the whitespace gathered since the
		// previous end tag. For example, "\n    Song" becomes "Song".
		final String tmpStr = escape(buf).toString().trim();
		
		if (sEleName.equalsIgnoreCase(sContainer) || sEleName.equalsIgnoreCase(sItem)) {				
			bInMedia = false;

			try {
				if (sEleName.equalsIgnoreCase(sItem))				
					dataMap.put(sRes, resArray);					
				// The map is added under mediaArray, and endDocument supplies an empty array if
				// none was ever added.
				jsonObj.append(sMediaArray, dataMap);
			} catch (com.torletro.dmc.json.JSONException e) {
				e.printStackTrace();
			}
		}
		else if (sEleName.equalsIgnoreCase(sRes)) {
			// The text content of a res element is stored as its url.
			resMap.put(sUrl, tmpStr);
			
			// mime type is the third field of protocolInfo
			String strProtocolInfo = (String)resMap.get(sProtocolInfo);
			// For "http-get:*:video/mp4:DLNA.ORG_PN=AVC" the colons sit at 8, 10 and 20, so
			// mimetype becomes substring(11, 20), which is "video/mp4". With fewer than three
			// colons, or a colon at index 0, mimetype stays empty.
			int iStart = strProtocolInfo.indexOf(sColon);
			if (iStart > 0)	{
				iStart = strProtocolInfo.indexOf(sColon, iStart+1);
				if (iStart > 0) {
					int iEnd = strProtocolInfo.indexOf(sColon, iStart+1);
					if (iEnd > 0) {
						resMap.put(sMimetype, strProtocolInfo.substring(iStart+1, iEnd));
					}
				}
			}
			
			resArray.put(resMap);
		}

		// For container, item and res this yields an "Error!!" key, which is used only if
		// non-blank text remains at their end tag.
		final String keyMapStr = keyMapping(sEleName);

		// Empty text never overwrites a default. Outside a container or item the value becomes a
		// top-level key, such as numberReturned. Inside one it goes into dataMap, except for res,
		// whose text is already stored as url.
		if (!tmpStr.equals( sTmpStr )) {
			if (!bInMedia) {
				try {
					jsonObj.put(keyMapStr, tmpStr);
				} catch (com.torletro.dmc.json.JSONException e) {
					e.printStackTrace();
				}
			}
			else if (!sEleName.equalsIgnoreCase(sRes)) {
				dataMap.put(keyMapStr, tmpStr);
			}
		}

		buf.setLength(0);
	}

	@Override
	public void characters (char ch[], int start, int length) throws SAXException {       
		// SAX may deliver one text node over several calls, so text is appended rather than
		// assigned.
		buf.append(ch, start, length);
	}

	@Override
	public void warning (SAXParseException spe) {
		Logger.debug(TAG, "[warning] Line:\t" + spe.getLineNumber());
		Logger.debug(TAG, "[warning] Character:\t" + spe.getColumnNumber());
		Logger.debug(TAG, "[warning] Message:\t" + spe.getMessage());
	}
	
	@Override
	public void error (SAXParseException spe) throws SAXException {
		// error only logs and does not rethrow, so parsing goes on past recoverable errors.
		Logger.debug(TAG, "[error] Line\t" + spe.getLineNumber());
		Logger.debug(TAG, "[error] Character:\t" + spe.getColumnNumber());
		Logger.debug(TAG, "[error] Message:\t" + spe.getMessage());
	}

	@Override
	public void fatalError (SAXParseException spe) throws SAXException {
		// This only logs, so whether parsing stops is left to the parser.
		Logger.debug(TAG, "[fatalError] Line:\t" + spe.getLineNumber());
		Logger.debug(TAG, "[fatalError] Character:\t" + spe.getColumnNumber());
		Logger.debug(TAG, "[fatalError] Message:\t" + spe.getMessage());
	}

}
