/*
 * Listens on a Redis pub/sub channel over a raw RESP socket and hands each published payload to a
 * consumer. Host, port, TLS, password, database, timeout and channel all come from
 * MailboxGuiNetworkAccess. connectAndSubscribe connects, optionally with TLS hostname checks,
 * authenticates and selects a database when configured, then sends SUBSCRIBE and blocks in a read
 * loop. readValue parses replies recursively, with readLine and readExpectedCrLf consuming
 * terminators. The socket and the two streams are set by connect and shared by every helper, while
 * the volatile closed flag, set by close from any thread, stops the loop.
 */
package com.telvetor.mguidiscbridge.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class DiscBridgeRedisSubscriberClient implements Closeable {
    private final MailboxGuiNetworkAccess networkAccess;
    private Socket socket;
    private BufferedInputStream input;
    private BufferedOutputStream output;
    /**
     * Volatile so the read loop sees close from another thread; once it is set, end of stream
     * returns null or an empty line instead of throwing.
     */
    private volatile boolean closed;

    public DiscBridgeRedisSubscriberClient(MailboxGuiNetworkAccess networkAccess) {
        this.networkAccess = networkAccess;
    }

    /**
     * Blocks the calling thread until closed; connection, auth or parse failures, including the
     * server dropping the socket, are thrown to the caller.
     */
    public void connectAndSubscribe(Consumer<String> messageConsumer) throws IOException {
        if (networkAccess == null) {
            throw new IOException("MailboxGUI network access is not available.");
        }

        String channel = networkAccess.getRedisNetworkChannel();
        if (channel == null || channel.isBlank()) {
            throw new IOException("MailboxGUI Redis network channel is blank.");
        }

        connect();
        authenticateAndSelectDatabase();
        sendCommand("SUBSCRIBE", channel);

        while (!closed) {
            RedisValue value = readValue();
            // A null value means the stream ended after close, and the loop condition then exits;
            // non-array replies are skipped.
            if (value == null || value.type() != '*') {
                continue;
            }

            RedisValue[] parts = value.array();
            // Pushes are arrays of kind, channel, payload; the subscribe confirmation has kind
            // "subscribe" and is skipped here.
            if (parts == null || parts.length < 3 || !"message".equalsIgnoreCase(parts[0].value())) {
                continue;
            }

            String payload = parts[2].value();
            if (payload != null && messageConsumer != null) {
                messageConsumer.accept(payload);
            }
        }
    }

    private void connect() throws IOException {
        SocketFactory socketFactory = networkAccess.isRedisUseSsl() ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        socket = socketFactory.createSocket();
        if (socket instanceof SSLSocket sslSocket) {
            SSLParameters parameters = sslSocket.getSSLParameters();
            // Setting HTTPS endpoint identification makes the TLS handshake check that the
            // certificate matches the host name.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
        }
        socket.connect(new InetSocketAddress(
                networkAccess.getRedisHost(),
                networkAccess.getRedisPort()
        ), networkAccess.getRedisTimeoutMillis());
        // The configured timeout bounds only the connect; a zero read timeout lets the subscriber
        // wait indefinitely between messages.
        socket.setSoTimeout(0);

        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * AUTH sends the password alone, without a user name; SELECT is skipped for database 0, the
     * Redis default.
     */
    private void authenticateAndSelectDatabase() throws IOException {
        String password = networkAccess.getRedisPassword();
        if (password != null && !password.isBlank()) {
            sendCommand("AUTH", password);
            expectOk("Redis authentication failed.");
        }

        if (networkAccess.getRedisDatabase() > 0) {
            sendCommand("SELECT", String.valueOf(networkAccess.getRedisDatabase()));
            expectOk("Redis database selection failed.");
        }
    }

    private void expectOk(String failureMessage) throws IOException {
        RedisValue response = readValue();
        if (response == null || response.type() != '+' || !"OK".equalsIgnoreCase(response.value())) {
            String reply = response == null ? "<blank>" : response.value();
            throw new IOException(failureMessage + " Redis replied: " + reply);
        }
    }

    /**
     * Encodes a RESP array of bulk strings: SUBSCRIBE on channel "ch" becomes
     * *2\r\n$9\r\nSUBSCRIBE\r\n$2\r\nch\r\n. Lengths count UTF-8 bytes, not chars, and null parts
     * are sent as empty strings.
     */
    private void sendCommand(String... parts) throws IOException {
        if (parts == null || parts.length == 0) {
            throw new IOException("Redis command has no parts.");
        }

        StringBuilder builder = new StringBuilder();
        builder.append('*').append(parts.length).append("\r\n");
        for (String part : parts) {
            String safePart = part == null ? "" : part;
            byte[] bytes = safePart.getBytes(StandardCharsets.UTF_8);
            builder.append('$').append(bytes.length).append("\r\n");
            builder.append(safePart).append("\r\n");
        }

        output.write(builder.toString().getBytes(StandardCharsets.UTF_8));
        output.flush();
    }

    /**
     * The first byte selects the reply type; arrays recurse once per element, so nested replies
     * are read depth first.
     */
    private RedisValue readValue() throws IOException {
        int typeValue = input.read();
        if (typeValue == -1) {
            if (closed) {
                return null;
            }
            throw new IOException("Redis closed the subscription connection unexpectedly.");
        }

        char type = (char) typeValue;
        return switch (type) {
            case '+', '-', ':' -> new RedisValue(type, readLine(), null);
            case '$' -> {
                int length = (int) parseLong(readLine(), -1L);
                // A null bulk string ($-1) or an unparsable length gives an empty value rather
                // than null.
                if (length < 0) {
                    yield new RedisValue(type, "", null);
                }

                byte[] bytes = input.readNBytes(length);
                // If readNBytes stopped short at end of stream, this check reads -1 and throws.
                readExpectedCrLf();
                yield new RedisValue(type, new String(bytes, StandardCharsets.UTF_8), null);
            }
            case '*' -> {
                int length = (int) parseLong(readLine(), -1L);
                // Both *0 and *-1 become an empty array, so callers test length and not null.
                if (length <= 0) {
                    yield new RedisValue(type, "", new RedisValue[0]);
                }

                RedisValue[] array = new RedisValue[length];
                for (int i = 0; i < length; i++) {
                    array[i] = readValue();
                }
                yield new RedisValue(type, "", array);
            }
            default -> throw new IOException("Unknown Redis response type: " + type);
        };
    }

    /**
     * Maps each byte to one char and stops at CR LF, dropping the CR; a lone CR inside the line is
     * kept.
     */
    private String readLine() throws IOException {
        StringBuilder builder = new StringBuilder();
        int previous = -1;
        int current;
        while ((current = input.read()) != -1) {
            if (previous == '\r' && current == '\n') {
                builder.setLength(Math.max(0, builder.length() - 1));
                return builder.toString();
            }
            builder.append((char) current);
            previous = current;
        }

        // End of stream after close gives an empty line so shutdown does not raise.
        if (closed) {
            return "";
        }
        throw new IOException("Redis closed the connection while reading a line.");
    }

    private void readExpectedCrLf() throws IOException {
        int carriageReturn = input.read();
        int lineFeed = input.read();
        if (carriageReturn != '\r' || lineFeed != '\n') {
            throw new IOException("Invalid Redis bulk string terminator.");
        }
    }

    /**
     * Trims before parsing; blank or malformed text returns the fallback, e.g. " 12 " gives 12 and
     * "x" gives -1 here.
     */
    private long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * type is the RESP prefix char, value holds simple, error, integer or bulk text, and array is
     * set only for '*' replies.
     */
    private record RedisValue(char type, String value, RedisValue[] array) {
    }
}
