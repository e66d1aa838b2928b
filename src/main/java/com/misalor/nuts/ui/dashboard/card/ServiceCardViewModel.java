package com.misalor.nuts.ui.dashboard.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.misalor.nuts.servicecard.data.ServiceCardData;

/**
 * What a service card shows: the card's data (title, message, pictures); a tap opens its link.
 */
public class ServiceCardViewModel {
    private final Context context;
    /**
     * Holds the card's data, which the bound layout observes.
     */
    private final MutableLiveData<ServiceCardData> card = new MutableLiveData<>();

    public ServiceCardViewModel(Context context) {
        this.context = context;
    }

    public LiveData<ServiceCardData> getCard() {
        return card;
    }

    public void setServiceCardView(ServiceCardData data) {
        // setValue must be called on the main thread.
        card.setValue(data);
    }

    public void onClick(View view) {
        ServiceCardData data = card.getValue();
        // With no data or an empty link, a tap does nothing.
        if (data != null && !TextUtils.isEmpty(data.getLink())) {
            // NEW_TASK lets the link open from a context that is not an activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getLink()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
