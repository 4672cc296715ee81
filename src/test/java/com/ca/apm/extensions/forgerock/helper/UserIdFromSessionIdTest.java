/*
 * Checks the cap on the session-to-user map of UserIdFromSessionId, and that the map holds up when
 * threads put and read at the same time.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.util.feedback.IModuleFeedbackChannel;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UserIdFromSessionIdTest {
    private final UserIdFromSessionId userIds = new UserIdFromSessionId();
    private final IModuleFeedbackChannel logger = new IModuleFeedbackChannel();

    @Test
    public void pastAThousandSessionsTheOldestIsDropped() {
        // i runs from 0 to 1001, which makes 1002 puts. Only session-0 may be dropped, so the map
        // keeps up to 1001 entries, the same size the concurrent test expects.
        for (int i = 0; i <= 1001; i++) {
            userIds.putSessionId("session-" + i, "user-" + i, logger);
        }
        assertNull(userIds.getUserId("session-0", logger));
        assertEquals("user-1", userIds.getUserId("session-1", logger));
        assertEquals("user-1001", userIds.getUserId("session-1001", logger));
    }

    @Test
    public void requestThreadsAtTheSameTimeKeepEachSession() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<String>> lastUserIds = new ArrayList<Future<String>>();
        for (int t = 0; t < 4; t++) {
            final String session = "thread-" + t + "-session-";
            lastUserIds.add(threads.submit(new Callable<String>() {
                // Each of the 4 threads uses keys no other thread uses, and each must still read
                // its last session right after putting it.
                public String call() {
                    for (int i = 0; i < 20000; i++) {
                        userIds.putSessionId(session + i, "user-" + i, logger);
                        userIds.getUserId(session + i, logger);
                    }
                    return userIds.getUserId(session + 19999, logger);
                }
            }));
        }
        threads.shutdown();
        for (Future<String> lastUserId : lastUserIds) {
            assertEquals("user-19999", lastUserId.get());
        }
        // sessMap is read directly. After 80000 puts from 4 threads it must hold exactly 1001
        // entries, so no eviction is lost or done twice.
        assertEquals(1001, userIds.sessMap.size());
    }
}
