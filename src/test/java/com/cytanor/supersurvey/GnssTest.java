/*
 * Drives MainActivity's correction path against a local ServerSocket that plays the caster, whose
 * address reaches the app through the qxwz.caster system property. connect() asks for a session
 * and accepts its socket. Bytes the caster writes must come back as hex events on INTEROP, and
 * each GGA or NMEA line the app sends is read back with readLine. Location tests enable both
 * providers and feed GPS fixes and NMEA through the shadow LocationManager.
 * LocationService.INSTANCE flags are reset before each test so state from an earlier test does not
 * carry over.
 */
package com.cytanor.supersurvey;

import static com.cytanor.supersurvey.DartSide.CHANNEL;
import static com.cytanor.supersurvey.DartSide.INTEROP;
import static com.cytanor.supersurvey.DartSide.LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.cytanor.supersurvey.utils.GGAUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The correction stand-in talks to a caster played here on a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class GnssTest {
    /**
     * Holds all four keys connectToQX is given in the tests; a map with only appKey is answered
     * with an error.
     */
    private static final Map<String, String> ACCOUNT =
            Map.of("appKey", "key", "appSecret", "secret", "deviceId", "d1", "deviceType", "phone");
    /**
     * A full GGA sentence that the app is expected to forward unchanged, so lines read from the
     * caster are compared with it as is.
     */
    private static final String NMEA = "$GNGGA,020000.00,3130.0000,N,12115.0000,E,1,12,0.8,10.0,M,8.0,M,,*5A";

    /**
     * Port 0 picks a free port, the backlog is 1, and it binds loopback only; since this field
     * initializer can throw, the constructor declares throws Exception.
     */
    private final ServerSocket caster = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private DartSide dart;
    private BufferedReader lines;

    public GnssTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // Set before any connectToQX, so the session dials this socket.
        System.setProperty("qxwz.caster", "127.0.0.1:" + caster.getLocalPort());
        LocationService.INSTANCE.setLocationRegistered(false);
        LocationService.INSTANCE.setGetNmeaAvailable(false);
        dart = new DartSide(line -> { });
        // accept() waits at most 10 s, then throws SocketTimeoutException, so a session that never
        // starts fails the test instead of hanging it.
        caster.setSoTimeout(10_000);
    }

    @After
    public void tearDown() throws Exception {
        caster.close();
    }

    /** connectToQX, then the caster's end of the session that starts 5 s later. */
    private Socket connect() throws Exception {
        dart.call(CHANNEL, "connectToQX", ACCOUNT);
        Socket session = caster.accept();
        // The same 10 s limit bounds each readLine on the session.
        session.setSoTimeout(10_000);
        lines = new BufferedReader(new InputStreamReader(session.getInputStream()));
        return session;
    }

    /** Both providers on, as on most phones; tracking is to take GPS, whose fixes the tests simulate. */
    private ShadowLocationManager gps() {
        LocationManager manager = (LocationManager) dart.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return shadowOf(manager);
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void correctionsReachDartAsHexUntilDisconnect() throws Exception {
        assertEquals("error", dart.call(CHANNEL, "connectToQX", Map.of("appKey", "key")).kind());
        Socket session = connect();
        List<Object> interop = dart.events.get(INTEROP);
        // Four raw bytes; the event must give two uppercase hex digits per byte, so 0xD3 0x00 0x13
        // 0x3E reads "D300133E".
        session.getOutputStream().write(new byte[] {(byte) 0xD3, 0x00, 0x13, 0x3E});
        assertTrue(dart.await(() -> !interop.isEmpty(), 5));
        assertEquals("D300133E", interop.get(0));

        dart.call(CHANNEL, "disconnectQX", null);
        // read() gives -1 at end of stream, showing the app closed its side of the socket on
        // disconnect.
        assertEquals(-1, session.getInputStream().read());
        // Waits half a second only to show no further event arrives after the disconnect.
        dart.await(() -> false, 0.5);
        assertEquals(1, interop.size());
    }

    @Test
    public void failedAuthStartsNoSession() throws Exception {
        // An empty appSecret must not lead to any connection to the caster.
        dart.call(CHANNEL, "connectToQX", Map.of("appKey", "key", "appSecret", "", "deviceId", "d1", "deviceType", "phone"));
        // Seven seconds covers the 5 s delay before a session would start, with margin.
        caster.setSoTimeout(7_000);
        try {
            caster.accept();
            throw new AssertionError("a session started without auth");
        } catch (SocketTimeoutException expected) {
            assertTrue(dart.events.get(INTEROP).isEmpty());
        }
    }

    @Test
    public void serialGgaGoesToTheCasterAndDestroyEndsTheSession() throws Exception {
        Socket session = connect();
        dart.call(CHANNEL, "sendSerialLocation", Map.of("serialGga", NMEA));
        assertEquals(NMEA, lines.readLine());
        // Destroying the activity through its lifecycle must close the session, seen as end of
        // stream.
        dart.controller.pause().stop().destroy();
        assertEquals(-1, session.getInputStream().read());
    }

    @Test
    public void mapLocationMakesGgaOnlyUntilTheFirstFix() throws Exception {
        connect();
        ShadowLocationManager gps = gps();
        dart.call(CHANNEL, "sendAmapLocation", Map.of("latitude", 31.5, "longitude", 121.25));
        // Before any GPS fix, a map location is turned into a GGA line for the caster.
        assertEquals(GGAUtil.GenerateGGAFromLatLon(31.5, 121.25), lines.readLine());

        // With every permission it asks for granted, tracking starts at once.
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        dart.call(CHANNEL, "startLocationService", null);
        // No permission request is recorded, so tracking started without asking.
        assertNull(shadowOf(dart.activity).getLastRequestedPermission());
        gps.simulateLocation(fix(-5.5, -0.75));
        assertTrue(dart.await(() -> !dart.events.get(LOCATION).isEmpty(), 5));
        assertEquals(GGAUtil.GenerateGGAFromLatLon(-5.5, -0.75), lines.readLine());
        // After the first fix, a map location no longer sends a line: the next line read is the
        // serial NMEA, not a GGA for 31.5, 121.25.
        dart.call(CHANNEL, "sendAmapLocation", Map.of("latitude", 31.5, "longitude", 121.25));
        dart.call(CHANNEL, "sendSerialLocation", Map.of("serialGga", NMEA));
        assertEquals(NMEA, lines.readLine());
    }

    @Test
    public void locationServiceAsksForPermissionThenStreamsFixesAndForwardsNmea() throws Exception {
        connect();
        ShadowLocationManager gps = gps();
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.5, 121.25));
        dart.call(CHANNEL, "startLocationService", null);
        // Without granted permissions the app asks for them with request code 12345, and no
        // location is sent yet.
        assertEquals(12345, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        List<Object> located = dart.events.get(LOCATION);
        assertTrue(located.isEmpty());

        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With fine location denied and coarse granted, tracking still starts, and the last known
        // GPS location goes out at once as the event "31.5, 121.25" and as a GGA line.
        dart.activity.onRequestPermissionsResult(12345,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("31.5, 121.25"), located);
        assertEquals(GGAUtil.GenerateGGAFromLatLon(31.5, 121.25), lines.readLine());

        // The GSV sentence is not forwarded, as the next line read is the GGA; only after the GGA
        // does isGetNmeaAvailable turn true.
        gps.simulateNmeaMessage("$GPGSV,1,1,00*79", 0);
        gps.simulateNmeaMessage(NMEA, 0);
        assertTrue(dart.await(() -> LocationService.INSTANCE.isGetNmeaAvailable(), 5));
        assertEquals(NMEA, lines.readLine());
        gps.simulateLocation(fix(-5.5, -0.75));
        assertTrue(dart.await(() -> located.size() == 2, 5));
        assertEquals("-5.5, -0.75", located.get(1));
        // Serial GGA is still forwarded while GPS NMEA is in use.
        dart.call(CHANNEL, "sendSerialLocation", Map.of("serialGga", "$GPGGA,serial"));
        assertEquals("$GPGGA,serial", lines.readLine());
    }
}
