/*
 * Hands out notification ids from one shared atomic counter, so concurrent callers never get the
 * same id. The first id is 1.
 */
package net.weltelin.skilltron.tasks;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Atomic notification id generator
 */

public class NotificationIDGenerator {

    private final static AtomicInteger notificationId = new AtomicInteger(0);

    public static int GenerateID(){
        return notificationId.incrementAndGet();
    }
}
