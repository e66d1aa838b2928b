package com.misalor.nuts.ui.webview;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.misalor.nuts.R;
import com.misalor.nuts.dashboard.web.CordovaWebInterface;
import com.misalor.nuts.utils.IntentUtils;

/**
 * Smart diagnosis (the drawer's "Smart diagnosis" entry), which the dashboard hosts as
 * "SmartDiagnosisActivity": the web app's list of products to diagnose, its SDS_PRODUCT_LIST state.
 */
public class SmartDiagnosisActivity extends SolnoliaWebFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Written into the arguments before super.onViewCreated, which reads them.
        // requireArguments throws when the fragment has no arguments.
        requireArguments().putString(IntentUtils.EXTRA_SOLNOLIA_STATE_GO, CordovaWebInterface.STATE_SDS_PRODUCT_LIST);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public int getActionBarTitle() {
        return R.string.CP_NAME_SMART_DIAGNOSIS_W;
    }
}
