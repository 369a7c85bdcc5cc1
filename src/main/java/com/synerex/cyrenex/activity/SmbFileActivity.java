/*
 * Browses one folder of an SMB share and starts playback of its video files. On a fresh start the
 * folder comes from the static rootSmbFile. After recreation it comes from the path saved in
 * onSaveInstanceState, rebuilt with SmbServerManager's default auth. The listing runs on a
 * background thread, and the title and rows are posted back to the UI thread. Tapping a folder
 * opens another instance of this screen for that folder. Tapping a file hands it to the Streamer
 * on a worker thread and then plays it from a localhost URL on Streamer.PORT.
 */
package com.synerex.cyrenex.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.SmbServerManager;
import com.synerex.cyrenex.controller.VideoManager;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;
import com.test.smbstreamer.nanohttp.Streamer;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

public class SmbFileActivity extends BaseActivity implements AdapterView.OnItemClickListener{
    String tag = SmbFileActivity.class.getSimpleName();
    /**
     * Folder this screen lists; its path is what onSaveInstanceState stores under "smb_path".
     */
    SmbFile smbFile;
    AdapterFile adapterFile;
    /**
     * Static hand-off read only on a fresh start; after recreation the saved path is used instead.
     */
    public static SmbFile rootSmbFile;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smb_file);
        initNavigationAndToolbar();
        initUI();
        if (savedInstanceState == null) {
            smbFile = rootSmbFile;
        } else {
            CLog.i(tag, "Restore Activity");
            try {
                // A malformed saved path leaves smbFile null, so the check below shows a toast and
                // finishes the activity.
                smbFile = new SmbFile(savedInstanceState.getString("smb_path"), SmbServerManager.getInstant().defaultAuth);
            } catch (MalformedURLException e) {
                e.printStackTrace();

            }

        }
        if (smbFile == null) {
            Toast.show(getApplicationContext()," Failed to open the smb dictionary",0);
            finish();
        }else {
            // The listing reaches the server, so updateUI runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateUI();
                    } catch (final SmbException e) {
                        // An SmbException while listing leaves the list empty and is shown.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.show(getApplicationContext(), "Failed to list the folder: " + e.getMessage(), 0);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        CLog.i(tag, "onSaveInstanceState");
        // The saved path is what the restore branch of onCreate turns back into an SmbFile.
        outState.putString("smb_path", smbFile.getPath());
        super.onSaveInstanceState(outState);
    }

    /**
     * SMB folder names end in a slash, so "Movies/" becomes "Movies"; file names pass through
     * unchanged.
     */
    private String processNameOfSmbFolder(String name) {
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name;
    }

    /**
     * Runs off the UI thread: the listing is done here, and the views are set on the UI thread.
     */
    private void updateUI() throws SmbException {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setTitle(processNameOfSmbFolder(smbFile.getName()));
            }
        });
        //keep visible folders and supported video files
        final SmbFile[] arraySmbFile = smbFile.listFiles(new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile smbFile) throws SmbException {
                if (!smbFile.isHidden()) {
                    if (smbFile.isDirectory()) {
                        return true;
                    } else {
                        for (String ext : VideoManager.supportedVideoFomat) {
                            if (smbFile.getName().toUpperCase().endsWith(ext)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty listing closes the screen rather than showing an empty list.
                if (arraySmbFile == null || arraySmbFile.length == 0) {
                    Toast.show(getApplicationContext(), "Video not found in there", 0);
                    finish();
                } else {
                    // Clearing first means a listing replaces the rows instead of appending to
                    // them.
                    adapterFile.clear();
                    adapterFile.addAll(arraySmbFile);
                }
            }
        });
    }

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

    private void initUI() {
        adapterFile = new AdapterFile(this, new ArrayList<SmbFile>());
        ((ListView) findViewById(R.id.lv_files)).setAdapter(adapterFile);
        ((ListView) findViewById(R.id.lv_files)).setOnItemClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tag is the SmbFile set in getView.
        final SmbFile _file = (SmbFile) view.getTag();
        try {
            // isDirectory can throw SmbException; the catch below then drops the tap, leaving only
            // a stack trace.
            if (_file.isDirectory()) {
                //start new activity
                ActivityController.getInstant().openSmbFileActivity(this, _file);
            } else {
                //process Video
                //stream the file through the local smb streamer
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The stream source is set on the worker thread, and playVideo is only
                        // posted to the UI thread after this call returns.
                        Streamer.getInstance().setStreamSrc(_file, null);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityController.getInstant().playVideo(SmbFileActivity.this,"http://127.0.0.1:" + Streamer.PORT + Uri.fromFile(new File(Uri.parse(_file.getPath()).getPath())).getEncodedPath(),1);


                            }
                        });
                    }
                }).start();

            }

        } catch (SmbException e) {
            e.printStackTrace();
        }


    }

    /**
     * Resource id 0 is passed because getView inflates row_file itself.
     */
    private class AdapterFile extends ArrayAdapter {

        public AdapterFile(Context context, List objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.row_file, null);

            }
            SmbFile item = (SmbFile) getItem(position);
            // The tag lets onItemClick get back the SmbFile for the tapped row.
            convertView.setTag(item);
            // Starts false, so a row whose isDirectory check throws shows the movie icon.
            boolean bIsDis = false;
            try {
                bIsDis = item.isDirectory();
            } catch (SmbException e) {
                e.printStackTrace();
            }
            if (bIsDis) {
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_folder);
            } else {
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_movie);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(processNameOfSmbFolder(item.getName()));
            return convertView;
        }
    }
}
