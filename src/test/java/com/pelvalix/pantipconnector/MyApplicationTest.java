/*
 * Checks that MyApplication's startup sets its static settings, database, cookie manager and cache
 * dialog. A second onCreate must build a new cookie manager that still holds a cookie added before
 * it.
 */
package com.pelvalix.pantipconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startUpSetsSettingsDatabaseAndTheSavedCookieHandler() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // settings and prefs must be the same object, so either name reads the same values.
        assertSame(MyApplication.settings, MyApplication.prefs);
        assertTrue(MyApplication.database.getPath().endsWith("mydb.db"));
        // The manager is installed as the default handler for java.net connections.
        assertSame(MyApplication.cookieManager, CookieHandler.getDefault());
        assertNotNull(MyApplication.cacheDialog);

        // The path "/" lets the cookie match the site root URI used below.
        HttpCookie session = new HttpCookie("pantip_sessions", "abc");
        session.setPath("/");
        MyApplication.cookieManager.getCookieStore().add(new URI("https://pantip.com/"), session);
        CookieManager before = MyApplication.cookieManager;
        RuntimeEnvironment.getApplication().onCreate();
        // A new manager that still returns "abc" shows the cookies are kept outside the manager
        // instance.
        assertNotSame(before, MyApplication.cookieManager);
        assertEquals("abc", MyApplication.cookieManager.getCookieStore().get(new URI("https://pantip.com/")).get(0).getValue());
    }
}
