package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.misalor.nuts.event.DashboardDraggingEvent;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.repository.ServerServiceCardRepository;
import com.misalor.nuts.ui.dashboard.card.FitnessCard;
import com.misalor.nuts.ui.dashboard.card.ServiceCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ServiceCardAdapter extends RecyclerView.Adapter<ServiceBindingHolder>
        implements ProductTouchHelperAdapter {

    /**
     * This id marks the fitness card, which gets its own view type, -1.
     */
    private static final int FITNESS_CARD_ID = -1;

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private List<ServiceCardData> services = new ArrayList<>();
    private List<ServiceCardData> prevServices;
    public boolean isServiceMoved = false;

    public ServiceCardAdapter(Context context) {
        this.context = context;
        lifecycleOwner = (LifecycleOwner) context;
    }

    @Override
    public int getItemCount() {
        // getItemCount() returns 0 when services is null.
        return services == null ? 0 : services.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (services.get(position).getId() == FITNESS_CARD_ID) {
            // fitness card view type
            return -1;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onItemLongPressDragEnabled() {
    }

    @Override
    public void onItemLongPressDragFinished() {
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Timber.d("onItemMoved... ");
        if (fromPosition < toPosition) {
            for (int i=fromPosition; i<toPosition; i++) {
                Collections.swap(services, i, i + 1);
            }
        } else {
            for (int i=fromPosition; i>toPosition; i--) {
                Collections.swap(services, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemMoved(boolean cancelled) {
        if (cancelled) {
            // The cancel path needs the snapshot from onItemTouchEnable. isServiceMoved is left
            // unchanged here.
            services = new ArrayList<>(prevServices);
            setDraggingEvent(false);
            notifyDataSetChanged();
        } else {
            DiffUtil.DiffResult diffResult =
                    DiffUtil.calculateDiff(
                            new ServicesDiffUtil(prevServices, services));

            isServiceMoved = true;
            setDraggingEvent(false);
            diffResult.dispatchUpdatesTo(new ServiceCardAdapterListUpdateCallback(this));
            isServiceMoved = false;
        }
    }

    @Override
    public boolean onItemTouchEnable(int position) {
        if (position >= getItemCount()) {
            return false;
        }

        setDraggingEvent(true);
        prevServices = new ArrayList<>(services);
        return true;
    }

    public void refreshServiceList() {
        // Passing a copy lets setServiceList clear services without emptying its own input.
        setServiceList(new ArrayList<>(services));
    }

    public void saveServiceOrder() {
        ServerServiceCardRepository repository =
                new ServerServiceCardRepository(context, (LifecycleOwner) context);
        // indexOf returns the first match, so the saved index is right only while each entry
        // occurs once.
        for (ServiceCardData data : services) {
            repository.updateServiceCardLocalOrder(services.indexOf(data), data.getId());
        }
    }

    public void setServiceList(List<ServiceCardData> serviceList) {
        if (services == null || serviceList == null) {
            return;
        }

        // The permission check result is ignored.
        ContextCompat.checkSelfPermission(context, "android.permission.ACTIVITY_RECOGNITION");

        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new ServicesDiffUtil(this.services, serviceList));
        // The diff is computed before the clear, because services is its old side.
        services.clear();
        services.addAll(serviceList);
        diffResult.dispatchUpdatesTo(new ServiceCardAdapterListUpdateCallback(this));
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceBindingHolder holder,
                                 int position) {
        StaggeredGridLayoutManager.LayoutParams params =
                new StaggeredGridLayoutManager.LayoutParams(holder.itemView.getLayoutParams());
        // Every service card spans the full width of the staggered grid.
        params.setFullSpan(true);
        holder.itemView.setLayoutParams(params);
        holder.getCard().bindParentView(getItem(position));
    }

    @NonNull
    @Override
    public ServiceBindingHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                   int viewType) {
        if (viewType == -1) {
            return new FitnessCard(context)
                    .createViewHolder(parent, lifecycleOwner);
        }
        return new ServiceCard(context)
                .createViewHolder(parent, lifecycleOwner);
    }

    private ServiceCardData getItem(int position) {
        return services.get(position);
    }

    private void setDraggingEvent(boolean flag) {
        EventBus.getDefault().post(new DashboardDraggingEvent(flag));
    }
}
