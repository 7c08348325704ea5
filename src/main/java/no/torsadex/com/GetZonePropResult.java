/*
 * Holds the result of a zone property request as parsed by Simple XML. The ResultCode element is
 * required, and TextValue and BinaryValue are optional. After parsing, commit() turns the Base64
 * BinaryValue text into bytes, so getBinaryValue returns null when that element is missing or
 * empty.
 */
package no.torsadex.com;

import android.text.TextUtils;
import android.util.Base64;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Result of a zone property request.
 */
@Root(name = "GetZonePropResult", strict = false)
public class GetZonePropResult {
    String textValue;
    @Element(name = "ResultCode")
    int resultCode;
    @Element(name = "BinaryValue", required = false)
    String binaryValueText;

    byte[] binaryValue;

    @Commit
    public void commit() {
        if (!TextUtils.isEmpty(binaryValueText)) {
            binaryValue = Base64.decode(binaryValueText, Base64.DEFAULT);

            // Once decoded, only the byte form is kept. Android's Base64.decode throws
            // IllegalArgumentException on malformed input, which fails the commit.
            binaryValueText = null;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    @Element(name = "TextValue", required = false)
    public String getTextValue() {
        return textValue;
    }

    @Element(name = "TextValue", required = false)
    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public byte[] getBinaryValue() {
        return binaryValue;
    }

}
