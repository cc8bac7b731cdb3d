/*
 * Launcher activity that puts a NearbyFragment over the whole content area.
 */
package org.beldarel.tala.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.beldarel.tala.ui.NearbyFragment;

/**
 * The launcher: shows NearbyFragment.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, NearbyFragment.newInstance())
                    .commit();
        }
    }
}
