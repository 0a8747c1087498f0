/*
 * Serves as the base for parsers that turn an HTTP response stream into a result object.
 * Subclasses implement parseResponse and may use two helpers to read the stream as text or as raw
 * bytes. Neither helper closes the stream.
 */
package com.calrilin.toutapiclient.core.response.parser;

import com.calrilin.toutapiclient.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class ToutBaseResponseParser {

    public abstract Object parseResponse(InputStream stream);

    /**
     * Appends each line without a separator, so line breaks are dropped; if reading fails it logs
     * and returns null, and callers must handle that.
     */
    protected String streamToString(InputStream stream) {

        BufferedReader responseReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder responseFullString = new StringBuilder();
        String responseNewLine;

        try {
            while ((responseNewLine = responseReader.readLine()) != null) {
                responseFullString.append(responseNewLine);
            }

        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("JSONResponseParser", "Failed to parse response!");
            return null;
        }

        return responseFullString.toString();
    }
    
    /**
     * Reads data from the {@code InputStream}, and returns it as a byte array.
     * 
     * @param input the {@code InputStream} to read from.
     * @return the byte array
     */
    protected byte[] toByteArray(final InputStream input) throws IOException {
        
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Reads in chunks of 16 KB (16384 bytes); n is how many bytes each read filled.
        final byte[] buffer = new byte[1024 * 16];
        int n = 0;
        // read returns -1 only at end of stream, and unlike streamToString, an IOException here
        // reaches the caller.
        while (-1 != (n = input.read(buffer, 0, buffer.length))) {
            os.write(buffer, 0, n);
        }
        os.flush();

        return os.toByteArray();
    }
}
