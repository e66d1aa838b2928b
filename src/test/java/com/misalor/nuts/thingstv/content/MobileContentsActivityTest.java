package com.misalor.nuts.thingstv.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalor.nuts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Mobile content share: the phone's pictures by folder, a folder opens its pictures, back returns. */
@RunWith(RobolectricTestRunner.class)
public class MobileContentsActivityTest {

    /** The phone's picture store: three pictures in two folders. */
    public static class Pictures extends ContentProvider {
        /**
         * Each row is id, folder name and date added: two pictures in Camera and one in
         * Screenshots.
         */
        private static final Object[][] ROWS = {{3L, "Camera", 300L}, {2L, "Screenshots", 200L}, {1L, "Camera", 100L}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED});
            // Only image queries get rows. Other media types get an empty cursor, so their tabs
            // stay empty.
            if (uri.getPath().contains("/images/")) {
                for (Object[] row : ROWS) {
                    // The selection string is ignored. A null args means every row; otherwise
                    // args[0] is taken as the folder name.
                    if (args == null || args[0].equals(row[1])) {
                        cursor.addRow(row);
                    }
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void showsThePicturesByFolderAndOpensAFolder() {
        // Registered under the MediaStore authority before the activity is built, so its first
        // queries reach these rows.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        MobileContentsActivity activity = Robolectric.buildActivity(MobileContentsActivity.class).setup().get();
        // Lets the loading work posted to the main looper finish before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.content_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText().toString());
        ViewPager pager = activity.findViewById(R.id.content_viewpager);
        MobileContentsImageFragment images = (MobileContentsImageFragment)
                ((MobileContentsPagerAdapter) pager.getAdapter()).getItem(0);
        RecyclerView list = images.getView().findViewById(R.id.list);
        // The list is measured and laid out by hand; until then it binds no rows, and
        // findViewHolderForAdapterPosition returns null. 480 × 1600 fits all rows.
        layout(list);

        assertEquals(3, list.getAdapter().getItemCount());
        // Row 0 is the all-images entry, followed by one row per folder.
        assertEquals("All images", folderName(list, 0));
        assertEquals("Camera", folderName(list, 1));
        assertEquals("Screenshots", folderName(list, 2));

        // Opening Camera switches the adapter to mode 1, listing its two pictures, ids 3 and 1.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        layout(list);
        assertEquals(1, images.getAdapter().getMode());
        assertEquals(2, list.getAdapter().getItemCount());

        // Back returns to the folder list in mode 0 with three rows, rather than leaving the
        // screen.
        activity.onBackPressed();
        assertEquals(0, images.getAdapter().getMode());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    private static String folderName(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.content_folder_name)).getText().toString();
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }
}
