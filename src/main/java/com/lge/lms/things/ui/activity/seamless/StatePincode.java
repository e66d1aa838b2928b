package com.lge.lms.things.ui.activity.seamless;

import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.Util.ResourceUtil;

/**
 * Registration step where the user types the number shown on the TV; the same button bar views are
 * shared with the other step views, so each step resets their text, listener and visibility
 * itself.
 */
class StatePincode implements IStateView {
    private static final String TAG = "StatePincode";

    private final SeamlessFragment mParentFragment;
    private final int mStep;

    private View mButtonBar;
    private Button mBtCancel;
    private Button mBtOk;
    private EditText mEtPincode;
    private LinearLayout mLlPinCode;
    private LinearLayout mPinHint;
    private ImageView mArtWork;
    private TextView mTvDescription;

    private LinearLayout mLlBottomPadding;

    StatePincode(int step, SeamlessFragment parentFragment) {
        mStep = step;
        mParentFragment = parentFragment;
    }

    @Override
    public int getStep() {
        return mStep;
    }

    @Override
    public void initializeView(@NonNull View rootView) {
        mButtonBar = rootView.findViewById(R.id.register_button_bar);
        mBtOk = rootView.findViewById(R.id.btn_ok);
        mBtCancel = rootView.findViewById(R.id.btn_cancel_next);
        mLlPinCode = rootView.findViewById(R.id.sml_rl_pincode);
        mArtWork = rootView.findViewById(R.id.sml_iv_pincode_img);
        mTvDescription = rootView.findViewById(R.id.sml_tv_pincode_description);
        mEtPincode = rootView.findViewById(R.id.sml_et_pincode);
        mPinHint = rootView.findViewById(R.id.sml_ll_pinhint);
        mLlBottomPadding = rootView.findViewById(R.id.sml_ll_pin_bottom_padding);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Hide the artwork while the soft keyboard takes up part of the screen
                int heightDifference = rootView.getRootView().getHeight() - rootView.getHeight();

                // The root view shrinks when the soft keyboard opens; a gap above 200dp is taken
                // as the keyboard being up, so artwork and bottom padding are dropped to keep the
                // input field in view.
                if (heightDifference > ResourceUtil.dpToPx(mParentFragment.getActivity(), 200.0f)) {
                    mArtWork.setVisibility(View.GONE);
                    mLlBottomPadding.setVisibility(View.GONE);
                } else {
                    mArtWork.setVisibility(View.VISIBLE);
                    mLlBottomPadding.setVisibility(View.VISIBLE);
                }
            }
        });

        // setLetterSpacing and setBackgroundTintList exist only from API 21, hence the version
        // guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEtPincode.setLetterSpacing(0.1f);
        }

        mEtPincode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // Whitespace-only input counts as empty, so OK stays disabled and the underline
                // keeps the normal colour.
                final String text = charSequence.toString().trim();
                if (text.length() <= 0) {
                    if (mBtOk != null) {
                        mBtOk.setEnabled(false);
                    }

                    if (mEtPincode != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mEtPincode.setBackgroundTintList(ColorStateList.valueOf(mParentFragment.getActivity().getResources().getColor(R.color.edit_text_normal_color)));
                        }
                    }
                } else {
                    if (mBtOk != null) {
                        mBtOk.setEnabled(true);
                    }

                    if (mEtPincode != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mEtPincode.setBackgroundTintList(ColorStateList.valueOf(mParentFragment.getActivity().getResources().getColor(R.color.base_color)));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        });

        // This listener is replaced below by the one handling IME_ACTION_DONE; an EditText keeps
        // only one editor action listener.
        mEtPincode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                return false;
            }
        });

        mEtPincode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                final EditText editText = mEtPincode;
                final LinearLayout hintLayout = mPinHint;

                if (editText == null) {
                    return;
                }

                editText.setCursorVisible(hasFocus);

                if (hasFocus) {
                    if (hintLayout != null) {
                        hintLayout.setVisibility(View.GONE);
                    }
                    // While focused the hint layout and inline hint are both hidden so only the
                    // cursor shows; on blur one of the two comes back depending on whether text
                    // was entered.
                    editText.setHint("");
                    mParentFragment.hideOrShowKeyboard(false, editText);
                } else {
                    // A null Editable is treated like non-empty text, so the inline hint is shown
                    // instead of the hint layout.
                    if (editText.getText() == null || editText.getText().toString().trim().length() > 0) {
                        if (hintLayout != null) {
                            hintLayout.setVisibility(View.GONE);
                        }
                        editText.setHint(R.string.sp_tv_enter_number_NORMAL);
                    } else {
                        if (hintLayout != null) {
                            hintLayout.setVisibility(View.VISIBLE);
                        }
                        editText.setHint("");
                    }

                }
            }
        });

        // Pressing Done on the keyboard submits the same way as the OK button; other actions fall
        // through to default handling.
        mEtPincode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    actionNext();
                    return true;
                }
                return false;
            }
        });

        // The bar stays hidden until updateView fills in the OK button for this step.
        mButtonBar.setVisibility(View.GONE);
    }

    @Override
    public void updateView(LmsUiModel.RegistrationStep step, Object extra) {
        if (step == null) {
            CLog.w(TAG, "StatePinCode updateViews step is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "StatePinCode updateView step: " + step.step + ", reason: " + step.reason);
        }

        // Reason 1 only shows the loading dialog; the input view is left as it was.
        if (step.reason == 1) {
            // Posted to the main handler so the dialog is shown on the UI thread.
            mParentFragment.postMainHandler(new Runnable() {
                @Override
                public void run() {
                    mParentFragment.showLoadingDialog(mParentFragment.getString(R.string.sp_com_register_loading_NORMAL));
                }
            });
        } else {
            mParentFragment.setStepProgress(1);

            // Seamless service and other service types show different artwork and instruction
            // text.
            if (ThingsModel.ServiceType.SEAMLESS.equals(mParentFragment.getServiceType())) {
                mArtWork.setImageDrawable(ContextCompat.getDrawable(mParentFragment.getActivity(), R.drawable.tv_img_pairing_help_pin));
                mTvDescription.setText(mParentFragment.getString(R.string.sp_tv_enter_pincode_or_near_NORMAL));
                mTvDescription.setContentDescription(mParentFragment.getString(R.string.sp_tv_enter_pincode_or_near_NORMAL));
            } else {
                mArtWork.setImageDrawable(ContextCompat.getDrawable(mParentFragment.getActivity(), R.drawable.tv_img_pairing_help_pin_2));
                mTvDescription.setText(mParentFragment.getString(R.string.sp_tv_enter_number_NORMAL));
                mTvDescription.setContentDescription(mParentFragment.getString(R.string.sp_tv_enter_number_NORMAL));
            }

            // Clearing the field fires onTextChanged with empty text, which also disables OK; OK
            // is disabled again below to be explicit.
            mEtPincode.setText("");
            mEtPincode.setHint("");
            mPinHint.setVisibility(View.VISIBLE);
            mBtCancel.setVisibility(View.GONE);
            mButtonBar.setVisibility(View.VISIBLE);
            mLlPinCode.setVisibility(View.VISIBLE);

            mBtOk.setEnabled(false);
            mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_ok_NORMAL));
            mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_ok_NORMAL));

            // The OK listener is re-set on each update because the button is shared with the other
            // steps.
            mBtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    actionNext();
                }
            });
        }
    }

    @Override
    public void actionNext() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "actionNext mEtPinCode length: "
                    + (mEtPincode != null && mEtPincode.getText() != null ? mEtPincode.getText().length() : 0));
        }

        if (mEtPincode != null) {
            // Empty input does nothing; whitespace-only input passes here but is trimmed to an
            // empty password below.
            if (!TextUtils.isEmpty(mEtPincode.getText())) {
                mParentFragment.postMainHandler(new Runnable() {
                    @Override
                    public void run() {
                        mParentFragment.showLoadingDialog(mParentFragment.getString(R.string.sp_com_register_loading_NORMAL));
                    }
                });

                final LmsUiModel.RegistrationPrepareInfo info = new LmsUiModel.RegistrationPrepareInfo();
                // The trimmed text is sent, so surrounding spaces never reach registration.
                info.passwordInfo = mEtPincode.getText().toString().trim();
                mParentFragment.readyRegistration(info);
            }
        }
    }

    @Override
    public void onRequestCanceled() {
        mParentFragment.showCancelDialog();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void disableView() {
        // Hides the keyboard before the pin layout goes away so it does not stay over the next
        // step.
        mParentFragment.hideOrShowKeyboard(true, mEtPincode);
        mLlPinCode.setVisibility(View.GONE);
    }

}
