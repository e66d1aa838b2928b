package com.misalor.nuts.ui.dashboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.edit.helper.OnStartDragListener;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.repository.ServerServiceCardRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for reordering and hiding service cards. Shown cards sit above hidden ones in one list,
 * and nothing is written until Save.
 */
public class ServiceCardManageActivity extends LocaleChangableActivity implements OnStartDragListener, View.OnClickListener{

    private static final int RTLRotation = 180;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.service_manage_recyclerview)
    RecyclerView recyclerView;

    @BindView(R.id.service_manage_edit_btnSave)
    Button mSave;

    @BindView(R.id.service_manage_edit_btnCancel)
    Button mCancel;

    private ItemTouchHelper.Callback callback = null;
    private ItemTouchHelper mItemTouchHelper;
    private ServiceCardManageAdapter useAdapter = null;
    private ServiceCardManageAdapter disuseAdapter = null;
    private ConcatAdapter adapter = null;
    private ServerServiceCardRepository svRepository;

    private Context mContext;

    /**
     * Snapshot of the shown cards as last loaded. A later list is compared against it to decide
     * whether Save is enabled and whether leaving asks first.
     */
    private List<ServiceCardData> beforeServices = new ArrayList<>();

    private void onServiceDataUpdated(Boolean ignore) {
        updateServiceCardData();
    }

    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        finishActivity();
    }

    /**
     * Returns true when the used service list matches the loaded one,
     * false when it was changed or is empty.
     */
    private boolean checkServiceCardListDiff() {
        // Takes the first child of the concat adapter, which setAdapter makes the shown-cards
        // adapter.
        ServiceCardManageAdapter usingAdapter = (ServiceCardManageAdapter) adapter.getAdapters().get(0);

        // A change in count means cards were shown or hidden, so the list differs without
        // comparing items.
        if (beforeServices.size() != usingAdapter.getServices().size()) return false;
        // Stays false when there are no shown cards, so an empty list is treated as changed.
        boolean compared = false;
        for (int i = 0; i < usingAdapter.getServices().size(); i++) {
            if (!beforeServices.get(i).equals(usingAdapter.getServices().get(i))) return false;
            compared = true;
        }

        return compared;
    }

    private void setAdapter() {
        useAdapter = new ServiceCardManageAdapter(this, this, new ArrayList<>(), true, listener);
        disuseAdapter = new ServiceCardManageAdapter(this, this, new ArrayList<>(), false, listener);
        adapter = new ConcatAdapter(useAdapter, disuseAdapter);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(this.getDrawable(R.drawable.list_item_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Only the shown-cards adapter receives moves, so hidden cards cannot be reordered.
        callback = new ServiceCardTouchHelperCallback(useAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private ServiceCardManageListener listener = new ServiceCardManageListener() {

        @Override
        public void onServiceCardListChanged() {
            boolean isEqual = checkServiceCardListDiff();
            mSave.setEnabled(!isEqual);
        }

        // The position is an index into getServices of the source adapter, which has no header,
        // not an adapter position. The card is read before removal because removing shifts the
        // indexes.
        @Override
        public void setServiceCardUsage(int position, boolean usage) {
            if (usage) {
                useAdapter.addServiceItem(disuseAdapter.getServices().get(position));
                disuseAdapter.removeServiceItem(disuseAdapter.getServices().get(position));
            } else {
                disuseAdapter.addServiceItem(useAdapter.getServices().get(position));
                useAdapter.removeServiceItem(useAdapter.getServices().get(position));
            }
        }
    };

    private void finishActivity() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void saveServiceCardManage() {
        for (ServiceCardData data : useAdapter.getServices()) {
            // Shown cards get usage 1 and their index as local order, for example 0, 1, 2 for
            // three cards.
            svRepository.updateServiceCardUsage(1, data.getId());
            // indexOf works on a fresh copy each pass and finds the first equal item, so two equal
            // cards would get the same order.
            svRepository.updateServiceCardLocalOrder(useAdapter.getServices().indexOf(data), data.getId());
        }
        for (ServiceCardData data : disuseAdapter.getServices()) {
            // Hidden cards get usage 2 and order -1.
            svRepository.updateServiceCardUsage(2, data.getId());
            svRepository.updateServiceCardLocalOrder(-1, data.getId());
        }
        finishActivity();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.service_manage_edit_btnCancel:
                showCancelDialog();
                break;
            case R.id.service_manage_edit_btnSave:
                saveServiceCardManage();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        showCancelDialog();
        // Returns false so the dialog decides whether to finish, instead of navigating up straight
        // away.
        return false;
    }

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    private void showCancelDialog() {
        // Nothing is loaded yet, so there is nothing to discard and the screen closes at once.
        if (adapter == null || adapter.getItemCount() == 0) {
            finishActivity();
            return;
        }
        if (checkServiceCardListDiff()) {
            finishActivity();
        } else {
            new SolnoLiaDialog.Builder(this)
                    .setType("common_notitle")
                    .setMessage(R.string.CP_UX30_UX20_DISCARD_CHANGES)
                    .setCancelable(false)
                    .setPositiveButton(R.string.CP_UX30_DISCARD_YES, (dialog, which) -> onDiscardConfirmed(dialog, which))
                    .setNegativeButton(R.string.CP_UX30_DISCARD_NO, null)
                    .create()
                    .show();
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_card_manage);
        ButterKnife.bind(this);

        mContext = this;
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        svRepository = new ServerServiceCardRepository(mContext, (LifecycleOwner) mContext);
        // Every repository update reloads both lists and resets the snapshot, which drops unsaved
        // edits.
        svRepository.updateListener().observe((LifecycleOwner) mContext, this::onServiceDataUpdated);

        setAdapter();

        mSave.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    private void updateServiceCardData() {
        // Skips the update until the server card list exists.
        if (svRepository.getServerCardList() == null) return;
        beforeServices.clear();
        // The snapshot is taken from the same source as the shown list, so the lists match right
        // after a load.
        beforeServices.addAll(svRepository.getUsableServerCardList());
        useAdapter.setServiceList(svRepository.getUsableServerCardList());
        disuseAdapter.setServiceList(svRepository.getUnusableServerCardList());
    }
}
