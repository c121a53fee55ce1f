package com.renmeria.liberta.weather;

import com.renmeria.liberta.weather.model.Weather;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

    /**
     * Reads the current-weather answer: the icon code at weather[0].icon and the temperature in
     * Kelvin at main.temp.
     */
    public static Weather getWeather(String data) throws JSONException {
        Weather weather = new Weather();
        JSONObject jObj = new JSONObject(data);

        weather.currentCondition.setIcon(jObj.getJSONArray("weather").getJSONObject(0).getString("icon"));
        weather.temperature.setTemp((float) jObj.getJSONObject("main").getDouble("temp"));
        return weather;
    }
}
