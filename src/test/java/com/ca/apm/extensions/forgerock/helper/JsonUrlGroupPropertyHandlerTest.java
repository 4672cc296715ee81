/*
 * Checks how JsonUrlGroupPropertyHandler builds rules from indexed response url.N and json.N
 * profile entries, picks the first rule whose URL matches, and uses it to take a user id from a
 * body.
 */
package com.ca.apm.extensions.forgerock.helper;

import com.wily.introscope.agent.IAgent;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JsonUrlGroupPropertyHandlerTest {

    /**
     * Arguments alternate between key suffix and value; an odd count makes keysAndValues[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private static JsonUrlGroupPropertyHandler handler(String... keysAndValues) {
        Properties profile = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            profile.setProperty("introscope.agent.ext.forgerock.jsonurl.response." + keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JsonUrlGroupPropertyHandler(new IAgent(profile));
    }

    @Test
    public void differentCountsGiveAWarningAndNoRule() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        JsonUrlGroupPropertyHandler handler;
        try {
            // With two url entries but one json entry, the handler must warn on System.err and
            // build no rule at all, not even for index 0.
            handler = handler("url.0", "users", "url.1", "sessions", "json.0", "id=[^,}]*");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(), log.toString().contains("must have the same number of entries"));
        assertNull(handler.matchFirstResponseRule("http://am/json/users"));
    }

    @Test
    public void anEmptyEntryIsSkippedAndTheOthersKept() {
        // Index 0 has an empty URL and gives no rule, while index 1 still does: uid=[^,}]* finds
        // uid=ann in {uid=ann}, giving ann.
        JsonUrlGroupPropertyHandler handler = handler("url.0", "", "json.0", "id=[^,}]*",
                "url.1", "sessions", "json.1", "uid=[^,}]*");
        assertNull(handler.matchFirstResponseRule("http://am/json/users"));
        assertEquals("ann", handler.matchFirstResponseRule("http://am/json/sessions").findUserId("{uid=ann}"));
    }

    @Test
    public void theFirstMatchingRuleWinsAndAJsonItDoesNotFindGivesNoUserId() {
        // Both URLs match, but index 0 comes first, so id=[^,}]* gives demo, not Demo User. A body
        // without id gives null.
        JsonUrlRule rule = handler("url.0", "json/users", "json.0", "id=[^,}]*", "url.1", "users", "json.1", "name=[^,}]*")
                .matchFirstResponseRule("http://am/json/users?_action=idFromSession");
        assertEquals("demo", rule.findUserId("{id=demo, name=Demo User}"));
        assertNull(rule.findUserId("{realm=/}"));
    }
}
