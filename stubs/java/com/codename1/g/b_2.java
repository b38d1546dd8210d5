// Stand-in for the obfuscated Codename One UI layer: LocalNotificationCallback.
package com.codename1.g;

public interface b_2 {
    void a(String notificationId);
}
