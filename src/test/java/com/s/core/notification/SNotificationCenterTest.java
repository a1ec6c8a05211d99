/*
 * Checks the singleton SNotificationCenter, which holds one listener per key. A later add for the
 * same key replaces the earlier listener. post calls the listener with an SNotification carrying
 * the key and an optional object. Null or empty keys are ignored by every operation. Each listener
 * appends "name key object" to heard, so the list shows who was called, with what, and in which
 * order.
 */
package com.s.core.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The message centre as the SDK's code uses it. */
public class SNotificationCenterTest {
    /**
     * The singleton's state survives from test to test, which is why clear runs before each one.
     */
    private final SNotificationCenter center = SNotificationCenter.getInstance();
    private final List<String> heard = new ArrayList<String>();

    private SNotificationListener listener(final String name) {
        return new SNotificationListener() {
            @Override
            public void onNotificationReceived(SNotification notification) {
                heard.add(name + " " + notification.key + " " + notification.userObject);
            }
        };
    }

    @Before
    public void clear() {
        center.clear();
    }

    @Test
    public void postReachesTheListenerWithKeyAndObject() {
        center.add("login", listener("a"));
        center.post("login", "player1");
        center.post("login");
        // post without an object delivers null as userObject.
        assertEquals(Arrays.asList("a login player1", "a login null"), heard);
    }

    @Test
    public void sameKeyReplacesAndRemoveGetHasClearWork() {
        center.add("pay", listener("a"));
        center.add("pay", listener("b"));
        center.add("exit", listener("c"));
        center.post("pay", 1);
        // Only b hears it, because the second add for "pay" replaced a.
        assertEquals(Collections.singletonList("b pay 1"), heard);
        assertEquals("pay", center.get("pay").key);

        center.remove("pay");
        assertFalse(center.has("pay"));
        assertTrue(center.has("exit"));
        center.post("pay");
        // The count stays at one: a post to a removed key reaches no one.
        assertEquals(1, heard.size());

        center.clear();
        assertFalse(center.has("exit"));
    }

    @Test
    public void nullOrEmptyKeysNeverMatch() {
        // An empty key is not stored, so has("") is false and post("") reaches nothing.
        center.add("", listener("a"));
        assertFalse(center.has(""));
        assertNull(center.get(null));
        center.post("");
        center.post(null, "x");
        center.remove(null);
        assertTrue(heard.isEmpty());
    }
}
