package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the zxing integrator library's IntentIntegrator (not served by any registry): reads
 * the result that a zxing scan screen returns to the activity.
 */
public final class IntentIntegrator {

    public static final int REQUEST_CODE = 195543262;

    private IntentIntegrator() {
    }

    /**
     * Null for another request code; for a scan, its contents when it ended with
     * RESULT_OK, else a result with null contents.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
        }
        return new IntentResult(null);
    }
}
