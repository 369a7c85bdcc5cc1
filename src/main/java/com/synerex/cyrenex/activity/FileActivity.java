/*
 * Lists one directory, passed in the "File" intent extra, showing its non-hidden subdirectories
 * and the files whose names end in a supported video extension. onCreate builds the toolbar and an
 * empty adapter, then updateUI fills that adapter from the directory, with files ahead of folders.
 * Tapping a row reads the File stored as the row view's tag. A directory goes to
 * ActivityController.openFileActivity and a file goes to playVideo. If the extra is missing, or
 * nothing in the directory passes the filter, a toast is shown and the activity finishes.
 */
package com.synerex.cyrenex.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Holds the current listing; each row view carries its File as a tag, which onItemClick reads
     * back.
     */
    AdapterFile adapterFile;
    File file;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        // With no extra the method returns straight after finish(), so none of the setup below
        // runs against a null directory.
        file = (File) getIntent().getSerializableExtra("File");
        if(file==null) {
            Toast.show(getApplicationContext(), "No File", 0);
            finish();
            return;
        }

        // initUI must come before updateUI, because updateUI clears and refills adapterFile, which
        // initUI creates.
        initNavigationAndToolbar();
        initUI();
        updateUI();

    }
    private void initNavigationAndToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private void updateUI() {
        getSupportActionBar().setTitle(file.getName());
        // listFiles returns null when the path is not a readable directory; the check below treats
        // that the same as an empty result.
        File[] arrayFile = file.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                boolean retval = false;
                if (!pathname.isHidden()) {
                    if (pathname.isDirectory()) {
                        retval = true;
                    } else {
                        for (String extensionString : VideoManager.supportedVideoFomat) {
                            // Only the file name is upper-cased, so a match needs an extension
                            // string written in upper case; for example "clip.mkv" is compared as
                            // "CLIP.MKV".
                            if (pathname.getName().toUpperCase().endsWith(extensionString)) {
                                return true;
                            }
                        }
                    }
                }
                return retval;
            }
        });
        if (arrayFile != null && arrayFile.length != 0) {
            // Arrays.sort on objects is stable, and this comparator only separates the two kinds,
            // so each group keeps the order listFiles gave; for example [dirA, b.mp4, dirC, d.mkv]
            // becomes [b.mp4, d.mkv, dirA, dirC].
            Arrays.sort(arrayFile, new Comparator<File>() {
                @Override
                public int compare(File file, File t1) {
                    // directories after files; entries of the same kind are equal
                    if (file.isDirectory() == t1.isDirectory()) {
                        return 0;
                    }
                    return file.isDirectory() ? 1 : -1;
                }
            });
            adapterFile.clear();
            adapterFile.addAll(arrayFile);
            adapterFile.notifyDataSetChanged();
        } else {
            // Both a null and an empty listing end here, so the user is returned to the previous
            // screen instead of seeing an empty list.
            Toast.show(getApplicationContext(), "Video not found in there", 0);
            finish();
        }

    }

    private void initUI() {
        adapterFile = new AdapterFile(this, new ArrayList<File>());
        ((ListView) findViewById(R.id.lv_files)).setAdapter(adapterFile);
        ((ListView) findViewById(R.id.lv_files)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        // The tag is set in AdapterFile.getView, so this cast depends on every row coming from
        // that adapter.
        File _file = (File) view.getTag();

        if (_file.isDirectory()) {
            // Because of the filter above, any entry that is not a directory already has a
            // supported video extension.
            ActivityController.getInstant().openFileActivity(this, _file);
        } else {
            ActivityController.getInstant().playVideo(this, _file);
        }
    }
    /**
     * The base class gets layout resource 0 because getView below inflates row_file itself and
     * never uses the base layout.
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
            // Recycled rows still show the previous entry, so the icon, name and tag are all reset
            // on every call.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.row_file, null);
            }
            File file = (File) getItem(position);
            convertView.setTag(file);
            if (file.isDirectory())
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_folder);
            else {
                ((ImageView) convertView.findViewById(R.id.iv_thumb)).setImageResource(R.drawable.ic_movie);
            }
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(file.getName());
            return convertView;
        }
    }
}
