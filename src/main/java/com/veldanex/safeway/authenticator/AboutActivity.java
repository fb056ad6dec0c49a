/*
 * Displays the about layout with no title bar; the title feature is requested before
 * setContentView, as Android requires.
 */
package com.veldanex.safeway.authenticator;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Activity for showing the 'About us' text.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }

}
