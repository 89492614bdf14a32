/*
 * Builds an NMEA GGA sentence from decimal-degree latitude and longitude. Each coordinate is
 * converted to whole degrees and minutes plus four digits of minute fraction, and fixed time and
 * trailing fields are appended. GenerateGGAFromLatLon assembles the body without the leading $,
 * passes it to CalculateChecksum, and returns $body*checksum.
 */
package com.cytanor.supersurvey.utils;

import java.util.Locale;

public class GGAUtil {
    /**
     * 坐标转GGA
     *
     * @param latitude  纬度
     * @param longitude 经度
     * @return GGA语句
     */
    public static String GenerateGGAFromLatLon(Double latitude, Double longitude) {
        // The sign is dropped for the arithmetic. The hemisphere letter is chosen later from the
        // original value, and a null argument throws on unboxing.
        double absLatitude = Math.abs(latitude);
        double absLongitude = Math.abs(longitude);

        // 度的小数部分换算成分，分的小数部分保留四位
        double latitudeFraction = absLatitude % 1.0;
        double latitudeMinutes = latitudeFraction * 60.0;
        double latitudeMinutesFraction = latitudeMinutes % 1.0;
        double longitudeFraction = absLongitude % 1.0;
        double longitudeMinutes = longitudeFraction * 60.0;
        double longitudeMinutesFraction = longitudeMinutes % 1.0;

        // Truncates the minute fraction to four digits. For 31.5125 the degree fraction is about
        // 0.5125, the minutes are about 30.75, and this gives 7500.
        int latitudeLastPart = (int) (latitudeMinutesFraction * 10000.0);
        int longitudeLastPart = (int) (longitudeMinutesFraction * 10000.0);

        // 度*100 + 整数分
        int latitudeValue = (int) (absLatitude - latitudeFraction) * 100 + (int) (latitudeMinutes - latitudeMinutesFraction);
        int longitudeValue = (int) (absLongitude - longitudeFraction) * 100 + (int) (longitudeMinutes - longitudeMinutesFraction);

        String sentence = "GPGGA,000001,";

        // Left-pads the ddmm value with zeros, so 530 becomes 0530 and 45 becomes 0045.
        if (latitudeValue < 1000) {
            sentence = sentence + "0";

            if (latitudeValue < 100) {
                sentence = sentence + "0";
            }
        }

        sentence = sentence + latitudeValue + ".";

        // Pads the fraction to four digits, so 75 prints as .0075 rather than .75.
        if (latitudeLastPart < 1000) {
            sentence = sentence + "0";

            if (latitudeLastPart < 100) {
                sentence = sentence + "0";

                if (latitudeLastPart < 10) {
                    sentence = sentence + "0";
                }
            }
        }

        sentence = sentence + latitudeLastPart;

        // Only strictly positive values select N, so a latitude of exactly zero is labelled S.
        // Longitude zero is labelled W the same way.
        if (latitude > 0) {
            sentence = sentence + ",N,";
        } else {
            sentence = sentence + ",S,";
        }

        // Longitude gets up to three leading zeros, e.g. 830 becomes 00830.
        if (longitudeValue < 10000) {
            sentence = sentence + "0";

            if (longitudeValue < 1000) {
                sentence = sentence + "0";

                if (longitudeValue < 100) {
                    sentence = sentence + "0";
                }
            }
        }

        sentence = sentence + longitudeValue + ".";

        if (longitudeLastPart < 1000) {
            sentence = sentence + "0";

            if (longitudeLastPart < 100) {
                sentence = sentence + "0";

                if (longitudeLastPart < 10) {
                    sentence = sentence + "0";
                }
            }
        }

        sentence = sentence + longitudeLastPart;

        if (longitude > 0) {
            sentence = sentence + ",E,";
        } else {
            sentence = sentence + ",W,";
        }

        // The remaining fields are fixed text, so they are the same for every input.
        sentence = sentence + "1,8,1,0,M,-32,M,3,0";

        String checksum = CalculateChecksum(sentence);

        return "$" + sentence + "*" + checksum;
    }


    /**
     * XORs every character of the body, which must exclude the leading $ and the *. For the ASCII
     * body the result fits in one byte and is returned as two uppercase hex digits, e.g. 0x5
     * becomes "05".
     */
    public static String CalculateChecksum(String sentenceToChecksum) {

        int checksum = 0;

        for (int i = 0; i < sentenceToChecksum.length(); ++i) {
            checksum ^= sentenceToChecksum.charAt(i);
        }

        //转16进制形式string
        String hexStringFormat = Integer.toHexString(checksum);

        // Locale.ENGLISH keeps the case mapping independent of the device locale.
        hexStringFormat = hexStringFormat.toUpperCase(Locale.ENGLISH);

        while (hexStringFormat.length() < 2) {
            hexStringFormat = "0" + hexStringFormat;
        }

        return hexStringFormat;
    }
}
