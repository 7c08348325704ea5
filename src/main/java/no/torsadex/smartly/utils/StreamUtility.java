/*
 * Reads an InputStream into one String using Global.CHARSET.
 */
package no.torsadex.smartly.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import no.torsadex.Global;

/**
 * A common place to store utility methods related to reading InputStreams.
 */
public class StreamUtility {

    /**
     * Lines are joined without their breaks, so "a\nb" becomes "ab"; a null stream gives null, an
     * IOException is printed and the text read so far returned, and the stream is not closed here.
     */
    public static String streamToString(InputStream stream) {
        if (stream != null) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, Global.CHARSET));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }
        return null;
    }
}
