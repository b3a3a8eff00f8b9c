package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the zbar scanner library's ZBarScannerView: the real view shows the camera and
 * decodes frames with a native zbar, which no machine here has. This one is an empty FrameLayout;
 * a run hands it a decoded Result through onDecoded, and it passes it on as the scanner does: only
 * while the camera runs, only for a wanted format, and once until resumeCameraPreview.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;
    private boolean cameraOn;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    /** There is no camera lens to focus. */
    public void setAutoFocus(boolean autoFocus) {
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    public void resumeCameraPreview(ResultHandler handler) {
        resultHandler = handler;
    }

    /** What the decoder does with a barcode seen in a frame. */
    public void onDecoded(Result result) {
        ResultHandler handler = resultHandler;
        if (cameraOn && handler != null && (formats == null || formats.contains(result.getBarcodeFormat()))) {
            resultHandler = null;
            handler.handleResult(result);
        }
    }
}
