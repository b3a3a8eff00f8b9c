/*
 * Scrambles and unscrambles strings longer than 300 characters by exchanging four fixed pairs of
 * neighbouring characters, and returns shorter strings unchanged. getInstance hands out one shared
 * object. encrypt and decrypt run the same swap, so applying either one twice restores the input.
 */
package com.elsazo.safewatch_kiddo.items;

import com.elsazo.safewatch_kiddo.Utils;

public class CHandler {

    /**
     * Created lazily by getInstance and stays null until the first call.
     */
    private static CHandler instance;

    public static CHandler getInstance() {
        if (instance == null)
            instance = new CHandler();
        return instance;
    }

    public String encrypt(String str) {
        if (str.length() == 0)
            return "";
        try {
            // The cut points need at least 326 characters, so for lengths 301 to 325 a substring
            // call throws, and the catch logs the error and returns the input unchanged.
            if (str.length() > 300) {
                String[] dane = new String[13];
                dane[0] = str.substring(0, 13);
                dane[1] = str.substring(13, 14);
                dane[2] = str.substring(14, 15);
                dane[3] = str.substring(15, 107);
                dane[4] = str.substring(107, 108);
                dane[5] = str.substring(108, 109);
                dane[6] = str.substring(109, 260);
                dane[7] = str.substring(260, 261);
                dane[8] = str.substring(261, 262);
                dane[9] = str.substring(262, 324);
                dane[10] = str.substring(324, 325);
                dane[11] = str.substring(325, 326);
                dane[12] = str.substring(326);
                // Pieces 1 and 2, 4 and 5, 7 and 8, and 10 and 11 are single characters and are
                // joined in reverse order. For example, "AB" at indices 13 and 14 comes out as
                // "BA", while every other character keeps its place and the length stays the same.
                return dane[0] + dane[2] + dane[1] + dane[3] + dane[5] + dane[4] + dane[6] + dane[8] + dane[7] + dane[9] + dane[11] + dane[10] + dane[12];
            }
            return str;
        } catch (Exception e) {
            Utils.logData("Failed to encrypt message: " + e.getMessage());
            return str;
        }
    }
    /**
     * Runs the same split and swap as encrypt, and because each swap exchanges two adjacent
     * characters, a second pass undoes the first.
     */
    public String decrypt(String str) {
        if (str.length() == 0)
            return "";
        try {
            if (str.length() > 300) {
                String[] dane = new String[13];
                dane[0] = str.substring(0, 13);
                dane[1] = str.substring(13, 14);
                dane[2] = str.substring(14, 15);
                dane[3] = str.substring(15, 107);
                dane[4] = str.substring(107, 108);
                dane[5] = str.substring(108, 109);
                dane[6] = str.substring(109, 260);
                dane[7] = str.substring(260, 261);
                dane[8] = str.substring(261, 262);
                dane[9] = str.substring(262, 324);
                dane[10] = str.substring(324, 325);
                dane[11] = str.substring(325, 326);
                dane[12] = str.substring(326);
                return dane[0] + dane[2] + dane[1] + dane[3] + dane[5] + dane[4] + dane[6] + dane[8] + dane[7] + dane[9] + dane[11] + dane[10] + dane[12];
            }
            return str;
        } catch (Exception e) {
            Utils.logData("Failed to decrypt message: " + e.getMessage());
            return str;
        }
    }
}
