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
        double ab1 = Math.abs(latitude.doubleValue());
        double ab2 = Math.abs(longitude.doubleValue());

        // 度的小数部分换算成分，分的小数部分保留四位
        double ab1Fraction = ab1 % 1.0;
        double ab1Minutes = ab1Fraction * 60.0;
        double ab1MinutesFraction = ab1Minutes % 1.0;
        double ab2Fraction = ab2 % 1.0;
        double ab2Minutes = ab2Fraction * 60.0;
        double ab2MinutesFraction = ab2Minutes % 1.0;

        int ab1LastPart = (int) (ab1MinutesFraction * 10000.0);
        int ab2LastPart = (int) (ab2MinutesFraction * 10000.0);

        // 度*100 + 整数分
        int ab1Value = (int) (ab1 - ab1Fraction) * 100 + (int) (ab1Minutes - ab1MinutesFraction);
        int ab2Value = (int) (ab2 - ab2Fraction) * 100 + (int) (ab2Minutes - ab2MinutesFraction);

        String ab1String = "GPGGA,000001,";

        if (ab1Value < 1000) {
            ab1String = ab1String + "0";

            if (ab1Value < 100) {
                ab1String = ab1String + "0";
            }
        }

        ab1String = ab1String + ab1Value + ".";

        if (ab1LastPart < 1000) {
            ab1String = ab1String + "0";

            if (ab1LastPart < 100) {
                ab1String = ab1String + "0";

                if (ab1LastPart < 10) {
                    ab1String = ab1String + "0";
                }
            }
        }

        ab1String = ab1String + ab1LastPart;

        if (latitude > 0) {
            ab1String = ab1String + ",N,";
        } else {
            ab1String = ab1String + ",S,";
        }

        if (ab2Value < 10000) {
            ab1String = ab1String + "0";

            if (ab2Value < 1000) {
                ab1String = ab1String + "0";

                if (ab2Value < 100) {
                    ab1String = ab1String + "0";
                }
            }
        }

        ab1String = ab1String + ab2Value + ".";

        if (ab2LastPart < 1000) {
            ab1String = ab1String + "0";

            if (ab2LastPart < 100) {
                ab1String = ab1String + "0";

                if (ab2LastPart < 10) {
                    ab1String = ab1String + "0";
                }
            }
        }

        ab1String = ab1String + ab2LastPart;

        if (longitude.doubleValue() > 0) {
            ab1String = ab1String + ",E,";
        } else {
            ab1String = ab1String + ",W,";
        }

        ab1String = ab1String + "1,8,1,0,M,-32,M,3,0";

        String checksum = CalculateChecksum(ab1String);

        return "$" + ab1String + "*" + checksum;
    }


    public static String CalculateChecksum(String sentenceToChecksum) {

        int checksum = 0;

        for (int i = 0; i < sentenceToChecksum.length(); ++i) {
            checksum ^= sentenceToChecksum.charAt(i);
        }

        //转16进制形式string
        String hexStringFormat = Integer.toHexString(checksum);

        hexStringFormat = hexStringFormat.toUpperCase(Locale.ENGLISH);

        while (hexStringFormat.length() < 2) {
            hexStringFormat = "0" + hexStringFormat;
        }

        return hexStringFormat;
    }
}
