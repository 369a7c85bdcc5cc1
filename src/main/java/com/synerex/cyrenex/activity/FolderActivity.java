package com.synerex.cyrenex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mxnplayer.android.R;
import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.VideoManager;
import com.synerex.cyrenex.core.FolderItem;
import com.synerex.cyrenex.utils.ImageUtil;

/**
 * Every folder that holds known videos; tapping one opens its videos.
 */
public class FolderActivity extends BaseActivity {
    ArrayAdapter<FolderItem> adapterFolder;
    // Rebuilds the list on "UPDATE_VIDEO", as VideosActivity does, so counts follow a delete.
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapterFolder.clear();
            adapterFolder.addAll(VideoManager.getInstant().getAllOfVideoFolder(FolderActivity.this));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Folders");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ListView lvFolder = (ListView) findViewById(R.id.lv_folder);
        lvFolder.setEmptyView(findViewById(android.R.id.empty));
        adapterFolder = new ArrayAdapter<FolderItem>(this, 0, VideoManager.getInstant().getAllOfVideoFolder(this)) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(getContext(), R.layout.row_folder_vertical, null);
                }
                FolderItem item = getItem(position);
                ImageUtil.getInstant().loadImage(item.getThumbPath(), (ImageView) convertView.findViewById(R.id.iv_thumb), 0);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getFolderName());
                ((TextView) convertView.findViewById(R.id.tv_total_video)).setText(item.getTotalVideo() + " videos");
                return convertView;
            }
        };
        lvFolder.setAdapter(adapterFolder);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("UPDATE_VIDEO"));
        lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityController.getInstant().showVideoOfFolder(FolderActivity.this, (FolderItem) lvFolder.getItemAtPosition(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
