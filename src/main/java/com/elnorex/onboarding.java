/*
 * Shows the onboarding layout as a plain screen with no further behaviour or state.
 */
package com.elnorex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class onboarding extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

    }
}
