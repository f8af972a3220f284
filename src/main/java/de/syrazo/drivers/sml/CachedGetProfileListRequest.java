/*
 * Fetches profile-list data for one parameter tree path from a smart meter and turns each
 * profile-list response into a PowerConsumptionListEntry. The synchronized factory keeps one
 * instance per equal configuration in a shared list. request builds a get-profile-list message
 * with the caller's key as the only tree-path element. When the cached messages have expired, it
 * sends that message through requestSMLFile. It then stores every response that has a timestamp in
 * powerConsumptionList under that timestamp and hands the instance itself to the callback. Entries
 * pile up across calls, and a later entry with the same timestamp replaces the earlier one.
 */
package de.syrazo.drivers.sml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.openmuc.jsml.structures.Integer32;
import org.openmuc.jsml.structures.Integer64;
import org.openmuc.jsml.structures.OctetString;
import org.openmuc.jsml.structures.SML_GetProfileListReq;
import org.openmuc.jsml.structures.SML_GetProfileListRes;
import org.openmuc.jsml.structures.SML_Message;
import org.openmuc.jsml.structures.SML_MessageBody;
import org.openmuc.jsml.structures.SML_PeriodEntry;
import org.openmuc.jsml.structures.SML_TreePath;
import org.openmuc.jsml.structures.SML_Unit;
import org.openmuc.jsml.structures.Unsigned32;
import org.openmuc.jsml.structures.Unsigned8;

public final class CachedGetProfileListRequest extends AbstractSMLRequest
{
    /**
     * Snapshot of one profile-list response; measurements not present in it stay NaN, and the
     * timestamp stays null.
     */
    public final class PowerConsumptionListEntry
    {
        public final SML_GetProfileListRes originalEntry;

        public final Date   timestamp;

        /**
         * Gesammtverbrauch
         */
        public final double wattHoursTotal;

        /**
         * Verbrauch Tarif 1
         */
        public final double wattHoursT1;

        /**
         * Verbrauch Tarif 2
         */
        public final double wattHoursT2;

        /**
         * Momentanleistung
         */
        public final double watts;

        public PowerConsumptionListEntry(final SML_GetProfileListRes res)
        {
            // A null response is rejected before any field is set.
            if (res == null) throw new IllegalArgumentException("res argument must not be null");

            originalEntry = res;
            Date timestampValue = null;
            double wattHoursTotalValue = Double.NaN;
            double wattHoursT1Value = Double.NaN;
            double wattHoursT2Value = Double.NaN;
            double wattsValue = Double.NaN;

            // Each period entry is matched by both its object name and its unit. An entry whose
            // name matches but whose unit differs is ignored, and a later entry with the same name
            // overwrites an earlier value.
            for (final SML_PeriodEntry p : res.getPeriod_List().getPeriodEntries()) {
                final byte[] key = p.getObjName().getOctetString();
                if (Arrays.equals(key, keyTimestamp) && p.getUnit().getVal() == SML_Unit.SECOND) {
                    // Zeitpunkt
                    final long ctime = ((Unsigned32) p.getValue().getChoice()).getVal();

                    // The value counts seconds and Date takes milliseconds, so 1000 seconds
                    // becomes Date(1000000).
                    timestampValue = new Date(ctime * 1000);
                } else if (Arrays.equals(key, keyWattHoursTotal) && p.getUnit().getVal() == SML_Unit.WATT_HOUR) {
                    // The raw integer is scaled by ten to the scaler, so 12345 with scaler -1
                    // gives 1234.5.
                    wattHoursTotalValue = (((Integer64) p.getValue().getChoice()).getVal() * Math.pow(10, p.getScaler().getVal()));
                } else if (Arrays.equals(key, keyWattHoursT1) && p.getUnit().getVal() == SML_Unit.WATT_HOUR) {
                    wattHoursT1Value = (((Integer64) p.getValue().getChoice()).getVal() * Math.pow(10, p.getScaler().getVal()));
                } else if (Arrays.equals(key, keyWattHoursT2) && p.getUnit().getVal() == SML_Unit.WATT_HOUR) {
                    wattHoursT2Value = (((Integer64) p.getValue().getChoice()).getVal() * Math.pow(10, p.getScaler().getVal()));
                } else if (Arrays.equals(key, keyWatts) && p.getUnit().getVal() == SML_Unit.WATT) {
                    // The same scaling applies to watts; 250 with scaler 1 gives 2500.0.
                    wattsValue = (((Integer32) p.getValue().getChoice()).getVal() * Math.pow(10, p.getScaler().getVal()));
                }
            }

            timestamp = timestampValue;
            wattHoursTotal = wattHoursTotalValue;
            wattHoursT1 = wattHoursT1Value;
            wattHoursT2 = wattHoursT2Value;
            watts = wattsValue;
        }
    }

    /**
     * Object names compared byte for byte with Arrays.equals against each period entry's name;
     * only exact matches fill a field.
     */
    static final byte[] keyWattHoursTotal = new byte[] { 0x01, 0x00, 0x01, 0x08, 0x00, -0x01 };
    static final byte[] keyWattHoursT1    = new byte[] { 0x01, 0x00, 0x01, 0x08, 0x01, -0x01 };
    static final byte[] keyWattHoursT2    = new byte[] { 0x01, 0x00, 0x01, 0x08, 0x02, -0x01 };
    static final byte[] keyTimestamp      = new byte[] { 0x01, 0x00, 0x00, 0x09, 0x0B, 0x00 };
    static final byte[] keyWatts          = new byte[] { 0x01, 0x00, 0x0F, 0x07, 0x00, -0x01 };

    /**
     * Public byte sequences of the same length that a caller can pass as the key of request, which
     * places it in the parameter tree path.
     */
    public static final byte[] loggerMinutely        =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x10,
                                                     (byte) 0xff };
    public static final byte[] loggerFifteenMinutely =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x11,
                                                     (byte) 0xff };
    public static final byte[] loggerHourly          =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x12,
                                                     (byte) 0xff };
    public static final byte[] loggerDaily           =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x13,
                                                     (byte) 0xff };
    public static final byte[] loggerBiweekly       =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x14,
                                                     (byte) 0xff };
    public static final byte[] loggerWeekly          =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x15,
                                                     (byte) 0xff };
    public static final byte[] loggerMonthly         =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x16,
                                                     (byte) 0xff };
    public static final byte[] loggerYearly          =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x17,
                                                     (byte) 0xff };
    public static final byte[] loggerFreilaufend     =  new byte[]
                                            { (byte) 0x81, (byte) 0x81,
                                                     (byte) 0xC7, (byte) 0x86,
                                                     0x18,
                                                     0x01 };

    /**
     * All GetProfileListRequests with their implementations
     */
    private static final List<CachedGetProfileListRequest> allRequests = new Vector<CachedGetProfileListRequest>();

    /**
     * Charset name used when building the transaction id.
     */
    private static final String ENCODING_NAME_UTF_8 = "UTF-8";

    /**
     * Factory method. Creates a new {@link CachedGetProfileListRequest} for a new connection
     * configuration, otherwise returns the cached one.
     *
     * @param newHost
     *            The new host to connect
     * @param newPort
     *            The new port to connect
     * @param newServerId
     *            The new server id for the request
     * @param newUser
     *            The new username for the authentication
     * @param newPassword
     *            The new password for the authentication
     *
     * @return A new or cached instance of {@link CachedGetProfileListRequest}.
     */
    public static synchronized CachedGetProfileListRequest createCachedGetProfileListRequest(final String newHost, final int newPort, final byte[] newServerId, final String newUser, final String newPassword)
    {
        // The configuration is validated before the lookup, so invalid arguments throw even if an
        // equal instance exists.
        final InstanceConfiguration config = new InstanceConfiguration(newHost, newPort, newServerId, newUser, newPassword);
        // Linear scan over every instance ever created; instances are never removed, so the same
        // configuration yields the same object each time.
        for (final CachedGetProfileListRequest request : allRequests) {
            if (request.hasConfiguration(config)) {
                return request;
            }
        }
        final CachedGetProfileListRequest newRequest = new CachedGetProfileListRequest(config);
        allRequests.add(newRequest);
        return newRequest;
    }

    protected CachedGetProfileListRequest(final InstanceConfiguration newConfig)
    {
        super(newConfig);
    }

    /**
     * processed the results of the last request as history map
     */
    public Map<Date, PowerConsumptionListEntry> powerConsumptionList = new HashMap<Date, PowerConsumptionListEntry>();

    /**
     * The callback receives this instance, and the caller then reads powerConsumptionList. If the
     * cache is still fresh, or the fetch fails, the method returns without calling callback; on
     * failure requestSMLFile has already reported the error.
     */
    @Override
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Default encoding is used only as fallback if UTF-8 is not supported.")
    public void request(final byte[] key, final Callback call)
    {
        // prepare the message
        OctetString transactionId;
        try {
            transactionId = new OctetString(new String(Double.toString(Math.random()).getBytes(), ENCODING_NAME_UTF_8));
        } catch (final UnsupportedEncodingException e) {
            LOG.error("Failed to encode transaction id data as {}. Falling back to default platform encoding.", ENCODING_NAME_UTF_8, e);
            transactionId = new OctetString(Double.toString(Math.random()).getBytes());
        }
        // The key becomes the only element of the tree path, so one call asks for exactly one
        // profile.
        final SML_TreePath parameterTreePath = new SML_TreePath(new OctetString[] { new OctetString(key) });
        // The arguments left null are optional fields of the request, and only server id,
        // credentials and tree path are set.
        final SML_GetProfileListReq getProfListReq = new SML_GetProfileListReq(
                                                               new OctetString(config.serverId), // server id
                                                               new OctetString(config.user), // username
                                                               new OctetString(config.password), // password
                                                               null,
                                                               null,
                                                               null,
                                                               parameterTreePath, // param tree path
                                                               null,
                                                               null
                                                               );
        final SML_MessageBody smlMessageBody = new SML_MessageBody(SML_MessageBody.GetProfileListRequest, getProfListReq);
        final SML_Message getProfileListReqMessage = new SML_Message(transactionId, // transaction id
                                                                     new Unsigned8(0), // group no
                                                                     new Unsigned8(0), // abort on error
                                                                     smlMessageBody);

        // Short-circuit order matters: requestSMLFile runs only when the cache has expired, and a
        // non-null result guarantees that sml_messages was just replaced. With a fetch at 8000 and
        // another call at 8500, the whole block is skipped.
        if (((sml_messagesTimestamp + CACHE_LIFETIME) < System.currentTimeMillis()) && (requestSMLFile(call, getProfileListReqMessage) != null)) {
            for (final SML_Message m : sml_messages) {
                // Other messages in the answer are skipped.
                if (m.getMessageBody().getTag().getVal() == SML_MessageBody.GetProfileListResponse) {
                    // Only GetProfileListResponse bodies are cast, so the cast cannot fail on
                    // other message types.
                    final SML_GetProfileListRes r = (SML_GetProfileListRes) m.getMessageBody().getChoice();
                    final PowerConsumptionListEntry entry = new PowerConsumptionListEntry(r);
                    // A response without a timestamp entry is dropped, since it has no key in the
                    // history map.
                    if (entry.timestamp != null) {
                        powerConsumptionList.put(entry.timestamp, entry);
                    }
                }
            }
            // The instance is passed rather than a value because the result is the whole
            // accumulated history map.
            call.callback(this);
        }
    }
}
