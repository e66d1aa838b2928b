package com.misalor.nuts.network;

import com.google.gson.annotations.SerializedName;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The weather server (ServerType.WEATHER_SERVER): the current weather at a place and the city of
 * a place.
 */
public interface WeatherApi {
    /**
     * Answers {"resultCode":"0000","result":{"weatherText","metricTemperature","imperialTemperature",
     * "humidity","weatherIcon","location","link","isDayTime"}}.
     */
    @GET("v1/weather/current")
    Call<ResponseBody> getCurrentWeather(@Query("lat") String latitude, @Query("lng") String longitude,
                                         @Query("lang") String language);

    /**
     * Same query as getCurrentWeather. The body stays raw for the caller to parse, and the
     * answer's fields are those of City.
     */
    @GET("v1/weather/city")
    Call<ResponseBody> getCity(@Query("lat") String latitude, @Query("lng") String longitude,
                               @Query("lang") String language);

    /** A city as the weather server knows it. */
    class City {
        /**
         * Gson fills these fields by the JSON names given here, and a key missing from the answer
         * leaves its field null.
         */
        @SerializedName("key")
        public String key;
        @SerializedName("enName")
        public String enName;
        @SerializedName("name")
        public String name;
    }
}
