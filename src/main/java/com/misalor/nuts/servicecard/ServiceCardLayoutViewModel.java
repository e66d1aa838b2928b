package com.misalor.nuts.servicecard;

import androidx.lifecycle.LiveData;
import android.content.Context;

import com.misalor.nuts.repository.WeatherRepository;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.servicecard.repository.ServiceCardRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * Plain holder, not an architecture ViewModel, so it is recreated with each ServiceCardLayout
 * instance.
 */
public class ServiceCardLayoutViewModel {

    private final ServiceCardRepository serviceCardRepository;
    private final Context context;
    private final WeatherRepository weatherRepository;

    public ServiceCardLayoutViewModel(Context context) {
        this.context = context;
        this.serviceCardRepository = new ServiceCardRepository(context);
        this.weatherRepository = InjectorUtils.getWeatherRepository(context);
    }

    public LiveData<List<ServiceCardData>> getServiceCardListLiveData() {
        return serviceCardRepository.getServiceCardList();
    }

    /**
     * The context argument is passed to the repository, not the field.
     */
    public LiveData<Integer> getBackgroundColor(Context context) {
        return weatherRepository.getWeatherColor(context);
    }
}
