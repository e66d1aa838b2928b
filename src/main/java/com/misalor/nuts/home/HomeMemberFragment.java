package com.misalor.nuts.home;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.MemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of the home given as "HOME_ID" (its name as "HOME_NAME"), read again from the backend.
 */
public class HomeMemberFragment extends Fragment {
    public static HomeMemberFragment newInstance() {
        return new HomeMemberFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_member_fragment, container, false);
        Bundle arguments = requireArguments();
        String homeId = arguments.getString("HOME_ID");
        ((TextView) view.findViewById(R.id.home_member_home_name)).setText(arguments.getString("HOME_NAME"));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ((ListView) view.findViewById(R.id.home_member_list)).setAdapter(adapter);

        HomeViewModel viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        // The saved members show at once; when the backend read below replaces them, the observer
        // fires again on each change.
        viewModel.getMembers(homeId).observe(getViewLifecycleOwner(), members -> {
            adapter.clear();
            adapter.addAll(names(members));
        });
        // The result is stored, not returned, so this screen sees it only through the LiveData
        // above.
        viewModel.inquiryMembers(homeId);
        return view;
    }

    private static List<String> names(List<MemberInfo> members) {
        List<String> names = new ArrayList<>();
        for (MemberInfo member : members) {
            // Members with no user name are shown by their email.
            names.add(TextUtils.isEmpty(member.userName) ? member.displayEmail : member.userName);
        }
        return names;
    }
}
