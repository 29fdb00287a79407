package com.zalberel.policeradiolib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zalberel.policeradiolib.media.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, which a device does for the app: RadioService is created and its binder
 * handed to the screens that bind it, and MediaPlayer gets media info as a decoder would.
 */
public final class AppHost {

    private AppHost() {
    }

    public static RadioService start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RadioService.class);
        RadioService service = Robolectric.buildService(RadioService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RadioService.class), service.onBind(intent));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        return service;
    }
}
