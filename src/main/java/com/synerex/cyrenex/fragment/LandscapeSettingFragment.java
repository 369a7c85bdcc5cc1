/*
 * Fragment that only inflates the landscape settings layout, without attaching it, since the
 * fragment manager adds the view itself.
 */
package com.synerex.cyrenex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mxnplayer.android.R;

public class LandscapeSettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landscape_setting, container, false);
    }

}
