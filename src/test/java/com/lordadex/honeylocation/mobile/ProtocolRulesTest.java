package com.lordadex.honeylocation.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordadex.honeylocation.mobile.c.LocationProviderListener;
import com.lordadex.honeylocation.mobile.c.LocationSample;
import com.lordadex.honeylocation.mobile.core.PointList;
import com.lordadex.honeylocation.mobile.request.CustomMessageTask;
import com.lordadex.honeylocation.mobile.request.LocationMapTask;
import com.lordadex.honeylocation.mobile.request.LoginClient;
import com.lordadex.honeylocation.mobile.request.RetryTask;
import com.lordadex.honeylocation.mobile.request.ServerRecord;
import com.lordadex.honeylocation.mobile.request.ServerResponse;
import com.lordadex.honeylocation.mobile.request.StatusChecker;
import com.lordadex.honeylocation.mobile.request.SyncState;
import com.lordadex.honeylocation.mobile.screens.CameraCanvas;
import com.lordadex.honeylocation.mobile.screens.LocationInfo;
import com.lordadex.honeylocation.mobile.sync.LoginTask;
import com.lordadex.honeylocation.mobile.sync.MapRequest;
import com.lordadex.honeylocation.mobile.sync.MessageRequest;
import com.lordadex.honeylocation.mobile.sync.PictureRequest;
import com.lordadex.honeylocation.mobile.sync.PictureUploadTask;
import com.lordadex.honeylocation.mobile.sync.RetryingTask;
import com.lordadex.honeylocation.mobile.sync.StatusTask;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.io.HttpConnection;
import javax.microedition.location.Location;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

/** The rules of the camera settings, the server's answers and the trip counters. */
public class ProtocolRulesTest {

    @Test
    public void largestSnapshotEncodingAndFileExtension() {
        assertEquals("encoding=jpeg&width=640&height=480", CameraCanvas.selectLargestEncoding(
                "encoding=png&width=320&height=240 encoding=jpeg&width=640&height=480"));
        assertEquals("encoding=png&width=1024&height=768", CameraCanvas.selectLargestEncoding(
                "encoding=png&width=1600&height=1200 encoding=png&width=1024&height=768"));
        assertNull(CameraCanvas.selectLargestEncoding("encoding=png encoding=jpeg"));
        assertNull(CameraCanvas.selectLargestEncoding(null));
        assertEquals("jpeg", CameraCanvas.imageFileExtension("encoding=jpeg&width=640"));
        assertEquals("jpg", CameraCanvas.imageFileExtension("encoding=jpg"));
        assertEquals("png", CameraCanvas.imageFileExtension("encoding=gif"));
        assertEquals("png", CameraCanvas.imageFileExtension(null));
    }

    @Test
    public void sessionCookieFromHeaders() throws IOException {
        assertEquals("JSESSIONID=abc", LoginClient.extractSessionCookie(
                answer(200, "", "Set-Cookie", "path=/; JSESSIONID=abc; HttpOnly")));
        assertEquals("JSESSIONID=xyz", LoginClient.extractSessionCookie(
                answer(302, "", "Location", "http://h/app;jsessionid=xyz?x=1")));
        assertEquals("other=1", LoginClient.extractSessionCookie(answer(200, "", "set-cookie", "other=1")));
    }

    @Test
    public void answersAndRedirectsOfTheServer() throws IOException {
        SyncState state = new SyncState();
        ServerResponse login = LoginClient.handleResponse(
                answer(302, "", "Location", "http://h/login", "Set-Cookie", "JSESSIONID=s1"), state);
        assertTrue(login.isSessionExpired());
        assertFalse(login.isSuccess());
        assertEquals("JSESSIONID=s1", state.getSessionCookie());

        ServerResponse mobile = LoginClient.handleResponse(answer(302, "", "Location", "http://h/mobilelogin"), state);
        assertTrue(mobile.isLoginRequired());
        assertFalse(mobile.isSessionExpired());

        ServerResponse ok = LoginClient.handleResponse(answer(200, "\u0000\u0007"), state);
        assertTrue(ok.isSuccess());
        assertEquals(7, ok.getStream().readShort());
        for (int code : new int[] {500, 404}) {
            try {
                LoginClient.handleResponse(answer(code, ""), state);
                fail("no error for " + code);
            } catch (IOException expected) {
            }
        }
        try {
            LoginClient.handleResponse(answer(302, "", "Location", "http://elsewhere/"), state);
            fail("moved service accepted");
        } catch (IOException expected) {
            assertEquals("Service Http Address moved", expected.getMessage());
        }
    }

    @Test
    public void tripCounterSpeedTopSpeedDistanceAndReset() {
        PointList counter = new PointList();
        Location start = fix(52.52, 13.40, 5f);
        Location next = fix(52.53, 13.40, 9f);
        Location last = fix(52.53, 13.40001, 2f);
        counter.add(new LocationSample(start, null));
        counter.add(new LocationSample(next, start));
        counter.add(new LocationSample(last, next));
        assertEquals(2f, counter.getSpeed(), 0);
        assertEquals(9f, counter.getTopSpeed(), 0);
        // one hundredth of a degree north, the last step is within the accuracy
        assertEquals(1112, counter.getDistance(), 2);
        assertTrue(counter.getFixTime() > 0);
        counter.reset();
        assertEquals(0, counter.getDistance(), 0);
        assertEquals(0f, counter.getTopSpeed(), 0);
        assertEquals(0, counter.getFixTime());
    }

    @Test
    public void coordinatesKeepTheirSign() {
        assertEquals("13,25", LocationProviderListener.formatCoordinate(13.25));
        assertEquals("-0,25", LocationProviderListener.formatCoordinate(-0.25));
    }

    @Test
    public void requestsCancelledBeforeTheAnswerStopWithoutAnError() throws Exception {
        ServerRecord record = new ServerRecord();
        Object[] tasks = {new LoginTask(true, null, null), new MessageRequest("hello", null, null),
            new StatusTask(false, null, null), new MapRequest(null, null, record, (short) 0),
            new PictureRequest(1, (short) 0, null, null), new PictureUploadTask(new byte[0], new LocationInfo(), null, null),
            new com.lordadex.honeylocation.mobile.request.LoginTask(true, null, null),
            new CustomMessageTask("hello", null, null), new StatusChecker(null, null),
            new LocationMapTask(null, null, record, (short) 0)};
        for (Object task : tasks) {
            Field cancelled = task.getClass().getDeclaredField("cancelled");
            cancelled.setAccessible(true);
            cancelled.setBoolean(task, true);
            if (task instanceof RetryingTask)
                ((RetryingTask) task).request(new SyncState());
            else
                ((RetryTask) task).execute(new SyncState());
        }
    }

    private static Location fix(double latitude, double longitude, float speed) {
        return new Location(new QualifiedCoordinates(latitude, longitude, 30f, 5f, 10f), speed, 0);
    }

    /** An HTTP connection that answers with the given code, body and headers. */
    private static HttpConnection answer(int code, String body, String... headers) {
        return (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
                new Class<?>[] {HttpConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getResponseCode":
                        return code;
                    case "getHeaderFieldKey":
                    case "getHeaderField":
                        if (args[0] instanceof Integer) {
                            int i = (Integer) args[0] * 2 + (method.getName().endsWith("Key") ? 0 : 1);
                            return i < headers.length ? headers[i] : null;
                        }
                        for (int i = 0; i < headers.length; i += 2)
                            if (headers[i].equalsIgnoreCase((String) args[0]))
                                return headers[i + 1];
                        return null;
                    case "getLength":
                        return (long) body.length();
                    case "openInputStream":
                        return new ByteArrayInputStream(body.getBytes("ISO-8859-1"));
                    default:
                        return null;
                    }
                });
    }
}
