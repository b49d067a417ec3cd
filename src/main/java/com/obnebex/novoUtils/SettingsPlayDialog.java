/*
 * Builds the playback settings dialog. onCreate reads the current values from MainActivity, fills
 * two dropdown choices (boot-play delay in seconds and boot playlist) and several checkboxes, and
 * keeps the user's picks in fields until Save. Each of the two frames opens a PopupWindow list,
 * and its item clicks update the shared index fields mTimeIndex or mSpinnerIndex and the shown
 * text. Save passes these fields to MainActivity setters, calls savePlaySettings, shows a progress
 * bar for five seconds and then dismisses. setRegister hides or clears checkboxes afterwards and
 * must run after onCreate, since it uses the views found there.
 */
package com.obnebex.novoUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettingsPlayDialog extends Dialog {

    private static final String LOG_TAG = "SettingsPlayDialog";
    /**
     * Cast from the constructor argument, so the dialog must be built with a MainActivity or the
     * constructor throws ClassCastException.
     */
    private MainActivity m_context = null;
    /**
     * Set in onCreate so the anonymous listeners can dismiss this dialog.
     */
    private SettingsPlayDialog m_thisObj = null;
    private CheckBox m_checkBox_bootPlayMiniSD = null;
    private CheckBox m_checkBox_miniSD = null;
    private CheckBox m_checkBox_launch = null;
    private CheckBox m_checkBox_play_demo = null;
    private CheckBox m_checkBox_startupPlay = null;
    /**
     * These working copies of the settings are loaded in onCreate and changed by the checkboxes
     * and dropdowns; they reach MainActivity only when Save is clicked, and Cancel drops them.
     */
    int m_bootPlaySeconds = 0;
    boolean m_bootPlayMiniSD = false;
    boolean m_enableMiniSDPlugPlay = false;
    Boolean m_enableBootPlay = false;
    /**
     * Playlist paths from MainActivity with two bracketed placeholders inserted at positions 0 and
     * 1; Save reads it at mSpinnerIndex.
     */
    private ArrayList<String> m_absolute_playlists;
    private LinearLayout m_root_layout;
    private LinearLayout m_setting_layout;
    private ProgressBar m_setting_progress_bar;

    private FrameLayout mFrameStartupTime;
    private TextView mTextStartupTime;
    /**
     * Boot-play delay choices in seconds, as text; a picked entry is parsed back to int.
     */
    List<String> list = new ArrayList<>();
    private String[] mTimeArray;
    /**
     * Position of the chosen delay in list; stays 2 (the "60" entry) when the stored seconds match
     * no entry.
     */
    private int mTimeIndex = 2;


    private FrameLayout mFramePlaylist;



    private  TextView mTextPlaylist;
    private  String[] mSpinnerItemName;
    /**
     * Position of the chosen entry in mSpinnerItemName, where 0 means not selected and 1 means
     * last played.
     */
    private int mSpinnerIndex;

    public SettingsPlayDialog(Activity context) {
        super(context);
        m_context = (MainActivity)context;
    }
    /** Called when the dialog is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The mobile layout is used only when the model is the mobile one and it runs on a tablet;
        // every other case gets the default layout.
        if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE) && MainActivity.IS_RUN_ON_TABLET) {
            setContentView(R.layout.dialog_settings_play_mobile);
        }else {
            setContentView(R.layout.dialog_settings_play);
        }

        // make window transparent
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        m_thisObj = this;
        m_root_layout = findViewById(R.id.root_layout);
        m_setting_progress_bar = findViewById(R.id.setting_progress_bar);
        m_setting_layout = findViewById(R.id.setting_layout);


        mFrameStartupTime = findViewById(R.id.frame_startup_time);
        mTextStartupTime = findViewById(R.id.text_startup_time);

        list.add("15");
        list.add("30");
        list.add("60");
        list.add("120");
        list.add("300");
        list.add("600");
        mTimeArray = new String[list.size()];
        for(int i = 0; i < list.size(); i++) {
            mTimeArray[i] = list.get(i);
        }

        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, mTimeArray);
        timeAdapter.setDropDownViewResource(R.layout.spinner_layout);

        mFrameStartupTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropdownListOfTime();
            }
        });

        m_bootPlaySeconds = MainActivity.instance().getBootPlaySeconds();
        Log.e(LOG_TAG, "######################m_bootPlaySeconds:" + m_bootPlaySeconds);

        // Finds the entry equal to the stored seconds, e.g. 120 gives mTimeIndex 3 and text "120";
        // with no match the text view keeps its layout text while m_bootPlaySeconds keeps the
        // stored value.
        for (int i = 0; i < list.size(); i++){
            if(Integer.parseInt(list.get(i)) == m_bootPlaySeconds){
                mTimeIndex = i;
                mTextStartupTime.setText(list.get(i));
            }
        }


        mTextPlaylist = findViewById(R.id.text_playlist);
        mFramePlaylist = findViewById(R.id.frame_playlist);

        m_absolute_playlists = MainActivity.instance().getAllPlaylists();
        String bootPlaylist = MainActivity.instance().bootPlayPlaylist(false);

        MainActivity.instance().PlaylistExists(bootPlaylist);
        Log.i(LOG_TAG, "bootPlaylist in auto-play:" + bootPlaylist);
        // The placeholders go in front so that positions 0 and 1 mean not selected and last played
        // in both this list and the display list built below.
        m_absolute_playlists.add(0, "[" + this.m_context.getResources().getString(R.string.not_selected) + "]");
        m_absolute_playlists.add(1, "[" + this.m_context.getResources().getString(R.string.last_played) + "]");


        List<String> playlists = new ArrayList<>();
        playlists.add(0, "[" + this.m_context.getResources().getString(R.string.not_selected) + "]");
        playlists.add(1, "[" + this.m_context.getResources().getString(R.string.last_played) + "]");

        String innerStorage = Environment.getExternalStorageDirectory() + "/";
        String internalStorage = this.m_context.getResources().getString(R.string.internal_storage);
        String microSD = this.m_context.getResources().getString(R.string.microSD);
        String usbStorage = this.m_context.getResources().getString(R.string.usb_storage);
        // A path containing the external storage directory is labeled internal storage, else one
        // containing SDCARD1 gets the microSD label, else one containing USB gets the USB label; a
        // path matching none of these adds no display entry.
        for(int j = 0; j < m_absolute_playlists.size(); j++){
            String path = m_absolute_playlists.get(j);
            File file = new File(path);
            if (file != null) {
                String fileName = file.getName();
                if (path.contains(innerStorage)){
                    playlists.add("[" + internalStorage + "] " + fileName);
                }else if (path.contains(MainActivity.SDCARD1)) {
                    playlists.add("[" + microSD + "] " + fileName);
                } else if (path.contains(MainActivity.USB)) {
                    playlists.add("[" + usbStorage + "] " + fileName);
                }
            }


        }

        // Copied into an array because DropdownListAdapter and the item click handler index it by
        // position.
        mSpinnerItemName = new String[playlists.size()];
        for(int i = 0; i < playlists.size(); i++) {
            mSpinnerItemName[i] = (playlists.get(i));
        }


        ArrayAdapter<String> adapter_playlists = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, mSpinnerItemName);
        adapter_playlists.setDropDownViewResource(R.layout.spinner_layout);

        int k;
        // Looks up the stored boot playlist. A value without '/' is matched against file names and
        // one with '/' against absolute paths, and the file must exist; e.g. "show.xml" matches an
        // existing "/x/show.xml". When nothing matches, k ends at the list size and becomes -1.
        for (k = 0; k < m_absolute_playlists.size(); k++){
            File file = new File(m_absolute_playlists.get(k));
            if(!bootPlaylist.contains("/")){
                if (file != null && file.exists() && (file.getName()).equals(bootPlaylist)) {
                    break;  // found by playlist name
                }
            }else {
                if (file != null && file.exists() && file.getAbsolutePath().equals(bootPlaylist)) {
                    break;  // found by absolute path
                }
            }

        }
        if (k >= m_absolute_playlists.size()) {
            k = -1;
        }
        if (k == -1) {   // the auto play playlists does not exist
            // select [last played] if that was stored, otherwise [not selected]
            if(bootPlaylist.equals("[Last Played]") || bootPlaylist.equals(MainActivity.instance().getResources().getString(R.string.last_played))){
                mTextPlaylist.setText("[" + MainActivity.instance().getResources().getString(R.string.last_played) + "]");
                mSpinnerIndex = 1;
            } else {
                mSpinnerIndex = 0;
                mTextPlaylist.setText("[" + MainActivity.instance().getResources().getString(R.string.not_selected) + "]");
            }
        } else {
            // The found position serves both as the display index and as the index Save later
            // reads from m_absolute_playlists.
            mTextPlaylist.setText(mSpinnerItemName[k]);
            mSpinnerIndex = k;
        }

        mFramePlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropdownListOfPlaylist();
            }
        });



        m_bootPlayMiniSD = MainActivity.instance().enableBootPlayMiniSD();


        // The power-on launch option is shown only on tablets, checked from its stored preference;
        // elsewhere it is hidden.
        m_checkBox_launch =(CheckBox) findViewById(R.id.checkBox_lauch);
        if (MainActivity.IS_RUN_ON_TABLET){
            boolean launch = getLaunch();
            m_checkBox_launch.setChecked(launch);
        }else {
            m_checkBox_launch.setVisibility(View.GONE);
        }
        m_checkBox_bootPlayMiniSD =(CheckBox) findViewById(R.id.checkBox_bootPlayMiniSD);
        // On tablets the microSD boot-play box always starts unchecked, whatever the stored value.
        if (MainActivity.IS_RUN_ON_TABLET){
            m_checkBox_bootPlayMiniSD.setChecked(false);
        }else {
            m_checkBox_bootPlayMiniSD.setChecked(m_bootPlayMiniSD);
        }

        // Registered after the initial setChecked, so loading the state does not trigger it. On a
        // tablet, checking the box is undone, the flag stays false, this dialog closes and the
        // not-supported dialog opens.
        m_checkBox_bootPlayMiniSD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.IS_RUN_ON_TABLET && isChecked){
                    m_checkBox_bootPlayMiniSD.setChecked(false);
                    m_bootPlayMiniSD = false;
                    m_thisObj.dismiss();
                    m_context.showTabletNotSupportDialog();
                }else {
                    m_bootPlayMiniSD = isChecked;
                }

            }
        });



        m_enableMiniSDPlugPlay = MainActivity.instance().enableMiniSDPlugPlay();

        m_checkBox_miniSD =(CheckBox) findViewById(R.id.checkBox_miniSD);
        if (MainActivity.IS_RUN_ON_TABLET){
            m_checkBox_miniSD.setChecked(false);
        }else {
            m_checkBox_miniSD.setChecked(m_enableMiniSDPlugPlay);
        }
        // Same tablet guard as the microSD boot-play box, here for plug-and-play.
        m_checkBox_miniSD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MainActivity.IS_RUN_ON_TABLET && isChecked) {
                    m_checkBox_miniSD.setChecked(false);
                    m_enableMiniSDPlugPlay = false;
                    m_thisObj.dismiss();
                    m_context.showTabletNotSupportDialog();
                }else {
                    m_enableMiniSDPlugPlay = isChecked;
                }

            }
        });

        m_checkBox_startupPlay = findViewById(R.id.checkBox_startupPlay);
        m_enableBootPlay = MainActivity.instance().enableBootPlay();

        m_checkBox_startupPlay.setChecked(m_enableBootPlay);

        m_checkBox_play_demo = findViewById(R.id.checkBox_play_demo);
        boolean bEnablePlayDemo = m_context.isEnablePlayDemo();
        // The box shows the inverse of the play-demo flag; Save inverts it back when calling
        // controlPlayDemoVisible.
        m_checkBox_play_demo.setChecked(!bEnablePlayDemo);


        m_checkBox_startupPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                m_enableBootPlay = isChecked;
            }
        });

        // button [Cancel] is clicked
        Button btn_cancel = (Button)findViewById(R.id.btn_settingsPlayCancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                m_thisObj.dismiss();
            }
        });

        // button save is clicked
        Button btn_save = (Button)findViewById(R.id.btn_settingsPlaySave);
        btn_save.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The launch preference is written only on tablets, the only case where its box is
                // visible.
                if (MainActivity.IS_RUN_ON_TABLET){
                    setLaunch(m_checkBox_launch.isChecked());
                }
                // Positions 0 and 1 are saved as fixed English markers instead of the localized
                // placeholder text, so the stored value does not depend on the locale; any other
                // position saves the playlist path.
                int index = mSpinnerIndex;
                String s_spinner = m_absolute_playlists.get(index);
                if (index == 0) {
                    s_spinner = "[Not Selected]";
                } else {
                    if (index == 1) {
                        s_spinner = "[Last Played]";
                    }
                }
                MainActivity.instance().setEnableBootPlay(m_enableBootPlay);
                MainActivity.instance().setBootPlaySeconds(m_bootPlaySeconds);
                MainActivity.instance().setBootPlayPlaylist(s_spinner);
                MainActivity.instance().setEnableBootPlayMiniSD(m_bootPlayMiniSD);
                MainActivity.instance().setEnableMiniSDPlugPlay(m_enableMiniSDPlugPlay);
                MainActivity.instance().getSettingsMgmt().savePlaySettings();
                boolean isChecked = m_checkBox_play_demo.isChecked();
                MainActivity.instance().controlPlayDemoVisible(!isChecked);


                // Hides the form and shows the progress bar for 5000 ms, then restores both views
                // and dismisses; the Handler is created on the click thread and posts back to its
                // looper.
                m_setting_layout.setVisibility(View.INVISIBLE);
                m_setting_progress_bar.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_setting_layout.setVisibility(View.VISIBLE);
                        m_setting_progress_bar.setVisibility(View.GONE);
                        m_thisObj.dismiss();
                    }
                }, 5000);

            }
        });
    }

    /**
     * Opens a popup list of mSpinnerItemName under the playlist frame with the current choice
     * marked; picking an item updates mSpinnerIndex and the shown text but saves nothing until
     * Save.
     */
    private void showDropdownListOfPlaylist() {
        Log.i(LOG_TAG, "showDropdownList");
        @SuppressLint("InflateParams") View view = m_context.getLayoutInflater().inflate(R.layout.dropdown_list, null);
        ListView listview = view.findViewById(R.id.listview);

        int dialogWidth = this.getWindow().getDecorView().getWidth();

        Log.i(LOG_TAG, "showDropdownList dialogWidth:" + dialogWidth);

        int textFrameWidth = mFramePlaylist.getWidth();

        mFramePlaylist.getHeight();

        int x = (int)mFramePlaylist.getX();

        mFramePlaylist.getY();



        Log.i(LOG_TAG, "showDropdownList mFramePlaylist x:" + x +
                " width:" + textFrameWidth);

        // Popup width is 80% of the dialog's decor view width, e.g. 1000 px gives 800 px; it is
        // read on click, after the dialog has been laid out.
        int width = (int)(dialogWidth * 0.8);
        final DropdownListAdapter adapter = new DropdownListAdapter(m_context, mSpinnerItemName, m_context.getLayoutInflater(), width);

        adapter.setSelectedIndex(mSpinnerIndex);
        listview.setAdapter(adapter);
        final PopupWindow popupWindow =  new PopupWindow(view,  width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background drawable set, a touch outside closes the popup; being focusable, it
        // takes input while open.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(mFramePlaylist, 0, 0, 5);


        //点击事件的处理
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                adapter.setSelectedIndex(pos);
                mSpinnerIndex = pos;

                mTextPlaylist.setText(mSpinnerItemName[pos]);
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Same popup as the playlist one, but listing mTimeArray and as wide as the delay frame.
     */
    private void showDropdownListOfTime() {
        Log.i(LOG_TAG, "showDropdownList");
        @SuppressLint("InflateParams") View view = m_context.getLayoutInflater().inflate(R.layout.dropdown_list, null);
        ListView listview = view.findViewById(R.id.listview);

        int dialogWidth = this.getWindow().getDecorView().getWidth();

        Log.i(LOG_TAG, "showDropdownList dialogWidth:" + dialogWidth);
        final DropdownListAdapter adapter = new DropdownListAdapter(m_context, mTimeArray, m_context.getLayoutInflater(), mFrameStartupTime.getWidth());

        adapter.setSelectedIndex(mTimeIndex);
        listview.setAdapter(adapter);
        final PopupWindow popupWindow =  new PopupWindow(view,  mFrameStartupTime.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(mFrameStartupTime, 0, 0, 5);


        //点击事件的处理
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                adapter.setSelectedIndex(pos);
                mTimeIndex = pos;
                // Parses the picked text into seconds, e.g. position 4 gives 300.
                m_bootPlaySeconds = Integer.parseInt(list.get(pos));
                mTextStartupTime.setText(mTimeArray[pos]);
                adapter.notifyDataSetChanged();
                popupWindow.dismiss();
            }

        });
    }

    /**
     * Reads the power-on launch flag from the "novods" preferences, defaulting to true when the
     * key was never written.
     */
    private boolean getLaunch(){
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("novods", Context.MODE_PRIVATE);
        boolean launch = sharedPreferences.getBoolean("launch_ds_when_power_on",true);
        return launch;
    }

    private void setLaunch(boolean launch){
        SharedPreferences sharedPreferences = m_context.getSharedPreferences("novods", Context.MODE_PRIVATE);
        // commit writes synchronously before returning.
        sharedPreferences.edit().putBoolean("launch_ds_when_power_on", launch).commit();
    }

    /**
     * Hides options according to model and tablet state, using views found in onCreate, so it must
     * be called after the dialog is created. status only changes the log text, as both of its
     * branches hide the same three boxes.
     */
    public void setRegister(boolean status){
        Log.i(LOG_TAG,"setRegister " + status);
        if (MainActivity.MODEL_NAME.equals(MainActivity.MODEL_MOBILE) && MainActivity.IS_RUN_ON_TABLET){
            Log.i(LOG_TAG,"setRegister if");
            if (status){
                Log.i(LOG_TAG,"m_root_layout.setBackgroundResource 1");
                m_checkBox_miniSD.setVisibility(View.GONE);
                m_checkBox_bootPlayMiniSD.setVisibility(View.GONE);
                m_checkBox_play_demo.setVisibility(View.GONE);
            }else {
                Log.i(LOG_TAG,"m_root_layout.setBackgroundResource 2");
                m_checkBox_miniSD.setVisibility(View.GONE);
                m_checkBox_bootPlayMiniSD.setVisibility(View.GONE);
                m_checkBox_play_demo.setVisibility(View.GONE);
            }
        }else {
            Log.i(LOG_TAG,"setRegister else");
            Log.i(LOG_TAG,"m_root_layout.setBackgroundResource 3");
            // If a box was checked, unchecking it fires its listener, which sets the matching flag
            // to false for the next Save.
            m_checkBox_bootPlayMiniSD.setChecked(false);
            m_checkBox_miniSD.setChecked(false);
            m_checkBox_bootPlayMiniSD.setVisibility(View.GONE);
            m_checkBox_miniSD.setVisibility(View.GONE);
            m_checkBox_play_demo.setVisibility(View.GONE);
            m_checkBox_launch.setVisibility(View.GONE);
        }


    }


}
