/*
 * Finds SMB hosts on the local network, lists them, and opens a connection dialog when the user
 * taps a host or the floating button. onCreate shows the static listHost cache if it has entries;
 * otherwise it starts ScanHostsAsyncTask from the device's local IP. The task's list result
 * arrives in processFinish, which sorts the hosts by last IP octet, refills listHost, and posts
 * FINISH_TO_FETCHING_HOST to the handler. The handler then copies the hosts into the adapter and
 * hides the progress bar. Connecting saves the host, user and password to SharedPreferences, runs
 * SmbServerManager.connect in the background, and opens the SMB browser only if the returned share
 * is readable.
 */
package com.synerex.cyrenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.SmbServerManager;
import com.synerex.cyrenex.utils.AsyncTask;
import com.bridalio.utils.CLog;
import com.synerex.cyrenex.utils.NetworkUtils;
import com.synerex.cyrenex.utils.ScanHostsAsyncTask;
import com.synerex.cyrenex.utils.SnackBarUtils;
import com.mxnplayer.android.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class HostActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ScanHostsAsyncTask.SanHostsDelegate{
    String tag = HostActivity.class.getSimpleName();
    /**
     * Names the private preferences file holding the last host, user and password used; the three
     * keys below are written in connectToSmbServerTask and read to prefill the dialog.
     */
    String SHARE_FILE = HostActivity.class.getName();
    String SHARE_HOST = "host";
    String SHARE_USER = "user";
    String SHARE_PASS = "pass";
    /**
     * This field is static, so it outlives any single activity instance for the life of the
     * process; a later visit to this screen reuses it and skips the scan.
     */
    static List<HostItem> listHost = null;//cache host list

    AdapterHost adapterHost;
    FloatingActionButton floatingActionButton;

    ScanHostsAsyncTask scanHostsAsyncTask;

    /**
     * The Handler is built with the activity, so the adapter refresh and view changes below run on
     * the thread that created the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            msg.getData();
            switch (msg.what) {
                case HandlerEvent.NEW_HOST:
                    updateHosts();
                    break;
                // The adapter is refreshed before the snackbar, so the device count shown is the
                // count the user sees.
                case HandlerEvent.FINISH_TO_FETCHING_HOST:
                    updateHosts();
                    findViewById(R.id.toolbar_progress_bar).setVisibility(View.GONE);
                    if (adapterHost.getCount() > 0) {

                        SnackBarUtils.show(HostActivity.this, adapterHost.getCount() + " devices");
                    } else {
                        SnackBarUtils.show(HostActivity.this, "Not found");
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CLog.i(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts);
        initNavigationAndToolbar();
        initUI();
        // Cache path: the list is shown at once and the spinner is hidden, since no scan will
        // report back.
        if (listHost != null && listHost.size() > 0) {
            updateHosts();
            findViewById(R.id.toolbar_progress_bar).setVisibility(View.GONE);
        } else
            startLoadHostTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running scan whenever the activity leaves the foreground.
        if (scanHostsAsyncTask != null) {
            scanHostsAsyncTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages keeps a late FINISH_TO_FETCHING_HOST message from touching the
        // views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initUI() {
        adapterHost = new AdapterHost(this, new ArrayList<HostItem>());
        ((ListView) findViewById(R.id.lv_hosts)).setAdapter(adapterHost);
        ((ListView) findViewById(R.id.lv_hosts)).setOnItemClickListener(this);
    }

    private void startLoadHostTask() {
        // Any earlier scan is cancelled before the field is replaced, so only the newest task is
        // tracked.
        if (scanHostsAsyncTask != null) {
            scanHostsAsyncTask.cancel(true);
        }
        scanHostsAsyncTask = new ScanHostsAsyncTask(this);
        scanHostsAsyncTask.execute(NetworkUtils.getLocalIpAddress(getApplicationContext()));
    }

    private void initNavigationAndToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null host means manual entry: the dialog is prefilled with the last saved
                // host, user and password.
                showSmbServerConnectionDialog(null);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
        // The tag is set in AdapterHost.getView, so this cast depends on every row coming from
        // that adapter.
        HostItem hostItem = (HostItem) view.getTag();
        showSmbServerConnectionDialog(hostItem);
    }

    private void showSmbServerConnectionDialog(final HostItem hostItem) {

        View _layout = View.inflate(this, R.layout.dialog_smb_connection, null);
        final View tilUser = _layout.findViewById(R.id.til_user);
        final View tilPass = _layout.findViewById(R.id.til_pass);
        final EditText etUser = (EditText) _layout.findViewById(R.id.et_user);
        final EditText etPass = (EditText) _layout.findViewById(R.id.et_pass);
        final EditText etHost = (EditText) _layout.findViewById(R.id.et_host);
        final CheckBox cbAsGuest = (CheckBox) _layout.findViewById(R.id.cb_as_guest);

        // Each getString returns null when nothing has been saved yet, which leaves the matching
        // field empty.
        String _host = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getString(SHARE_HOST, null);
        String _user = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getString(SHARE_USER, null);
        String _pass = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).getString(SHARE_PASS, null);


        if (hostItem != null) {
            ((EditText) _layout.findViewById(R.id.et_host)).setText(hostItem.ipAdrress);
            ((EditText) _layout.findViewById(R.id.et_host)).setSelection(hostItem.ipAdrress.length());

            if (hostItem.ipAdrress.equals(_host)) {
                if (_user != null) {
                    etUser.setText(_user);
                    etUser.setSelection(_user.length());
                }

                if (_pass != null) {
                    etPass.setText(_pass);
                    etPass.setSelection(_pass.length());
                }
            }

        } else {
            if (_host != null) {
                etHost.setText(_host);
                etHost.setSelection(_host.length());
            }
            if (_user != null) {
                etUser.setText(_user);
                etUser.setSelection(_user.length());
            }

            if (_pass != null) {
                etPass.setText(_pass);
                etPass.setSelection(_pass.length());
            }
        }

        // Checking guest only hides the credential fields; any text typed in them stays but is
        // ignored on Connect.
        cbAsGuest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    tilUser.setVisibility(View.GONE);
                    tilPass.setVisibility(View.GONE);
                } else {
                    tilUser.setVisibility(View.VISIBLE);
                    tilPass.setVisibility(View.VISIBLE);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (hostItem != null)
            builder.setTitle(hostItem.name);
        else
            builder.setTitle("Shared Server");
        builder.setView(_layout);
        builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String user = null;
                String pass = null;
                // Guest mode and empty fields both give null, so connect receives null rather than
                // an empty string.
                if (!cbAsGuest.isChecked()) {
                    if (etUser.getText().length() > 0)
                        user = etUser.getText().toString();
                    if (etPass.getText().length() > 0)
                        pass = etPass.getText().toString();
                }

                // The host is read from the text field, so an edited address replaces the tapped
                // host's IP.
                connectToSmbServerTask(etHost.getText().toString(), user, pass);
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void connectToSmbServerTask(final String host, final String user, final String password) {
        // The values are saved before the connection is tried, so they are kept even when it
        // fails. A null user or password, as in guest mode, removes that key, so the next dialog
        // shows the field empty.
        SharedPreferences.Editor editor = getSharedPreferences(SHARE_FILE, MODE_PRIVATE).edit();
        editor.putString(SHARE_HOST, host);
        editor.putString(SHARE_USER, user);
        editor.putString(SHARE_PASS, password);
        // commit() writes to disk synchronously before the task starts.
        editor.commit();
        AsyncTask asyncTask = new AsyncTask(this);
        asyncTask.setRunImmediately(true);
        asyncTask.configProcessDialog(ProgressDialog.STYLE_SPINNER, false, true, false, "Connecting");
        asyncTask.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
            @Override
            public void onComplete(int command, Activity controller, Object result) {
                try {
                    // Only a readable SmbFile counts as success; null from a failed connect, or
                    // any other object, shows the failure snackbar. canRead can throw
                    // SmbException, which is why it is caught below.
                    if (result != null && result instanceof SmbFile && ((SmbFile) result).canRead())
                        ActivityController.getInstant().openSmbFileActivity(HostActivity.this, (SmbFile) result);
                    else
                        SnackBarUtils.show(HostActivity.this, "Failed to connect");
                } catch (SmbException e) {
                    e.printStackTrace();
                    SnackBarUtils.show(HostActivity.this, "Failed to connect");
                }
            }
        });
        asyncTask.start(null, new AsyncTask.ITask() {
            @Override
            public Object executeTask(Object input) {
                SmbFile result = null;
                try {
                    // An IOException is only printed, so result stays null and onComplete reports
                    // the failure.
                    result = SmbServerManager.getInstant().connect(host, user, password);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }
        });

    }

    @Override
    public void processFinish(List<Map<String, String>> output) {
        CLog.i(tag, "processFinish=" + output.toString());
        Collections.sort(output, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> stringStringMap, Map<String, String> t1) {
                try {
                    int first = Integer.parseInt(stringStringMap.get("IP").substring(stringStringMap.get("IP").lastIndexOf(".") + 1, stringStringMap.get("IP").length()));
                    int second = Integer.parseInt(t1.get("IP").substring(t1.get("IP").lastIndexOf(".") + 1, t1.get("IP").length()));
                    return first - second;
                } catch (Exception e) {
                    return 1;
                }
            }
        });
        // The shared list is reused when it already exists, so earlier scan results are replaced
        // rather than added to.
        if (listHost != null)
            listHost.clear();
        else
            listHost = new ArrayList<HostItem>();
        for (Map<String, String> map : output) {
            // Each scan result map supplies the name, IP and MAC under the keys "HOST", "IP" and
            // "MAC".
            listHost.add(new HostItem(map.get("HOST"), map.get("IP"), map.get("MAC")));
        }

        // The adapter is not touched here; the handler does the UI update.
        handler.sendEmptyMessage(HandlerEvent.FINISH_TO_FETCHING_HOST);

    }

    @Override
    public void processFinish(int output) {
        CLog.i(tag, "processFinish=" + output);
    }

    @Override
    public void processFinish(String output) {
        CLog.i(tag, "processFinish=" + output);
    }

    @Override
    public void processDone() {
    }

    /**
     * The spinner is hidden because no result will arrive for a cancelled scan.
     */
    @Override
    public void onScanHostsCancel() {
        findViewById(R.id.toolbar_progress_bar).setVisibility(View.GONE);
    }

    /**
     * A plain value holder; it implements Serializable.
     */
    public static class HostItem implements Serializable{
        public String name;
        public String ipAdrress;
        public String macAdrress;

        public HostItem(String name, String ipAdrress, String macAdrress) {
            this.name = name;
            this.ipAdrress = ipAdrress;
            this.macAdrress = macAdrress;
        }
    }


    /**
     * As in the file list, the base class gets resource 0 because getView inflates row_host itself
     * and tags each row with its HostItem.
     */
    private class AdapterHost extends ArrayAdapter {
        public AdapterHost(Context context, List objects) {
            super(context, 0, objects);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.row_host, null);
            }
            HostItem hostItem = (HostItem) getItem(position);
            convertView.setTag(hostItem);
            ((TextView) convertView.findViewById(R.id.tv_host_name)).setText(hostItem.name);
            ((TextView) convertView.findViewById(R.id.tv_ip)).setText(hostItem.ipAdrress);
            return convertView;
        }
    }

    /**
     * When the cache is null or empty, the adapter keeps whatever rows it already shows.
     */
    private void updateHosts() {
        if (listHost != null && listHost.size() > 0) {
            adapterHost.clear();
            adapterHost.addAll(listHost);
            adapterHost.notifyDataSetChanged();
        }
    }

    /**
     * Message codes for the handler; processFinish sends FINISH_TO_FETCHING_HOST.
     */
    class HandlerEvent {
        public static final int NEW_HOST = 0;
        public static final int FINISH_TO_FETCHING_HOST = 1;
    }
}
