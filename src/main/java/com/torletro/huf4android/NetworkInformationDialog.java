/*
 * A dialog that shows a connection name, IP, MAC and gateway address with a single close button.
 * Builder.create reuses one static dialog while the context stays the same and inflates a new one
 * when it changes. On each call it looks up the close button, attaches the builder's listener if
 * there is one, and writes the four strings into their text views.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.powerdvd.PDA111031_02.R;

public class NetworkInformationDialog extends Dialog {

    private Button positiveButton;

    public NetworkInformationDialog(Context context, int theme) {
        super(context, theme);
    }

    public NetworkInformationDialog(Context context) {
        super(context);
    }

    /**
     * Only the close button is tracked; any other id returns null.
     */
    public Button getButton(int button){
        if (button == BUTTON_POSITIVE)
            return positiveButton;
        else
            return null;
    }

    @Override
    public void onBackPressed() {
        // Back always dismisses, without calling the listener.
        dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first press of menu or search is consumed, while repeats go to super.
        if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH){
            if(event.getRepeatCount()==0){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class Builder {
        private Context context;
        private OnClickListener positiveButtonClickListener;
        /**
         * This field is static, so every Builder shares one dialog instance, created again
         * whenever create() is called with a different context.
         */
        private static NetworkInformationDialog mDialog = null;
        /**
         * Compared by reference, so only the very same context object reuses the cached dialog.
         */
        private static Context mDialogContext = null;

        /**
         * Empty by default, so a create() without setTableLayout blanks all four fields on a
         * reused dialog.
         */
        private String ssid = "";
        private String ipAddress = "";
        private String macAddress = "";
        private String gateway = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTableLayout(String ssid, String ipAddress, String macAddress, String gateway){

            this.ssid = ssid;
            this.ipAddress = ipAddress;
            this.macAddress = macAddress;
            this.gateway = gateway;

            return this;

        }


        public Builder setPositiveButton(OnClickListener listener) {

            // A null listener is ignored, keeping any listener set earlier on this builder.
            if (listener != null){
                this.positiveButtonClickListener = listener;
            }
            return this;
        }


        public NetworkInformationDialog create() {

            // The layout is inflated once per context; later calls reuse the dialog and only rebind the
            // listener and texts.
            if (mDialog == null || mDialogContext != context){
                mDialogContext = context;
                LayoutInflater inflater = (LayoutInflater)context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                mDialog =new NetworkInformationDialog(context, R.style.Dialog);
                final View layout = inflater.inflate(R.layout.network_information_dialog, null);
                mDialog.addContentView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                mDialog.setContentView(layout);

            }

            mDialog.positiveButton = (Button) mDialog.findViewById(R.id.network_info_dialog_closeButton);


            // Without a listener the button keeps whatever click handler an earlier create()
            // attached to the shared dialog.
            if (positiveButtonClickListener != null) {
                mDialog.positiveButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        positiveButtonClickListener.onClick(mDialog,BUTTON_POSITIVE);
                    }
                });
            }

             ((TextView) mDialog.findViewById(R.id.network_info_dialog_current_connection)).setText(ssid);
             ((TextView) mDialog.findViewById(R.id.network_info_dialog_ip_address)).setText(ipAddress);
             ((TextView) mDialog.findViewById(R.id.network_info_dialog_mac_address)).setText(macAddress);
             ((TextView) mDialog.findViewById(R.id.network_info_dialog_gateway)).setText(gateway);


            return mDialog;

        }
    }
}
