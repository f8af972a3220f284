/*
 * Tests the get-list and profile-list request classes against a StandInMeter on a free loopback
 * port. One shared meter serves the get-list tests, and the profile test and the failure test use
 * their own ports. The tests check that the factories return one instance per configuration and
 * refuse bad arguments. They also check that values and errors reach the callback, that answers
 * are cached, and that profile periods are decoded into entries keyed by timestamp. Every test
 * reads the Recorder straight after request returns, so the tests rely on the callback running
 * before request returns.
 */
package de.syrazo.drivers.sml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openmuc.jsml.structures.Integer32;
import org.openmuc.jsml.structures.Integer64;
import org.openmuc.jsml.structures.SML_Message;
import org.openmuc.jsml.structures.SML_MessageBody;
import org.openmuc.jsml.structures.SML_Unit;
import org.openmuc.jsml.structures.Unsigned32;

import de.syrazo.drivers.sml.CachedGetProfileListRequest.PowerConsumptionListEntry;
import meter.StandInMeter;

/**
 * The driver's jobs against the stand-in meter on a free loopback port.
 */
public class SmlDriverTest
{
    /**
     * These bytes equal ReadMeter's hex "0100010800FF", where -1 is the byte 0xFF. KEY_B is the
     * same for "0100100700FF".
     */
    private static final byte[] KEY_A = { 1, 0, 1, 8, 0, -1 };
    private static final byte[] KEY_B = { 1, 0, 16, 7, 0, -1 };

    /**
     * These are set once in startMeter and shared by every test in the class.
     */
    private static int port;
    private static StandInMeter meter;

    /** Records what reaches the callback. */
    static final class Recorder implements AbstractSMLRequest.Callback
    {
        /**
         * Answers and errors are kept in the order they arrive, so get(0) is the first delivery.
         */
        final List<Object> answers = new ArrayList<Object>();
        final List<String> errors = new ArrayList<String>();

        @Override
        public void callback(final Object answer)
        {
            answers.add(answer);
        }

        @Override
        public void error(final String errorMessage)
        {
            errors.add(errorMessage);
        }
    }

    private static int freePort() throws IOException
    {
        // Binding port 0 lets the system pick a free port. The socket is closed before the number
        // is returned, so the meter can bind it, or so that nothing listens there in the
        // refused-port test.
        final ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    @BeforeClass
    public static void startMeter() throws IOException
    {
        port = freePort();
        meter = new StandInMeter(port, "user", "secret");
        // The scaler of -1 is stored with the register, but requestDeliversValuesByKey expects the
        // raw 12345, so get-list answers carry the unscaled Integer64.
        meter.setRegister(KEY_A, SML_Unit.WATT_HOUR, -1, 12345);
        meter.setRegister(KEY_B, SML_Unit.WATT, 0, 250);
        meter.start();
    }

    @AfterClass
    public static void stopMeter()
    {
        meter.stop();
    }

    /** Each test gets its own server id, so the shared factory instances and their caches stay apart. */
    private static CachedGetListRequest getList(final int serverId, final String password)
    {
        // The factory returns one shared instance for equal arguments, and that instance keeps a
        // cache. A distinct one-byte server id per test therefore gives each test a fresh
        // instance.
        return CachedGetListRequest.createCachedGetListRequest("127.0.0.1", port, new byte[] { (byte) serverId }, "user", password);
    }

    @Test
    public void factoriesShareOneInstancePerConfiguration()
    {
        assertSame(getList(1, "secret"), getList(1, "secret"));
        // Only the server id differs here, and that alone gives a different instance.
        assertNotSame(getList(1, "secret"), getList(2, "secret"));
        assertSame(CachedGetProfileListRequest.createCachedGetProfileListRequest("h", 1, new byte[] { 1 }, "u", "p"),
                   CachedGetProfileListRequest.createCachedGetProfileListRequest("h", 1, new byte[] { 1 }, "u", "p"));
        // For the profile factory, a different password alone also gives a different instance.
        assertNotSame(CachedGetProfileListRequest.createCachedGetProfileListRequest("h", 1, new byte[] { 1 }, "u", "p"),
                      CachedGetProfileListRequest.createCachedGetProfileListRequest("h", 1, new byte[] { 1 }, "u", "q"));
    }

    @Test
    public void factoriesRefuseBadArguments()
    {
        // Each row breaks exactly one argument: a null host, port -1, port 65536, a null server
        // id, a null user or a null password. Each row must make the factory throw
        // IllegalArgumentException.
        final Object[][] bad = { { null, 1, new byte[0], "u", "p" }, { "h", -1, new byte[0], "u", "p" }, { "h", 65536, new byte[0], "u", "p" },
                                 { "h", 1, null, "u", "p" }, { "h", 1, new byte[0], null, "p" }, { "h", 1, new byte[0], "u", null } };
        for (final Object[] a : bad) {
            try {
                // a[1] is unboxed from Integer to the int port parameter.
                CachedGetListRequest.createCachedGetListRequest((String) a[0], (Integer) a[1], (byte[]) a[2], (String) a[3], (String) a[4]);
                fail("accepted " + java.util.Arrays.toString(a));
            } catch (final IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void requestDeliversValuesByKey()
    {
        final Recorder recorder = new Recorder();
        final CachedGetListRequest request = getList(10, "secret");
        request.request(KEY_A, recorder);
        request.request(KEY_B, recorder);
        assertEquals(new ArrayList<String>(), recorder.errors);
        // The answers arrive in request order: KEY_A gives 12345 and KEY_B gives 250. Both are
        // Integer64, because the meter sends every register as Integer64.
        assertEquals(12345L, ((Integer64) recorder.answers.get(0)).getVal());
        assertEquals(250L, ((Integer64) recorder.answers.get(1)).getVal());
    }

    @Test
    public void requestReportsUnknownKeyAndWrongPassword()
    {
        final Recorder unknown = new Recorder();
        // Register 99 was never set, so the meter's list does not contain it, and the driver
        // reports its no-match message.
        getList(11, "secret").request(new byte[] { 1, 0, 99, 8, 0, -1 }, unknown);
        assertEquals(1, unknown.errors.size());
        assertEquals("No matching answer found in package.", unknown.errors.get(0));

        final Recorder refused = new Recorder();
        // With the wrong password the meter sends an attention response instead of a list. Its
        // text reaches error and nothing reaches callback.
        getList(12, "wrong").request(KEY_A, refused);
        assertTrue(refused.answers.isEmpty());
        assertEquals("wrong user or password", refused.errors.get(0));
    }

    @Test
    public void requestReusesTheAnswerWithinCacheLifetime()
    {
        // This test uses its own key, so changing the register does not alter KEY_A or KEY_B,
        // which other tests read.
        final byte[] key = { 1, 0, 2, 8, 0, -1 };
        meter.setRegister(key, SML_Unit.WATT_HOUR, 0, 1);
        final Recorder recorder = new Recorder();
        final CachedGetListRequest request = getList(13, "secret");
        request.request(key, recorder);
        // The meter now holds 2, but the second request still yields 1. This assumes both calls
        // fall within the instance's cache lifetime.
        meter.setRegister(key, SML_Unit.WATT_HOUR, 0, 2);
        request.request(key, recorder);
        assertEquals(1L, ((Integer64) recorder.answers.get(0)).getVal());
        assertEquals(1L, ((Integer64) recorder.answers.get(1)).getVal());
    }

    @Test
    public void requestSMLFileReturnsTheGetListAnswer()
    {
        final Recorder recorder = new Recorder();
        boolean hasGetListResponse = false;
        // requestSMLFile returns the whole parsed reply. The loop ORs over every message, because
        // the reply holds other responses alongside the get-list response.
        for (final SML_Message message : getList(20, "secret").requestSMLFile(recorder).getMessages()) {
            hasGetListResponse |= message.getMessageBody().getTag().getVal() == SML_MessageBody.GetListResponse;
        }
        assertTrue(hasGetListResponse);
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void profileListIsDecodedByTimestamp() throws IOException
    {
        // This test uses a separate meter on its own port, so its periods and its stop stay local
        // to this test.
        final int profilePort = freePort();
        final StandInMeter profileMeter = new StandInMeter(profilePort, "user", "secret");
        final byte[] timestamp = CachedGetProfileListRequest.keyTimestamp;
        // First period: the timestamp is 1700000000 s, the total is 12345 with scaler -1, giving
        // 1234.5 Wh, and the power is 300 W.
        profileMeter.addPeriod(StandInMeter.periodEntry(timestamp, SML_Unit.SECOND, 0, new Unsigned32(1700000000)),
                               StandInMeter.periodEntry(CachedGetProfileListRequest.keyWattHoursTotal, SML_Unit.WATT_HOUR, -1, new Integer64(12345)),
                               StandInMeter.periodEntry(CachedGetProfileListRequest.keyWatts, SML_Unit.WATT, 0, new Integer32(300)));
        // the power here comes in another unit, and T1 is wanting
        profileMeter.addPeriod(StandInMeter.periodEntry(timestamp, SML_Unit.SECOND, 0, new Unsigned32(1700000900)),
                               StandInMeter.periodEntry(CachedGetProfileListRequest.keyWatts, SML_Unit.VOLT_AMPERE, 0, new Integer32(7)));
        // This period has no timestamp. The expected map size of 2 shows that it is left out.
        profileMeter.addPeriod(StandInMeter.periodEntry(CachedGetProfileListRequest.keyWatts, SML_Unit.WATT, 0, new Integer32(9)));
        profileMeter.start();
        try {
            final CachedGetProfileListRequest request = CachedGetProfileListRequest.createCachedGetProfileListRequest("127.0.0.1", profilePort,
                                                                                                                     new byte[] { 30 }, "user", "secret");
            final Recorder recorder = new Recorder();
            request.request(CachedGetProfileListRequest.loggerFifteenMinutely, recorder);

            assertTrue(recorder.errors.isEmpty());
            // The callback receives the request object itself, and the decoded entries are read
            // from its powerConsumptionList.
            assertSame(request, recorder.answers.get(0));
            assertEquals(2, request.powerConsumptionList.size());
            // Map keys are Dates in milliseconds, so 1700000000 s becomes 1700000000000 ms.
            final PowerConsumptionListEntry first = request.powerConsumptionList.get(new Date(1700000000000L));
            assertEquals(1234.5, first.wattHoursTotal, 1e-9);
            assertEquals(300.0, first.watts, 1e-9);
            assertTrue(Double.isNaN(first.wattHoursT1));
            // The second period's power was sent in VOLT_AMPERE, so its watts value is NaN. The
            // missing T1 in the first period is likewise NaN.
            assertTrue(Double.isNaN(request.powerConsumptionList.get(new Date(1700000900000L)).watts));
        } finally {
            profileMeter.stop();
        }
    }

    @Test
    public void requestSMLFileReportsUnresolvableHostAndRefusedPort() throws IOException
    {
        final Recorder unresolved = new Recorder();
        // A name under .invalid cannot resolve. requestSMLFile then returns null and reports
        // "Failed to resolve address".
        assertNull(CachedGetListRequest.createCachedGetListRequest("no-such-meter.invalid", 1, new byte[] { 40 }, "u", "p").requestSMLFile(unresolved));
        assertEquals("Failed to resolve address", unresolved.errors.get(0));

        final Recorder refused = new Recorder();
        // Nothing listens on a fresh free port, so the connection fails and the error is "I/O
        // Error".
        assertNull(CachedGetListRequest.createCachedGetListRequest("127.0.0.1", freePort(), new byte[] { 41 }, "u", "p").requestSMLFile(refused));
        assertEquals("I/O Error", refused.errors.get(0));
    }
}
