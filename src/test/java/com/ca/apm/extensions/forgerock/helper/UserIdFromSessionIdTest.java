package com.ca.apm.extensions.forgerock.helper;

import com.wily.util.feedback.IModuleFeedbackChannel;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UserIdFromSessionIdTest {

    @Test
    public void pastAThousandSessionsTheOldestIsDropped() {
        UserIdFromSessionId userIds = new UserIdFromSessionId();
        IModuleFeedbackChannel logger = new IModuleFeedbackChannel();
        for (int i = 0; i <= 1001; i++) {
            userIds.putSessionId("session-" + i, "user-" + i, logger);
        }
        assertNull(userIds.getUserId("session-0", logger));
        assertEquals("user-1", userIds.getUserId("session-1", logger));
        assertEquals("user-1001", userIds.getUserId("session-1001", logger));
    }
}
