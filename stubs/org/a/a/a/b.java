// Stand-in for commons-io's IOUtils under its obfuscated name: each a(...) hands on to
// org.apache.commons.io.IOUtils, reading text as UTF-8. A store URL is read from the address set
// for the store (standin.StoreAddress).
package org.a.a.a;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StoreAddress;

public final class b {
    private b() {
    }

    /** Reads the whole stream as a String. */
    public static String a(InputStream input) throws IOException {
        return IOUtils.toString(input, StandardCharsets.UTF_8);
    }

    /** Reads the whole content at the URL as a String. */
    public static String a(URL url) throws IOException {
        return IOUtils.toString(new URL(StoreAddress.rewrite(url.toString())), StandardCharsets.UTF_8);
    }

    /** Copies the stream's text into the writer. */
    public static void a(InputStream input, Writer output) throws IOException {
        IOUtils.copy(input, output, StandardCharsets.UTF_8);
    }

    /** Copies the bytes; returns the count, or -1 past 2 GB. */
    public static int a(InputStream input, OutputStream output) throws IOException {
        return IOUtils.copy(input, output);
    }
}
