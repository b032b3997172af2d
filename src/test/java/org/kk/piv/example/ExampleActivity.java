/*
 * Inflates activity_example as the whole content view, so a test can look up the ProImageView it
 * declares by id.
 */
package org.kk.piv.example;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example host: shows a ProImageView declared in a layout with app: attributes.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
    }
}
