// Stand-in for Google Analytics v3's Fields (the one key the app uses); nothing is sent.
package com.google.analytics.tracking.android;

public class Fields {

    public static final String SCREEN_NAME = "&cd";
}
