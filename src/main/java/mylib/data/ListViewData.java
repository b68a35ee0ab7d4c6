/*
 * Mutable row model for a list that mixes heading rows and item rows, told apart by the label
 * flag. Every field starts as false or null and is filled through setters. A row can hold both a
 * web link URL and an app URL, and nothing in this class enforces which fields a heading row or an
 * item row sets.
 */
package mylib.data;

/**
 * SNS一覧の1行分のデータ。
 * 見出し行は種別（type）とlabelFlag=trueだけを持ち、項目行は名前とURLを持つ。
 */
public class ListViewData {

    private boolean mLabelFlag;
    private String mType;
    private String mName;
    private String mLinkUrl;
    private String mAppUrl;

    public boolean getLabelFlag() {
        return mLabelFlag;
    }

    public void setLabelFlag(boolean labelFlag) {
        mLabelFlag = labelFlag;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }

    public String getAppUrl() {
        return mAppUrl;
    }

    public void setAppUrl(String appUrl) {
        mAppUrl = appUrl;
    }
}
