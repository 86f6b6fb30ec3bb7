/*
 * Builds the first-start agreement dialog from R.layout.dialog_hh and wires its four views. Each
 * link text starts VActivity with an int extra "flg". Each button dismisses the dialog and then
 * calls the listener. The listener is read only when a button is clicked, so it may be set before
 * or after the dialog is shown.
 */
package com.almefen.changer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The agreement shown on the first start. Its two links open the user agreement (flg 1) and the
 * privacy policy (flg 2) in VActivity; Accept and Decline close it and tell the listener.
 */
public class HhDialog extends Dialog {

    public interface Listener {
        void onAccept();

        void onDecline();
    }

    /**
     * Null until setListener is called; with none set, both buttons only dismiss.
     */
    private Listener mListener;

    public HhDialog(Context context) {
        super(context);
        // Only Accept or Decline may close it.
        setCancelable(false);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hh);

        findViewById(R.id.userAgreementT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(1);
            }
        });
        findViewById(R.id.privacyPolicyT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(2);
            }
        });
        findViewById(R.id.acceptB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback, so it is already closed by the time
                // onAccept or onDecline runs.
                dismiss();
                if (mListener != null) {
                    mListener.onAccept();
                }
            }
        });
        findViewById(R.id.declineB).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mListener != null) {
                    mListener.onDecline();
                }
            }
        });
    }

    /**
     * The dialog is not dismissed here, so it is still open when the user comes back from the
     * page.
     */
    private void openPage(int flg) {
        Intent intent = new Intent(getContext(), VActivity.class);
        intent.putExtra("flg", flg);
        getContext().startActivity(intent);
    }
}
