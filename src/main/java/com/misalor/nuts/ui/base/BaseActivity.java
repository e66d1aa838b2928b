package com.misalor.nuts.ui.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's activities' common parent (androidx AppCompat).
 */
public class BaseActivity extends AppCompatActivity {
}
