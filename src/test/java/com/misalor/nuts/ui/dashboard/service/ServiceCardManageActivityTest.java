package com.misalor.nuts.ui.dashboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.repository.ServerServiceCardRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Reordering the service cards: a moved card keeps its new place once saved. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCardManageActivityTest {

    private static List<Integer> ids(List<ServiceCardData> cards) {
        List<Integer> ids = new ArrayList<>();
        for (ServiceCardData card : cards) {
            ids.add(card.getId());
        }
        return ids;
    }

    @Test
    public void movedCardKeepsItsPlaceOnceSaved() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("service_card_local", Context.MODE_PRIVATE).edit()
                .putString("server_cards", "[{\"id\":5,\"title\":\"News\"}]").commit();

        ServiceCardManageActivity activity = Robolectric.buildActivity(ServiceCardManageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.service_manage_recyclerview);
        ServiceCardManageAdapter shown = (ServiceCardManageAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(0);
        Button save = activity.findViewById(R.id.service_manage_edit_btnSave);
        assertEquals(List.of(ServerServiceCardRepository.FITNESS_CARD_ID, 5), ids(shown.getServices()));
        assertFalse(save.isEnabled());

        // what a drag of the news card above the fitness card does (row 0 is the header)
        shown.onItemMove(2, 1);
        assertTrue(save.isEnabled());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(List.of(5, ServerServiceCardRepository.FITNESS_CARD_ID),
                ids(new ServerServiceCardRepository(context, activity).getUsableServerCardList()));
    }

    @Test
    public void aReusedRowShowsNoMessageForACardWithoutOne() {
        RuntimeEnvironment.getApplication().getSharedPreferences("service_card_local", Context.MODE_PRIVATE).edit()
                .putString("server_cards", "[{\"id\":5,\"title\":\"News\",\"message\":\"Read today\"}]").commit();
        ServiceCardManageActivity activity = Robolectric.buildActivity(ServiceCardManageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.service_manage_recyclerview);
        ServiceCardManageAdapter shown = (ServiceCardManageAdapter) ((ConcatAdapter) list.getAdapter()).getAdapters().get(0);

        // a row that showed the news card is bound again to the fitness card, which has no message
        ServiceCardManageAdapter.ServiceItemHolder row = (ServiceCardManageAdapter.ServiceItemHolder)
                shown.onCreateViewHolder(list, ServiceCardManageAdapter.TYPE_SERVICE_ITEM);
        shown.onBindViewHolder(row, 2);
        assertEquals("Read today", row.serviceItemMain.getText().toString());
        shown.onBindViewHolder(row, 1);
        assertEquals("", row.serviceItemMain.getText().toString());
    }
}
