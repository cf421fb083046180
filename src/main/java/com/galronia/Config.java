/*
 * A single public static field, so every reader sees whichever Context was assigned last.
 */
package com.galronia;

import android.content.Context;

/**
 * Holds the activity that is on screen, as the activities set it in onCreate.
 */
public class Config {
    public static Context context;
}
