/*
 * Lists storage locations and opens a file browser on the one tapped. onCreate builds the empty
 * adapter in initUI before updateUI fills it, and that order matters because updateUI writes into
 * adapterSdcard. Entries come first from the mounts SdcardUtils reports, each with its capacity as
 * text. Then come the existing, visible directories in SdcardUtils.arrayStorage, each with size
 * "Unknow". Each row keeps its SdcardItem as the view tag, and the click handler opens a File
 * built from that item's name.
 */
package com.synerex.cyrenex.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.utils.SdcardUtils;
import com.synerex.cyrenex.utils.StringUtils;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SdcardActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Created empty in initUI and refilled by updateUI through clear, addAll and
     * notifyDataSetChanged.
     */
    AdapterSdcard adapterSdcard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdcard);
        initNavigationAndToolbar();
        initUI();
        updateUI();
    }

    private void initNavigationAndToolbar(){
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

    private void updateUI(){
        HashSet<String> setSdcard = SdcardUtils.getExternalMounts();

        // When no mount is reported the activity finishes here, so the arrayStorage directories
        // are never listed in that case.
        if(setSdcard == null ||setSdcard.isEmpty()){
            Toast.show(getApplicationContext(),"No Sdcard",0);
            finish();
            return;
        }
        ArrayList<SdcardItem> _listSdcard = new ArrayList<>();
        //get size each sdcard
        for(String path : setSdcard){
            double dSize = SdcardUtils.getEntireCapabilitySdcard(path);
            // Mounts whose capacity comes back zero or negative are left out of the list.
            if(dSize > 0.f) {
                // The cast drops any fraction of a byte before the size is formatted as text.
                String sSize = StringUtils.byteToSizeStr((long) dSize);
                _listSdcard.add(new SdcardItem(path, sSize));
            }
        }
        for(String sPath : SdcardUtils.arrayStorage){
            File fDic = new File(sPath);
            // These paths are not compared with the mounts added above, so one path can show up in
            // both groups.
            if(fDic.exists() && fDic.isDirectory() && !fDic.isHidden()){
                _listSdcard.add(new SdcardItem(sPath,"Unknow"));
            }


        }
        // Clearing first means the rows are replaced rather than appended to.
        adapterSdcard.clear();
        adapterSdcard.addAll(_listSdcard);
        adapterSdcard.notifyDataSetChanged();
    }

    private void initUI(){
        adapterSdcard = new AdapterSdcard(this,new ArrayList<SdcardItem>());
        ((ListView)findViewById(R.id.lv_sdcard)).setAdapter(adapterSdcard);
        ((ListView)findViewById(R.id.lv_sdcard)).setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tag is the SdcardItem set in getView, and its name is the path handed on as a File.
        ActivityController.getInstant().openFileActivity(this,new File(((SdcardItem) view.getTag()).name));
    }

    //Support Model
    public static class SdcardItem implements Serializable{
        /**
         * Full path of the storage root; it is both the row label and the path opened on click.
         */
        public String name;
        public String size;

        public SdcardItem(String name,String size){
            this.name = name;
            this.size = size;
        }

    }

    /**
     * Resource id 0 is passed because getView inflates row_sdcard itself.
     */
    private class AdapterSdcard extends ArrayAdapter{

        public AdapterSdcard(Context context, List objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView ==null){
                convertView = View.inflate(getContext(), R.layout.row_sdcard,null);

            }
            SdcardItem item = (SdcardItem) getItem(position);
            // Set on every bind, so a recycled row always carries the item it now shows.
            convertView.setTag(item);
            ((TextView)convertView.findViewById(R.id.tv_sdcard_name)).setText(item.name);
            ((TextView)convertView.findViewById(R.id.tv_size)).setText(item.size);
            return convertView;
        }
    }
}
