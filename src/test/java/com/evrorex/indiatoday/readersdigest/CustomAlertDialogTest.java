/*
 * Runs MainActivity under Robolectric against a local PurchaseServer that Utility.serverUrl points
 * at. Each test sets the billing answer the activity's start will get, launches it, drives the
 * dialog on screen by clicks and touches, and checks its views, toasts, the offer preference,
 * local database rows and the forms the server received. Work on background threads is awaited
 * with waitFor.
 */
package com.evrorex.indiatoday.readersdigest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.newstand.db.DbHelper;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.PurchaseServer;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    private PurchaseServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // The billing answer is held in static fields, so it is cleared here to keep one test's
        // leftover answer out of the next; with none set, launchBillingFlow answers
        // BILLING_UNAVAILABLE.
        BillingClient.answerNextPurchase(null, null);
        server = new PurchaseServer(0, Paths.get("stubs/purchases.txt"));
        // Utility.serverUrl is read whenever a task builds its URL, so setting it here redirects
        // every request made in the test.
        Utility.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private View launch(int responseCode, String purchaseJson) throws Exception {
        // The answer is used once, by the launchBillingFlow that MainActivity.onCreate makes
        // through retryPayment.
        BillingClient.answerNextPurchase(new BillingResult(responseCode),
                purchaseJson == null ? null : Collections.singletonList(new Purchase(purchaseJson, "")));
        return launch();
    }

    private View launch() {
        // setup runs the activity through create, start and resume; the billing client calls
        // onPurchasesUpdated straight from launchBillingFlow, so the dialog's show is already
        // queued when setup returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return shown();
    }

    // The one dialog on screen: every state is full width and closes neither by back nor by a touch outside.
    private View shown() {
        // Runs the queued main-looper work so the dialog fragment's transaction has committed
        // before the fragments are counted.
        shadowOf(getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.size());
        Dialog dialog = ((DialogFragment) fragments.get(0)).getDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        return fragments.get(0).getView();
    }

    private void assertClosed() {
        shadowOf(getMainLooper()).idle();
        // Idle first so a pending dismiss has run; no fragments left means the dialog is gone.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View view, int id) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // view is wired.
        assertTrue(view.findViewById(id).performClick());
    }

    private void network(boolean working) {
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Utility.isActiveNetworkConnectedAndWorking on API M and later tests only the VALIDATED
        // capability, so leaving it out makes the network count as not working.
        if (working) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so
        // callbacks posted from worker threads run; the final assert fails the test on time-out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean preference(String key) {
        return SharedPreferenceUtility.getInstance(activity).getBoolean(key, false);
    }

    private List<String> storedProducts(String type) {
        // A second DbHelper opens the same newstand.db file, so it sees the rows the app's sync
        // stored.
        SQLiteDatabase database = new DbHelper(activity).getReadableDatabase();
        try (Cursor cursor = database.rawQuery("SELECT product_id FROM purchases WHERE user_id = 'u1001'"
                + " AND magazine_id = '232' AND type = ? ORDER BY product_id", new String[]{type})) {
            List<String> products = new ArrayList<>();
            while (cursor.moveToNext()) products.add(cursor.getString(0));
            return products;
        }
    }

    private void signIn() {
        // getUserDetails returns this row, so syncs run for u1001 instead of a guest with an empty
        // id.
        new DbHelper(activity).getWritableDatabase().execSQL("INSERT INTO user VALUES ('u1001', 'reader@example.com', 'play')");
    }

    @Test
    public void startShowsFailureWhoseRetryBuysAgain() throws Exception {
        // With no answer set the start gets BILLING_UNAVAILABLE, which opens the failure dialog.
        View view = launch();
        assertEquals(activity.getString(R.string.payment_failure), text(view, R.id.failureText));

        // Retry calls retryPayment, which launches billing again and consumes this cancel answer,
        // so the cancel survey replaces the failure dialog.
        BillingClient.answerNextPurchase(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        click(view, R.id.btnRetry);
        assertNotNull(shown().findViewById(R.id.recyclerview_reasons));
    }

    @Test
    public void failureWithoutBillingResultOffersCloseOnly() {
        click(launch(), R.id.close);
        assertClosed();

        new CustomAlertDialog(false, activity).show(activity.getSupportFragmentManager(), "purchase");
        View view = shown();
        assertEquals(activity.getString(R.string.payment_tryagain), text(view, R.id.failureText));
        assertEquals(View.GONE, view.findViewById(R.id.btnRetry).getVisibility());
        click(view, R.id.close);
        assertClosed();
    }

    @Test
    public void subscriptionSuccessSyncsPurchasesBeforeReporting() throws Exception {
        // An OK answer whose purchase is not pending takes the non-pending branch of
        // onPurchasesUpdated.
        View view = launch(BillingResponseCode.OK, "{\"orderId\":\"GPA.1\",\"purchaseState\":1}");
        network(true);
        signIn();
        click(view, R.id.btnRetry);

        view = shown();
        assertEquals("for purchasing the " + activity.getString(R.string.app_name) + " subscription",
                text(view, R.id.txtMagName).replaceAll("\\s+", " "));
        click(view, R.id.btnStartReading);
        assertEquals(View.VISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
        // The activity finishes from onSubSyncCompleted, so waiting for that waits for the sync
        // started by Start reading.
        waitFor(activity::isFinishing);
        assertEquals(Collections.singletonList("yearly_subscription"), storedProducts("subs"));
        assertClosed();
    }

    @Test
    public void singleIssueSuccessNamesTheIssueAndSyncsIssues() throws Exception {
        // The start's failure dialog is closed first so the issue dialog is the only fragment.
        click(launch(), R.id.close);
        signIn();
        new CustomAlertDialog("Magazine", "November 2026", true, activity).show(activity.getSupportFragmentManager(), "purchase");

        View view = shown();
        assertEquals("for purchasing the November 2026 issue", text(view, R.id.txtMagName).replaceAll("\\s+", " "));
        click(view, R.id.btnStartReading);
        waitFor(activity::isFinishing);
        // Only inapp rows are written; the subs list stays empty because the sync asks for one
        // type.
        assertEquals(List.of("issue_2026_11", "issue_2026_12"), storedProducts("inapp"));
        assertTrue(storedProducts("subs").isEmpty());
    }

    @Test
    public void cancelSurveyNeedsAReasonAndSendsIt() throws Exception {
        View view = launch(BillingResponseCode.USER_CANCELED, null);
        RecyclerView reasons = view.findViewById(R.id.recyclerview_reasons);
        EditText other = view.findViewById(R.id.edit_text_reason);
        // Five reasons, the last of which opens the free-text box.
        assertEquals(5, reasons.getAdapter().getItemCount());

        click(view, R.id.btn_continue);
        assertEquals(activity.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());

        // Index 4 is the Other reason; its box must be filled before Continue goes on.
        click(reasons.findViewHolderForAdapterPosition(4).itemView, R.id.checked_text_single_choice);
        assertEquals(View.VISIBLE, other.getVisibility());
        click(view, R.id.btn_continue);
        assertEquals(activity.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());

        // Single choice: picking reason 2 unticks "Other" and hides its box.
        click(reasons.findViewHolderForAdapterPosition(2).itemView, R.id.checked_text_single_choice);
        assertFalse(((CheckBox) reasons.findViewHolderForAdapterPosition(4).itemView).isChecked());
        assertEquals(View.GONE, other.getVisibility());

        click(reasons.findViewHolderForAdapterPosition(4).itemView, R.id.checked_text_single_choice);
        other.setText("Just looking");
        click(view, R.id.btn_continue);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.btn_continue).getVisibility());
        // The send runs on its own thread, so the test polls until the server holds one form.
        waitFor(() -> server.reasons.size() == 1);
        Map<String, String> sent = server.reasons.get(0);
        assertEquals("Just looking", sent.get("reason"));
        assertEquals("yearly_subscription", sent.get("sku"));
        assertEquals("subs", sent.get("purchase_type"));

        // The thanks may come after the user has left the app.
        controller.pause().stop();
        // idleFor advances the looper clock by one second, so a thanks toast posted with a delay
        // up to that fires even while stopped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertClosed();
    }

    @Test
    public void firstReasonArmsTheOfferAndOthersClearIt() throws Exception {
        View view = launch(BillingResponseCode.USER_CANCELED, null);
        RecyclerView reasons = view.findViewById(R.id.recyclerview_reasons);
        // Reason 0 arms show_offer_popup for the next start.
        click(reasons.findViewHolderForAdapterPosition(0).itemView, R.id.checked_text_single_choice);
        click(view, R.id.btn_continue);
        assertTrue(preference("show_offer_popup"));
        waitFor(() -> server.reasons.size() == 1);
        assertEquals("Preferred payment mode unavailable", server.reasons.get(0).get("reason"));
        // Rotating before the thanks are due must not crash the dialog it leaves behind.
        controller.recreate();
        // Runs the delayed thanks against the dialog restored into the new activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The next start shows the offer, which clears the flag.
        view = launch();
        // launch builds a new activity; its onCreate finds the flag and shows offer 0 instead of
        // starting billing.
        assertEquals("Get a 1-year " + activity.getString(R.string.app_name) + " Subscription", text(view, R.id.txtOffer));
        assertEquals("₹3900", text(view, R.id.txtOldPrice));
        assertEquals("₹3000", text(view, R.id.txtNewPrice));
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtPayVia).getVisibility());
        assertNotNull(((ImageView) view.findViewById(R.id.imgMagzLogo)).getDrawable());
        assertFalse(preference("show_offer_popup"));
        click(view, R.id.txtClose);
        assertClosed();

        activity.showOfferPopup(3);
        assertEquals(View.GONE, shown().findViewById(R.id.txtPayVia).getVisibility());

        view = launch(BillingResponseCode.USER_CANCELED, null);
        // The flag is set by hand so that picking reason 2 can be seen to clear it.
        SharedPreferenceUtility.getInstance(activity).setBoolean("show_offer_popup", true);
        reasons = view.findViewById(R.id.recyclerview_reasons);
        click(reasons.findViewHolderForAdapterPosition(2).itemView, R.id.checked_text_single_choice);
        click(view, R.id.btn_continue);
        assertFalse(preference("show_offer_popup"));
    }

    @Test
    public void pendingPaymentCountsDownThenMailsSupport() throws Exception {
        View view = launch(BillingResponseCode.OK, "{\"orderId\":\"GPA.7\",\"purchaseState\":2}");
        assertEquals("0:29", text(view, R.id.countdownText));
        assertEquals(29, ((ProgressBar) view.findViewById(R.id.progressBar)).getProgress());
        // A rotation keeps the pending state, and the countdown of the old view is stopped.
        controller.recreate();
        // recreate replaces the activity; its onCreate returns early on saved state, so the dialog
        // shown next is the restored pending one, not a new billing result.
        activity = controller.get();
        view = shown();

        // Advancing 30 seconds runs out the countdown, which swaps in the pending text and mail
        // link.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, view.findViewById(R.id.timerLayout).getVisibility());
        assertEquals(activity.getString(R.string.payment_pending), text(view, R.id.txtPaymentState));
        assertTrue(text(view, R.id.txtPendingDesc).startsWith("Your payment for Order ID-GPA.7 is pending."));

        TextView mail = view.findViewById(R.id.txtPendingMail);
        long now = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at the same point make a single tap for
        // TextViewClickMovement, not a long press.
        mail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mail.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        // The started intent is a chooser wrapping the mail intent in EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(mail.getText().toString(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // No signIn here, so the guest's empty email shows as Guest and the store as empty.
        assertTrue(body, body.contains("OrderId:GPA.7\nEmail: Guest\nStore:\nVersion: 8.2.2(833)\n"));
        assertClosed();
    }

    @Test
    public void acknowledgementPendingRetriesUntilTheNetworkWorks() throws Exception {
        View view = launch(BillingResponseCode.OK, "{\"orderId\":\"GPA.3\",\"purchaseState\":1}");
        // With the network down, Close brings up a dialog whose Retry leaves the same view on
        // screen.
        network(false);
        click(view, R.id.close);

        view = shown();
        click(view, R.id.btnRetry);
        assertEquals(view, shown());

        network(true);
        signIn();
        click(view, R.id.btnRetry);
        shown();
        controller.recreate();
        activity = controller.get();
        // After a rotation the success view's Close reports to the new activity, without syncing.
        click(shown(), R.id.close);
        assertTrue(activity.isFinishing());
        assertTrue(storedProducts("subs").isEmpty());
    }

    @Test
    public void showCommitsAfterTheStateIsSaved() {
        launch();
        // Stopping saves the instance state, after which a plain fragment commit would throw.
        controller.pause().stop();
        activity.showOfferPopup(0);
        shadowOf(getMainLooper()).idle();
        // Two fragments, the start's failure dialog and the offer, so the late show was committed.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }
}
