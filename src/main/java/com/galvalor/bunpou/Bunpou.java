package com.galvalor.bunpou;

import android.app.Application;

/**
 * The application: the screens cast getApplication() to it, and LinkMovementMethodExt shows the
 * readings through it.
 */
public class Bunpou extends Application {
}
