/*
 * Builds the byte arrays that BleService writes to the band's write characteristic. Each builder
 * packs its arguments through command(), which keeps only the low byte of every int. The sync
 * request is the exception: its payload is UTF-8 text of any length.
 */
package com.melrenia.bizzaroheart.service;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Commands for the band: one opcode byte, then the payload, numbers big-endian.
 */
class BleCommandBuilder {
    static final int SYNC_REQUEST = 0x01;
    static final int TIME = 0x02;
    static final int PERSONAL_INFO = 0x03;
    static final int TARGET_STEPS = 0x04;
    static final int LANGUAGE = 0x05;
    static final int CALIBRATION = 0x06;
    static final int UPLOAD_SWITCH = 0x07;

    /**
     * The current time: year - 2000, month (1 to 12), day, hour, minute, second.
     */
    static byte[] buildTime() {
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1; each field then becomes one byte through
        // command().
        return command(TIME, now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    /**
     * The payload is "type,key,value" in UTF-8.
     */
    static byte[] buildSyncRequest(String type, String key, String value) {
        // There is no length field or terminator; the text simply runs to the end of the array.
        byte[] text = (type + "," + key + "," + value).getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[text.length + 1];
        bytes[0] = SYNC_REQUEST;
        System.arraycopy(text, 0, bytes, 1, text.length);
        return bytes;
    }

    static byte[] buildPersonalInfo(int first, int second, int age, int gender) {
        return command(PERSONAL_INFO, first, second, age, gender);
    }

    static byte[] buildTargetSteps(int steps) {
        // Splits the int into four bytes, most significant first: 8000 is 0x00001F40, which gives
        // 04 00 00 1F 40.
        return command(TARGET_STEPS, steps >> 24, steps >> 16, steps >> 8, steps);
    }

    static byte[] buildLanguage(int country) {
        return command(LANGUAGE, country);
    }

    static byte[] buildCalibration(int height, int weight) {
        return command(CALIBRATION, height, weight);
    }

    static byte[] buildUploadSwitch(int switchOne, int switchTwo, int param1, int param2, int param3, int param4,
                                    int param5, int param6, int param7, int param8, int param9) {
        return command(UPLOAD_SWITCH, switchOne, switchTwo, param1, param2, param3, param4, param5, param6, param7, param8, param9);
    }

    /**
     * The (byte) cast drops all but the low eight bits, so a payload value of 300 is sent as 44
     * and -1 as 0xFF.
     */
    private static byte[] command(int opcode, int... payload) {
        byte[] bytes = new byte[payload.length + 1];
        bytes[0] = (byte) opcode;
        for (int i = 0; i < payload.length; i++) {
            bytes[i + 1] = (byte) payload[i];
        }
        return bytes;
    }
}
