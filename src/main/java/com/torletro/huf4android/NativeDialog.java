/*
 * An input dialog whose style, layout and view ids are looked up by resource name at run time,
 * built through the nested Builder. The Builder collects a title, message, initial text, length
 * limits and button labels with their listeners. create() then inflates the layout, hides buttons
 * that have no label, forwards clicks to the listeners with the dialog and BUTTON_POSITIVE or
 * BUTTON_NEGATIVE, and stores the edit field and both buttons on the dialog. A text watcher
 * disables the positive button while the input is shorter than the minimum length. A back press
 * can pass the current text to the hosting activity before dismissing.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class NativeDialog extends Dialog {

    private EditText editText;
    private Button positiveButton;
    private Button negativeButton;
    /**
     * Set through setActivity; while it is null, a back press neither calls the host nor
     * dismisses.
     */
    private Activity activity;
    /**
     * When true, a back press passes the current text to the host's cancel callback before
     * dismissing.
     */
    private boolean needPopView;
    
    public NativeDialog(Context context) {
        super(context);
    }

    public NativeDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public NativeDialog setActivity(Activity activity){
        this.activity = activity;
        return this;
    }
    
    /**
     * Works only on a dialog made by Builder.create, which assigns editText.
     */
    public String getText(){
        return editText.getText().toString();
    }
    
    /**
     * Returns the button even when create() hid it for lack of a label; any other id returns null.
     */
    public Button getButton(int button){
        if(button == BUTTON_POSITIVE)
            return positiveButton;
        else if(button == BUTTON_NEGATIVE)
            return negativeButton;
        else
            return null;
    }
    
    public void setPopView(boolean needPopView) {
        this.needPopView = needPopView;
    }
    
    @Override
    public void onBackPressed() {
        if(activity != null) {
            if(needPopView) {
                // The activity must be a HufHost, or the cast below throws ClassCastException.
                String[] args = {getText()};
                ((HufHost)activity).CallJSFunction("huf.pal.onDlgCancelCallback", args);
            }
            dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first press of menu or search is consumed so it skips the default handling, while
        // repeated key events still go to super.
        if(keyCode==KeyEvent.KEYCODE_MENU||keyCode==KeyEvent.KEYCODE_SEARCH){
            if(event.getRepeatCount()==0){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String text;
        private String message;
        /**
         * Boxed so that an unset value stays null, which counts as not a warning.
         */
        private Boolean isWarning;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Both limits stay 0 until setText is called, and a maxLength of 0 makes the length filter
         * reject every character typed.
         */
        private int minLength;
        private int maxLength;
        private OnClickListener positiveButtonClickListener;
        private OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
        
        public Builder setMessage(String message, Boolean isWarning) {
            this.message = message;
            this.isWarning = isWarning;
            return this;
        }
        
        public Builder setText(String text, int minLength, int maxLength) {
            this.text = text;
            this.minLength = minLength;
            this.maxLength = maxLength;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public NativeDialog create() {
            LayoutInflater inflater = (LayoutInflater)context
                                                                          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            Resources resources = context.getResources();
            String packageName =  context.getPackageName();
            // getIdentifier resolves each resource by name in the app's own package and returns 0
            // when no such resource exists.
            final int R_style_Dialog = resources.getIdentifier("Dialog", "style", packageName);
            final int R_layout_dialog = resources.getIdentifier("dialog", "layout", packageName);
            final int R_id_title = resources.getIdentifier("title", "id", packageName);
            final int R_id_positiveButton = resources.getIdentifier("positiveButton", "id", packageName);
            final int R_id_negativeButton = resources.getIdentifier("negativeButton", "id", packageName);
            final int R_id_message = resources.getIdentifier("message", "id", packageName);
            final int R_id_editText = resources.getIdentifier("editText", "id", packageName);
            
            final NativeDialog dialog = new NativeDialog(context,R_style_Dialog);
            final View layout = inflater.inflate(R_layout_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                                                ViewGroup.LayoutParams.FILL_PARENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView)layout.findViewById(R_id_title)).setText(title);
            // set the positive button
            if (positiveButtonText != null) {
                ((Button)layout.findViewById(R_id_positiveButton)).setText(positiveButtonText);

                if (positiveButtonClickListener != null) {

                    layout.findViewById(R_id_positiveButton).setOnClickListener(new View.OnClickListener() {
                                                                                                        public void onClick(View v) {
                                                                                                            // The listener receives the dialog and nothing here
                                                                                                            // dismisses it, so closing is up to the listener.
                                                                                                            positiveButtonClickListener.onClick(dialog,BUTTON_POSITIVE);
                                                                                                        }
                                                                                                    });
                }
            }
            // if no confirm button just set the visibility to GONE
            else {
                // Without a label the button is hidden, though its reference is still stored
                // below.
                layout.findViewById(R_id_positiveButton).setVisibility(View.GONE);
            }
            dialog.positiveButton = (Button)layout.findViewById(R_id_positiveButton);
                        
            // set the negative button
            if (negativeButtonText != null) {
                ((Button)layout.findViewById(R_id_negativeButton)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R_id_negativeButton).setOnClickListener(new View.OnClickListener() {
                                                                            public void onClick(View v) {
                                                                                negativeButtonClickListener.onClick(dialog,BUTTON_NEGATIVE);
                                                                            }
                                                                        });
                }
            } else {
                layout.findViewById(R_id_negativeButton).setVisibility(View.GONE);
            }
            dialog.negativeButton = (Button)layout.findViewById(R_id_negativeButton);
            
            if (message != null){
                ((TextView)layout.findViewById(R_id_message)).setText(message);
                
                // A warning message is drawn in opaque red.
                if (isWarning != null && isWarning) {
                    ((TextView)layout.findViewById(R_id_message)).setTextColor(Color.argb(255, 255, 0, 0));
                }
            }
            
            dialog.editText = (EditText)layout.findViewById(R_id_editText);
            // The filter cuts input to maxLength characters, so with maxLength 8 at most 8
            // characters remain.
            dialog.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            // Set after the filter, so the initial text is also limited to maxLength.
            if (text != null)
                dialog.editText.setText(text);
            
            dialog.setContentView(layout);
   
            // Added after the initial text is set, so the positive button's state first changes on
            // a later edit. With minLength 4, typing "abc" disables it and a fourth character
            // enables it again.
            dialog.editText.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().length() < minLength)
                        layout.findViewById(R_id_positiveButton).setEnabled(false);
                    else
                        layout.findViewById(R_id_positiveButton).setEnabled(true);
                }

                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
            
            return dialog;
        }

    }
    
}
