/*
 * Shows a fixed not-supported message in an untitled, transparent dialog; its OK button dismisses
 * the dialog and then calls deselectAll on the MainActivity passed in.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

public class TabletNotSupportDialog extends Dialog {
    private MainActivity m_MainActivity;
    private TabletNotSupportDialog mDialog;

    public TabletNotSupportDialog(Context context) {
        super(context);
        // The context must be a MainActivity, or this cast throws ClassCastException.
        m_MainActivity = (MainActivity) context;
        // Kept so the click listener can dismiss this dialog.
        mDialog = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tablet_not_support);

        // make window transparent
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        Button button = findViewById(R.id.ok_tablet_not_support);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                m_MainActivity.deselectAll();
            }
        });
    }
}
