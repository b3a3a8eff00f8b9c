package jim.h.common.android.zxinglib.integrator;

/**
 * Stand-in for the zxing integrator library's IntentResult (not served by any registry): the
 * outcome of a scan, with null contents when nothing was scanned.
 */
public final class IntentResult {

    private final String contents;
    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
