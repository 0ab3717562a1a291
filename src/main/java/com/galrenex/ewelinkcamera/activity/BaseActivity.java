package com.galrenex.ewelinkcamera.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of LoginActivity and the viewer screen. MainApplication tracks every activity
 * through its lifecycle callbacks, so nothing is added here.
 */
public class BaseActivity extends AppCompatActivity {
}
