package com.telsaro.wondermerge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.List;

public class LocalPushesTest extends AppTest {

    @Test
    public void aLocalPushShowsANotificationThatOpensTheApp() {
        activity.sendBroadcast(new Intent(activity, WonderMergeLocalPushesReceiver.class)
                .putExtra("title", "Energy is full")
                .putExtra("text", "Come back and merge"));
        idle();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Energy is full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and merge", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WonderMergeActivity.class.getName(), opens.getComponent().getClassName());
    }
}
