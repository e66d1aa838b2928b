package com.misalor.nuts.ui.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;

import java.io.File;

import timber.log.Timber;

/**
 * Drawer row showing four fixed mode entries, each an icon paired with a label set once at
 * construction.
 */
public class DrawerListViewHolderMode extends RecyclerView.ViewHolder {

    private static final String TAG = "MODE NAVI";
    private Context mContext;
    @BindView(R.id.modeIcon1)
    public ImageView modeIcon1;
    @BindView(R.id.modeIcon2)
    public ImageView modeIcon2;
    @BindView(R.id.modeIcon3)
    public ImageView modeIcon3;
    @BindView(R.id.modeIcon4)
    public ImageView modeIcon4;
    @BindView(R.id.modeText1)
    public TextView modeName1;
    @BindView(R.id.modeText2)
    public TextView modeName2;
    @BindView(R.id.modeText3)
    public TextView modeName3;
    @BindView(R.id.modeText4)
    public TextView modeName4;

    public final View mView;

    public DrawerListViewHolderMode(@NonNull View itemView, Context context) {
        super(itemView);
        Timber.tag(TAG).d("!!!!!! CALL DrawerListViewHolderMode");
        mView = itemView;
        mContext = context;
        // Binding has to come before the setImage and setText calls below, which use the bound
        // views.
        ButterKnife.bind(this, itemView);

        // Icons 1 and 2 share the same drawable; only the labels tell them apart.
        setImage(modeIcon1, R.drawable.home_ic_drawer_mode_come);
        setImage(modeIcon2, R.drawable.home_ic_drawer_mode_come);
        setImage(modeIcon3, R.drawable.home_ic_drawer_mode_sleep);
        setImage(modeIcon4, R.drawable.home_ic_drawer_mode_leave);

        modeName1.setText(R.string.CP_MODE_FRESH_W);
        modeName2.setText(R.string.CP_MODE_HOME_IN_W);
        modeName3.setText(R.string.CP_MODE_SLEEP_W);
        modeName4.setText(R.string.CP_MODE_HOME_OUT_W);
    }

    /**
     * Appends assetImgPath directly to the files directory, so the path needs its own leading
     * separator. A missing file leaves the image unchanged, and a file that fails to decode sets a
     * null bitmap.
     */
    private void getImageFromAsset(ImageView image, String assetImgPath) {

        String filePath = mContext.getFilesDir() + assetImgPath;
        File file_source = new File(filePath);
        if(file_source.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file_source.getAbsolutePath());
            image.setImageBitmap(bitmap);
        }
    }

    private void setImage(ImageView image, int resourceId) {
        // Glide is tied to mContext's lifecycle; the placeholder is shown until the resource has
        // loaded.
        Glide.with(mContext).load(resourceId).placeholder(R.drawable.setting_img_appinfo_nor).into(image);
    }
}
