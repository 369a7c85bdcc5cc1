/*
 * Shows the left drawer menu and routes every entry's click to the host activity. Once the
 * activity exists, initUI wires the entries, but only when the host is a BrowserActivityV2; under
 * any other host the entries get no listeners. The host tells the entries apart by view id, so
 * these ids must match the ones it handles.
 */
package com.synerex.cyrenex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synerex.cyrenex.activity.BrowserActivityV2;
import com.mxnplayer.android.R;

public class LeftMenuFragment extends Fragment {

    public void updateStateView() {
        if (isVisible()) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_left_drawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
        updateStateView();
    }

    private void initUI() {
        // The cast below throws ClassCastException unless the activity also implements
        // View.OnClickListener; a single listener instance serves all fourteen entries.
        if (getActivity() instanceof BrowserActivityV2) {
            View.OnClickListener onClickListener = (View.OnClickListener) getActivity();
            getView().findViewById(R.id.tv_open_magnet).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_settings).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_enter_code).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_buy_code).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_contact_us).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_more_app).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_about).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_share_app).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_rate_us).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_history).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_wifi_transfer).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_favourite).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_shared_server).setOnClickListener(onClickListener);
            getView().findViewById(R.id.tv_phone_memory).setOnClickListener(onClickListener);
        }
    }
}
