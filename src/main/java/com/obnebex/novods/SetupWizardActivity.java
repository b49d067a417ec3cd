/*
 * Runs the first-boot setup wizard as a row of step tabs over one content area. Each tab click
 * sets a step banner on the title layout, picking a mini variant when MainActivity reports mini
 * mode, and swaps a fragment into the content frame. fragment_index and display_step record the
 * current step so initUI can rebuild it after a layout reload. Other code reaches the running
 * wizard through the static instance() and pushes in date, Ethernet and firmware-check results.
 * Those results are forwarded only to a fragment that is currently visible and are otherwise
 * dropped.
 */
package com.obnebex.novods;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obnebex.novods.fragment.DateTimeFragment;
import com.obnebex.novods.fragment.DoneFragment;
import com.obnebex.novods.fragment.NetworkFragment;
import com.obnebex.novods.fragment.UpdateFragment;

public class SetupWizardActivity extends Activity {
    private final String LOG_TAG = "SetupWizardActivity";
    /**
     * Set in onCreate and not cleared in this class, so instance() returns the latest created
     * wizard, or null before any has been created.
     */
    private static SetupWizardActivity m_activity;

    private LinearLayout m_title_layout;
    private FrameLayout m_date_time_title_frame;
	private FrameLayout m_network_title_frame;
	private FrameLayout m_update_title_frame;
	private FrameLayout m_display_title_frame;
	private FrameLayout m_content_frame;

	private DateTimeFragment mft;
	private NetworkFragment mfn;
	private UpdateFragment mfu;
	private DoneFragment mdf;
  
	/**
	 * Step ids stored in fragment_index and matched by initUI; DISPLAY_FRAGMENT is also compared
	 * with the "fragment_index" intent extra in onCreate.
	 */
	final private static int DATE_TIME_FRAGMENT=0;
	final private static int NETWORK_FRAGMENT=1;
	final private static int DISPLAY_FRAGMENT=2;
	final private static int UPDATE_FRAGMENT=3;
	final private static int DONE_FRAGMENT=4;
	/**
	 * Last step whose fragment was shown; it starts at 0, the date-time step, and outlives initUI
	 * so a rebuild returns to the same step.
	 */
	int fragment_index=0;
	/**
	 * True while the display tab is selected; that tab swaps in no fragment of its own, so
	 * fragment_index alone cannot restore it.
	 */
	private boolean display_step=false;
	
    public static SetupWizardActivity instance() {
        return m_activity;
    }
    @Override
    public void onBackPressed() {
    	// After the default back handling, MainActivity's open-on-boot setting is turned off
    	// through setOpenWizardOnBoot(false).
    	super.onBackPressed();
    	MainActivity.instance().setOpenWizardOnBoot(false);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(LOG_TAG,LOG_TAG+" onConfigurationChanged :"+newConfig.toString());
		super.onConfigurationChanged(newConfig);
		  // Saved before initUI, because initUI replays the current step through click methods
		  // that reset display_step to false.
		  boolean displayStep = display_step;
		  setContentView(R.layout.setup_wizard);
		  initUI();
		  // initUI shows the network fragment without setting its banner, so the network tab click
		  // is replayed here to set step_2 as well.
		  if (displayStep)
			  clickDisplayTab();
		  else if (fragment_index == NETWORK_FRAGMENT)
			  clickNetworkTab();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        setContentView(R.layout.setup_wizard);
        initUI();
		// An extra of 2 selects only the display banner; the content frame keeps the date-time
		// fragment initUI just showed, since fragment_index starts at 0.
		if (getIntent().getIntExtra("fragment_index",0) == DISPLAY_FRAGMENT) {
			clickDisplayTab();
		}

    }

    /**
     * Runs after every setContentView, so views are looked up again and fresh fragment instances
     * replace the old references before the recorded step is shown again.
     */
    private void initUI() {
        m_title_layout=(LinearLayout)findViewById(R.id.title_layout);
        m_date_time_title_frame = (FrameLayout) findViewById(R.id.date_time_title_frame);
        m_network_title_frame = (FrameLayout) findViewById(R.id.network_title_frame);
        m_display_title_frame = (FrameLayout) findViewById(R.id.display_title_frame);
        m_update_title_frame = (FrameLayout) findViewById(R.id.update_title_frame);

        // Mini mode has no network step, so its tab is hidden and the mini banners number the
        // update step 3 instead of 4.
        if (MainActivity.instance().isMini())
			m_network_title_frame.setVisibility(View.GONE);
    	
        m_date_time_title_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	clickDateTimeTab();
            }
    	});
        m_network_title_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	clickNetworkTab();
            }
    	});     
        m_display_title_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	clickDisplayTab();
            }
    	});  	      
        m_update_title_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	clickUpdateTab();
            }
    	});    	
        m_content_frame = (FrameLayout) findViewById(R.id.content_frame);
        mft = DateTimeFragment.newInstance();
        mfn = NetworkFragment.newInstance();
        mfu = UpdateFragment.newInstance();
        mdf = DoneFragment.newInstance();
        
        // Shows the recorded step again; the network case calls showNetworkFragment directly, so
        // its banner is left unchanged here.
        switch(fragment_index) {
        case DATE_TIME_FRAGMENT : clickDateTimeTab(); break;
        case NETWORK_FRAGMENT : showNetworkFragment(); break;
        case DISPLAY_FRAGMENT : clickDisplayTab(); break;
        case UPDATE_FRAGMENT : clickUpdateTab(); break;
        case DONE_FRAGMENT : showDoneFragment(); break;
        default: break;
        }
    }

	public void clickDateTimeTab(){
		display_step = false;
        if (MainActivity.instance().isMini())
        	m_title_layout.setBackgroundResource(R.drawable.step_1_mini);
        else
        	m_title_layout.setBackgroundResource(R.drawable.step_1);
       	showDateTimeFragment(); 
	}
	     
	public void clickUpdateTab(){
		display_step = false;
        if (MainActivity.instance().isMini())
        	m_title_layout.setBackgroundResource(R.drawable.step_3_mini);
        else
        	m_title_layout.setBackgroundResource(R.drawable.step_4);
       	showUpdateFragment();    	
	}

	/**
	 * Only changes the banner and sets display_step; the content frame keeps whatever fragment was
	 * shown last.
	 */
	public void clickDisplayTab(){
		display_step = true;
        if (MainActivity.instance().isMini())
        	m_title_layout.setBackgroundResource(R.drawable.step_2_mini);
        else
        	m_title_layout.setBackgroundResource(R.drawable.step_3);
	}
    /**
     * commitAllowingStateLoss avoids an exception when the activity state has already been saved,
     * and executePendingTransactions applies the replace at once rather than on a later pass of
     * the main loop.
     */
    public void showUpdateFragment(){
    	fragment_index = UPDATE_FRAGMENT;
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, mfu, "UpdateFragment");
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	transaction.commitAllowingStateLoss();
    	getFragmentManager().executePendingTransactions();
    }    
    public void showNetworkFragment(){
    	fragment_index = NETWORK_FRAGMENT;
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, mfn,"NetworkFragment");
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	transaction.commitAllowingStateLoss();
    	getFragmentManager().executePendingTransactions();
    } 
    public void showDateTimeFragment(){
    	fragment_index = DATE_TIME_FRAGMENT;
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, mft,"DateTimeFragment");
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	transaction.commitAllowingStateLoss();
    	getFragmentManager().executePendingTransactions();
    }
    /**
     * Forwarded only while the date-time fragment is on screen; calls made while another step is
     * shown do nothing.
     */
    public void updateDateTime(){
    	Log.i(LOG_TAG,"updateDate");
    	if (mft != null && mft.isVisible()) {
    		mft.updateDateTime();
		}	
    }
    /**
     * Uses the step_2 banner in every mode; in mini mode initUI hides this tab.
     */
    public void clickNetworkTab(){
		display_step = false;
		m_title_layout.setBackgroundResource(R.drawable.step_2);
		showNetworkFragment();
	}	
    public void setEthernetConnected(boolean on){
    	if (mfn != null && mfn.isVisible()) {
    		mfn.setEthernetConnected(on);
		}
    } 

	/**
	 * Shows a dialog with no title and a transparent window background, then dismisses it right
	 * away, so it does not stay on screen.
	 */
	public void openTransparentDialog(){
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
		new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.transparent_dialog);
		dialog.show();
	    dialog.dismiss();
	    
	}  
	public void showNewVersion(String version){
    	if (mfu != null && mfu.isVisible()) {
    		// The version string fills the format argument of the new_firmware_available resource.
    		String str=getResources().getString(R.string.new_firmware_available,version);
    		mfu.showNewVersion(str);
		}
	}
	/**
	 * Like the other update forwarders, nothing happens unless the update fragment is visible.
	 */
	public void showNoUpdateFound(){
    	if (mfu != null && mfu.isVisible()) {
    		String title=getResources().getString(R.string.no_update_found);
    		String message=getResources().getString(R.string.up_to_date);
    		mfu.showUpToDate(title,message);
		}
	}
	/**
	 * Unlike the other show methods it also sets the banner, since the done step has no tab click
	 * of its own.
	 */
	public void showDoneFragment(){	
		display_step = false;
		fragment_index = DONE_FRAGMENT;
        if (MainActivity.instance().isMini())
        	m_title_layout.setBackgroundResource(R.drawable.step_done_mini);
        else
        	m_title_layout.setBackgroundResource(R.drawable.step_done);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.replace(R.id.content_frame, mdf,"DoneFragment");
    	transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    	transaction.commitAllowingStateLoss();
    	getFragmentManager().executePendingTransactions();
	}
	public void showCheckVersionFail(){
    	if (mfu != null && mfu.isVisible()) {
    		String str=getResources().getString(R.string.no_internet);
    		mfu.showCheckVersionFail(str);
		}	
	}
	  

}
