package com.mivorio.dev245803.app709825;

import android.app.Application;

/**
 * The app's own base application. The push service it was named for is not called anywhere.
 */
public class AirBopApplication extends Application {
}
