package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the zbar scanner library's BarcodeFormat (the library drives a camera and a native
 * decoder, which no machine here has).
 */
public enum BarcodeFormat {
    CODE128,
    QRCODE;

    public String getName() {
        return name();
    }
}
