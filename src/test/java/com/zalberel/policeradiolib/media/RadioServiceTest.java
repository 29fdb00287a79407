package com.zalberel.policeradiolib.media;

import static com.zalberel.policeradiolib.TestPoliceRadioApplication.settle;
import static org.junit.Assert.assertEquals;

import com.zalberel.policeradiolib.TestPoliceRadioApplication;
import com.zalberel.policeradiolib.model.Feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {

    @Test
    public void feedDetailsAreRefreshedFromTheServerBeforePlaying() {
        TestPoliceRadioApplication app = (TestPoliceRadioApplication) RuntimeEnvironment.getApplication();
        RadioService service = app.getRadioService();
        Feed saved = new Feed();
        saved.setId("15130");
        saved.setName("Old name");
        saved.setListeners("1");
        saved.setMount("/cook_sheriff");

        service.switchFeed(saved);
        settle();

        assertEquals("Cook County Sheriff", service.getFeed().getName());
        assertEquals("120", service.getFeed().getListeners());
        assertEquals("http://audio2.feeds.example/cook_sheriff", service.getFeed().getStreamUrl());
    }
}
