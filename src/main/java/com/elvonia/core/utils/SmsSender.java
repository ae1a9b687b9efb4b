/*
 * Sends message as one SMS to the number passed as sender, with no status callbacks.
 */
package com.elvonia.core.utils;

import android.telephony.SmsManager;

public class SmsSender {
    public static void sendSms(String sender,String message){
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(sender, null, message, null, null);
    }
}
