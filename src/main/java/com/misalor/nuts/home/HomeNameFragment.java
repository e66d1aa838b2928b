package com.misalor.nuts.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.utils.InjectorUtils;

/**
 * Renames the home given as "HOME_INFO" at the backend; goes back once the new name is saved.
 */
public class HomeNameFragment extends Fragment {
    private EditText nameView;
    private Button saveButton;

    public static HomeNameFragment newInstance() {
        return new HomeNameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_name_fragment, container, false);
        HomeInfo home = (HomeInfo) requireArguments().getSerializable("HOME_INFO");
        nameView = view.findViewById(R.id.home_name_edit);
        saveButton = view.findViewById(R.id.home_name_save);
        if (home != null) {
            nameView.setText(home.homeName);
        }
        saveButton.setOnClickListener(v -> save(home, nameView.getText().toString().trim()));
        return view;
    }

    private void save(HomeInfo home, String name) {
        if (home == null || name.isEmpty()) {
            return;
        }
        saveButton.setEnabled(false);
        home.homeName = name;
        FragmentActivity activity = requireActivity();
        InjectorUtils.getHomeInfoRepository(requireContext()).modifyHome(home, "name",
                (success, result) -> activity.runOnUiThread(() -> onSaved(success)));
    }

    private void onSaved(boolean success) {
        if (!isAdded()) {
            return;
        }
        if (success) {
            getParentFragmentManager().popBackStack();
        } else {
            saveButton.setEnabled(true);
            HomeUtils.showFailDialog(requireActivity());
        }
    }
}
