package ee.brivono.framework.mobile.android;

import android.content.Intent;

import io.card.payment.CardIOActivity;

/**
 * Starts the card.io scanner; AndroidApp.onActivityResult reads its result under request code 74.
 */
public class CardScanner {

    public static void start(AndroidApp app) {
        Intent intent = new Intent(app, CardIOActivity.class);
        // The result carries the expiry date and the CVV besides the number.
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        app.startActivityForResult(intent, 74);
    }
}
