/*
 * Asks for the settings PIN in a dialog that Back cannot close and reports the result to the
 * caller's Handler. Confirm checks the input with SettingsMgmt: a match sends a message whose what
 * is the caller's code and whose arg1 is 0, then dismisses; a mismatch clears the field and shows
 * the error text. Cancel sends the same what with arg1 -1 and dismisses, so the caller tells the
 * outcomes apart by arg1.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnebex.novods.R;

public class UnlockDialog extends Dialog {
    /**
     * The PIN field accepts at most 12 characters through a length filter.
     */
    private static final int MAX_PASSWORD_LENGTH = 12;

    private UnlockDialog m_thisObj = null;
    private Handler m_msgHandler = null;
    private int m_callbackMsg = 0;

    private SettingsMgmt m_settingsMgmt = null;

    private EditText m_pinInput = null;
    private TextView m_errMsg = null;

    /**
     * msgHandler receives the result, and callbackMsg becomes Message.what so the caller can tell
     * this reply from its other messages.
     */
    public UnlockDialog(Context context, Handler msgHandler, int callbackMsg)
    {
        super(context);

        m_msgHandler = msgHandler;
        m_callbackMsg = callbackMsg;
    }

    /** Called when the dialog is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin_to_unlock);

        // can not cancel the dialog
        setCancelable(false);

        // make window transparent
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        m_thisObj = this;

        m_settingsMgmt = SettingsMgmt.getInstance();

        m_pinInput = findViewById(R.id.et_PINtoUnlock);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(MAX_PASSWORD_LENGTH);
        m_pinInput.setFilters(FilterArray);
        m_errMsg = findViewById(R.id.unlock_errorMsg);
        m_errMsg.setVisibility(View.GONE);

        // button [Confirm] is clicked
        Button  btn_save = findViewById(R.id.btn_UnlockConfirm);
        btn_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pinValue = m_pinInput.getText().toString();

                // A wrong PIN keeps the dialog open and sends no message, so the user can retry
                // any number of times.
                if(m_settingsMgmt.settings_pin_isMatched(pinValue)) {
                    Message msg = new Message();
                    msg.what = m_callbackMsg;
                    msg.arg1 = 0;

                    m_msgHandler.sendMessage(msg);
                    m_thisObj.dismiss();
                } else {
                    // failed
                    m_pinInput.setText("");
                    m_errMsg.setVisibility(View.VISIBLE);
                }
            }
        });

        Button  btn_cancel = findViewById(R.id.btn_UnlockCancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = m_callbackMsg;
                msg.arg1 = -1;

                m_msgHandler.sendMessage(msg);
                m_thisObj.dismiss();
            }
        });
    }
}
