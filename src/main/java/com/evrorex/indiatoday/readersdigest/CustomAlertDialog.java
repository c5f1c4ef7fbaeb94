/*
 * Shows one purchase-result screen of an in-app billing flow: success, user cancel with a reason
 * survey, pending payment, no network, acknowledgement pending, a subscription offer, or failure.
 * Each constructor fills the fields for one screen, and onCreateView tests them in a fixed order
 * to pick the layout. The fields go into the saved-state bundle and are read back in onCreate,
 * with purchases stored as JSON and signature pairs. Buttons report back to the host activity
 * through ISyncPurchase, and the success screen first runs SyncUserData, then reports and
 * dismisses when that sync calls back.
 */
package com.evrorex.indiatoday.readersdigest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evrorex.googleinapp.billing.TextViewClickMovement;
import com.newstand.db.DbHelper;
import com.newstand.model.UserDetails;
import com.newstand.tasks.PurchaseFailureSendReasonTask;
import com.newstand.tasks.SyncUserData;
import com.newstand.utils.SharedPreferenceUtility;
import com.newstand.utils.Utility;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each screen's view is built by one getXxxView method called from onCreateView, and onStart then
 * widens the window to full width.
 */
public class CustomAlertDialog extends DialogFragment {

    /**
     * Set only by the cancel screen, which lists the reasons in it.
     */
    private RecyclerView recyclerView;
    /**
     * prevPosition is the index of the reason row last tapped, with -1 meaning none; the adapter
     * sets it and the continue button reads it. selPosition comes from the offer constructor, and
     * 0 reveals the pay-via line.
     */
    private int prevPosition = -1, selPosition = -1, responseCode;
    /**
     * Checkbox of the row at prevPosition, kept so the adapter can uncheck it when a different row
     * is tapped.
     */
    private CheckBox prevBtnRadio;
    /**
     * onCreateView checks these flags in priority order, so isSuccess wins even when other fields
     * are also set.
     */
    private boolean isSuccess = false, isOffer = false, isNotInternetConnected = false,
            isPaymentAcknowledgementPending = false;
    private EditText edtReason;
    private TextView txtCancel;
    private View view;

    /**
     * After re-creation only the response code is restored, which is all onCreateView and the
     * failure screen read from it.
     */
    private BillingResult billingResult;
    /**
     * The empty defaults decide wording: an empty issueName makes the success screen speak of a
     * subscription and sync subscriptions. sku and purchaseType are only passed into the cancel
     * reason task.
     */
    private String sku, purchaseType, magName = "", issueName = "";
    private String identifier, currency;

    /**
     * Opened in onCreateView and used for user details in sendReason, sentMail and the
     * success-screen sync.
     */
    private DbHelper dbHelper;

    private Button btnStartReading;

    /**
     * Receives every outcome; set by the constructors and set again in onAttach.
     */
    private ISyncPurchase iSyncPurchase;

    /**
     * The first element decides the pending screen and supplies the order ID shown there and in
     * the support mail.
     */
    private List<Purchase> purchaseList;
    /**
     * Handed back unchanged through onInternetConnected or onInternetNotConnected.
     */
    private Purchase purchase;

    /**
     * Created only by the pending screen and cancelled in onDestroyView.
     */
    private CountDownTimer countDownTimer;

    /**
     * The fragment framework uses this constructor when it re-creates the dialog, and onCreate
     * then fills the fields from the bundle.
     */
    public CustomAlertDialog() {

    }

    /**
     * Success screen with empty magName and issueName, so its text names an empty subscription.
     */
    public CustomAlertDialog(boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        // Every constructor except the no-arg one casts the context to ISyncPurchase, so the host
        // must implement it or a ClassCastException is thrown here. The system re-creates the
        // dialog through the no-arg constructor; onCreate then reads its fields back from the
        // saved state, and onAttach makes the new host the listener.
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * With a non-null purchase and isSuccess false, this leads to the acknowledgement-pending
     * screen unless an earlier branch in onCreateView matches.
     */
    public CustomAlertDialog(boolean isSuccess, Context context, boolean isPaymentAcknowledgementPending, Purchase purchase) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isPaymentAcknowledgementPending = isPaymentAcknowledgementPending;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * isNotInternetConnected selects the check-network screen, and the purchase is passed on once
     * a retry finds a connection.
     */
    public CustomAlertDialog(Purchase purchase, boolean isSuccess, boolean isNotInternetConnected, Context context) {
        this.isSuccess = isSuccess;
        this.purchase = purchase;
        this.isNotInternetConnected = isNotInternetConnected;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * For a purchases update: USER_CANCELED gives the cancel screen, a PENDING first purchase
     * gives the pending screen, and any other result falls through to failure with a retry button.
     */
    public CustomAlertDialog(BillingResult billingResult, List<Purchase> purchaseList, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.purchaseList = purchaseList;
        this.isSuccess = isSuccess;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * For a launch result: sku and purchaseType travel with the cancel reason, and a non-cancel
     * code gives the failure screen with retry shown.
     */
    public CustomAlertDialog(BillingResult billingResult, String sku, String purchaseType, boolean isSuccess, Context context) {
        this.billingResult = billingResult;
        this.sku = sku;
        this.isSuccess = isSuccess;
        this.purchaseType = purchaseType;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Offer screen, reached only when no earlier branch in onCreateView matches.
     */
    public CustomAlertDialog(String magName, boolean isOffer, int selPosition, Context context) {
        this.isOffer = isOffer;
        this.magName = magName;
        this.selPosition = selPosition;
        iSyncPurchase = (ISyncPurchase) context;
    }

    /**
     * Success screen for a single issue when issueName is non-empty, otherwise for the magName
     * subscription.
     */
    public CustomAlertDialog(String magName, String issueName, boolean isSuccess, Context context) {
        this.isSuccess = isSuccess;
        this.magName = magName;
        this.issueName = issueName;
        iSyncPurchase = (ISyncPurchase) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After re-creation the host is a new activity instance, so the listener is replaced here.
        iSyncPurchase = (ISyncPurchase) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys mirror onSaveInstanceState, and a null bundle means a fresh dialog whose fields
        // came from a constructor.
        if (savedInstanceState != null) {
            isSuccess = savedInstanceState.getBoolean("isSuccess");
            isOffer = savedInstanceState.getBoolean("isOffer");
            isNotInternetConnected = savedInstanceState.getBoolean("isNotInternetConnected");
            isPaymentAcknowledgementPending = savedInstanceState.getBoolean("isPaymentAcknowledgementPending");
            selPosition = savedInstanceState.getInt("selPosition");
            sku = savedInstanceState.getString("sku");
            purchaseType = savedInstanceState.getString("purchaseType");
            magName = savedInstanceState.getString("magName");
            issueName = savedInstanceState.getString("issueName");
            // The result is rebuilt from its code alone, so a restored dialog still passes the
            // USER_CANCELED test and the failure screen's non-null check.
            if (savedInstanceState.containsKey("responseCode")) {
                billingResult = BillingResult.newBuilder().setResponseCode(savedInstanceState.getInt("responseCode")).build();
            }
            try {
                if (savedInstanceState.containsKey("purchase")) {
                    // The single purchase was saved as a one-element list, hence index 0.
                    purchase = toPurchases(savedInstanceState.getStringArrayList("purchase")).get(0);
                }
                if (savedInstanceState.containsKey("purchaseList")) {
                    purchaseList = toPurchases(savedInstanceState.getStringArrayList("purchaseList"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSuccess", isSuccess);
        outState.putBoolean("isOffer", isOffer);
        outState.putBoolean("isNotInternetConnected", isNotInternetConnected);
        outState.putBoolean("isPaymentAcknowledgementPending", isPaymentAcknowledgementPending);
        outState.putInt("selPosition", selPosition);
        outState.putString("sku", sku);
        outState.putString("purchaseType", purchaseType);
        outState.putString("magName", magName);
        outState.putString("issueName", issueName);
        if (billingResult != null) {
            outState.putInt("responseCode", billingResult.getResponseCode());
        }
        if (purchase != null) {
            outState.putStringArrayList("purchase", toStrings(Collections.singletonList(purchase)));
        }
        if (purchaseList != null) {
            outState.putStringArrayList("purchaseList", toStrings(purchaseList));
        }
    }

    // A purchase is kept as its store JSON followed by its signature, and built again from the two.
    private static ArrayList<String> toStrings(List<Purchase> purchases) {
        ArrayList<String> strings = new ArrayList<>();
        for (Purchase purchase : purchases) {
            strings.add(purchase.getOriginalJson());
            strings.add(purchase.getSignature());
        }
        return strings;
    }

    /**
     * Reads the list two entries at a time, so [json1, sig1, json2, sig2] gives two purchases. An
     * odd length throws, and toStrings writes whole pairs.
     */
    private static List<Purchase> toPurchases(ArrayList<String> strings) throws JSONException {
        List<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < strings.size(); i += 2) {
            purchases.add(new Purchase(strings.get(i), strings.get(i + 1)));
        }
        return purchases;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Opened on each view creation, because every screen's handlers may need user details.
        dbHelper = new DbHelper(getActivity());
        dbHelper.open();

        // Example: a USER_CANCELED result with isSuccess false gives the cancel screen, while an
        // error code with no purchase list skips the cancel and pending branches and reaches
        // failure.
        if (isSuccess) {
            view = getSuccessView(inflater, container);
        }else if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            view = getCancelView(inflater, container);
        }else if (purchaseList != null && purchaseList.size() > 0 && purchaseList.get(0).getPurchaseState() == Purchase.PurchaseState.PENDING) {
            view = getProcessingView(inflater, container);
        } else if (isNotInternetConnected) {
            view = getCheckNetworkView(inflater, container);
        } else if (isPaymentAcknowledgementPending && purchase != null){
            view = getPaymentAcknowledgementPendingView(inflater, container);
        } else if (isOffer){
            view = getOfferView(inflater, container);
        }
        else {
            view = getFailureView(inflater, container);
        }

        return view;
    }

    /**
     * Offer screen with a fixed old and new price and the latest issue cover, closed only through
     * txtClose.
     */
    public View getOfferView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_offer, container);
        // The dialog cannot be dismissed with back, so the close control is the exit.
        getDialog().setCancelable(false);

        txtCancel = view.findViewById(R.id.txtClose);
        TextView txtOffer = view.findViewById(R.id.txtOffer);
        TextView txtOldPrice = view.findViewById(R.id.txtOldPrice);
        TextView txtNewPrice = view.findViewById(R.id.txtNewPrice);
        TextView txtPayVia = view.findViewById(R.id.txtPayVia);
        ImageView imgMagzLogo = view.findViewById(R.id.imgMagzLogo);

        // Position 0 reveals the pay-via line.
        if (selPosition == 0) {
            txtPayVia.setVisibility(View.VISIBLE);
        }

        txtOffer.setText(String.format("Get a 1-year %s Subscription", getString(R.string.app_name)));

        txtOldPrice.setText(String.format("₹%s", "3900"));
        txtNewPrice.setText(String.format("₹%s", "3000"));

        // Clearing the flag on display pairs with the cancel screen, which sets it true when the
        // first reason is chosen.
        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", false);

        // The cover URL comes from preferences, and the placeholder image shows while it loads.
        String thumbnail = SharedPreferenceUtility.getInstance(getActivity()).getString("latest_issue_thumb", "");
        // Full-size loading and caching both the source and the result on disk keep the cover
        // sharp and avoid reloading.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.thumb_image)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

        Glide.with(this)
                .load(thumbnail) // Load the image URL
                .apply(requestOptions)
                .listener(new RequestListener<Drawable>() {
                    // Returning false in both callbacks lets Glide carry on with its normal
                    // handling after logging.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Log.e("TAG", "Error loading image", e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imgMagzLogo); // The ImageView to display it

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Acknowledgement-pending screen: retry and close behave the same, checking the network,
     * passing the purchase to the matching callback, then dismissing on either path.
     */
    public View getPaymentAcknowledgementPendingView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_payment_received_layout, container);
        getDialog().setCancelable(false);

        TextView close = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        //Set the circle progress bar color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable mDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(mDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),
                    R.color.blue_popup), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null dialog means it is already dismissed, so nothing is reported a second
                // time.
                if (iSyncPurchase == null || getDialog() == null) return;

                progressBar.setVisibility(View.VISIBLE);
                btnRetry.setClickable(false);
                // The check runs inline on the click, and the spinner and clickable state are
                // reset before the callback on both paths.
                if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                    progressBar.setVisibility(View.GONE);
                    btnRetry.setClickable(true);
                    iSyncPurchase.onInternetConnected(purchase);
                } else {
                    progressBar.setVisibility(View.GONE);
                    btnRetry.setClickable(true);
                    iSyncPurchase.onInternetNotConnected(purchase);
                }
                getDialog().dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase == null || getDialog() == null) return;

                progressBar.setVisibility(View.VISIBLE);
                close.setClickable(false);
                if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                    progressBar.setVisibility(View.GONE);
                    close.setClickable(true);
                    iSyncPurchase.onInternetConnected(purchase);
                } else {
                    progressBar.setVisibility(View.GONE);
                    close.setClickable(true);
                    iSyncPurchase.onInternetNotConnected(purchase);
                }
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Check-network screen: retry dismisses only once the network works, and stays open for
     * another try when it fails. No other control is wired here.
     */
    public View getCheckNetworkView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_check_internet_layout, container);
        getDialog().setCancelable(false);

        Button btnRetry = view.findViewById(R.id.btnRetry);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        //Set the circle progress bar color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable mDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(mDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),
                    R.color.blue_popup), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iSyncPurchase == null || getDialog() == null) return;

                progressBar.setVisibility(View.VISIBLE);
                btnRetry.setClickable(false);
                // Only this connected path reports the purchase and closes.
                if (Utility.isActiveNetworkConnectedAndWorking(getContext())) {
                    progressBar.setVisibility(View.GONE);
                    btnRetry.setClickable(true);
                    iSyncPurchase.onInternetConnected(purchase);
                    getDialog().dismiss();
                } else {
                    progressBar.setVisibility(View.GONE);
                    btnRetry.setClickable(true);
                }
            }
        });
        return view;
    }

    /**
     * Cancel screen: a single-choice reasons list plus a free-text box for the last reason, sent
     * through sendReason.
     */
    public View getCancelView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_cancel_lay, container);

        recyclerView = view.findViewById(R.id.recyclerview_reasons);
        edtReason = view.findViewById(R.id.edit_text_reason);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        txtCancel = view.findViewById(R.id.txt_close);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable mDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(mDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),
                    R.color.blue_popup), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button btnContinue = view.findViewById(R.id.btn_continue);

        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // Not cancelable, so the user leaves through continue or txtCancel, and txtCancel closes
        // without sending a reason.
        getDialog().setCancelable(false);

        // Order matters: index 0 turns the offer popup on for later, and the last index needs
        // typed text.
        final List<String> reasons = new ArrayList<>();
        reasons.add("Preferred payment mode unavailable");
        reasons.add("Technical issues");
        reasons.add("Too expensive");
        reasons.add("Switching to another app");
        reasons.add("Other");

        ReasonsListAdapter mAdapter = new ReasonsListAdapter(reasons);
        recyclerView.setAdapter(mAdapter);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: with five reasons, tapping index 4 needs non-empty text, tapping index
                // 2 sends the row's own string, and no tap (-1) shows the select-reason toast.
                if (prevPosition == reasons.size() - 1) {
                    if (!edtReason.getText().toString().isEmpty()) {
                        // Hiding the button stops a second send while the spinner shows.
                        btnContinue.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        sendReason(prevPosition, edtReason.getText().toString());
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (prevPosition != -1) {
                        btnContinue.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        // Only the first reason sets show_offer_popup true, and any other choice
                        // stores false.
                        boolean isBuySubsOfferPopUp = prevPosition == 0;
                        SharedPreferenceUtility.getInstance(getActivity()).setBoolean("show_offer_popup", isBuySubsOfferPopUp);
                        sendReason(prevPosition, reasons.get(prevPosition));
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.select_reason), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Builds the failure-reason task from the reason, purchaseType, sku, the device ANDROID_ID and
     * the stored user details, then thanks the user and closes after a delay.
     */
    private void sendReason(int pos, String reason) {
        String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        new PurchaseFailureSendReasonTask(reason, purchaseType, sku, android_id, dbHelper.getUserDetails());

        // The one-second delay lets the progress spinner show before the thanks toast and the
        // dismiss. A fragment detached by then, as by a rotation, has nothing left to close.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), getResources().getString(R.string.feedback_submitted), Toast.LENGTH_SHORT).show();
                CustomAlertDialog.this.dismissAllowingStateLoss();
            }
        }, 1000);
    }

    /**
     * Failure screen: the retry button and wording depend on whether a billing result exists.
     */
    public View getFailureView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_failure_layout, container);
        getDialog().setCancelable(false);

        txtCancel = view.findViewById(R.id.close);
        Button btnRetry = view.findViewById(R.id.btnRetry);
        TextView failureText = view.findViewById(R.id.failureText);

        // A billing result means the payment attempt itself failed and can be retried, while
        // without one only the try-again text is shown.
        if (billingResult != null) {
            btnRetry.setVisibility(View.VISIBLE);
            failureText.setText(R.string.payment_failure);
        } else {
            btnRetry.setVisibility(View.GONE);
            failureText.setText(R.string.payment_tryagain);
        }

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so a repeated tap cannot call retryPayment twice.
                view.setClickable(false);
                if (iSyncPurchase == null || getDialog() == null) return;

                iSyncPurchase.retryPayment();
                CustomAlertDialog.this.getDialog().dismiss();
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return view;
    }

    /**
     * Pending screen: a 30-second countdown, then the order ID, a contact link and a close
     * control.
     */
    public View getProcessingView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_pending_layout, container);
        getDialog().setCancelable(false);

        TextView countdownText = view.findViewById(R.id.countdownText);
        TextView txtPaymentState = view.findViewById(R.id.txtPaymentState);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtPendingDesc = view.findViewById(R.id.txtPendingDesc);
        TextView txtPendingMail = view.findViewById(R.id.txtPendingMail);

        TextView txtClose = view.findViewById(R.id.close);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        FrameLayout timerLayout = view.findViewById(R.id.timerLayout);
        ImageView imgPending = view.findViewById(R.id.imgPending);

        // Thirty seconds in one-second ticks.
        countDownTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Example: 29500 ms left gives second 29, text "0:29" and progress 29. Under a
                // minute the minutes part stays 0.
                long second = millisUntilFinished / 1000;
                long sec = second % 60;
                countdownText.setText(String.format("0:%02d", sec));
                progressBar.setProgress((int) second);
            }

            // Swaps the timer for the pending explanation and reveals close, so the dialog cannot
            // be closed before the countdown ends.
            public void onFinish() {
                timerLayout.setVisibility(View.GONE);
                txtDesc.setVisibility(View.GONE);
                imgPending.setVisibility(View.VISIBLE);
                txtPendingDesc.setVisibility(View.VISIBLE);
                txtPendingMail.setVisibility(View.VISIBLE);
                txtClose.setVisibility(View.VISIBLE);

                // Tapping a link in the mail text opens the mail composer addressed to that link's
                // text.
                txtPendingMail.setMovementMethod
                        (new TextViewClickMovement(new TextViewClickMovement.OnTextViewClickMovementListener() {
                            @Override
                            public void onLinkClicked(String linkText, TextViewClickMovement.LinkType linkType) {
                                if (!linkText.isEmpty())
                                    sentMail(linkText);
                            }

                            @Override
                            public void onLongClick(String linkText) {

                            }
                        }, getContext()));

                // Html.fromHtml renders the order ID in bold.
                String text = "Your payment for Order ID-<b>" + purchaseList.get(0).getOrderId() + "</b> is pending." + getString(R.string.payment_pending_dec);
                txtPendingDesc.setText(Html.fromHtml(text));
                txtPaymentState.setText(getString(R.string.payment_pending));
            }
        }.start();

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    //   Email action for pending payments
    public void sentMail(String email) {
        try {
            StringBuffer emailBody = new StringBuffer();
            UserDetails userDetails = dbHelper.getUserDetails();

            emailBody.append("OrderId:" + purchaseList.get(0).getOrderId() + "\n");
            // A user counts as signed in when the user ID is non-null and non-empty.
            emailBody.append((userDetails.getUserID() != null && !userDetails.getUserID().equals("")) ?
                    "Email: " + userDetails.getUsrEmail() + " - " + userDetails.getUserID() + "\n" : "Email: Guest\n");
            emailBody.append("Store:" + userDetails.getStoreID() + "\n");

            try {
                emailBody.append("Version: " + "8.2.2(833)" + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }

            emailBody.append("Build: " + Build.MANUFACTURER + " " + Build.MODEL + "\n");
            emailBody.append("OS version: " + Build.VERSION.RELEASE + "\n");
            String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            emailBody.append("Device id: " + android_id + "\n");

            // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps, and the
            // address goes in EXTRA_EMAIL.
            Intent Email = new Intent(Intent.ACTION_SENDTO);
            Email.setData(Uri.parse("mailto:"));

            String subject = getResources().getString(R.string.app_name) + " Android application";

            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            Email.putExtra(Intent.EXTRA_SUBJECT, subject);
            Email.putExtra(Intent.EXTRA_TEXT, "<Enter your message here>\n\n\n" + emailBody.toString());
            // The new-task flag lets the chooser start outside the activity's task.
            Email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(Email, "Send Email..."));

            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown updates this view only; a re-created view starts its own.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Makes the checkbox rows act as one choice by sharing prevPosition and prevBtnRadio with the
     * dialog.
     */
    public class ReasonsListAdapter extends RecyclerView.Adapter<ReasonsListAdapter.MyViewHolder> {
        private List<String> reasonsList;

        public ReasonsListAdapter(List<String> reasonsList) {
            this.reasonsList = reasonsList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_cancel_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.txtReason.setText(reasonsList.get(position));

            holder.txtReason.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A CheckBox toggles itself before this listener runs. Tapping a new row
                    // unchecks the old one, while tapping the same row again turns it back on.
                    // Example: tap row 1, then row 3, and row 1 is unchecked and prevPosition
                    // becomes 3.
                    if (prevPosition != -1 && prevPosition != position) {
                        //remove old
                        prevBtnRadio.setChecked(false);
                    } else if (prevPosition == position) {
                        //select cur
                        prevBtnRadio.setChecked(true);
                    }

                    // The last row reveals the free-text box and any other row hides it. Both
                    // clear old text so it cannot be sent under another choice.
                    if (position == reasonsList.size() - 1) {
                        edtReason.setVisibility(View.VISIBLE);
                        edtReason.setText("");
                    } else if (position != reasonsList.size() - 1) {
                        edtReason.setVisibility(View.GONE);
                        edtReason.setText("");
                    }
                    prevPosition = position;
                    prevBtnRadio = holder.txtReason;
                }
            });
        }

        @Override
        public int getItemCount() {
            return reasonsList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private CheckBox txtReason;

            public MyViewHolder(View v) {
                super(v);
                txtReason = v.findViewById(R.id.checked_text_single_choice);
            }
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added after the host has saved its state, where a
     * plain commit throws. An IllegalStateException is printed, and the dialog is then not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host activity. The sync callbacks get true when the success screen is
     * closed without syncing, and false after SyncUserData reports success.
     */
    public interface ISyncPurchase {

        void onIssueSyncCompleted(boolean isSubscriptionSuccess);

        void onSubSyncCompleted(boolean isSubscriptionSuccess);

        void retryPayment();

        void showOfferPopup(int selPosition);

        void onInternetConnected(Purchase purchase);

        void onInternetNotConnected(Purchase purchase);

    }

    /**
     * Success screen: close reports completion right away, while start-reading syncs the purchase
     * first and reports after.
     */
    public View getSuccessView(LayoutInflater inflater, @Nullable ViewGroup container) {
        view = inflater.inflate(R.layout.purchase_success_layout, container);
        getDialog().setCancelable(false);

        txtCancel = view.findViewById(R.id.close);
        btnStartReading = view.findViewById(R.id.btnStartReading);
        TextView txtMagName = view.findViewById(R.id.txtMagName);

        // A non-empty issueName names the issue, and otherwise magName is named as a subscription.
        if (!issueName.equals("")) {
            txtMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>" + issueName + "</font> </b> issue"));
        } else {
            txtMagName.setText(Html.fromHtml("for purchasing the <b> <font color='#1253B5'>" + magName + "</font> </b> subscription"));
        }

        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        //Set the circle progress bar color
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable mDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(getActivity(), R.color.blue_popup));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(mDrawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),
                    R.color.blue_popup), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is reported and the dialog stays open when no listener is attached.
                if (iSyncPurchase != null) {
                    if (issueName != null && !issueName.isEmpty()) {
                        iSyncPurchase.onIssueSyncCompleted(true);

                    } else {
                        iSyncPurchase.onSubSyncCompleted(true);
                    }
                    dismiss();
                }

            }
        });
        btnStartReading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnStartReading.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // An empty issueName marks a subscription, matching the close button's choice of
                // callback.
                syncUserPurchase(issueName != null && issueName.isEmpty());
            }
        });
        return view;
    }

    /**
     * Each success callback reports false to the host and dismisses, skipping both when the dialog
     * is already gone. The flag chooses subscription or single-issue syncing.
     */
    private void syncUserPurchase(final boolean isSubscription) {

        SyncUserData syncUserData = new SyncUserData(getContext(), new SyncUserData.ISyncUserPurchase() {
            @Override
            public void onSubscriptionSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onSubSyncCompleted(false);
                    getDialog().dismiss();
                }
            }

            @Override
            public void onSingleIssueSyncSuccess() {
                if (iSyncPurchase != null && getDialog() != null) {
                    iSyncPurchase.onIssueSyncCompleted(false);
                    getDialog().dismiss();
                }
            }
        }, dbHelper, "232", isSubscription);

        if (isSubscription)
            syncUserData.starSyncingSubscriptions();
        else
            syncUserData.starSyncingSingleIssue();
    }

}
