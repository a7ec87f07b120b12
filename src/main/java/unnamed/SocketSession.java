/*
 * Runs a text exchange over streams opened through GameMap. open connects using the target's host
 * part, writes a request built from the target, then four name/value pairs through send, then a
 * closing chunk. readStatus flushes the output and parses a three-digit status from the reply. The
 * reply header is read once and cached, so later calls return the same buffer.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public final class SocketSession {
    public Object[] streams;
    private String target;
    private Buffer response;

    public SocketSession(String address) {
        // An address with the key prefix loses its first 7 characters; other addresses are kept
        // whole.
        this.target = address.startsWith(SlotStore.longToKey(13281251946689640L))
                ? address.substring(7) : address;
    }

    public final SocketSession open(int port) throws IOException {
        // target must contain '/' and ':', or substring throws. The stream address uses the part
        // before the first '/'.
        this.streams = GameMap.openStreams(
                new Buffer()
                        .writeCode(1077)
                        .appendText(target.substring(0, target.indexOf(47)))
                        .toText(),
                false);
        GameMap.writeBuffer(streams,
                new Buffer()
                        .appendRaw(1414745936)
                        .writeByte(32)
                        .appendText(target.substring(target.indexOf(47)))
                        .writeCode(1004)
                        .appendText(target.substring(0, target.indexOf(58)))
                        .appendRaw(2573));
        String auth = SlotStore.getStr(996);
        // port is sent as decimal text, paired with slot 996's string in the first send.
        String encoded = Integer.toString(port);
        SocketSession s;
        Buffer tail;
        GameMap.writeBytes(
                (s = send(auth, encoded)
                        .request(995, 994)
                        .request(998, 999)
                        .request(1000, 1001)).streams,
                (tail = new Buffer().appendRaw(2573)).data, tail.offset, tail.length);
        tail.reset();
        return s;
    }

    private final SocketSession request(int s1, int s2) throws IOException {
        return send(SlotStore.getStr(s1), SlotStore.getStr(s2));
    }

    private final SocketSession send(String group, String item) throws IOException {
        GameMap.writeBuffer(streams,
                new Buffer()
                        .appendText(group)
                        .appendRaw(8250)
                        .appendText(item)
                        .appendRaw(2573));
        return this;
    }

    public final int readStatus() throws IOException {
        ((OutputStream) this.streams[2]).flush();
        return Integer.parseInt(new String(this.readResponse().data, 9, 3));
    }

    private final Buffer readResponse() throws IOException {
        if (this.response != null) {
            return this.response;
        }
        this.response = new Buffer();
        // reads until an empty line: CR adds 16, LF adds 1, so CRLFCRLF reaches 34
        for (int idle = 0; ; ) {
            int c = GameMap.readByte(this.streams);
            // End of stream before the header is complete raises EOFException, carrying the text
            // read so far.
            if (c == -1) {
                throw new EOFException(this.response.toText());
            }
            this.response.writeByte(c);
            if (c == 10) {
                ++idle;
                if (idle == 34) {
                    return this.response;
                }
            } else if (c != 13)
                idle = 0;
            else
                idle += 16;
        }
    }
}
