package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for the zbar scanner library's Result: the text and format of one decoded barcode. A
 * run fills one and hands it to ZBarScannerView.onDecoded, as the decoder would.
 */
public class Result {

    private String contents;
    private BarcodeFormat barcodeFormat;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
