/*
 * Shows the list_shows layout and inherits all other lifecycle handling from BaseActivity.
 */
package com.dralanor.valritra.controller.activity;

import android.os.Bundle;

import ca.valritra.vmobile.R;

public class ListShowsActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_shows);
    }
}
