package com.misalor.nuts.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's dialog. Its type (see {@link Builder#setType(String)}) picks the body: "common" (title,
 * message, buttons), "common_notitle", "list", "spnner" / "spnner_onlymsg" (a spinner beside the
 * message), "progress" (a bar), "fullscreen_progress" (only a spinner, window filling the screen),
 * "image" / "starring" (a picture above the message), "checkbox" / "imagecheckbox" / "linkcheckbox"
 * (a check box, read back by {@link Builder#getCheckBoxStatus()}), "link" (a link that opens its URL)
 * and "edit" (the view given by setView).
 */
public class SolnoLiaDialog extends AlertDialog {

    protected SolnoLiaDialog(@NonNull Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        /**
         * The default type, which setType(null) also restores.
         */
        private String mType = "common";
        private CharSequence mTitle;
        private CharSequence mMessage;
        private int mIcon;
        private int mBodyImage;
        private View mView;
        private CharSequence mPositiveText;
        private OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private OnClickListener mNegativeListener;
        private boolean mCancelable = true;
        private OnDismissListener mOnDismissListener;
        private OnKeyListener mOnKeyListener;
        private CharSequence[] mItems;
        /**
         * -1 means no checked row: a plain list without radio buttons.
         */
        private int mCheckedItem = -1;
        private OnClickListener mItemListener;
        private String mLinkText;
        private String mLinkUrl;
        private CheckBox mCheckBox;
        /**
         * The dialog made last by create, which show reuses.
         */
        private SolnoLiaDialog mDialog;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setType(String type) {
            // null becomes "common", so the type checks in create and makeBody never see null.
            mType = type == null ? "common" : type;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setIcon(int iconId) {
            mIcon = iconId;
            return this;
        }

        public Builder setBodyImage(int drawableId) {
            mBodyImage = drawableId;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener listener) {
            mOnKeyListener = listener;
            return this;
        }

        /** Rows of a "list" dialog; a tap calls the listener with the row's index. */
        public Builder setAdapterListItem(List<SolnoLiaDialogAdapterData> data, OnClickListener listener) {
            List<CharSequence> rows = new ArrayList<>();
            for (SolnoLiaDialogAdapterData row : data) {
                // A row with a sub-text shows it on a second line. icon and value are not shown,
                // and a tap reports only the row index.
                rows.add(TextUtils.isEmpty(row.subText) ? row.text : row.text + "\n" + row.subText);
            }
            // Replaces any items given to setSingleChoiceItems, since both use mItems and
            // mItemListener.
            mItems = rows.toArray(new CharSequence[0]);
            mItemListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            mItems = items;
            mCheckedItem = checkedItem;
            mItemListener = listener;
            return this;
        }

        public Builder setNoticeLink(String text, String url) {
            mLinkText = text;
            mLinkUrl = url;
            return this;
        }

        /** Whether the check box of a check box type is ticked (false for other types). */
        public boolean getCheckBoxStatus() {
            // mCheckBox exists only after create built a check box type, so before that this is
            // false.
            return mCheckBox != null && mCheckBox.isChecked();
        }

        public SolnoLiaDialog create() {
            SolnoLiaDialog dialog = new SolnoLiaDialog(mContext);
            // Types are matched by substring: any type containing "notitle" drops the title.
            if (mTitle != null && !mType.contains("notitle")) {
                dialog.setTitle(mTitle);
            }
            if (mIcon != 0) {
                dialog.setIcon(mIcon);
            }
            // Spinner types, fullscreen_progress included, show the message beside the spinner in
            // the body, not as the dialog message.
            boolean spinner = mType.startsWith("spnner") || mType.equals("fullscreen_progress");
            if (mMessage != null && !spinner) {
                dialog.setMessage(mMessage);
            }
            // makeBody runs on every create, and each run makes a new check box that replaces the
            // one getCheckBoxStatus reads.
            View body = makeBody(dialog, spinner);
            if (body != null) {
                dialog.setView(body);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            dialog.setCancelable(mCancelable);
            if (mOnDismissListener != null) {
                dialog.setOnDismissListener(mOnDismissListener);
            }
            if (mOnKeyListener != null) {
                dialog.setOnKeyListener(mOnKeyListener);
            }
            // Only fullscreen_progress stretches its window over the whole screen.
            if (mType.equals("fullscreen_progress") && dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Each create makes a new dialog and replaces the one show would reuse.
            mDialog = dialog;
            return dialog;
        }

        /** The same as {@link #create()}. */
        public SolnoLiaDialog make() {
            return create();
        }

        /** Shows the dialog made last by create(), or a new one. */
        public SolnoLiaDialog show() {
            // After create, show displays that same dialog, so builder changes made after create
            // do not appear.
            SolnoLiaDialog dialog = mDialog != null ? mDialog : create();
            dialog.show();
            return dialog;
        }

        private View makeBody(SolnoLiaDialog dialog, boolean spinner) {
            // A custom view replaces the whole built body: spinner, bar, image, list, link and
            // check box are all left out.
            if (mView != null) {
                return mView;
            }
            LinearLayout body = new LinearLayout(mContext);
            body.setOrientation(spinner ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            body.setGravity(Gravity.CENTER);
            // 16 dp in pixels, e.g. 32 px at density 2.0 and 24 px at 1.5.
            int pad = Math.round(16 * mContext.getResources().getDisplayMetrics().density);
            body.setPadding(pad, pad, pad, pad);
            if (spinner) {
                // Horizontal body: spinner first, then the message to its right, indented by pad.
                body.addView(new ProgressBar(mContext));
                if (mMessage != null) {
                    TextView message = new TextView(mContext);
                    message.setText(mMessage);
                    message.setPadding(pad, 0, 0, 0);
                    body.addView(message);
                }
            } else if (mType.equals("progress")) {
                // An indeterminate horizontal bar stretched to the body's width.
                ProgressBar bar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(true);
                body.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (mBodyImage != 0) {
                ImageView image = new ImageView(mContext);
                image.setImageResource(mBodyImage);
                body.addView(image);
            }
            if (mItems != null) {
                ListView list = new ListView(mContext);
                // checkedItem >= 0 gives radio rows with that row ticked; -1 gives plain rows.
                int rowLayout = mCheckedItem >= 0 ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1;
                list.setAdapter(new ArrayAdapter<>(mContext, rowLayout, mItems));
                if (mCheckedItem >= 0) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    list.setItemChecked(mCheckedItem, true);
                }
                // The listener gets this dialog and the row position. The dialog is not dismissed
                // here.
                list.setOnItemClickListener((parent, view, position, id) -> {
                    if (mItemListener != null) {
                        mItemListener.onClick(dialog, position);
                    }
                });
                body.addView(list);
            }
            // A link needs both a URL and a type containing "link" (link, linkcheckbox). Without
            // link text, the URL itself is shown.
            if (mLinkUrl != null && mType.contains("link")) {
                TextView link = new TextView(mContext);
                link.setText(mLinkText != null ? mLinkText : mLinkUrl);
                link.setPaintFlags(link.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
                // NEW_TASK lets the view intent start from a context that is not an activity.
                link.setOnClickListener(v -> mContext.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
                body.addView(link);
            }
            // Types containing "checkbox" (checkbox, imagecheckbox, linkcheckbox) add the
            // do-not-show-again box.
            if (mType.contains("checkbox")) {
                mCheckBox = new CheckBox(mContext);
                mCheckBox.setText(com.misalor.nuts.R.string.solnolia_dialog_do_not_show_again);
                body.addView(mCheckBox);
            }
            // An empty body gives null, so create sets no view.
            return body.getChildCount() > 0 ? body : null;
        }
    }
}
