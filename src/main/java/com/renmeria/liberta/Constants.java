/*
 * Names the shared preferences file that both screens read settings from.
 */
package com.renmeria.liberta;

public class Constants {

    public static final String PREFS = "settings";
}
