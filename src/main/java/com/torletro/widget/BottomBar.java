/*
 * Shows a bottom command bar and a pop-up list anchored above its buttons, and forwards their
 * clicks to the page script through HufHost.CallJSFunction, naming each function after the
 * controller passed to showHideBottomBar. setBottomBarStyle picks the layout, showHideBottomBar
 * inflates it into the root view's layout_bottombar container, and showHideBottomListPopup later
 * anchors the list to the bar button clicked last. List rows arrive as JSON arrays and fill the
 * one adapter the popup's list uses. The highlighted command id and the menu names are static and
 * shared by every instance.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PDA111031_02.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BottomBar {
	
	public static String TAG = "BottomBar";

	/**
	 * Callbacks around the list popup's lifetime: showHideBottomListPopup calls OnPreShowPopUp
	 * just before showing it, and the popup's dismiss listener calls OnDismissPopUp.
	 */
	public interface OnBottomBarListener{
		public void OnPreShowPopUp();
		public void OnDismissPopUp();
		/** The bar shown or hidden, in its style. */
		public default void onVisibilityChanged(boolean visible, String style) {}
	}

	public HufHost hufHost = null;
	public View contentView = null;
	private PopupWindow mBottomListPopup = null;
	/**
	 * Maps each bar button's resource id to the command name passed to the script and listed by
	 * updateContentView.
	 */
	private SparseArray<String> mBtnIdMap = null;
	/**
	 * Rows of the popup list; the adapter is built on this list, so it is cleared and filled in
	 * place.
	 */
	public ArrayList<String> listData = null;
	public ListDataAdapter adapter = null;
	/**
	 * Id of the last bar button clicked, -1 before any click; the list popup anchors to it and
	 * disables it while open.
	 */
	private int mBottomBarClickedItemId = -1;
	/**
	 * Script controller name set by showHideBottomBar; each script call is made as specName plus a
	 * function name.
	 */
	public String specName = "";
	public boolean visible = false;
	/**
	 * Layout style name; getView treats any value other than the three named styles, the empty
	 * default included, as the plain bottombar layout.
	 */
	private String mShowBottomBarStyle = "";
	public View rootView = null;
	public OnBottomBarListener listener = null;

	/**
	 * Release.
	 */
	public void release()
	{
		recycle();
	}

	/**
	 * Recycle.
	 */
	private void recycle()
	{
		Log.i(TAG, "recycle");
		
		if( (contentView != null) && (contentView.getParent() != null) ) {
			((ViewGroup)contentView.getParent()).removeView(contentView);
			contentView = null;
		}
		
		if( rootView != null ) {
			RelativeLayout bottombarView = rootView.findViewById(R.id.layout_bottombar);
			if( bottombarView != null ) {
				bottombarView.removeAllViews();
			}
		}			
	}
	
	public void setListener(OnBottomBarListener listener) {
		this.listener = listener;
	}

	/**
	 * Construct a BottomBar object.
	 */
	public BottomBar(HufHost activity)
	{
		hufHost = activity;
		if( mBtnIdMap == null ) {
			mBtnIdMap = new SparseArray<String>();
			mBtnIdMap.put(R.id.btn_selectall,"selAll");
			mBtnIdMap.put(R.id.btn_deselectall,"deSelAll");
			mBtnIdMap.put(R.id.btn_delete,"delete");
			mBtnIdMap.put(R.id.btn_shareto,"shareTo");
			mBtnIdMap.put(R.id.btn_playto,"playTo");
			mBtnIdMap.put(R.id.btn_add_to,"addPL");
			mBtnIdMap.put(R.id.btn_rename,"renamePL");
			mBtnIdMap.put(R.id.btn_saveto, "saveTo");
		}
		int[] buttons = {R.id.btn_selectall, R.id.btn_deselectall, R.id.btn_delete, R.id.btn_shareto,
			R.id.btn_playto, R.id.btn_add_to, R.id.btn_rename, R.id.btn_saveto};
		// Field initializers run before this constructor body, so the click listener and the
		// styles map already exist here even though they are declared further down.
		styles.put("BottomBar", new BottomBarStyle(R.layout.bottombar, buttons, R.id.btn_selectall, false, mOnBottomBarItemClickListener));
		styles.put("BottomBarDMS", new BottomBarStyle(R.layout.bottombar_dms, buttons, R.id.btn_selectall, false, mOnBottomBarItemClickListener));
		styles.put("BottomBarPlaylist", new BottomBarStyle(R.layout.bottombar_playlist, buttons, R.id.btn_selectall, false, mOnBottomBarItemClickListener));
		styles.put("BottomBarPlaylistMulti", new BottomBarStyle(R.layout.bottombar_playlist_multi, buttons, R.id.btn_selectall, false, mOnBottomBarItemClickListener));
		listData = new ArrayList<String>();
		adapter = new ListDataAdapter(
			hufHost,
			R.layout.bottomdevice_item,
			listData);
	}

	private View.OnClickListener mOnBottomBarItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Recorded first so a later showHideBottomListPopup anchors to this button, even on
			// the save-to path that skips the script.
			mBottomBarClickedItemId = v.getId();
			// The newer browser pages download their checked items themselves.
			if (v.getId() == R.id.btn_saveto && downloadHandler != null) {
				downloadHandler.onDownload();
				return;
			}
			String[] params = null;
			// A button missing from the map sends null params rather than an empty array.
			if( mBtnIdMap.get(v.getId()) != null ) {
				params = new String[] { mBtnIdMap.get(v.getId())};
			}
			hufHost.CallJSFunction(specName + ".onBottomBarItemClickListener", params);
		}			
	};

	private AdapterView.OnItemClickListener mOnBottomListViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored in selectedIndex and also sent to the script as a decimal string, e.g. "2"
			// for the third row; the popup then closes, which fires its dismiss listener.
			selectedIndex = position;
			String[] params = new String[] { String.valueOf(position) };
			hufHost.CallJSFunction(specName + ".onBottomListViewClickListener", params);
			if( mBottomListPopup != null )
				mBottomListPopup.dismiss();
		}			
	};

	private PopupWindow createBottomListPopupWindow() {
		int popupWidth, popupheight;
		// Both sizes are dp values from resources, converted to pixels by densityDpi/160; e.g. 200
		// at 320 dpi gives 400 px, truncated by the int cast.
		popupWidth = hufHost.getResources().getInteger(R.integer.BottomListPopupWidth);
		popupheight = hufHost.getResources().getInteger(R.integer.BottomListPopupHeight);

		DisplayMetrics dm = new DisplayMetrics();
		hufHost.getWindowManager().getDefaultDisplay().getMetrics(dm);	
		popupWidth = (int) (popupWidth * (dm.densityDpi / 160.0f));
		popupheight = (int) (popupheight * (dm.densityDpi / 160.0f));

		LayoutInflater inflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.bottomdevice_popup, null, false);
		android.widget.ListView listView = popupView.findViewById(R.id.itemlist);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false); 
		listView.setOnItemClickListener(mOnBottomListViewClickListener);
			
		listView.setDividerHeight(0); // Don't want any space between items

		PopupWindow pw = new PopupWindow(popupView, popupWidth, popupheight, true);
		pw.setBackgroundDrawable(new BitmapDrawable(hufHost.getResources())); // Use an empty drawable as background
		pw.setOutsideTouchable(true); // Closes when user touches outside		
		return pw;
	} 
	
	private View getView() {
		// recycle first detaches the previous content view, so only the newly inflated one gets
		// attached.
		recycle();

		Log.i(TAG, "getView");
		
		LayoutInflater inflater = (LayoutInflater) hufHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// compareTo == 0 is string equality; each branch inflates one layout and wires only the
		// buttons named for it, so a button added to a layout also needs a line here.
		if( mShowBottomBarStyle.compareTo("BottomBarDMS") == 0 ) {
			contentView = inflater.inflate(R.layout.bottombar_dms, null, false);
			contentView.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_playto).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_saveto).setOnClickListener(mOnBottomBarItemClickListener);
		}
		else if( mShowBottomBarStyle.compareTo("BottomBarPlaylist") == 0 ) {
			contentView = inflater.inflate(R.layout.bottombar_playlist, null, false);
			contentView.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_delete).setOnClickListener(mOnBottomBarItemClickListener);				
			contentView.findViewById(R.id.btn_rename).setOnClickListener(mOnBottomBarItemClickListener);				
		}
		else if( mShowBottomBarStyle.compareTo("BottomBarPlaylistMulti") == 0 ) {
			contentView = inflater.inflate(R.layout.bottombar_playlist_multi, null, false);
			contentView.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_delete).setOnClickListener(mOnBottomBarItemClickListener);				
		}
		else {
			contentView = inflater.inflate(R.layout.bottombar, null, false);			
			contentView.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_delete).setOnClickListener(mOnBottomBarItemClickListener);				
			contentView.findViewById(R.id.btn_shareto).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_playto).setOnClickListener(mOnBottomBarItemClickListener);
			contentView.findViewById(R.id.btn_add_to).setOnClickListener(mOnBottomBarItemClickListener);
		}
		
		return contentView;
	}
	
	public void setBottomListDataProvider(String jstr_datalist) {
		Log.i(TAG, "setBottomListDataProvider(): " + jstr_datalist);
		listData.clear();
		appendBottomListDataProvider(jstr_datalist);
	}
	
	public void appendBottomListDataProvider(String jstr_datalist) {
		Log.i(TAG, "appendBottomListDataProvider(): " + jstr_datalist);
		try {
			// On a JSONException the error is only printed; items added before it stay, and the
			// adapter is still notified below.
			JSONArray jsonArray = new JSONArray(jstr_datalist);
			for(int i=0;i<jsonArray.length();++i) 
				listData.add(jsonArray.getString(i));		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Any open popup is dismissed first, which runs its dismiss listener; with show false that is
	 * all the method does.
	 */
	public void showHideBottomListPopup(View rootView, boolean show) {
		Log.i(TAG, "showHideBottomListPopup(): " + show + " " + contentView );
		if( mBottomListPopup != null ) {
			mBottomListPopup.dismiss();
			mBottomListPopup = null;
		}
		if( show ) {
			int popupShiftY = hufHost.getResources().getInteger(R.integer.BottomListPopupShiftPosY);
			mBottomListPopup = createBottomListPopupWindow();			
			// Needs a bar button to have been clicked, since the popup anchors to
			// mBottomBarClickedItemId; the button stays disabled until the popup's dismiss
			// listener re-enables it.
			hufHost.findViewById(mBottomBarClickedItemId).setEnabled(false);
			int location[] = new int[2];

			int screenWidth = hufHost.getWindowManager().getDefaultDisplay().getWidth(); 
			int popupWidth = mBottomListPopup.getWidth();
			int arrowWidth = hufHost.getResources().getDrawable(R.drawable.dialog_arrow).getIntrinsicWidth();
	        
			View clickedView = contentView.findViewById(mBottomBarClickedItemId);            
			clickedView.getLocationInWindow(location);
			boolean isMostLeft = (location[0]<screenWidth/2)? true:false; //determine it goes left or right for the popup content
			
			View parentView = hufHost.findViewById(R.id.activity_main);
			// Centers the popup on the button: x = button x + half its width − half the popup
			// width.
			location[0] = location[0] + (clickedView.getWidth()/2) - (mBottomListPopup.getWidth() / 2);
			// Turns the button's top y into a distance from the root view's bottom, because
			// showAtLocation with Gravity.BOTTOM measures y upward from the bottom edge; the
			// resource shift lowers it.
			location[1] = rootView.getHeight() - location[1] - popupShiftY;
			
			// Clamps the height to the room left above that offset.
			if( mBottomListPopup.getHeight() > (rootView.getHeight() - location[1]) )
				mBottomListPopup.setHeight(rootView.getHeight()-location[1]);
			
			// The popup is centered on the clicked button. When it would cross a screen edge it is
			// shifted back inside, so the arrow margin has to be adjusted by the same amount.
	        int space = 0;
	        // E.g. screen 1080, popup 400, button at x 20 width 100: x = 20 + 50 − 200 = −130, so
	        // space is 130 and x becomes 0.
	        if ( location[0]<0) {
	        	// overflow past the left screen edge.
	        	space = 0 - location[0];
	        	location[0] = 0;
	        } 
	        else if( (location[0] + popupWidth) > screenWidth ) {
	        	// overflow past the right screen edge.
	        	space = (location[0] + popupWidth) - screenWidth;
				// E.g. button at x 1000 width 60: x = 830, right edge 1230, so space is 150 and x
				// becomes 680.
				location[0] = location[0] - space;
	        }
				
			// On the left half the condition below holds for any positive popup width, so the
			// shift is negated: in the left example space becomes −130.
			if( isMostLeft ) {
				if(location[0] < (location[0] + popupWidth)){// popup UI goes right, change the space to the negative for the arrow moving left
					space *= -1;
				}
			}
			
			RelativeLayout.LayoutParams llp;
	        View vToggle = mBottomListPopup.getContentView().findViewById(R.id.image_arrow);
	        llp = (RelativeLayout.LayoutParams) vToggle.getLayoutParams();        			
	        // Centered margin plus space keeps the arrow over the button: with a 40 px arrow, left
	        // example (400 − 40)/2 − 130 = 50, arrow center 70 = button center 20 + 50; right
	        // example 180 + 150 = 330, center 680 + 350 = 1030.
	        llp.leftMargin = ((popupWidth - arrowWidth)/2) + space;
			
			mBottomListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Re-enables the button disabled when the popup opened.
					hufHost.findViewById(mBottomBarClickedItemId).setEnabled(true);
					if( listener != null )
						listener.OnDismissPopUp();						
				}
			});
			
			if( listener != null )
				listener.OnPreShowPopUp();						
			mBottomListPopup.showAtLocation(parentView, Gravity.BOTTOM | Gravity.LEFT, location[0], location[1]);
			
		}
	}
	
	public void showHideBottomBar(boolean show, View view, String jsController) {
		Log.i(TAG, "showHideBottomBar(): " + show);

		// Root, visibility and controller name are stored even if the root has no layout_bottombar
		// container, in which case nothing is shown.
		rootView = view;		
		visible = show;
		specName = jsController;
		RelativeLayout bottombarView = rootView.findViewById(R.id.layout_bottombar);
		if( bottombarView != null ) {
			// Hiding only empties the container; contentView keeps the last inflated bar.
			bottombarView.removeAllViews();
			if( visible ) {
				View myview = getView();
				if( myview.getParent() != null ) 
					((ViewGroup)myview.getParent()).removeView(myview);				
				bottombarView.addView(myview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}		
		}
	}
	
	public void setBottomBarStyle(String style) {
		Log.v(TAG, "setBottomBarStyle(): " + style);
		// Only stored; the new layout appears on the next showHideBottomBar(true).
		mShowBottomBarStyle = style;
	}

	public String getBottomBarStyle() {
		return mShowBottomBarStyle;
	}

	// The newer browser pages' side (browser.BrowserPage, ContentBrowser): its styles, its device
	// list's pick and top item, the command shown selected, the menu of the bar shown, and the
	// handlers of the commands that act on the page's checked items themselves.
	public final java.util.HashMap<String, BottomBarStyle> styles = new java.util.HashMap<String, BottomBarStyle>();
	public int selectedIndex = -1;
	public String topItem = null;
	public UploadHandler uploadHandler = null;
	public DownloadHandler downloadHandler = null;
	public CloudMenuListener cloudMenuListener = null;
	/**
	 * Static, so shared by every BottomBar; -1 means no command is highlighted.
	 */
	private static int sHighlightCommandId = -1;
	/**
	 * Static list filled by updateContentView and returned as is by getMenuItems, so callers see
	 * later changes.
	 */
	private static final ArrayList<String> sMenuItems = new ArrayList<String>();

	public static int getHighlightCommandId() {
		return sHighlightCommandId;
	}

	public static void setHighlightCommandId(int id) {
		sHighlightCommandId = id;
	}

	public static void resetHighlightCommand() {
		sHighlightCommandId = -1;
	}

	/** The commands of the bar last shown, by their names for the page script. */
	public static ArrayList<String> getMenuItems() {
		return sMenuItems;
	}

	public static void resetMenu() {
		sMenuItems.clear();
	}

	/** The menu becomes the commands of the content view, which the style has bound. */
	public void updateContentView() {
		// Requires contentView; SparseArray keeps keys sorted, so the names come in ascending
		// resource-id order, not layout order.
		sMenuItems.clear();
		for (int i = 0; i < mBtnIdMap.size(); i++)
			if (contentView.findViewById(mBtnIdMap.keyAt(i)) != null)
				sMenuItems.add(mBtnIdMap.valueAt(i));
	}

	/** Shows the bar again as it is, in its current style. */
	public void refresh() {
		if (visible && contentView != null)
			updateContentView();
	}
}
