/*
 * Runs a screen with an on/off switch that starts or stops a background ConnectionAcceptor, which
 * reports back through the delegate callbacks this activity implements. Turning the switch on
 * first makes sure a WifiTransfer folder exists on external storage. It then creates the acceptor,
 * makes this activity its delegate and runs it on a new thread. Callbacks arrive off the UI
 * thread, so each one posts its UI work through runOnUiThread to update the status text, the IP
 * row and the switch. A finished upload is read into a VideoItem and added to VideoManager. The
 * acceptor field is the shared state: null means nothing is running.
 */
package com.synerex.cyrenex.wifitransfer;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.synerex.cyrenex.activity.BaseActivity;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.VideoItem;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.FFmpegMediaMetadataRetrieverUtils;
import com.mxnplayer.android.R;

import java.io.File;

public class WifiTransferActivity extends BaseActivity implements SingleConnection.WifiTransferDelegate ,CompoundButton.OnCheckedChangeListener,View.OnClickListener{


    /**
     * Log tag for CLog, holding the fully qualified class name.
     */
    String tag = WifiTransferActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_wifi_transfer );


        initNavigationAndToolbar();

        // The IP row stays hidden until onConnectionDone reports success and updateControl(true)
        // shows it.
        findViewById( R.id.ll_ip ).setVisibility( View.GONE );
        ((Switch) findViewById( R.id.s_on_off )).setOnCheckedChangeListener( this );

    }





    /**
     * The toolbar's back arrow closes this activity with finish().
     */
    private void initNavigationAndToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Returns true only if external storage is mounted and WifiTransfer ends up as a directory. A
     * regular file with that name fails the isDirectory check, so mkdir is tried, fails and false
     * is returned.
     */
    private boolean makeWifiTransferDir() {
        boolean ret = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File folder = new File( Environment.getExternalStorageDirectory(), "WifiTransfer" );
            if (!folder.exists() || !folder.isDirectory()) {
                ret = folder.mkdir();
            } else {
                ret = true;
            }
        }
        return ret ;
    }

    Context getAppContext() {
        return getApplicationContext();
    }


    /**
     * Posts the toast to the UI thread so acceptor callbacks can call this from any thread.
     */
    void makeToast(final String s, final boolean displayForLongTime) {
        final Context context = getApplicationContext();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast;
                if (displayForLongTime) {
                    toast = Toast.makeText(context, s, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }

    /**
     * Running server, or null when stopped. Set when the switch turns on and cleared when it turns
     * off, including when updateControl(false) unchecks it.
     */
    ConnectionAcceptor acceptor;
    @Override
    protected void onDestroy() {
        // Stops the acceptor so its thread does not outlive the screen.
        super.onDestroy();
        if( acceptor != null ){
            acceptor.stop();
        }
    }

    public boolean isPasswordRequired() {

        return false;
    }

    @Override
    public void uploadComplete(final File file, final String errorMes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( ! file.exists() ) {
                    makeToast( "File transfer error", false);
                } else if (errorMes != null) {
                    makeToast(errorMes, false);
                } else {
                    // Only a non-null parsed item is registered with VideoManager.
                    VideoItem videoItem = VideoItem.loadInfoFromFile(getApplicationContext(),file, FFmpegMediaMetadataRetrieverUtils.sharedInstant() );
                    if( videoItem != null ){
                        VideoManager.getInstant().addVideo(videoItem);
                    }
                    if( ! isFinishing() ) {

                    }
                }

                ((TextView)findViewById(R.id.tv_status)).setText(R.string.wifi_transfer_text);
            }
        });
    }

    @Override
    public void onConnectionDone(final String errorMes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( ! isFinishing() ) {
                    if( errorMes != null ){
                        // Unchecking a checked switch fires onCheckedChanged(false), which stops
                        // the acceptor and nulls it.
                        updateControl( false );
                        makeToast( errorMes, false );
                        ((TextView)findViewById(R.id.tv_status)).setText(R.string.wifi_transfer_text);
                    }else{
                        // If the switch is already checked, setChecked(true) fires no listener, so
                        // no second acceptor is started.
                        updateControl( true );
                    }

                }
            }
        });
    }

    @Override
    public void updateIpAddress(final String ip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( ! isFinishing() ){
                    ((TextView)findViewById(R.id.tv_ip)).setText( ip );
                }
            }
        });
    }


    @Override
    public void onConnectionFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if( ! isFinishing() ) {
                    updateControl( false );
                    ((TextView)findViewById(R.id.tv_status)).setText(R.string.wifi_transfer_text);

                }
            }
        });
    }

    @Override
    public void updateStatus(final String mes) {
        // Null messages are dropped before posting. Unlike the other callbacks, there is no
        // isFinishing check here.
        if( mes != null ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.tv_status)).setText( mes );
                }
            });
        }
    }

    /**
     * Keeps the switch, its label, screen wake and IP row in one state. setChecked may re-enter
     * onCheckedChanged.
     */
    private void updateControl(boolean on) {

        TextView tvOnOff = (TextView) findViewById( R.id.tv_on_off );
        Switch sOnOff = (Switch) findViewById( R.id.s_on_off );

        if( on ){
            tvOnOff.setText( "Tap to Disable" );
            sOnOff.setChecked( true );
            sOnOff.setKeepScreenOn( true );
            findViewById(R.id.ll_ip).setVisibility( View.VISIBLE );
        }else{
            tvOnOff.setText( "Tap to Enable" );
            sOnOff.setChecked( false );
            sOnOff.setKeepScreenOn( false );
            findViewById( R.id.ll_ip).setVisibility( View.GONE );
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A repeated on with an existing acceptor does nothing. If the folder cannot be made,
        // updateControl(false) re-enters here with false while the acceptor is still null, so
        // nothing is stopped.
        CLog.i(tag, "onCheckedChanged: " + isChecked );
        if( isChecked ) {
            if( acceptor == null ) {
                if (makeWifiTransferDir()) {
                    acceptor = new ConnectionAcceptor(this);
                    // The delegate is set before the thread starts, so the acceptor's first
                    // callbacks reach this activity.
                    acceptor.delegate = this;
                    new Thread(acceptor).start();
                }else{
                    makeToast("Failed to start. Sdcard could invalid", false );
                    updateControl( false );
                }
            }
        }else{
            if( acceptor != null ) {
                acceptor.stop();
                acceptor = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ){
        }
    }
}
