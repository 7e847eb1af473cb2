/*
 * Reads and writes NDEF text on NFC tags delivered in intents. Reading takes the first record of
 * the first NDEF message and decodes it as an NFC Forum text record. Writing builds one text
 * record from the tag id in hex followed by the given data. It then formats a blank tag with that
 * message, or overwrites the message on an NDEF tag.
 */
package com.fenveno.common;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;

public class NFCHelper {

    /**
     * Returns an empty string for other intent actions, for intents without messages and when
     * decoding throws. Returns null when the first record is not a well-known text record.
     */
    public static String readNfcTag(Intent intent){
        String nfcData = "";
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            NdefMessage[] msgs = null;
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            }
            try {
                if (msgs != null) {
                    nfcData = parseTextRecord(msgs[0].getRecords()[0]);
                }
            } catch (Exception e) {
                nfcData="";
            }
        }
        return nfcData;
    }

    private static String parseTextRecord(NdefRecord ndefRecord) {
        if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
            return null;
        }
        // TNF_WELL_KNOWN: 0x01 Indicates the type field contains an RTD type name.
        if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
            return null;
        }
        try {
            byte[] payload = ndefRecord.getPayload();
            // In the status byte, the top bit (0200 octal, 0x80) selects UTF-16 when set, and the
            // low six bits (0077, 0x3F) give the language code length. E.g. a payload of 02 'e'
            // 'n' 'h' 'i' means UTF-8, language en, and text hi starting at index 3.
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8"
                    : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            String languageCode = new String(payload, 1, languageCodeLength,
                    "US-ASCII");
            // e.g. "en"
            return new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);

        } catch (Exception e) {
            // Any decoding failure, such as a payload shorter than its declared language code,
            // surfaces as IllegalArgumentException, which readNfcTag turns into an empty string.
            throw new IllegalArgumentException();
        }
    }

    //Write Tag
    public static void writeNFCToTag(String data, Intent intent) {
        try {
            // Get the Tag object from the Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Ndef ndef = Ndef.get(tag);
            NdefRecord record = null;

            // The record text is the uid string followed by data, e.g. 0x04a1 then the data; a
            // null language makes the platform use its default locale's language.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    record = NdefRecord.createTextRecord(null, getuid(intent)+data);

            NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{record});

            // Tags without NDEF support are formatted with the message in one step, and tags with
            // it have their existing message replaced.
            if (ndef == null) {
                // If the tag is not NDEF formatted yet, format it with the message
                NdefFormatable format = NdefFormatable.get(tag);
                format.connect();
                try {
                    // Format the tag with the ndef message.
                    format.format(ndefMessage);
                } finally {
                    if (format.isConnected()) {
                        format.close();
                    }
                }
            } else {
                ndef.connect();
                try {
                    // If it is ndef, just replace the old message with the new one
                    ndef.writeNdefMessage(ndefMessage);
                } finally {
                    if (ndef.isConnected()) {
                        ndef.close();
                    }
                }
            }
        } catch (Exception e) {
            // Connection, format and write failures, including a tag that supports neither
            // technology, are only logged.
            Log.d("WriteTextActivity", e.toString());
        }
    }

    public static String getuid(Intent intent){
        String data = "";
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The tag id as lowercase hex after 0x, e.g. the bytes 04 A1 give 0x04a1.
        data += bytesToHexString(tag.getId());
        return data;
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("0x");
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (int i = 0; i < src.length; i++) {
            // Shifting unsigned and then masking keeps each nibble in 0..15 even for negative
            // bytes, so 0xA1 (-95) gives a and then 1.
            buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
            stringBuilder.append(buffer);
        }

        return stringBuilder.toString();
    }

}
