package com.vellemex.ghostapp.activities;

import android.app.Activity;
import android.os.Bundle;

import com.vellemex.ghostapp.R;

/**
 * Shows the terms and conditions that the user accepts by signing up.
 */
public class TermsAndConditionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
    }
}
