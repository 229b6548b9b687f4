/*
 * An Android activity whose creation runs only the platform's default setup and sets no layout.
 */
package com.syveto.fukuang;

import android.app.Activity;
import android.os.Bundle;

public class LaJiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
