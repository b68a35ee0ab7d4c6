/*
 * Mutable holder for a coupon screen event's id and application text, filled through setters; the
 * text is null until set.
 */
package mylib.data;

/**
 * クーポン画面のイベント情報。
 */
public class CouponEventData {

    private int mEventId;
    private String mAppliText;

    public void setEventId(int eventId) {
        mEventId = eventId;
    }

    public String getAppliText() {
        return mAppliText;
    }

    public void setAppliText(String appliText) {
        mAppliText = appliText;
    }
}
