/*
 * Collects a full-license request in a dialog and passes it to the hosting MainActivity. onCreate
 * looks up the form fields and shows the first region as the default. It then wires three clicks:
 * the region label opens the drop-down built by showRegionList, submit checks the fields and
 * forwards them, and cancel dismisses the dialog. The popup and the submit handler share the
 * chosen region only through mRegionPosition, an index into the popup's list order.
 */
package com.obnebex.novoUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;

import java.util.ArrayList;

public class RequestFullLicenseDialog extends Dialog {

	private final RequestFullLicenseDialog m_thisObj;
	private final MainActivity mActivity;
	private TextView m_text_region;
	private FrameLayout m_frame_region;
	/**
	 * Index of the chosen region in showRegionList's order (0 usa, 1 europe, 2 asia, 3 others). It
	 * starts at 0 to match the label set in onCreate.
	 */
	private int mRegionPosition = 0;
	
	public RequestFullLicenseDialog(Context context) {
		super(context);
		// The cast means the dialog may only be built from a MainActivity; any other Context
		// throws ClassCastException here.
		mActivity = (MainActivity) context;
		
		m_thisObj = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_request_full_license);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		final EditText edit_first_name = (EditText) findViewById(R.id.edit_first_name);
		final EditText edit_last_name = (EditText) findViewById(R.id.edit_last_name);
		final EditText edit_email = (EditText) findViewById(R.id.edit_email);
		final EditText edit_company = (EditText) findViewById(R.id.edit_company);
		final EditText edit_phone_number = (EditText) findViewById(R.id.edit_phone_number);
		m_text_region = (TextView) findViewById(R.id.text_region);
		m_frame_region = (FrameLayout) findViewById(R.id.frame_region);
		final EditText edit_subscription_count = (EditText) findViewById(R.id.edit_subscription_count);
		TextView text_submit = (TextView) findViewById(R.id.text_submit);
		TextView text_cancel = (TextView) findViewById(R.id.text_cancel);
		
		// This label matches the default mRegionPosition of 0, which is the first entry the popup
		// lists.
		m_text_region.setText(mActivity.getResources().getString(R.string.usa));
		m_text_region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegionList();
			}
		});
		
		text_submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String first_name = edit_first_name.getText().toString();
				String last_name = edit_last_name.getText().toString();
				String email = edit_email.getText().toString();
				String company = edit_company.getText().toString();
				String phone_number = edit_phone_number.getText().toString();
				String count_string = edit_subscription_count.getText().toString();
				
				try {
					// Company is the only optional field. Every other field must be non-empty;
					// otherwise a toast asks the user to fill them and the dialog stays open.
					if (first_name.length() > 0 && last_name.length() > 0 && email.length() > 0 && phone_number.length() > 0 && count_string.length() > 0) {
						// A count that does not parse as an int, such as "12a" or a value beyond
						// Integer.MAX_VALUE, throws here and is caught below. Nothing is then
						// submitted and the dialog stays open without a message.
						int count = Integer.parseInt(count_string);
						mActivity.submitFullLicense(first_name, last_name, email, phone_number, company, mRegionPosition, count);
						m_thisObj.dismiss();
					} else {
						Toast.makeText(mActivity, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
					}
				} catch (NumberFormatException e) {
				}
			}
		});
		text_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_thisObj.dismiss();
			}
		});
	}
	
	/**
	 * Builds the region list afresh on every call and shows it in a popup dropped below the region
	 * frame. Picking an item records its position, updates the label and closes the popup.
	 */
	private void showRegionList() {
		LayoutInflater inflater = getLayoutInflater();
		View region_view = inflater.inflate(R.layout.region, null);
		ListView region_list = (ListView) region_view.findViewById(R.id.region_list);
		final ArrayList<String> regions = new ArrayList<String>();
		regions.add(mActivity.getResources().getString(R.string.usa));
		regions.add(mActivity.getResources().getString(R.string.europe));
		regions.add(mActivity.getResources().getString(R.string.asia));
		regions.add(mActivity.getResources().getString(R.string.others));
		ArrayAdapter<String> list_adapter = new ArrayAdapter<String>(mActivity, R.layout.region_item_text, regions);
        region_list.setAdapter(list_adapter);
		final PopupWindow window = new PopupWindow(region_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Outside-touchable plus focusable lets a tap outside the popup or the back key close it
		// without changing the region.
		window.setOutsideTouchable(true);
		window.setFocusable(true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.showAsDropDown(m_frame_region, 0, 0, Gravity.LEFT);
		
		region_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				// Submit sends this list position, so the order of the regions.add calls above
				// defines what each index means.
				mRegionPosition = position;
				m_text_region.setText(regions.get(position));
				window.dismiss();
			}
		});
	}
}
