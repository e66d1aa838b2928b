package com.misalor.nuts.viewmodels;

/**
 * Immutable value holder; every String field is non-null, enforced by the Builder setters and
 * build().
 */
final class AutoValue_WeatherViewData extends WeatherViewData {

  private final String weatherText;
  private final String tempValue;
  private final int tempUnit;
  private final String humidity;
  private final int weatherIcon;
  private final int locationIcon;
  private final String locationText;
  private final String link_address;

  private AutoValue_WeatherViewData(
      String weatherText,
      String tempValue,
      int tempUnit,
      String humidity,
      int weatherIcon,
      int locationIcon,
      String locationText,
      String link_address) {
    this.weatherText = weatherText;
    this.tempValue = tempValue;
    this.tempUnit = tempUnit;
    this.humidity = humidity;
    this.weatherIcon = weatherIcon;
    this.locationIcon = locationIcon;
    this.locationText = locationText;
    this.link_address = link_address;
  }

  @Override
  public String weatherText() {
    return weatherText;
  }

  @Override
  public String tempValue() {
    return tempValue;
  }

  @Override
  public int tempUnit() {
    return tempUnit;
  }

  @Override
  public String humidity() {
    return humidity;
  }

  @Override
  public int weatherIcon() {
    return weatherIcon;
  }

  @Override
  public int locationIcon() {
    return locationIcon;
  }

  @Override
  public String locationText() {
    return locationText;
  }

  @Override
  public String link_address() {
    return link_address;
  }

  @Override
  public String toString() {
    return "WeatherViewData{"
        + "weatherText=" + weatherText + ", "
        + "tempValue=" + tempValue + ", "
        + "tempUnit=" + tempUnit + ", "
        + "humidity=" + humidity + ", "
        + "weatherIcon=" + weatherIcon + ", "
        + "locationIcon=" + locationIcon + ", "
        + "locationText=" + locationText + ", "
        + "link_address=" + link_address
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof WeatherViewData) {
      WeatherViewData that = (WeatherViewData) o;
      // String fields are compared with equals without null checks, which holds because
      // construction never admits null.
      return this.weatherText.equals(that.weatherText())
          && this.tempValue.equals(that.tempValue())
          && this.tempUnit == that.tempUnit()
          && this.humidity.equals(that.humidity())
          && this.weatherIcon == that.weatherIcon()
          && this.locationIcon == that.locationIcon()
          && this.locationText.equals(that.locationText())
          && this.link_address.equals(that.link_address());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 then XOR; field order matters, so
    // reordering changes hash values but stays consistent with equals.
    int h = 1;
    h *= 1000003;
    h ^= weatherText.hashCode();
    h *= 1000003;
    h ^= tempValue.hashCode();
    h *= 1000003;
    h ^= tempUnit;
    h *= 1000003;
    h ^= humidity.hashCode();
    h *= 1000003;
    h ^= weatherIcon;
    h *= 1000003;
    h ^= locationIcon;
    h *= 1000003;
    h ^= locationText.hashCode();
    h *= 1000003;
    h ^= link_address.hashCode();
    return h;
  }

  /**
   * Integer boxes let build() tell an int that was never set (null) from one set to 0.
   */
  static final class Builder extends WeatherViewData.Builder {
    private String weatherText;
    private String tempValue;
    private Integer tempUnit;
    private String humidity;
    private Integer weatherIcon;
    private Integer locationIcon;
    private String locationText;
    private String link_address;
    @Override
    public WeatherViewData.Builder weatherText(String weatherText) {
      if (weatherText == null) {
        throw new NullPointerException("Null weatherText");
      }
      this.weatherText = weatherText;
      return this;
    }
    @Override
    public WeatherViewData.Builder tempValue(String tempValue) {
      if (tempValue == null) {
        throw new NullPointerException("Null tempValue");
      }
      this.tempValue = tempValue;
      return this;
    }
    @Override
    public WeatherViewData.Builder tempUnit(int tempUnit) {
      this.tempUnit = tempUnit;
      return this;
    }
    @Override
    public WeatherViewData.Builder humidity(String humidity) {
      if (humidity == null) {
        throw new NullPointerException("Null humidity");
      }
      this.humidity = humidity;
      return this;
    }
    @Override
    public WeatherViewData.Builder weatherIcon(int weatherIcon) {
      this.weatherIcon = weatherIcon;
      return this;
    }
    @Override
    public WeatherViewData.Builder locationIcon(int locationIcon) {
      this.locationIcon = locationIcon;
      return this;
    }
    @Override
    public WeatherViewData.Builder locationText(String locationText) {
      if (locationText == null) {
        throw new NullPointerException("Null locationText");
      }
      this.locationText = locationText;
      return this;
    }

    @Override
    public WeatherViewData.Builder link_address(String link_address) {
      if (link_address == null) {
        throw new NullPointerException("Null link_address");
      }
      this.link_address = link_address;
      return this;
    }

    @Override
    public WeatherViewData build() {
      // Collects every unset property so one exception names all of them, e.g. "Missing required
      // properties: humidity link_address".
      String missing = "";
      if (this.weatherText == null) {
        missing += " weatherText";
      }
      if (this.tempValue == null) {
        missing += " tempValue";
      }
      if (this.tempUnit == null) {
        missing += " tempUnit";
      }
      if (this.humidity == null) {
        missing += " humidity";
      }
      if (this.weatherIcon == null) {
        missing += " weatherIcon";
      }
      if (this.locationIcon == null) {
        missing += " locationIcon";
      }
      if (this.locationText == null) {
        missing += " locationText";
      }
      if (this.link_address == null) {
        missing += " link_address";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_WeatherViewData(
          this.weatherText,
          this.tempValue,
          this.tempUnit,
          this.humidity,
          this.weatherIcon,
          this.locationIcon,
          this.locationText,
          this.link_address);
    }
  }

}
