package com.misalor.nuts.home;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.misalor.nuts.R;

/**
 * Hosts the home management screens for the home given as "HOME_ID"; "toolbar_title" is the
 * title shown until a screen sets its own.
 */
public class HomeManageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_manage_activity);
        // Set only when given; otherwise the activity keeps its default title.
        String title = getIntent().getStringExtra("toolbar_title");
        if (title != null) {
            setTitle(title);
        }
        // A screen opened from the home management screen is titled with its breadcrumb title.
        FragmentManager manager = getSupportFragmentManager();
        manager.addOnBackStackChangedListener(() -> {
            int count = manager.getBackStackEntryCount();
            // Only screens pushed on the back stack change the title, and the first screen is
            // never on it.
            if (count > 0 && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(manager.getBackStackEntryAt(count - 1).getBreadCrumbTitle());
            }
        });
        // Added only on first creation: after a restore the fragment manager brings the fragment
        // back, and adding it again would stack two.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("HOME_ID", getIntent().getStringExtra("HOME_ID"));
            HomeManageFragment fragment = HomeManageFragment.newInstance();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.home_manager_container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts as back, popping one screen before the activity closes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
