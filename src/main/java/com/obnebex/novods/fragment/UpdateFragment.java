/*
 * Update-check page of the setup wizard, recorded as page index 3. Creating the view asks
 * MainActivity to check the server version. The three show methods are public so that the result
 * can be shown by switching which texts and buttons are visible. The Update button starts
 * MainActivity's upgrade, and Retry runs the version check again.
 */
package com.obnebex.novods.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnebex.novods.MainActivity;
import com.obnebex.novods.R;
import com.obnebex.novods.SetupWizardActivity;

public class UpdateFragment extends Fragment {
    private SetupWizardActivity mActivity;
    private TextView m_update_title_text, m_update_content_text;
    private Button m_btn_retry, m_btn_update;

    public static UpdateFragment newInstance() {
        return new UpdateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = (SetupWizardActivity) getActivity();
        MainActivity.instance().setIsOpenSetupWizard(true);
        // Index 3 follows the display page and comes before the done page (index 4), matching the
        // previous and next arrows below.
        MainActivity.instance().setOpenWizardFragmentIndex(3);
        View view = inflater.inflate(R.layout.update_fragment, container, false);
        m_update_title_text = (TextView) view.findViewById(R.id.update_title_text);
        m_update_content_text = (TextView) view.findViewById(R.id.update_content_text);
        m_btn_update = (Button) view.findViewById(R.id.btn_update);
        m_btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance().clickUpgrade();
            }
        });

        m_btn_retry = (Button) view.findViewById(R.id.btn_retry);
        m_btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.instance().checkServerVersion();
            }
        });

        ImageView previous_page = (ImageView) view.findViewById(R.id.previous_page);
        ImageView next_page = (ImageView) view.findViewById(R.id.next_page);
        previous_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.clickDisplayTab();
            }
        });
        next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showDoneFragment();
            }
        });
        // The version check is started only after every view field is bound, so a show method
        // called for the result finds its views set.
        MainActivity.instance().setIsOpenSetupWizard(true);
        MainActivity.instance().checkServerVersion();
        return view;
    }

    /**
     * New-version state: the version string goes into the content text, the title is hidden but
     * keeps its space, and only the Update button is offered.
     */
    public void showNewVersion(String version) {
        m_update_content_text.setText(version);
        m_update_content_text.setVisibility(View.VISIBLE);
        m_update_title_text.setVisibility(View.INVISIBLE);
        m_btn_update.setVisibility(View.VISIBLE);
        m_btn_retry.setVisibility(View.GONE);
    }

    /**
     * Up-to-date state: both texts are shown. The Update button is INVISIBLE, so it still takes
     * layout space, while Retry is GONE and takes none.
     */
    public void showUpToDate(String title, String content) {
        m_update_title_text.setText(title);
        m_update_content_text.setText(content);
        m_update_title_text.setVisibility(View.VISIBLE);
        m_update_content_text.setVisibility(View.VISIBLE);
        m_btn_update.setVisibility(View.INVISIBLE);
        m_btn_retry.setVisibility(View.GONE);
    }

    /**
     * Failure state: the message goes into the title text, the content is hidden, and Retry is the
     * only action, so pressing it calls checkServerVersion again.
     */
    public void showCheckVersionFail(String content) {
        m_update_title_text.setText(content);
        m_update_title_text.setVisibility(View.VISIBLE);
        m_update_content_text.setVisibility(View.INVISIBLE);
        m_btn_retry.setVisibility(View.VISIBLE);
        m_btn_update.setVisibility(View.GONE);
    }
}
