/*
 * Shows a dialog with an optional title, message, HTML link text and up to two buttons, built
 * through WelcomeDialog.Builder. create() looks up the style, layout and view ids by name in the
 * running app's package, so resources with those names must exist; a name that is not found yields
 * id 0. Each create call builds a new dialog, hides any button whose text is unset, and wires taps
 * to the builder's listeners with the dialog passed back. With an Activity attached and pop-view
 * mode on, the back key also reports a cancel to the page's JavaScript before closing.
 */
package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class WelcomeDialog extends Dialog {

    /**
     * Needed by onBackPressed: without it the back key does nothing, and it must implement HufHost
     * for the cancel callback.
     */
    private Activity activity = null;
    private boolean needPopView = false;
    private Button positiveButton = null;
    private Button negativeButton = null;
    private Context context = null;

    public WelcomeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public WelcomeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public WelcomeDialog setActivity(Activity _activity) {
        activity = _activity;
        return this;
    };

    /**
     * Always empty, so the cancel callback receives a one-element array holding "".
     */
    public String getText() {
        return "";
    }

    /**
     * Returns the views saved by create(), even when hidden; any other value gives null.
     */
    public Button getButton(int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE)
            return positiveButton;
        if (whichButton == DialogInterface.BUTTON_NEGATIVE)
            return negativeButton;
        return null;
    }

    public void setPopView(boolean pop) {
        needPopView = pop;
    }

    @Override
    public void onBackPressed() {
        // With no Activity attached the back key is consumed without closing the dialog.
        if (activity != null) {
            if (needPopView) {
                String params[] = new String[1];
                params[0] = getText();
                ((HufHost)activity).CallJSFunction("huf.pal.onDlgCancelCallback", params);
            }
            dismiss();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first event of a menu or search press is consumed; repeats go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
            return true; //disable menu and search buttons immediately

        return super.onKeyDown(keyCode, event);
    }

    public static class Builder {

        private Context context;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;
        private String positiveButtonText;
        private String negativeButtonText;
        private String title;
        private String message;
        private String messageLink;
        private String text;
        private int minLength;
        private int maxLength;
        /**
         * Boxed so an unset value is null; create() colours the message only when it is exactly
         * TRUE.
         */
        private Boolean isWarning;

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

        public Builder setMessageLink(String messageLink) {
            this.messageLink = messageLink;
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

        /**
         * Unlike the SaveDialog builder, null or empty text and a null listener are stored as
         * given; create() then decides visibility from the text alone.
         */
        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String _negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = _negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public WelcomeDialog create() {
            Resources resources = context.getResources();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String packageName = context.getPackageName();
            // Each lookup uses the app's package name, e.g. R_layout_dialog is the id of a layout
            // named welcomedialog in that package.
            int R_style_Dialog = resources.getIdentifier("Dialog","style",packageName);
            int R_layout_dialog = resources.getIdentifier("welcomedialog","layout",packageName);
            int R_id_title = resources.getIdentifier("welcomedialog_title","id",packageName);
            int R_id_positiveButton = resources.getIdentifier("welcomedialog_positiveButton","id",packageName);
            int R_id_negativeButton = resources.getIdentifier("welcomedialog_negativeButton","id",packageName);
            int R_id_message = resources.getIdentifier("welcomedialog_message","id",packageName);
            int R_id_messageLink = resources.getIdentifier("welcomedialog_messageLink","id",packageName);


            final WelcomeDialog dialog = new WelcomeDialog(context, R_style_Dialog);
            View layout = inflater.inflate(R_layout_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);

            if (title != null) {
                ((TextView) layout.findViewById(R_id_title)).setText(title);
            }
            // Saved before the text check, so getButton returns the view whether it ends up shown
            // or hidden.
            dialog.positiveButton = (Button) layout.findViewById(R_id_positiveButton);
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R_id_positiveButton)).setText(positiveButtonText);
                // A button with text but no listener is shown and does nothing on tap; with a
                // listener, the dialog stays open unless the listener closes it.
                if (positiveButtonClickListener != null) {
                    layout.findViewById(R_id_positiveButton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                layout.findViewById(R_id_positiveButton).setVisibility(View.GONE);
            }
            dialog.negativeButton = (Button) layout.findViewById(R_id_negativeButton);
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R_id_negativeButton)).setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    layout.findViewById(R_id_negativeButton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                layout.findViewById(R_id_negativeButton).setVisibility(View.GONE);
            }

            // The message is set as plain text, unlike the link text below, so markup appears
            // literally.
            if (message != null) {
                ((TextView) layout.findViewById(R_id_message)).setText(message);
                // Boolean.TRUE.equals handles a null isWarning without unboxing; a warning turns
                // the text fully opaque red.
                if  (Boolean.TRUE.equals(isWarning)) {
                    ((TextView) layout.findViewById(R_id_message)).setTextColor(Color.argb(255, 255, 0, 0));
                }
            }

            if (messageLink != null) {
                ((TextView) layout.findViewById(R_id_messageLink)).setMovementMethod(LinkMovementMethod.getInstance());
                ((TextView) layout.findViewById(R_id_messageLink)).setText(Html.fromHtml(messageLink));
            }

            // Returned without being shown; the caller must call show().
            return dialog;
        }
    }
}
