package com.renmeria.liberta.weather.model;

/**
 * Current weather as JSONWeatherParser reads it, with the icon bytes fetched afterwards.
 */
public class Weather {

    public CurrentCondition currentCondition = new CurrentCondition();
    public Temperature temperature = new Temperature();
    public byte[] iconData;

    public class CurrentCondition {
        private String icon;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    /**
     * Temperature in Kelvin.
     */
    public class Temperature {
        private float temp;

        public float getTemp() {
            return temp;
        }

        public void setTemp(float temp) {
            this.temp = temp;
        }
    }
}
