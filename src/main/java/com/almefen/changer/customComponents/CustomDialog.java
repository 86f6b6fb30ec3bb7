/*
 * Shows one dialog layout in four modes chosen by the integer type passed in: 0 asks for a new
 * name prefilled with "Effect" plus the current time in milliseconds, 1 asks for a new name
 * prefilled with the title set beforehand, 2 shows a non-cancelable saving message with a progress
 * bar and no buttons, and 3 asks a yes/no delete question. All of the setup happens in onCreate,
 * so setEffectForRenameTitle and setListener must be called before show(). The left button and the
 * back key both call clickOnLeft and then dismiss. The right button checks the name in modes 0 and
 * 1 and passes the field text to clickOnRight.
 */
package com.almefen.changer.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.changer.Helpers.FontsHelper;
import com.almefen.changer.R;

import java.util.Calendar;

public class CustomDialog extends Dialog {

    TextView titleT;
    TextView leftB;
    TextView rightB;
    TextView descT;
    EditText nameT;
    CustomDialogInterface mListener;
    ProgressBar progressBar1;

    /**
     * Only 0 to 3 configure the views; any other value leaves the layout defaults with only fonts
     * and click handlers applied.
     */
    int dialogType;
    Context context;
    /**
     * Read only in onCreate for type 1; a value set after show() has no effect.
     */
    String effectForRename;

    FontsHelper fonts;

    public interface CustomDialogInterface {
        void clickOnLeft();

        void clickOnRight(String name);
    }

    public CustomDialog(Context ctx, int type) {
        super(ctx, R.style.Dialog);
        fonts = new FontsHelper(ctx);

        dialogType = type;
        context = ctx;
    }

    public void setEffectForRenameTitle(String title) {
        effectForRename = title;
    }

    public void setListener(CustomDialogInterface listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);

        titleT = findViewById(R.id.titleT);
        leftB = findViewById(R.id.leftB);
        rightB = findViewById(R.id.rightB);
        descT = findViewById(R.id.descT);
        nameT = findViewById(R.id.nameT);
        progressBar1 = findViewById(R.id.progressBar1);

        // Kept separate from the chain below, which then matches none of its branches for type 0.
        if (dialogType == 0) {
            descT.setVisibility(View.GONE);
            progressBar1.setVisibility(View.GONE);
            leftB.setText(context.getString(R.string.cancel));
            rightB.setText(context.getString(R.string.save));
            titleT.setText(context.getString(R.string.titleForSave));
            Calendar c = Calendar.getInstance();
            // The default name is "Effect " followed by digits only, so it passes the name check
            // on the right button.
            nameT.setText("Effect " + String.valueOf(c.getTimeInMillis()));
        }

        if (dialogType == 1) {

            descT.setVisibility(View.GONE);
            progressBar1.setVisibility(View.GONE);
            leftB.setText(context.getString(R.string.cancel));
            rightB.setText(context.getString(R.string.save));
            titleT.setText(context.getString(R.string.titleForSave));
            nameT.setText(effectForRename);

        } else if (dialogType == 2) {

            nameT.setVisibility(View.GONE);
            descT.setVisibility(View.GONE);
            leftB.setVisibility(View.GONE);
            rightB.setVisibility(View.GONE);

            setCancelable(false);
            titleT.setText(context.getString(R.string.saving));

        } else if (dialogType == 3) {

            progressBar1.setVisibility(View.GONE);
            descT.setVisibility(View.GONE);

            // In delete mode the editable name field shows the warning text, and that text is what
            // clickOnRight receives.
            nameT.setText(context.getString(R.string.deleteInfo));
            leftB.setText(context.getString(R.string.no));
            rightB.setText(context.getString(R.string.yes));

            titleT.setText(context.getString(R.string.appName));


        }

        titleT.setTypeface(fonts.font);
        leftB.setTypeface(fonts.font);
        rightB.setTypeface(fonts.font);
        descT.setTypeface(fonts.font);
        nameT.setTypeface(fonts.font);

        leftB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.clickOnLeft();
                }
                dismiss();
            }
        });

        rightB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Types 0 and 1 accept only non-empty names made of ASCII letters, digits, dots
                // and spaces. For example, "Echo 2.1" passes and the dialog closes, while "Echo_2"
                // or "" shows the toast and the dialog stays open. Types 2 and 3 pass the field
                // text without checking it.
                if(dialogType < 2) {
                    if (nameT.getText().toString().matches("[a-zA-Z0-9. ]*") && nameT.getText().toString().length() != 0) {

                        if (mListener != null) {
                            mListener.clickOnRight(nameT.getText().toString());
                        }
                        dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.specCharInfo), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (mListener != null) {
                        mListener.clickOnRight(nameT.getText().toString());
                    }
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mListener != null) {
            mListener.clickOnLeft();
        }
        dismiss();
    }
}
