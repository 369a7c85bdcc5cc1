/*
 * Shows the URL history from URLHistoryController as a numbered list. A tap opens a menu to play
 * the entry, delete it, or copy it into the favourites. Delete removes the entry through the
 * history controller and then through the adapter. Adding to favourites prefills title and URL
 * from the history entry and passes a new URLItem, built from the edited text, to
 * URLFavouriteController.addItem.
 */
package com.synerex.cyrenex.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synerex.cyrenex.controller.ActivityController;
import com.synerex.cyrenex.controller.URLFavouriteController;
import com.synerex.cyrenex.controller.URLHistoryController;
import com.synerex.cyrenex.utils.Toast;
import com.mxnplayer.android.R;

import java.util.List;

public class URLHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Built over the list getItems returns; delete goes through it to refresh the rows.
     */
    HistoryAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initNavigationAndToolbar();
        initUI();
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
        // The resource -1 is never used for inflation, since getView inflates row_history itself.
        historyAdapter = new HistoryAdapter(this, -1, URLHistoryController.sharedInstant().getItems());
        ((ListView) findViewById(R.id.lv_history)).setAdapter(historyAdapter);
        ((ListView) findViewById(R.id.lv_history)).setOnItemClickListener(this);
        ((ListView) findViewById(R.id.lv_history)).setEmptyView(findViewById(android.R.id.empty));
    }

    private void updateUI() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tag is the URLItem set in getView for the tapped row.
        final URLHistoryController.URLItem item = (URLHistoryController.URLItem) view.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The switch cases below follow this array order: 0 plays, 1 deletes, 2 adds to the
        // favourites. Reordering the labels means reordering the cases too.
        builder.setItems(new CharSequence[]{"Play", "Delete", "Add to Favourites"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0: {
                        //PLAY
                        ActivityController.getInstant().playVideo(URLHistoryActivity.this, item.url, 2);
                        break;
                    }
                    case 1: {
                        //Delete
                        URLHistoryController.sharedInstant().removeItem(getApplicationContext(), item);
                        // The controller entry goes first, then the adapter entry;
                        // ArrayAdapter.remove also refreshes the list.
                        historyAdapter.remove(item);
                        break;
                    }
                    case 2: {
                        //Add to Favourites: asks for title and URL, as URLFavouriteActivity's Edit
                        View _layout = View.inflate(getApplicationContext(), R.layout.dialog_edit_external_item, null);
                        final EditText etTitle = (EditText) _layout.findViewById(R.id.et_title);
                        final EditText etURL = (EditText) _layout.findViewById(R.id.et_url);
                        etTitle.setText(item.title);
                        // Places the cursor at the end of the prefilled title; the URL field gets
                        // the same below.
                        etTitle.setSelection(item.title.length());
                        etURL.setText(item.url);
                        etURL.setSelection(item.url.length());
                        // A second dialog is used because the menu dialog has already handled this
                        // tap.
                        AlertDialog dialog = new AlertDialog.Builder(URLHistoryActivity.this).create();
                        dialog.setTitle("Add to Favourites");
                        dialog.setView(_layout);
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Add", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // EditText.length() counts the text, and a new URLItem is made
                                // from the field text only when both counts are above zero. The
                                // history entry itself is never changed, and the dialog closes
                                // either way.
                                if (etTitle.length() > 0 && etURL.length() > 0)
                                    URLFavouriteController.sharedInstant().addItem(getApplicationContext(), new URLHistoryController.URLItem(etTitle.getText().toString(), etURL.getText().toString()));
                                else
                                    Toast.show(getApplicationContext(), "Invalid Title/URL", 0);
                            }
                        });
                        dialog.show();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        builder.create().show();

    }

    private class HistoryAdapter extends ArrayAdapter<URLHistoryController.URLItem> {
        /**
         * Kept only for the null check in getCount.
         */
        List<URLHistoryController.URLItem> objects;

        public HistoryAdapter(Context context, int resource, List<URLHistoryController.URLItem> objects) {
            super(context, resource, objects);
            this.objects = objects;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.row_history, null);
                // The row is inflated with no parent, so it is given list layout params here.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            ((TextView) convertView.findViewById(R.id.tv_title)).setText(getItem(position).title);
            ((TextView) convertView.findViewById(R.id.tv_url)).setText(getItem(position).url);
            ((TextView) convertView.findViewById(R.id.tv_position)).setText("" + (position + 1));
            // onItemClick reads this tag to find the URLItem behind the tapped row.
            convertView.setTag(getItem(position));
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of reaching the superclass count.
            return objects == null ? 0 : super.getCount();
        }


    }
}
