package com.elvonia.user;

import com.elvonia.h.files.LoggerHolder;
import com.elvonia.objects.ObjectHandler;

/**
 * Whether the session user is blocked, as ObjectHandler.blockUser records it.
 */
public class UserStatus {

    public static boolean isUserBlocked() {
        try {
            String uid = LoggerHolder.getLogger().getSessionStore().getUserId();
            return ObjectHandler.getObjectProperty("blocked_users", uid, "content").length() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
