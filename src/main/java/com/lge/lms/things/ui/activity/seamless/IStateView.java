package com.lge.lms.things.ui.activity.seamless;

import android.view.View;

import com.lge.lms.model.LmsUiModel;

/**
 * One screen of a registration flow; getStep reports which step the view handles, and updateView
 * passes data specific to that step.
 */
interface IStateView {
    void initializeView(View view);
    void updateView(LmsUiModel.RegistrationStep step, Object data);
    void disableView();
    int getStep();
    void onResume();
    void onPause();
    void actionNext();
    void onRequestCanceled();
}
