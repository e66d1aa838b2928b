package com.misalor.nuts.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.utils.InjectorUtils;

/**
 * Adds a home: the user names it, the backend registers it, and it becomes the current home.
 */
public class HomeAddActivity extends AppCompatActivity {
    private HomeInfoRepository homeInfoRepository;
    private EditText nameView;
    private Button saveButton;
    private SolnoLiaDialog failDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_add_activity);
        setTitle(R.string.data_home_add);
        homeInfoRepository = InjectorUtils.getHomeInfoRepository(this);
        nameView = findViewById(R.id.home_add_name);
        saveButton = findViewById(R.id.home_add_save);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank or spaces-only names keep the button off; the saved name is trimmed the
                // same way.
                saveButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        saveButton.setOnClickListener(v -> save(nameView.getText().toString().trim()));
    }

    private void save(String name) {
        // Turned off at once so a second tap cannot create the home twice while the request runs.
        saveButton.setEnabled(false);
        // The repository work runs on the thread pool, off the main thread. The new home's order
        // is one past getHomeOrder, e.g. 3 gives 4.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            HomeInfo home = homeInfoRepository.makeNewHome(name, homeInfoRepository.getHomeOrder() + 1);
            homeInfoRepository.createHome(home, (success, result) -> runOnUiThread(() -> onCreated(success, result)));
        });
    }

    private void onCreated(boolean success, IHomeComplete.HomeInfoResult result) {
        // Only a reply that carries the new home makes it current; otherwise the button is enabled
        // again for a retry.
        if (success && result != null && result.homeInfo != null) {
            homeInfoRepository.setCurrentHomeId(result.homeInfo.homeId);
            finish();
        } else {
            saveButton.setEnabled(true);
            // Kept so that onDestroy can close a dialog that is still showing.
            failDialog = HomeUtils.showFailDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        HomeUtils.dismissFailDialog(failDialog);
        super.onDestroy();
    }
}
