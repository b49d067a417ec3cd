/*
 * Shows a playlist chooser for the host MainActivity. onCreate fills a spinner with a "[Last
 * Played]" entry, then one label per playlist whose path matches a known storage location, and
 * preselects the label saved earlier. The Play button dismisses the dialog and saves the chosen
 * label through setSetupPlaylist. It then passes either lastPlayedPlaylist() or the label with its
 * bracketed tag removed to playSetupPlaylist. Cancel is handed to the host's
 * hideSetupPlaylistDialog.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.io.File;
import java.util.ArrayList;

public class SelectPlaylistDialog extends Dialog {
    private static final String LOG_TAG = "SelectPlaylistDialog";
    /**
     * Host activity, used both for its instance methods and for string resources.
     */
    private final MainActivity m_context;
    /**
     * Lets the anonymous click listeners dismiss this dialog.
     */
    private final SelectPlaylistDialog m_thisObj;
    private Spinner m_spinnerPlaylist;
    private ArrayList<String> m_absolute_playlists;

    /**
     * Constructor.
     * @param context Context object.
     */
    public SelectPlaylistDialog(Context context) {
        super(context);
        // The cast means any Context that is not a MainActivity fails here with a
        // ClassCastException.
        m_context = (MainActivity) context;
        m_thisObj = this;
    }

    /**
     * Initialize the dialog
     * @param savedInstanceState Bundle object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_playlist);
        // A transparent window background lets the layout's own drawable show without the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout root_layout = (LinearLayout) findViewById(R.id.root_layout);
        // On this mobile model running on a tablet, the root shrinks to wrap its content instead
        // of keeping the size set in the layout.
        if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE) && MainActivity.IS_RUN_ON_TABLET) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            root_layout.setLayoutParams (params);
        }

        LinearLayout content_layout = (LinearLayout) findViewById(R.id.content_layout);

        // Mobile builds show the choices in a popup dialog; other builds use an inline dropdown.
        if (MainActivity.isMobile())
            m_spinnerPlaylist = new Spinner(m_context, Spinner.MODE_DIALOG);
        else
            m_spinnerPlaylist = new Spinner(m_context, Spinner.MODE_DROPDOWN);

        content_layout.addView(m_spinnerPlaylist);

        // get all the playlists that have been found, prepend [Last Played]
        m_absolute_playlists = MainActivity.instance().getAllPlaylists();
        // The loop below also visits this inserted entry, so it only gets a label if its text
        // happens to match one of the storage tests.
        m_absolute_playlists.add(0, "[" + m_context.getResources().getString(R.string.last_played) + "]");

        ArrayList<String> name_inspinnerlist = new ArrayList<>();
        // The label list starts with the same entry, so spinner position 0 always means Last
        // Played; the Play handler relies on this.
        name_inspinnerlist.add(0, "[" + m_context.getResources().getString(R.string.last_played) + "]");

        String internalStoragePath = Environment.getExternalStorageDirectory() + "/";
        String internal_storage = m_context.getResources().getString(R.string.internal_storage);
        String microSD = m_context.getResources().getString(R.string.microSD);
        String usb_storage = m_context.getResources().getString(R.string.usb_storage);

        // process each playlist: determine its storage type and filename and build name_inspinnerlist.
        for (int i = 0; i < m_absolute_playlists.size(); i++) {
            String path = m_absolute_playlists.get(i);
            File fl = new File(path);

            if (fl == null)
                continue;

            String filename = fl.getName();

            // Tests run in order and the first match wins. Paths matching none get no label, so
            // spinner positions are not indexes into m_absolute_playlists; only the label text is
            // used later. Example: "party.m3u" under the external storage directory becomes "[" +
            // internal_storage + "] party.m3u".
            if (path.contains(internalStoragePath)) {
                // playlist is on internal storage
                name_inspinnerlist.add("[" + internal_storage + "] " + filename);
            } else if (path.contains(MainActivity.SDCARD1)) {
                // playlist is on sdcard
                name_inspinnerlist.add("[" + microSD + "] " + filename);
            } else if (path.contains(MainActivity.USB)) {
                // playlist is on usb
                name_inspinnerlist.add("[" + usb_storage + "] " + filename);
            } else if (m_context.isUsbPath(path)) {
                name_inspinnerlist.add("[" + usb_storage + "] " + filename);
            } else if (m_context.isSdPath(path)) {
                name_inspinnerlist.add("[" + microSD + "] " + filename);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(m_context, android.R.layout.simple_spinner_item, name_inspinnerlist);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinnerPlaylist.setAdapter(adapter);

        // The saved value is a full label as stored by the Play handler, so it is matched by exact
        // text. If no label matches, setSelection is never called here.
        String setup_playlist = m_context.getSetupPlaylist();
        Log.i(LOG_TAG, "onCreate setup_playlist:" + setup_playlist);

        // select the previously chosen playlist if it is still in the list.

        if (!setup_playlist.equals("")) {
            for (int i = 0; i < name_inspinnerlist.size(); i++) {
                if (name_inspinnerlist.get(i).equals(setup_playlist)) {
                    m_spinnerPlaylist.setSelection(i);
                    break;
                }
            }
        } else {
            // there is no default playlist, so select the first one.
            m_spinnerPlaylist.setSelection(0);
        }

        Button playButton = (Button) findViewById(R.id.btnPlay);
        Button cancelButton = (Button) findViewById(R.id.btnCancel);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // user clicked the play button in the dialog.
                m_thisObj.dismiss();

                int selected_pos = m_spinnerPlaylist.getSelectedItemPosition();
                String selected_playlist = m_spinnerPlaylist.getSelectedItem().toString();

                // Position 0 is the Last Played label added first to name_inspinnerlist.
                if (selected_pos == 0) {
                    // user selected [Last Played]
                    m_context.setSetupPlaylist("[Last Played]");
                    // get the playlist that was previously played
                    String last_one = m_context.lastPlayedPlaylist();
                    Log.i(LOG_TAG, "last_one:" + last_one);
                    m_context.playSetupPlaylist(last_one);
                } else {
                    Log.i(LOG_TAG, "setup_playlist:" + selected_playlist);

                    m_context.setSetupPlaylist(selected_playlist);

                    // update selected_playlist to what playSetupPlaylist expects, i.e., remove the prefix within the brackets
                    int start_index = selected_playlist.indexOf("]");
                    // indexOf finds the first "]", and adding 2 skips the bracket and the
                    // following space. Example: "[USB] mix.m3u" gives index 4, and substring(6)
                    // yields "mix.m3u". The result is only the file name, not a path.
                    selected_playlist = selected_playlist.substring(start_index + 2, selected_playlist.length());

                    Log.i(LOG_TAG, "setup_playlist playlist:" + selected_playlist);
                    // Play selected playlist
                    m_context.playSetupPlaylist(selected_playlist);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does not dismiss the dialog itself; closing is left to the host.
                m_context.hideSetupPlaylistDialog();
            }
        });
    }
};
