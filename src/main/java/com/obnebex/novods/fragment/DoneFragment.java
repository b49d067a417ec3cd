/*
 * Final page of the setup wizard. Creating its view records page index 4 on MainActivity as the
 * open wizard page. The back arrow returns to the update page, and the Done button clears the
 * open-on-boot flag and closes the hosting SetupWizardActivity.
 */
package com.obnebex.novods.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.SetupWizardActivity;

public class DoneFragment extends Fragment {
    final String LOG_TAG = "DoneFragment";
    private SetupWizardActivity mActivity;

    public DoneFragment() {
        // Required empty public constructor
    }

    public static DoneFragment newInstance() {
        DoneFragment fragment = new DoneFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes the fragment is only ever attached to a SetupWizardActivity; the
        // listeners below use this reference later.
        mActivity = (SetupWizardActivity) getActivity();
        MainActivity.instance().setIsOpenSetupWizard(true);
        MainActivity.instance().setOpenWizardFragmentIndex(4);
        View view = inflater.inflate(R.layout.done_fragment, container, false);
        ImageView previous_page = (ImageView) view.findViewById(R.id.previous_page);
        Button btn_done = (Button)view.findViewById(R.id.btn_done);
        previous_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickUpdateTab();
            }
        });

        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before finishing, so closing the wizard this way keeps it
                // from being opened again on boot.
                MainActivity.instance().setOpenWizardOnBoot(false);
                mActivity.finish();
            }
        });
        return view;
    }
}
