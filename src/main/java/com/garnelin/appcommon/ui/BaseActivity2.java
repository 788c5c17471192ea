package com.garnelin.appcommon.ui;

import android.os.Bundle;

import com.garnelin.appcommon.R;

/**
 * BaseActivity that sets its own toolbar layout; subclasses add their fragment to R.id.container.
 */
public class BaseActivity2 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);
    }
}
