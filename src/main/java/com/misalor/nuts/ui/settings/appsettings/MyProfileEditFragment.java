package com.misalor.nuts.ui.settings.appsettings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.home.HomeUtils;

/**
 * Edits one field of the profile (MyProfileFragment.EDIT_NAME_FRAGMENT, EDIT_NICK_NAME_FRAGMENT or
 * EDIT_PHONENUM_FRAGMENT), starting from the value under MyProfileFragment.USER_INFO. Saving stores
 * it and goes back to the profile.
 */
public class MyProfileEditFragment extends Fragment {
    /** The caller replaces the arguments after newInstance, so the field kind is kept in a field. */
    private int editType = MyProfileFragment.EDIT_NICK_NAME_FRAGMENT;
    private EditText editText;

    public static MyProfileEditFragment newInstance(int editType) {
        MyProfileEditFragment fragment = new MyProfileEditFragment();
        fragment.editType = editType;
        return fragment;
    }

    private static final String STATE_EDIT_TYPE = "myprofile_edit_type";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            editType = savedInstanceState.getInt(STATE_EDIT_TYPE, editType);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_EDIT_TYPE, editType);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myprofile_edit_fragment, container, false);
        editText = view.findViewById(R.id.myprofile_edit_text);
        if (editType == MyProfileFragment.EDIT_PHONENUM_FRAGMENT) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        if (getArguments() != null) {
            editText.setText(getArguments().getString(MyProfileFragment.USER_INFO));
        }
        view.findViewById(R.id.myprofile_edit_save).setOnClickListener(v -> save());
        return view;
    }

    private void save() {
        JsonObject profile = new JsonObject();
        String field = editType == MyProfileFragment.EDIT_NAME_FRAGMENT ? "userName"
                : editType == MyProfileFragment.EDIT_PHONENUM_FRAGMENT ? "userPhoneNum" : "userNickName";
        profile.addProperty(field, editText.getText().toString().trim());
        MyProfileViewModel viewModel = ViewModelProviders.of(this).get(MyProfileViewModel.class);
        FragmentActivity activity = requireActivity();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            boolean saved = viewModel.updateMyProfile(profile);
            activity.runOnUiThread(() -> onSaved(saved));
        });
    }

    private void onSaved(boolean saved) {
        if (!isAdded()) {
            return;
        }
        if (saved) {
            getParentFragmentManager().popBackStack();
        } else {
            HomeUtils.showFailDialog(requireActivity());
        }
    }
}
