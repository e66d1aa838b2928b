package com.misalor.nuts.ui.register;

import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;

import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.ui.base.BaseFragment;

/**
 * Common part of the product registration screens that the dashboard hosts: each sets up the
 * host's action bar when its view is shown.
 */
public class RegisterProductActivity extends BaseFragment {

    /** Sets the host's action bar for this screen: its title and an up button. */
    public void updateActionBar() {
        // With no host, or a host that is not an AppCompatActivity, the bar is left as it is.
        if (!(getActivity() instanceof AppCompatActivity)) {
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // A title id of 0 keeps the bar's current title; only the up button is set.
        if (getActionBarTitle() != 0) {
            actionBar.setTitle(getActionBarTitle());
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Opens the TV registration of the TV part (started by name, as its screens are a plug-in). */
    protected void goTVRegisterPage() {
        Intent intent = new Intent();
        // The activity is started by class name within this app's package, so this code needs no
        // compile-time reference to it.
        intent.setClassName(requireContext().getPackageName(), "com.misalor.nuts.thingstv.addDevice.AddDeviceMainActivity");
        startActivity(intent);
    }

    /** Shows a message without a title, with one button that closes it. */
    protected void notitleDialog(String message, boolean cancelable, String positiveText) {
        // The button only dismisses the dialog; nothing else follows.
        new SolnoLiaDialog.Builder(getContext())
                .setType("common_notitle")
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs each time the view is created, including on return from the back stack, so the
        // host's bar matches this screen again.
        updateActionBar();
    }
}
