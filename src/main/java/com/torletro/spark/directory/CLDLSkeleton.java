package com.torletro.spark.directory;

import com.torletro.spark.utilities.MiscUtils;

import java.util.ArrayList;

/**
 * Base for every packable node: entries are added with addPropValue and written as one JSON object
 * in insertion order.
 */
public abstract class CLDLSkeleton {
	protected ArrayList<PropValue> mPropValues;
	protected Object mPropValuesLock = new Object();

	/**
	 * <b>CALL ONLY ONCE FOR EACH TAG</b>. Too many PropValue will consume much
	 * memory
	 * <p>
	 * If there are more than one <code>value</code> of the <code>tag</code>,
	 * let the <code>value</code> be a List.
	 * 
	 * @param tag
	 *            <code>String</code>
	 * @param value
	 * @throws Exception
	 */
	protected void addPropValue(String tag, Object value) throws Exception {
		synchronized (mPropValuesLock) {
			if (mPropValues == null) {
				mPropValues = new ArrayList<PropValue>();
			}
		}
		mPropValues.add(new PropValue(tag, value));
	}

	public StringBuilder pack(StringBuilder appendTo) throws Exception {
		packArray(appendTo);
		return appendTo;
	}

	/**
	 * Needs at least one addPropValue call first; with none, mPropValues is still null and the
	 * size call throws NullPointerException. Commas go only between entries.
	 */
	public StringBuilder packArray(StringBuilder appendTo) throws Exception {
		appendTo.append("{");

		int i = 0, size = mPropValues.size();
		for (PropValue po : mPropValues) {
			packValue(appendTo, po);
			if (++i < size)
				appendTo.append(",");
		}
		appendTo.append("}");
		return appendTo;
	}

	private void packValue(StringBuilder appendTo, PropValue po)
			throws Exception {
		// Handles the four types PropValue accepts: nested skeletons, quoted strings, bare
		// integers and lists.
		if (po.mValue instanceof CLDLSkeleton) {
			appendTo.append("\"").append(po.mTag).append("\":");
			((CLDLSkeleton) po.mValue).pack(appendTo);
		} else if (po.mValue instanceof String) {
			appendTo.append("\"").append(po.mTag).append("\":");
			MiscUtils.quote((String) po.mValue, appendTo);
			appendTo.append("");
		} else if (po.mValue instanceof Integer) {
			appendTo.append("\"").append(po.mTag).append("\":");
			appendTo.append(po.mValue);
		} else if (po.mValue instanceof ArrayList<?>) {
			appendTo.append("\"").append(po.mTag).append("\":[");
			int i = 0;
			ArrayList<?> al = (ArrayList<?>) po.mValue;
			for (Object o : al) {
				// List elements that are not CLDLSkeleton are skipped.
				if (o instanceof CLDLSkeleton) {
					if (i > 0) {
						appendTo.append(",");
					}
					((CLDLSkeleton) o).pack(appendTo);
					++i;
				}
			}
			appendTo.append("]");
		}
	}

	/**
	 * A tag and its value
	 */
	public static class PropValue {
		private String mTag;
		private Object mValue;

		/**
		 * If there are more than one Object, let it be an List<br>
		 * Only CLDLSkeleton is support if the <code>value</code> is a List
		 * 
		 * @param tag
		 * @param value
		 *            <code>null</code> if no value
		 */
		public PropValue(String tag, Object value) throws Exception {
			// Null becomes an empty string; anything outside the four packable types is rejected
			// here, so packValue never meets another type. A Long or Boolean value throws.
			if (value == null) {
				value = "";
			} else if (value instanceof CLDLSkeleton || value instanceof String
					|| value instanceof Integer || value instanceof ArrayList) {
				// handled
			} else {
				throw new Exception("Invalid Argument");
			}

			this.mTag = tag;
			this.mValue = value;
		}
	}
}
