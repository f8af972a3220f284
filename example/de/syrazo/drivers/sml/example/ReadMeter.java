/*
 * Command-line example that takes host, port, hex server id, user and password from its arguments,
 * asks one get-list request object for two registers by hex key and prints each decoded answer or
 * error, then asks a profile request object for the fifteen-minute logger and prints its entries
 * in timestamp order. Both request objects are built from the same five arguments.
 */
package de.syrazo.drivers.sml.example;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import de.syrazo.drivers.sml.AbstractSMLRequest.Callback;
import de.syrazo.drivers.sml.CachedGetListRequest;
import de.syrazo.drivers.sml.CachedGetProfileListRequest;
import de.syrazo.drivers.sml.CachedGetProfileListRequest.PowerConsumptionListEntry;

/**
 * The library's example: reads two OBIS values and the 15-minute load profile from a meter.
 * Usage: host port serverIdHex user password
 */
public final class ReadMeter
{
    public static void main(final String[] args)
    {
        final String host = args[0];
        final int port = Integer.parseInt(args[1]);
        // The server id is given as hex text on the command line and turned into raw bytes by hex.
        final byte[] serverId = hex(args[2]);

        final CachedGetListRequest values = CachedGetListRequest.createCachedGetListRequest(host, port, serverId, args[3], args[4]);
        // Each key is printed as it was written, while the request receives its bytes, so the
        // output lines keep the readable hex form.
        for (final String key : new String[] { "0100010800FF", "0100100700FF" }) {
            values.request(hex(key), new Callback() {
                @Override
                public void callback(final Object answer)
                {
                    System.out.println(key + " = " + decode(answer));
                }

                @Override
                public void error(final String errorMessage)
                {
                    System.out.println(key + ": error: " + errorMessage);
                }
            });
        }

        final CachedGetProfileListRequest profile = CachedGetProfileListRequest.createCachedGetProfileListRequest(host, port, serverId, args[3], args[4]);
        profile.request(CachedGetProfileListRequest.loggerFifteenMinutely, new Callback() {
            @Override
            public void callback(final Object answer)
            {
                // The entries are copied into a TreeMap so that they print oldest first by Date,
                // whatever order powerConsumptionList keeps. The callback reads the entries from
                // the request object rather than from answer.
                final Map<Date, PowerConsumptionListEntry> inTimeOrder = new TreeMap<Date, PowerConsumptionListEntry>(profile.powerConsumptionList);
                for (final PowerConsumptionListEntry entry : inTimeOrder.values()) {
                    System.out.println(entry.timestamp + ": total " + entry.wattHoursTotal + " Wh, T1 " + entry.wattHoursT1 + " Wh, T2 " + entry.wattHoursT2
                                       + " Wh, " + entry.watts + " W");
                }
            }

            @Override
            public void error(final String errorMessage)
            {
                System.out.println("profile: error: " + errorMessage);
            }
        });
    }

    /** jSML's numbers have no toString of their own; each has getVal. */
    static String decode(final Object value)
    {
        try {
            // The answer's getVal result is looked up by reflection, so any answer type that has a
            // public getVal method prints its value. If there is no such method, or the call
            // fails, the answer's own toString is used instead.
            return String.valueOf(value.getClass().getMethod("getVal").invoke(value));
        } catch (final ReflectiveOperationException e) {
            return String.valueOf(value);
        }
    }

    static byte[] hex(final String text)
    {
        // Each pair of hex digits becomes one byte. For example, "0100010800FF" gives the six
        // bytes {1, 0, 1, 8, 0, -1}, because FF parses to 255 and the cast to byte wraps it to -1.
        // A trailing odd digit is dropped.
        final byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
