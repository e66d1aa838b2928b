package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class WeatherPage_ViewBinding implements Unbinder {
  private WeatherPage target;

  @UiThread
  public WeatherPage_ViewBinding(WeatherPage target, View source) {
    this.target = target;

    target.weatherView = Utils.findRequiredViewAsType(source, R.id.weather_view, "field 'weatherView'", LinearLayout.class);
    target.defaultDescription = Utils.findRequiredViewAsType(source, R.id.default_description, "field 'defaultDescription'", LinearLayout.class);
    target.defaultDescriptionText = Utils.findRequiredViewAsType(source, R.id.default_description_text, "field 'defaultDescriptionText'", TextView.class);
    target.tempHumLayout = Utils.findRequiredViewAsType(source, R.id.temp_hum_layout, "field 'tempHumLayout'", LinearLayout.class);
    target.weatherText = Utils.findRequiredViewAsType(source, R.id.description, "field 'weatherText'", TextView.class);
    target.tempValue = Utils.findRequiredViewAsType(source, R.id.tem_value, "field 'tempValue'", TextView.class);
    target.tempUnit = Utils.findRequiredViewAsType(source, R.id.tem_degree, "field 'tempUnit'", ImageView.class);
    target.humidity = Utils.findRequiredViewAsType(source, R.id.hum_value, "field 'humidity'", TextView.class);
    target.weatherIcon = Utils.findRequiredViewAsType(source, R.id.weather_mark, "field 'weatherIcon'", ImageView.class);
    target.locationIcon = Utils.findRequiredViewAsType(source, R.id.location_icon, "field 'locationIcon'", ImageView.class);
    target.locationLayout = Utils.findRequiredViewAsType(source, R.id.weather_info_location, "field 'locationLayout'", LinearLayout.class);
    target.location = Utils.findRequiredViewAsType(source, R.id.location_value, "field 'location'", TextView.class);
    target.accuweatherIcon = Utils.findRequiredViewAsType(source, R.id.accuweather_icon, "field 'accuweatherIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local so the fields can be nulled after this.target is cleared.
    WeatherPage target = this.target;
    // A second unbind() throws instead of being silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the views. updateWeatherView's weatherView null check then skips
    // rebinding.
    target.weatherView = null;
    target.defaultDescription = null;
    target.defaultDescriptionText = null;
    target.tempHumLayout = null;
    target.weatherText = null;
    target.tempValue = null;
    target.tempUnit = null;
    target.humidity = null;
    target.weatherIcon = null;
    target.locationIcon = null;
    target.locationLayout = null;
    target.location = null;
    target.accuweatherIcon = null;
  }
}
