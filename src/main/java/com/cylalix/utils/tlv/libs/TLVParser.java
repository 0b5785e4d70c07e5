/*
 * Splits a byte array into blocks of one tag byte, one length byte and that many value bytes,
 * keeping only blocks whose tag is in the constructor's filter set.
 */
package com.cylalix.utils.tlv.libs;

import java.util.ArrayList;
import java.util.List;

public class TLVParser {

    private byte[] tags; // 过滤的tag

    /**
     * @param tags 所要过滤的tag
     */
    public TLVParser(byte[] tags) {
        this.tags = tags;
    }

    /**
     * 该方法初筛选出需要的TLV类
     */
    public TLV[] getTLVs(byte[] tlvstr) {
        List<TLV> list = new ArrayList<TLV>();
        // index always sits on a tag byte: with tags {1}, input {1,2,AA,BB,5,1,CC} yields one
        // two-byte TLV, then tag 5 is skipped to the end.
        for (int index = 0; index < tlvstr.length; ) {

            byte tag = tlvstr[index];
            boolean matched = false;

            for (int i = 0; i < tags.length; i++) {

                if (tag == tags[i]) {
                    matched = true;
                    if (index + 1 >= tlvstr.length) {
                        index = tlvstr.length;
                        break;
                    }
                    // Length is read unsigned, so 0xFF means 255; a block longer than the
                    // remaining bytes ends the scan.
                    int len = tlvstr[++index] & 0xFF;
                    if (len > tlvstr.length - (index + 1)) {
                        index = tlvstr.length;
                        break;
                    }
                    byte[] data = new byte[len];
                    System.arraycopy(tlvstr, ++index, data, 0, len);
                    TLV tlv = new TLV();
                    tlv.setData(data);
                    // The tag is stored as its signed decimal value, so 0x9F becomes "-97".
                    tlv.setTag(String.valueOf(tag));
                    tlv.setLen(len);
                    list.add(tlv);
                    index += len;
                }
            }

            // 跳过不需要的TLV块
            if (!matched) {
                // Skip the tag, length and value bytes; a lone trailing tag byte only advances by
                // one.
                index += (index + 1 < tlvstr.length) ? (tlvstr[index + 1] & 0xFF) + 2 : 1;
            }
        }
        return list.toArray(new TLV[0]);
    }

}
