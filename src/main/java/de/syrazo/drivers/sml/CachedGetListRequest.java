package de.syrazo.drivers.sml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.openmuc.jsml.structures.OctetString;
import org.openmuc.jsml.structures.SML_AttentionRes;
import org.openmuc.jsml.structures.SML_File;
import org.openmuc.jsml.structures.SML_GetListReq;
import org.openmuc.jsml.structures.SML_GetListRes;
import org.openmuc.jsml.structures.SML_ListEntry;
import org.openmuc.jsml.structures.SML_Message;
import org.openmuc.jsml.structures.SML_MessageBody;
import org.openmuc.jsml.structures.Unsigned8;

/**
 * Reads single values from a get-list answer, reusing one cached answer for all keys within
 * CACHE_LIFETIME.
 */
@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Default encoding is used only as fallback if UTF-8 is not supported.")
public final class CachedGetListRequest extends AbstractSMLRequest
{
    /**
     * All GetListRequests with their implementations
     */
    private static final Vector<CachedGetListRequest> allRequests = new Vector<CachedGetListRequest>();

    private static final String ENCODING_NAME_UTF_8 = "UTF-8";

    /**
     * Factory method. Creates a new {@link CachedGetListRequest} for a new connection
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
     * @return A new or cached instance of {@link CachedGetListRequest}.
     */
    public static synchronized CachedGetListRequest createCachedGetListRequest(final String newHost, final int newPort, final byte[] newServerId, final String newUser, final String newPassword)
    {
        // Constructing the configuration checks the arguments, so invalid parameters throw before
        // the cache is searched.
        final InstanceConfiguration config = new InstanceConfiguration(newHost, newPort, newServerId, newUser, newPassword);
        // Linear search for an equal configuration; instances are never removed, so the list only
        // grows.
        for (final CachedGetListRequest request : allRequests) {
            if (request.hasConfiguration(config)) {
                return request;
            }
        }
        final CachedGetListRequest newRequest = new CachedGetListRequest(config);
        allRequests.add(newRequest);
        return newRequest;

    }

    protected CachedGetListRequest(final InstanceConfiguration newConfig)
    {
        super(newConfig);
    }

    /**
     * Wraps a get-list request for the whole list and sends it through the base class exchange.
     */
    public SML_File requestSMLFile(final Callback call)
    {
        // prepare the message
        OctetString transactionId;
        try {
            transactionId = new OctetString(new String(Double.toString(Math.random()).getBytes(), ENCODING_NAME_UTF_8));
        } catch (final UnsupportedEncodingException e) {
            LOG.error("Failed to encode transaction id data as {}. Falling back to default platform encoding.", ENCODING_NAME_UTF_8, e);
            transactionId = new OctetString(Double.toString(Math.random()).getBytes());
        }
        final SML_GetListReq getListReq = new SML_GetListReq(
                                                              CLIENT_ID,
                                                              new OctetString(config.serverId), // server id
                                                              new OctetString(config.user), // username
                                                              new OctetString(config.password), // password
                                                              null // listName (optional)
                                                            );
        final SML_MessageBody smlMessageBody = new SML_MessageBody(SML_MessageBody.GetListRequest, getListReq);
        final SML_Message getListReqMessage = new SML_Message(
                                                              transactionId,
                                                              new Unsigned8(0), // group no
                                                              new Unsigned8(0), // abort on error
                                                              smlMessageBody
                                                             );
        return requestSMLFile(call, getListReqMessage);
    }

    @Override
    public void request(final byte[] key, final Callback call)
    {
        // Refreshes only when the cache is older than CACHE_LIFETIME; a failed refresh keeps the
        // earlier messages, so older values may still be served.
        if ((this.sml_messagesTimestamp + CACHE_LIFETIME) < System.currentTimeMillis()) {
            requestSMLFile(call);
        }
        // null if the server never answered
        if (sml_messages != null) {
            for (final SML_Message sml_message : sml_messages) {
                // The error is reported but the scan continues, so the callback can see an error
                // and then a value.
                if (sml_message.getMessageBody().getTag().getVal() == SML_MessageBody.AttentionResponse) {
                    final SML_AttentionRes sml_AttentionRes = (SML_AttentionRes) (sml_message.getMessageBody().getChoice());

                    LOG.warn("SML_Attention: {}", sml_AttentionRes.getAttentionMsg());

                    call.error(sml_AttentionRes.getAttentionMsg().toString());
                    continue;
                }
                // this payload choice is the list
                else if (sml_message.getMessageBody().getTag().getVal() == SML_MessageBody.GetListResponse) {
                    final SML_GetListRes sml_GetListRes = (SML_GetListRes) (sml_message.getMessageBody().getChoice());
                    final SML_ListEntry[] sml_ListEntries = sml_GetListRes.getValList().getValListEntry();
                    for (final SML_ListEntry entry : sml_ListEntries) {
                        final byte[] currentKey = entry.getObjName().getOctetString();
                        // scan for requested key
                        if (currentKey.length == key.length) {
                            int i;
                            for (i = 0; i < key.length; i++) {
                                if ((currentKey[i] & 255) != (key[i] & 255)) {
                                    break;
                                }
                            }
                            // we have a key match?
                            if (i >= key.length) {
                                // deliver value...
                                call.callback(entry.getValue().getChoice());
                                // The first matching entry is delivered and the method stops, so
                                // the final error is not raised.
                                return;
                            }
                        }
                    }
                }
            }
        }
        // we have not found key
        call.error("No matching answer found in package.");
    }
}
