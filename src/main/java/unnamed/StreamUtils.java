/*
 * Copies an input stream to an output stream in 1024-byte chunks until end of stream. Any
 * exception ends the copy silently, and neither stream is closed here.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer, 0, 1024);
                if (read == -1) {
                    return;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Exception e) {
        }
    }
}
