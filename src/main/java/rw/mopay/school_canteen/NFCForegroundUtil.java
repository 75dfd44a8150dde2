package rw.mopay.school_canteen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * While enabled, sends every tag that the NFC adapter discovers to the given activity, which gets
 * it in onNewIntent under NfcAdapter.EXTRA_TAG. Enable it in onResume and disable it in onPause.
 */
public class NFCForegroundUtil {
    private final Activity activity;
    private final NfcAdapter nfc;
    private final PendingIntent intent;

    public NFCForegroundUtil(Activity activity) {
        this.activity = activity;
        nfc = NfcAdapter.getDefaultAdapter(activity);
        // Mutable, so that the system can add the tag to the intent.
        intent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Without an adapter, both calls do nothing and the screens fall back to the reg no.
     */
    public void enableForeground() {
        if (nfc != null) {
            nfc.enableForegroundDispatch(activity, intent, null, null);
        }
    }

    public void disableForeground() {
        if (nfc != null) {
            nfc.disableForegroundDispatch(activity);
        }
    }

    public NfcAdapter getNfc() {
        return nfc;
    }
}
