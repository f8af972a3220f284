/*
 * Sends one SML request to a smart meter and keeps the messages of the answer as a short-lived
 * cache for subclasses. A subclass builds a payload message and calls requestSMLFile. That method
 * resolves the host and connects, then places the payload between a public open request and a
 * public close request. It sends all three in one buffer, receives the answer file and stores its
 * messages with a timestamp. Each instance is tied to one InstanceConfiguration, whose equals lets
 * subclass factories reuse an instance for the same host, port, server id and credentials.
 * Failures are reported through the optional Callback and yield null.
 */
package de.syrazo.drivers.sml;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.openmuc.jsml.structures.OctetString;
import org.openmuc.jsml.structures.SML_File;
import org.openmuc.jsml.structures.SML_Message;
import org.openmuc.jsml.structures.SML_MessageBody;
import org.openmuc.jsml.structures.SML_PublicCloseReq;
import org.openmuc.jsml.structures.SML_PublicOpenReq;
import org.openmuc.jsml.structures.Unsigned8;
import org.openmuc.jsml.tl.SML_TConnection;
import org.openmuc.jsml.tl.SML_TSAP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSMLRequest
{
    protected static final transient Logger LOG = LoggerFactory.getLogger(AbstractSMLRequest.class);

    /**
     * Result sink for request and requestSMLFile: answer carries the found value or result object,
     * and errorMessage carries a readable reason.
     */
    public static interface Callback
    {
        void callback(final Object answer);

        void error(final String errorMessage);
    }

    /**
     * Client id sent in the open request and in the get-list payload built by a subclass.
     */
    static final OctetString CLIENT_ID = new OctetString(new byte[] { 0x10 });
    /**
     * Age limit for the cached messages in milliseconds, since subclasses add it to a
     * System.currentTimeMillis timestamp. After a fetch at 5000, a request at 5900 reuses the
     * cache, while one at 6001 fetches again.
     */
    static final long CACHE_LIFETIME = 1000;

    private static final String ENCODING_NAME_UTF_8 = "UTF-8";

    /**
     * Immutable connection settings. The constructor rejects any null field and any port outside 0
     * to 65535, so equals can dereference every field without null checks.
     */
    static final class InstanceConfiguration
    {
        final String host;
        final int port;
        final byte[] serverId;
        final String user;
        final String password;

        InstanceConfiguration(final String newHost, final int newPort, final byte[] newServerId, final String newUser, final String newPassword)
        {
            if (newHost == null) throw new IllegalArgumentException("newHost argument must not be null");
            if (newPort < 0 || newPort > 65535) throw new IllegalArgumentException("newPort argument must be 0-65535 and not " + newPort);
            if (newUser == null) throw new IllegalArgumentException("newUser argument must not be null");
            if (newServerId == null) throw new IllegalArgumentException("newServerId argument must not be null");
            if (newPassword == null) throw new IllegalArgumentException("newPassword argument must not be null");

            port     = newPort;
            host     = newHost;
            user     = newUser;
            password = newPassword;
            serverId = newServerId;
        }

        /**
         * Two configurations are equal when host, port, user and password match and serverId holds
         * the same bytes; the length test only shortcuts Arrays.equals.
         */
        @Override
        public boolean equals(final Object obj)
        {
            if (obj instanceof InstanceConfiguration) {
                final InstanceConfiguration config = (InstanceConfiguration) obj;
                return this.host.equals(config.host) &&
                       this.port == config.port &&
                       this.user.equals(config.user) &&
                       this.password.equals(config.password) &&
                       // Array comparison of serverId
                       ((this.serverId.length == config.serverId.length) &&
                       (Arrays.equals(this.serverId, config.serverId)));
            } else {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            return super.hashCode();
        }
    }

    protected final InstanceConfiguration config;
    /**
     * Time of the last successful fetch. Starting at 0 makes the first expiry check in a subclass
     * true, so the first request contacts the meter.
     */
    protected long sml_messagesTimestamp = 0;
    /**
     * Messages of the last received file. The list stays null until a fetch succeeds, and a failed
     * fetch leaves the previous list and timestamp as they were.
     */
    protected List<SML_Message> sml_messages;

    protected AbstractSMLRequest(final InstanceConfiguration newConfig)
    {
        config = newConfig;
    }

    /**
     * Performs one round trip and returns the received file. If resolving, connecting, coding,
     * sending or receiving fails, it reports to call (when non-null) and returns null. On success
     * it also replaces sml_messages and sml_messagesTimestamp, which subclasses read afterwards.
     */
    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "Default encoding is used only as fallback if UTF-8 is not supported.")
    public SML_File requestSMLFile(final Callback call, final SML_Message payload)
    {
        final SML_TSAP sml_tSAP = new SML_TSAP();
        SML_TConnection sml_tConnection = null;
        InetAddress inetAddress;
        try
        {
            // The host is resolved first, so an unknown host fails before any connection is opened
            // and nothing needs closing.
            inetAddress = InetAddress.getByName(config.host);
        } catch (final UnknownHostException e)
        {
            LOG.error("Failed to resolve address of smart meter host '{}', aborting connection. Error: {}", config.host, e);
            if (call != null) call.error("Failed to resolve address");
            return null;

        }
        try
        {
            // If connecting fails there is no connection to disconnect, so this path only reports
            // and returns.
            sml_tConnection = sml_tSAP.connectTo(inetAddress, config.port, 10000);
            sml_tConnection.setMessageTimeout(10000);
        } catch (final IOException e)
        {
            LOG.error("I/O error occurred during request to smart meter '{}:{}'. Error: {}", config.host, config.port, e);
            if (call != null) call.error("I/O Error");
            return null;
        }
        // create output stream
        final ByteArrayOutputStream bs = new ByteArrayOutputStream(50);
        // The open request, the payload and the close request are all coded into this one buffer
        // and go out in a single send call.
        final DataOutputStream os = new DataOutputStream(bs);

        // Group number and abort-on-error are both 0 and are shared by the open and close
        // messages.
        final Unsigned8 groupNum = new Unsigned8(0);
        final Unsigned8 abortOnError = new Unsigned8(0);

        // prepare the message
        OctetString transactionId;
        try {
            // A transaction id is the decimal text of a random double, for example 0.25 becomes
            // the characters "0.25".
            transactionId = new OctetString(new String(Double.toString(Math.random()).getBytes(), ENCODING_NAME_UTF_8));
        } catch (final UnsupportedEncodingException e) {
            LOG.error("Failed to encode transaction id data as {}. Falling back to default platform encoding.", ENCODING_NAME_UTF_8, e);
            transactionId = new OctetString(Double.toString(Math.random()).getBytes());
        }
        final SML_PublicOpenReq openRequest = new SML_PublicOpenReq(
                                                                    new OctetString(), // h(optional)
                                                                    CLIENT_ID, // client id
                                                                    new OctetString(Double.toString(Math.random())), // req file id
                                                                    new OctetString(config.serverId), // server id
                                                                    new OctetString(config.user), // username
                                                                    new OctetString(config.password), // password
                                                                    null // sml version (optional)
                                                                );
        SML_MessageBody smlMessageBody = new SML_MessageBody(SML_MessageBody.OpenRequest, openRequest);
        final SML_Message openRequestMessage = new SML_Message(
                                                                transactionId, // transaction id
                                                                groupNum, // group no
                                                                abortOnError, // abort on error
                                                                smlMessageBody
                                                             );

        try     {
            // A new random id is drawn for the close message instead of reusing the one given to
            // the open message.
            transactionId = new OctetString(new String(Double.toString(Math.random()).getBytes(), ENCODING_NAME_UTF_8));
        } catch (final UnsupportedEncodingException e) {
            LOG.error("Failed to encode transaction id data as {}. Falling back to default platform encoding.", ENCODING_NAME_UTF_8, e);
            transactionId = new OctetString(Double.toString(Math.random()).getBytes());
        }

        final SML_PublicCloseReq closeRequest = new SML_PublicCloseReq(new OctetString());
        smlMessageBody = new SML_MessageBody(SML_MessageBody.CloseRequest, closeRequest);
        final SML_Message closeRequestMessage = new SML_Message(
                                                                 transactionId,
                                                                 groupNum,
                                                                 abortOnError,
                                                                 smlMessageBody
                                                               );
        // send everything
        try
        {
            // Order matters here: the payload is framed by the open request before it and the
            // close request after it. If coding fails, the connection already opened is closed
            // before returning.
            openRequestMessage.code(os);
            payload.code(os);
            closeRequestMessage.code(os);
        } catch (final IOException e)
        {
            if (call != null) call.error("IOException: " + e.getMessage());
            sml_tConnection.disconnect();
            return null;
        }
        LOG.debug("Speaking to MUC...");
        SML_File sml_File;
        try
        {
            sml_tConnection.send(bs.toByteArray());
        } catch (final IOException e)
        {
            if (call != null) call.error("IOException: " + e.getMessage());
            sml_tConnection.disconnect();
            return null;
        }
        // receive answer
        try
        {
            // A failing receive reports the exception text and disconnects, leaving the cached
            // messages unchanged.
            sml_File = sml_tConnection.receive();
        } catch (final IOException e)
        {
            if (call != null) call.error("IOException: " + e.getMessage());
            sml_tConnection.disconnect();
            return null;
        }

        // parse the file object into payload components
        sml_messages = sml_File.getMessages();
        // The timestamp is taken after the answer arrives, so the cache lifetime counts from
        // receipt, not from sending.
        sml_messagesTimestamp = System.currentTimeMillis();

        // parsing complete
        sml_tConnection.disconnect();
        // The connection is closed before returning, so each call opens its own connection.
        return sml_File;
    }

    /**
     * Looks up key for the caller and reports the result or an error through call.
     */
    public abstract void request(final byte[] key, final Callback call);

    /**
     * Subclass factories use this to find an instance already made for an equal configuration.
     */
    final boolean hasConfiguration(final InstanceConfiguration configuration)
    {
        return config.equals(configuration);
    }
}
