package com.misalor.nuts.servicecard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.misalor.nuts.servicecard.cardview.ServiceCardView;
import com.misalor.nuts.servicecard.cardview.WeatherCardView;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.repository.LocalServiceCardRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the service card carousel: the weather card for the weather card's id, a service
 * card for any other. With two cards or more the pages go round (many pages, each showing the card
 * at its position modulo the card count).
 */
public class ServiceCardAdapter extends PagerAdapter {
    /**
     * Pages per card when looping: 3 cards give 300 pages.
     */
    static final int LOOPS = 100;

    private final Context context;
    final List<ServiceCardData> serviceCards = new ArrayList<>();

    public ServiceCardAdapter(Context context) {
        this.context = context;
    }

    public void setServiceCards(List<ServiceCardData> cards) {
        serviceCards.clear();
        if (cards != null) {
            serviceCards.addAll(cards);
        }
        notifyDataSetChanged();
    }

    /** The number of cards. */
    public int getRealCount() {
        return serviceCards.size();
    }

    /** The card index that a page shows. */
    public int getRealPosition(int position) {
        int count = getRealCount();
        // With 3 cards, page 7 shows card 1; no cards gives 0.
        return count == 0 ? 0 : position % count;
    }

    @Override
    public int getCount() {
        int count = getRealCount();
        // A single card is not looped, so it cannot be swiped onto itself.
        return count > 1 ? count * LOOPS : count;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Never called with no cards, since getCount is then 0.
        ServiceCardData card = serviceCards.get(getRealPosition(position));
        View page;
        if (card.getId() == LocalServiceCardRepository.WEATHER_CARD_ID) {
            page = new WeatherCardView(context);
        } else {
            ServiceCardView cardView = new ServiceCardView(context);
            cardView.setData(card);
            page = cardView;
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The weather card gets onDestroy before it leaves the pager.
        if (object instanceof WeatherCardView) {
            ((WeatherCardView) object).onDestroy();
        }
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page view is its own key object.
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so new card
        // data shows.
        return POSITION_NONE;
    }
}
