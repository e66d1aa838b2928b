package com.misalor.nuts.servicecard.cardview;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the WeatherCardView fields to views found in a given view tree, and clears them again on
 * unbind.
 */
public class WeatherCardView_ViewBinding implements Unbinder {

  private WeatherCardView target;

  @UiThread
  public WeatherCardView_ViewBinding(WeatherCardView target) {
    // With no separate source, the views are looked up in the target itself.
    this(target, target);
  }

  @UiThread
  public WeatherCardView_ViewBinding(WeatherCardView target, View source) {
    this.target = target;

    // Each lookup is "required": a missing id or wrong view type fails at once, with the quoted
    // field name in the error.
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
    WeatherCardView target = this.target;
    // A second unbind is refused, so bindings can be cleared only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is cleared before the fields, so a repeated call hits the check above.
    this.target = null;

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
