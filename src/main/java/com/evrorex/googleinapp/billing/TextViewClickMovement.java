/*
 * Turns touches on a TextView into link callbacks: onTouchEvent stores the widget and text, then
 * feeds the event to a GestureDetector whose tap and long-press callbacks call onLink, which finds
 * the URLSpan under the touch and reports its visible text to the listener. onTouchEvent must run
 * before any callback, since onLink reads the stored fields.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands taps and long presses on the links of a TextView to a listener, with the link's text
 * and its type, instead of opening them.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    public enum LinkType {
        PHONE, WEB_URL, EMAIL_ADDRESS
    }

    public interface OnTextViewClickMovementListener {

        void onLinkClicked(String linkText, LinkType linkType);

        void onLongClick(String linkText);
    }

    private final OnTextViewClickMovementListener listener;
    private final GestureDetector gestureDetector;
    private TextView widget;
    private Spannable buffer;

    public TextViewClickMovement(OnTextViewClickMovementListener listener, Context context) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Claiming the down event makes the detector's result true, so the TextView keeps
                // sending the rest of the gesture here.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                onLink(event, false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                onLink(event, true);
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        this.buffer = buffer;
        return gestureDetector.onTouchEvent(event);
    }

    private void onLink(MotionEvent event, boolean isLongPress) {
        // Converts view coordinates to layout coordinates: a tap at x 120 with 16 of left padding
        // and no scroll lands at layout x 104.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        // Touches off any link are ignored, and when spans overlap only the first one returned is
        // used.
        if (links.length == 0) return;

        String linkText = buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
        String url = links[0].getURL();
        // A long press reports only the text, with no type; a tap is typed by the URL's scheme,
        // and anything not mailto: or tel: counts as a web URL.
        if (isLongPress) {
            listener.onLongClick(linkText);
        } else if (url.startsWith("mailto:")) {
            listener.onLinkClicked(linkText, LinkType.EMAIL_ADDRESS);
        } else if (url.startsWith("tel:")) {
            listener.onLinkClicked(linkText, LinkType.PHONE);
        } else {
            listener.onLinkClicked(linkText, LinkType.WEB_URL);
        }
    }
}
