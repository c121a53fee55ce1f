/*
 * Fetches weather text for a latitude and longitude, and weather icon images, over plain HTTP with
 * blocking HttpURLConnection calls. Both methods build a URL from a static template, read the
 * whole response and return it, or return null if anything throws. The stream and connection are
 * closed in finally. The static initializer can redirect both templates to another host before
 * first use.
 */
package com.renmeria.liberta.weather;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class WeatherHttpClient {

    /**
     * %lat and %lon are replaced with String.valueOf of each coordinate, so 52.5 and 13.4 give
     * lat=52.5&lon=13.4.
     */
    private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?lat=%lat&lon=%lon";
    private static String IMG_URL = "http://openweathermap.org/img/w/";

    // The system property weather.server, e.g. http://localhost:18089, points both calls at
    // another host.
    static {
        String server = System.getProperty("weather.server");
        if (server != null) {
            // The regex replaces only the scheme and host up to the first slash, so the path and
            // query are kept.
            BASE_URL = BASE_URL.replaceFirst("http://[^/]+", server);
            IMG_URL = IMG_URL.replaceFirst("http://[^/]+", server);
        }
    }

    public String getWeatherData(double latitude, double longitude) {

        HttpURLConnection con = null;
        InputStream is = null;

        try {
            con = (HttpURLConnection) (new URL(BASE_URL
                    .replace("%lat", String.valueOf(latitude))
                    .replace("%lon", String.valueOf(longitude))
            ).openConnection());
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            // Only connecting is limited to one second; no read timeout is set here.
            con.setConnectTimeout(1000);
            con.connect();

            StringBuilder buffer = new StringBuilder();
            is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // readLine strips line endings, so each line is rejoined with \r\n and a non-empty
            // result ends with one.
            while((line = br.readLine()) != null)
                buffer.append(line + "\r\n");

            is.close();
            con.disconnect();

            return buffer.toString();

        } catch(Throwable t) {

        } finally {
            // Runs after a successful return as well, closing again; a null stream or connection
            // throws here, which is swallowed.
            try { is.close(); } catch(Throwable t) {}
            try { con.disconnect();} catch(Throwable t) {}
        }

        // Reached only when something in the try block threw.
        return null;
    }

    public byte[] getImage(String code) {

        HttpURLConnection con = null;
        InputStream is = null;

        try {
            // The code is appended as given, so "x1" requests .../img/w/x1.png.
            con = (HttpURLConnection) (new URL(IMG_URL + code + ".png").openConnection());
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setConnectTimeout(1000);
            con.connect();

            is = con.getInputStream();

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int count;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while((count = is.read(buffer)) != -1)
                baos.write(buffer, 0, count);

            return baos.toByteArray();
        } catch(Throwable t) {

        } finally {
            try { is.close(); } catch(Throwable t) {}
            try { con.disconnect(); } catch(Throwable t) {}
        }

        return null;
    }
}
