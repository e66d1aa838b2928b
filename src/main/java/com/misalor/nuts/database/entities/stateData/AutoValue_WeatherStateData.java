package com.misalor.nuts.database.entities.stateData;

/**
 * Immutable value holding one weather snapshot; instances come only from the Builder, whose
 * build() rejects any unset property.
 */
final class AutoValue_WeatherStateData extends WeatherStateData {

    private final String weatherTextValue;
    private final double metricTemperatureValue;
    private final double imperialTemperatureValue;
    private final int humidityValue;
    private final int weatherIconValue;
    private final String locationValue;
    private final String link_addressValue;
    private final boolean isDayTimeValue;
    private final boolean userLocationValue;

    /**
     * Private so that every instance passes the Builder's null and missing-property checks; the
     * three String fields are therefore never null.
     */
    private AutoValue_WeatherStateData(
            String weatherTextValue,
            double metricTemperatureValue,
            double imperialTemperatureValue,
            int humidityValue,
            int weatherIconValue,
            String locationValue,
            String link_addressValue,
            boolean isDayTimeValue,
            boolean userLocationValue) {
        this.weatherTextValue = weatherTextValue;
        this.metricTemperatureValue = metricTemperatureValue;
        this.imperialTemperatureValue = imperialTemperatureValue;
        this.humidityValue = humidityValue;
        this.weatherIconValue = weatherIconValue;
        this.locationValue = locationValue;
        this.link_addressValue = link_addressValue;
        this.isDayTimeValue = isDayTimeValue;
        this.userLocationValue = userLocationValue;
    }

    @Override
    public String weatherTextValue() {
        return weatherTextValue;
    }

    @Override
    public double metricTemperatureValue() {
        return metricTemperatureValue;
    }

    @Override
    public double imperialTemperatureValue() {
        return imperialTemperatureValue;
    }

    @Override
    public int humidityValue() {
        return humidityValue;
    }

    @Override
    public int weatherIconValue() {
        return weatherIconValue;
    }

    @Override
    public String locationValue() {
        return locationValue;
    }

    @Override
    public String link_addressValue() {
        return link_addressValue;
    }

    @Override
    public boolean isDayTimeValue() {
        return isDayTimeValue;
    }

    @Override
    public boolean userLocationValue() {
        return userLocationValue;
    }

    @Override
    public String toString() {
        return "WeatherStateData{"
                + "weatherTextValue=" + weatherTextValue + ", "
                + "metricTemperatureValue=" + metricTemperatureValue + ", "
                + "imperialTemperatureValue=" + imperialTemperatureValue + ", "
                + "humidityValue=" + humidityValue + ", "
                + "weatherIconValue=" + weatherIconValue + ", "
                + "locationValue=" + locationValue + ", "
                + "link_addressValue=" + link_addressValue + ", "
                + "isDayTimeValue=" + isDayTimeValue + ", "
                + "userLocationValue=" + userLocationValue
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any WeatherStateData, not just this class, and compares through the accessors so
        // other implementations can be equal.
        if (o instanceof WeatherStateData) {
            WeatherStateData that = (WeatherStateData) o;
            // The String fields are dereferenced without null checks; this holds only because the
            // Builder refuses null Strings.
            return (this.weatherTextValue.equals(that.weatherTextValue()))
                    && (Double.doubleToLongBits(this.metricTemperatureValue) == Double.doubleToLongBits(that.metricTemperatureValue()))
                    && (Double.doubleToLongBits(this.imperialTemperatureValue) == Double.doubleToLongBits(that.imperialTemperatureValue()))
                    && (this.humidityValue == that.humidityValue())
                    && (this.weatherIconValue == that.weatherIconValue())
                    && (this.locationValue.equals(that.locationValue()))
                    && (this.link_addressValue.equals(that.link_addressValue()))
                    && (this.isDayTimeValue == that.isDayTimeValue())
                    && (this.userLocationValue == that.userLocationValue());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each field is mixed in by multiplying by 1000003 and then XOR-ing; the int overflow
        // wraps silently, which is fine for a hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= weatherTextValue.hashCode();
        h$ *= 1000003;
        // Folds the 64-bit pattern of the double into 32 bits the same way Double.hashCode does,
        // matching the bitwise test in equals.
        h$ ^= (int) ((Double.doubleToLongBits(metricTemperatureValue) >>> 32) ^ Double.doubleToLongBits(metricTemperatureValue));
        h$ *= 1000003;
        h$ ^= (int) ((Double.doubleToLongBits(imperialTemperatureValue) >>> 32) ^ Double.doubleToLongBits(imperialTemperatureValue));
        h$ *= 1000003;
        h$ ^= humidityValue;
        h$ *= 1000003;
        h$ ^= weatherIconValue;
        h$ *= 1000003;
        h$ ^= locationValue.hashCode();
        h$ *= 1000003;
        h$ ^= link_addressValue.hashCode();
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        h$ ^= isDayTimeValue ? 1231 : 1237;
        h$ *= 1000003;
        h$ ^= userLocationValue ? 1231 : 1237;
        return h$;
    }

    /**
     * Primitive properties are held in boxed fields so that null can mean "never set"; build()
     * relies on this to spot missing values.
     */
    static final class Builder extends WeatherStateData.Builder {
        private String weatherTextValue;
        private Double metricTemperatureValue;
        private Double imperialTemperatureValue;
        private Integer humidityValue;
        private Integer weatherIconValue;
        private String locationValue;
        private String link_addressValue;
        private Boolean isDayTimeValue;
        private Boolean userLocationValue;
        Builder() {
        }
        @Override
        public WeatherStateData.Builder weatherTextValue(String weatherTextValue) {
            // Null is rejected at once so the error names the bad setter instead of surfacing
            // later in equals or hashCode.
            if (weatherTextValue == null) {
                throw new NullPointerException("Null weatherTextValue");
            }
            this.weatherTextValue = weatherTextValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder metricTemperatureValue(double metricTemperatureValue) {
            this.metricTemperatureValue = metricTemperatureValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder imperialTemperatureValue(double imperialTemperatureValue) {
            this.imperialTemperatureValue = imperialTemperatureValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder humidityValue(int humidityValue) {
            this.humidityValue = humidityValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder weatherIconValue(int weatherIconValue) {
            this.weatherIconValue = weatherIconValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder locationValue(String locationValue) {
            if (locationValue == null) {
                throw new NullPointerException("Null locationValue");
            }
            this.locationValue = locationValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder link_addressValue(String link_addressValue) {
            if (link_addressValue == null) {
                throw new NullPointerException("Null link_addressValue");
            }
            this.link_addressValue = link_addressValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder isDayTimeValue(boolean isDayTimeValue) {
            this.isDayTimeValue = isDayTimeValue;
            return this;
        }
        @Override
        public WeatherStateData.Builder userLocationValue(boolean userLocationValue) {
            this.userLocationValue = userLocationValue;
            return this;
        }
        /**
         * Every property is required, including primitives; a value of 0 or false counts as set,
         * and only an absent call counts as missing.
         */
        @Override
        public WeatherStateData build() {
            // Every missing name is gathered before throwing, so a single exception lists them
            // all, e.g. "Missing required properties: humidityValue isDayTimeValue".
            String missing = "";
            if (this.weatherTextValue == null) {
                missing += " weatherTextValue";
            }
            if (this.metricTemperatureValue == null) {
                missing += " metricTemperatureValue";
            }
            if (this.imperialTemperatureValue == null) {
                missing += " imperialTemperatureValue";
            }
            if (this.humidityValue == null) {
                missing += " humidityValue";
            }
            if (this.weatherIconValue == null) {
                missing += " weatherIconValue";
            }
            if (this.locationValue == null) {
                missing += " locationValue";
            }
            if (this.link_addressValue == null) {
                missing += " link_addressValue";
            }
            if (this.isDayTimeValue == null) {
                missing += " isDayTimeValue";
            }
            if (this.userLocationValue == null) {
                missing += " userLocationValue";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_WeatherStateData(
                    this.weatherTextValue,
                    this.metricTemperatureValue,
                    this.imperialTemperatureValue,
                    this.humidityValue,
                    this.weatherIconValue,
                    this.locationValue,
                    this.link_addressValue,
                    this.isDayTimeValue,
                    this.userLocationValue);
        }
    }

}
