/*
 * A borderless dialog with a transparent window background, built from the dialog_update_apk
 * layout. Its btnUpdateApk and btnCancel buttons both only dismiss the dialog.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.util.ArrayList;

public class UpdateApkDialog extends Dialog
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "SelectPlaylistDialog";
    
    private final MainActivity m_context;
    private final UpdateApkDialog m_thisObj;
    private Spinner m_spinnerPlaylist;
    private ArrayList<String> m_absolute_playlists;
    
    public UpdateApkDialog(Context context)
    {
        super(context);
        // The cast requires the dialog to be created with a MainActivity; any other Context throws
        // ClassCastException here.
        this.m_context  = (MainActivity)context;
        // Kept so the anonymous click listeners can reach the dialog, since inside them "this" is
        // the listener.
        this.m_thisObj  = this;
    }
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_apk);
        
        // Color 0 is fully transparent, so only the layout's own drawing shows, without the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        
        Button btnUpdateApk = (Button)findViewById(R.id.btnUpdateApk);
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        
        btnUpdateApk.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                m_thisObj.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                m_thisObj.dismiss();
            }
        });
    }
}
