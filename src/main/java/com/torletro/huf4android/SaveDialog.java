/*
 * Shows a save-progress dialog with a title, an HTML message, a progress text and bar, and up to
 * three buttons. SaveDialog.Builder collects the settings, and create() applies them to one dialog
 * instance held in a static field. The layout is rebuilt only when the builder's context differs
 * from the last one used, so repeated create calls refresh the same window. Button taps go to the
 * builder's listeners, which receive the dialog; a tap does not close it, but the back key does.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

public class SaveDialog extends Dialog{

	private Button positiveButton = null;
	private Button ignoreButton = null;
	private Button negativeButton = null;
	
	public SaveDialog(Context context, int theme) {
		super(context, theme);
	}

	public SaveDialog(Context context) {
		super(context);
	}
	
	/**
	 * Only the positive and negative buttons can be fetched; any other value, the ignore button
	 * included, returns null, and both are null until create() has run.
	 */
	public Button getButton(int whichButton) {
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
			return positiveButton;
		if (whichButton == DialogInterface.BUTTON_NEGATIVE)
			return negativeButton;
		return null;
	}

    @Override
    public void onBackPressed() {
        dismiss();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first event of a press (repeat count 0) is consumed, which keeps menu and
		// search from reaching the default handling; later repeats fall through to super.
		if( (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
			return true; //disable menu and search buttons immediately
		
		return super.onKeyDown(keyCode, event);
	}
    
    public static class Builder {
		private Context context;                              
		private DialogInterface.OnClickListener positiveButtonClickListener;  
		private DialogInterface.OnClickListener ignoreButtonClickListener;  
		private DialogInterface.OnClickListener negativeButtonClickListener;  
		private String positiveButtonText = null;               
		private String ignoreButtonText = null;               
		private String negativeButtonText = null;           
		private String title = "";                
		private String message = "";     
		private String progressText = "";
		private boolean showIgnore = false;
		private double progress = 0;
		private int PROGRESS_MAX = 100;
		/**
		 * Shared by every builder: create() returns this instance instead of building a new one
		 * while the context stays the same.
		 */
		private static SaveDialog mDialog = null;
		private static Context mDialogContext = null;
		
		public Builder(Context context) {    
			this.context = context;  
		}
		
		public Builder setTitle(String title){  
			this.title = title;     
			return this;  
		}      
		
		public Builder setMessage(String message){  
			this.message = message;     
			return this;  
		}

		public Builder setProgressText(String msg) {
			this.progressText = msg;
			return this;
		}

		/**
		 * Values above 100 are stored as 100, e.g. 130.5 becomes 100; negative values are kept as
		 * given.
		 */
		public Builder setProgress(double value) {
			this.progress = value;
			if (this.progress > PROGRESS_MAX)
				this.progress = PROGRESS_MAX;
			return this;
		}

		public Builder setShowIgnore(boolean bshowignore) {
			this.showIgnore = bshowignore;
			return this;
		}

		/**
		 * The text and listener are stored only when the text is non-empty and the listener
		 * non-null; otherwise earlier values stay, e.g. ("", l) is ignored.
		 */
		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {  
			if( positiveButtonText != null && positiveButtonText.length() > 0 && listener != null) {
				this.positiveButtonText = positiveButtonText;  
				this.positiveButtonClickListener = listener;
			}
			return this;  
		}

		public Builder setNegativeButton(String _negativeButtonText, DialogInterface.OnClickListener listener) {  
			if( _negativeButtonText != null && _negativeButtonText.length() > 0 && listener != null) {			
				this.negativeButtonText = _negativeButtonText;  
				this.negativeButtonClickListener = listener;
			}
			return this;  
		}

		public Builder setIgnoreButton(String _ignoreButtonText, DialogInterface.OnClickListener listener) {  
			if( _ignoreButtonText != null && _ignoreButtonText.length() > 0 && listener != null) {			
				this.ignoreButtonText = _ignoreButtonText;  
				this.ignoreButtonClickListener = listener;
			}
			return this;  
		}
	  
	  public SaveDialog create(){
		  final SaveDialog dialog;
		  // Contexts are compared by reference, so a new Activity instance gets a fresh dialog and
		  // layout.
		  if (mDialog == null || mDialogContext != context) {
			  mDialogContext = context;
			  LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			  mDialog = new SaveDialog(context, R.style.Dialog); 
			  View layout = inflater.inflate(R.layout.dialog_saving, null); 
			  mDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			  mDialog.setContentView(layout);
			  ProgressBar progressBar = (ProgressBar) mDialog.findViewById(R.id.progressBar);
			  progressBar.setMax(PROGRESS_MAX);
		  }
		  dialog = mDialog;
		  
		  // The buttons are looked up again on every call, including on a reused dialog, so
		  // getButton reflects the current layout.
		  mDialog.positiveButton = (Button) mDialog.findViewById(R.id.positiveButton);
		  mDialog.positiveButton.setText(positiveButtonText);
		  // When this builder has no listener, the click handler attached by an earlier create()
		  // on the cached dialog stays in place.
		  if (positiveButtonClickListener != null)
		  {
			  mDialog.positiveButton.setOnClickListener(new View.OnClickListener() {  
			    public void onClick(View v) {  
			    	positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);  
			    }});
		  }
 		  mDialog.ignoreButton = (Button) mDialog.findViewById(R.id.ignoreButton);
 		  mDialog.ignoreButton.setText(ignoreButtonText);
		  if (ignoreButtonClickListener != null)
		  {
			  mDialog.ignoreButton.setOnClickListener(new View.OnClickListener() {  
			    public void onClick(View v) {  
			    	ignoreButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);  
			    }});
		  }
 		  mDialog.negativeButton = (Button) mDialog.findViewById(R.id.negativeButton);
 		  mDialog.negativeButton.setText(negativeButtonText);
 		  
 		  if (negativeButtonClickListener != null)
 		  {
 			  mDialog.negativeButton.setOnClickListener(new View.OnClickListener() {  
 				  public void onClick(View v) {  
 					  negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);  
 				  }});
 		  }
	      // The ignore button is hidden with GONE unless setShowIgnore(true) was called; the other
	      // two keep their layout visibility.
	      mDialog.ignoreButton.setVisibility(this.showIgnore ? View.VISIBLE : View.GONE);
		  ((TextView) mDialog.findViewById(R.id.title)).setText(title);                  
		  ((TextView) mDialog.findViewById(R.id.message)).setText(Html.fromHtml(message));  
		  ((TextView) mDialog.findViewById(R.id.progressMessage)).setText(progressText);
		  ((ProgressBar) mDialog.findViewById(R.id.progressBar)).setProgress((int)progress);
          return mDialog;
	  }
    }

}
