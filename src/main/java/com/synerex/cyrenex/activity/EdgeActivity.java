/*
 * Opens BrowserActivityV2 as soon as it is created and finishes itself, so it does not stay on the
 * back stack.
 */
package com.synerex.cyrenex.activity;

import android.content.Intent;
import android.os.Bundle;

public class EdgeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainIntent = new Intent(this, BrowserActivityV2.class);
        startActivity(mainIntent);
        finish();

    }
}
