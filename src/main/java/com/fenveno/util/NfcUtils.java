/*
 * Gathers the four values an Activity hands to NfcAdapter foreground dispatch, built once in the
 * constructor and read directly through public fields.
 */
package com.fenveno.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

//NFC前台分发所需的适配器、PendingIntent、过滤器和技术列表
public class NfcUtils {

    public NfcAdapter mNfcAdapter;
    public PendingIntent mPendingIntent;
    public IntentFilter[] mIntentFilter;
    public String[][] mTechList;

    /**
     * Without an NFC adapter every field stays null. flags are the PendingIntent's flags.
     */
    public NfcUtils(Activity activity, int flags) {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // Callers must check mNfcAdapter for null before using the other fields, which stay unset
        // on devices without NFC.
        if (mNfcAdapter == null) {
            return;
        }
        // Sends a discovered tag back to the same Activity class; SINGLE_TOP lets a running top
        // instance receive it instead of a fresh copy being started.
        mPendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
        mIntentFilter = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
        // Each inner array is one alternative, so a tag matches if it supports either Ndef or
        // NdefFormatable.
        mTechList = new String[][]{{Ndef.class.getName()}, {NdefFormatable.class.getName()}};
    }
}
