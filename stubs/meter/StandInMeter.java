package meter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openmuc.jsml.structures.ASNObject;
import org.openmuc.jsml.structures.Integer32;
import org.openmuc.jsml.structures.Integer64;
import org.openmuc.jsml.structures.Integer8;
import org.openmuc.jsml.structures.List_of_SML_PeriodEntry;
import org.openmuc.jsml.structures.OctetString;
import org.openmuc.jsml.structures.SML_AttentionRes;
import org.openmuc.jsml.structures.SML_GetListReq;
import org.openmuc.jsml.structures.SML_GetListRes;
import org.openmuc.jsml.structures.SML_GetProfileListReq;
import org.openmuc.jsml.structures.SML_GetProfileListRes;
import org.openmuc.jsml.structures.SML_List;
import org.openmuc.jsml.structures.SML_ListEntry;
import org.openmuc.jsml.structures.SML_Message;
import org.openmuc.jsml.structures.SML_MessageBody;
import org.openmuc.jsml.structures.SML_PeriodEntry;
import org.openmuc.jsml.structures.SML_PublicCloseRes;
import org.openmuc.jsml.structures.SML_PublicOpenReq;
import org.openmuc.jsml.structures.SML_PublicOpenRes;
import org.openmuc.jsml.structures.SML_Signature;
import org.openmuc.jsml.structures.SML_Time;
import org.openmuc.jsml.structures.SML_Unit;
import org.openmuc.jsml.structures.SML_Value;
import org.openmuc.jsml.structures.Unsigned32;
import org.openmuc.jsml.structures.Unsigned64;
import org.openmuc.jsml.structures.Unsigned8;
import org.openmuc.jsml.tl.SML_TConnection;
import org.openmuc.jsml.tl.SML_TConnectionListener;
import org.openmuc.jsml.tl.SML_TSAP;

/**
 * Stand-in for a smart meter (no real device exists on these machines): a plain SML server on a
 * TCP port that answers open, get-list, get-profile-list and close requests, in their order, from
 * the registers and load profile periods that its caller gave it. Not a meter implementation.
 */
public final class StandInMeter implements SML_TConnectionListener
{
    private final SML_TSAP tsap;
    private final OctetString user;
    private final OctetString password;
    private final Map<String, SML_ListEntry> registers = new LinkedHashMap<String, SML_ListEntry>();
    private final List<SML_PeriodEntry[]> periods = new ArrayList<SML_PeriodEntry[]>();

    public StandInMeter(final int port, final String user, final String password)
    {
        this.tsap = new SML_TSAP(port, this);
        this.user = new OctetString(user);
        this.password = new OctetString(password);
    }

    /** Adds or replaces the register with this OBIS key; its value is sent as Integer64. */
    public synchronized void setRegister(final byte[] key, final int unit, final int scaler, final long value)
    {
        registers.put(Arrays.toString(key), new SML_ListEntry(new OctetString(key), null, null, new SML_Unit(new Unsigned8(unit)),
                                                            new Integer8((byte) scaler), new SML_Value(new Integer64(value)), null));
    }

    /** Stores one load profile period, answered as one get-profile-list response. */
    public synchronized void addPeriod(final SML_PeriodEntry... entries)
    {
        periods.add(entries);
    }

    public static SML_PeriodEntry periodEntry(final byte[] key, final int unit, final int scaler, final ASNObject value)
    {
        return new SML_PeriodEntry(new OctetString(key), new SML_Unit(new Unsigned8(unit)), new Integer8((byte) scaler), new SML_Value(value), new SML_Signature());
    }

    public void start() throws IOException
    {
        tsap.startListening();
    }

    public void stop()
    {
        tsap.stopListening();
    }

    @Override
    public void connectionIndication(final SML_TConnection connection)
    {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (final SML_Message request : connection.receive().getMessages()) {
                final ASNObject body = request.getMessageBody().getChoice();
                switch (request.getMessageBody().getTag().getVal()) {
                    case SML_MessageBody.OpenRequest:
                        final SML_PublicOpenReq open = (SML_PublicOpenReq) body;
                        answer(out, request, SML_MessageBody.OpenResponse, new SML_PublicOpenRes(new OctetString(), open.getClientId(), open.getReqFileId(),
                                                                                                open.getServerId(), null, null));
                        break;
                    case SML_MessageBody.GetListRequest:
                        final SML_GetListReq getList = (SML_GetListReq) body;
                        if (authorised(request, out, getList.getServerId(), getList.getUsername(), getList.getPassword())) {
                            answer(out, request, SML_MessageBody.GetListResponse, getListResponse(getList));
                        }
                        break;
                    case SML_MessageBody.GetProfileListRequest:
                        final SML_GetProfileListReq getProfile = (SML_GetProfileListReq) body;
                        if (authorised(request, out, getProfile.getServerId(), getProfile.getUsername(), getProfile.getPassword())) {
                            for (final SML_GetProfileListRes response : getProfileListResponses(getProfile)) {
                                answer(out, request, SML_MessageBody.GetProfileListResponse, response);
                            }
                        }
                        break;
                    case SML_MessageBody.CloseRequest:
                        answer(out, request, SML_MessageBody.CloseResponse, new SML_PublicCloseRes(null));
                        break;
                    default:
                        // other requests are not answered
                }
            }
            connection.send(bytes.toByteArray());
        } catch (final IOException e) {
            System.err.println("stand-in meter: " + e);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void serverStoppedListeningIndication(final IOException e)
    {
        System.err.println("stand-in meter stopped listening: " + e);
    }

    private boolean authorised(final SML_Message request, final DataOutputStream out, final OctetString serverId, final OctetString requestUser,
                               final OctetString requestPassword) throws IOException
    {
        if (user.equals(requestUser) && password.equals(requestPassword)) {
            return true;
        }
        answer(out, request, SML_MessageBody.AttentionResponse,
               new SML_AttentionRes(serverId, SML_AttentionRes.INADEQUATE_AUTHENTICATION, new OctetString("wrong user or password"), null));
        return false;
    }

    private synchronized SML_GetListRes getListResponse(final SML_GetListReq request)
    {
        final SML_List list = new SML_List(registers.values().toArray(new SML_ListEntry[0]));
        return new SML_GetListRes(request.getClientId(), request.getServerId(), null, null, list, null, null);
    }

    private synchronized List<SML_GetProfileListRes> getProfileListResponses(final SML_GetProfileListReq request)
    {
        final SML_Time now = new SML_Time(SML_Time.TIMESTAMP, new Unsigned32((int) (System.currentTimeMillis() / 1000)));
        final List<SML_GetProfileListRes> responses = new ArrayList<SML_GetProfileListRes>();
        for (final SML_PeriodEntry[] period : periods) {
            responses.add(new SML_GetProfileListRes(request.getServerId(), now, new Unsigned32(0), request.getParameterTreePath(), now, new Unsigned64(0),
                                                    new List_of_SML_PeriodEntry(period), new OctetString(), new SML_Signature()));
        }
        return responses;
    }

    private static void answer(final DataOutputStream out, final SML_Message request, final int tag, final ASNObject body) throws IOException
    {
        new SML_Message(request.getTransactionId(), new Unsigned8(0), new Unsigned8(0), new SML_MessageBody(tag, body)).code(out);
    }

    /**
     * Usage: port user password [obisHex=integer ...] [@epochSeconds=whTotal,whT1,whT2,watts ...]
     * Registers are sent unitless with scaler 0; energy values are given in Wh and sent in tenths
     * (scaler -1).
     */
    public static void main(final String[] args) throws IOException
    {
        final StandInMeter meter = new StandInMeter(Integer.parseInt(args[0]), args[1], args[2]);
        for (int i = 3; i < args.length; i++) {
            final String[] keyAndValue = args[i].split("=", 2);
            if (keyAndValue[0].startsWith("@")) {
                final String[] v = keyAndValue[1].split(",");
                final byte[][] energyKeys = { { 1, 0, 1, 8, 0, -1 }, { 1, 0, 1, 8, 1, -1 }, { 1, 0, 1, 8, 2, -1 } };
                final SML_PeriodEntry[] period = new SML_PeriodEntry[5];
                period[0] = periodEntry(new byte[] { 1, 0, 0, 9, 11, 0 }, SML_Unit.SECOND, 0, new Unsigned32(Integer.parseInt(keyAndValue[0].substring(1))));
                for (int e = 0; e < 3; e++) {
                    period[e + 1] = periodEntry(energyKeys[e], SML_Unit.WATT_HOUR, -1, new Integer64(Math.round(Double.parseDouble(v[e]) * 10)));
                }
                period[4] = periodEntry(new byte[] { 1, 0, 15, 7, 0, -1 }, SML_Unit.WATT, 0, new Integer32(Integer.parseInt(v[3])));
                meter.addPeriod(period);
            } else {
                final byte[] key = new byte[keyAndValue[0].length() / 2];
                for (int b = 0; b < key.length; b++) {
                    key[b] = (byte) Integer.parseInt(keyAndValue[0].substring(2 * b, 2 * b + 2), 16);
                }
                meter.setRegister(key, SML_Unit.COUNT, 0, Long.parseLong(keyAndValue[1]));
            }
        }
        meter.start();
        System.out.println("stand-in meter listening on port " + args[0]);
    }
}
