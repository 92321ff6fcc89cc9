/*
 * Wraps a stream whose audio is split by metadata blocks and returns only the audio bytes. read
 * counts down bytesUntilMeta and never reads past it. At zero, readMetadata takes the length byte
 * and the block, resets the count and hands the decoded text to reportMetadata, which splits it
 * into key/value pairs for the listener. The counter is the only state shared between reads, so
 * the wrapped stream must be read only through this class.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Passes on only the audio bytes of an ICY stream. After every metaInt audio bytes the server
 * puts one length byte L and then L*16 bytes of metadata such as StreamTitle='...';StreamUrl='...';
 * each pair of which goes to the listener.
 */
public class IcyInputStream extends InputStream {
    private final InputStream in;
    private final int metaInt;
    private final MetadataListener listener;
    private final String charsetName;
    /**
     * Audio bytes left before the next length byte; it starts at metaInt and goes back to metaInt
     * after each block.
     */
    private int bytesUntilMeta;

    public IcyInputStream(InputStream in, int metaInt, MetadataListener listener, String charsetName) {
        this.in = in;
        this.metaInt = metaInt;
        this.listener = listener;
        // With no charset given, the metadata is decoded as ISO-8859-1.
        this.charsetName = charsetName == null ? "ISO-8859-1" : charsetName;
        this.bytesUntilMeta = metaInt;
    }

    @Override
    public int read() throws IOException {
        // The single-byte read goes through the bulk read, so the metadata count is kept in one
        // place.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // Masking maps the signed byte to 0..255, so a 0xFF byte is not mistaken for end of
        // stream.
        return n == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without touching the stream, even at a metadata
        // boundary.
        if (length == 0) {
            return 0;
        }
        // At the boundary the metadata is consumed first; if the stream ends there, -1 is
        // returned.
        if (bytesUntilMeta == 0 && !readMetadata()) {
            return -1;
        }
        // The request is capped at the bytes left: with 10 left and a request for 4096, at most 10
        // audio bytes come back, and the next read starts at the length byte.
        int n = in.read(buffer, offset, Math.min(length, bytesUntilMeta));
        // 0 or -1 from the wrapped stream is returned as it is and leaves the count unchanged.
        if (n > 0) {
            bytesUntilMeta -= n;
        }
        return n;
    }

    /** Returns false when the stream ends at the length byte. */
    private boolean readMetadata() throws IOException {
        // When the stream ends here, read returns -1 and the count stays at 0, so a later read
        // tries the length byte again.
        int lengthByte = in.read();
        if (lengthByte == -1) {
            return false;
        }
        // The count is reset before the block is read, so audio resumes correctly after an empty
        // block too.
        bytesUntilMeta = metaInt;
        // The length is counted in 16-byte units: a length byte of 2 means 32 bytes, and 255 means
        // 4080.
        int size = lengthByte * 16;
        // An empty block is common and produces no listener call.
        if (size == 0) {
            return true;
        }
        byte[] data = new byte[size];
        int done = 0;
        // A read may return fewer bytes than asked, so the loop continues until the whole block is
        // in.
        while (done < size) {
            int n = in.read(data, done, size - done);
            // If the stream ends inside a block, the partial block is dropped and read reports end
            // of stream.
            if (n == -1) {
                return false;
            }
            done += n;
        }
        reportMetadata(data);
        return true;
    }

    private void reportMetadata(byte[] data) throws UnsupportedEncodingException {
        int end = data.length;
        // Trailing zero bytes are padding that fills out the last 16-byte unit, so they are cut
        // before decoding.
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        // Decoding uses the charset chosen in the constructor; an unknown name throws
        // UnsupportedEncodingException out of read.
        String text = new String(data, 0, end, charsetName);
        int pos = 0;
        // Worked trace: for StreamTitle='A';StreamUrl=''; the first pass yields ("StreamTitle",
        // "A"), moves past "';", and the second yields ("StreamUrl", "").
        while (pos < text.length()) {
            int eq = text.indexOf("='", pos);
            if (eq == -1) {
                break;
            }
            int close = text.indexOf("';", eq + 2);
            if (close == -1) {
                // A block whose last value ends with "'" but no ";" closes at the last quote.
                close = text.lastIndexOf('\'');
                // If the only quote is the opening one, lastIndexOf finds eq+1, which is below
                // eq+2, so parsing stops there.
                if (close < eq + 2) {
                    break;
                }
            }
            // Trimming drops spaces left between pairs; the value keeps its spaces.
            String key = text.substring(pos, eq).trim();
            String value = text.substring(eq + 2, close);
            if (listener != null) {
                listener.onMetadata(key, value);
            }
            // Skips the closing "';" so the next search starts at the next key.
            pos = close + 2;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
