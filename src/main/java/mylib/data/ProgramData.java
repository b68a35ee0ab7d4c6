package mylib.data;

/**
 * 番組情報（番組選択のスピナー用）。
 */
public class ProgramData {

    private final String mId;
    private final String mTitle;
    private final String mTime;
    private final int mImg;
    private final String mColor;
    private final String mLayoutId;

    /**
     * @param id       番組ID
     * @param title    番組名
     * @param time     放送曜日・時間
     * @param img      アイコンのdrawable id
     * @param color    背景色（"#rrggbb"）
     * @param layoutId 入力画面のレイアウトID（"0"は標準画面）
     */
    public ProgramData(String id, String title, String time, int img, String color, String layoutId) {
        mId = id;
        mTitle = title;
        mTime = time;
        mImg = img;
        mColor = color;
        mLayoutId = layoutId;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTime() {
        return mTime;
    }

    public int getImg() {
        return mImg;
    }

    public String getColor() {
        return mColor;
    }

    public String getLayoutId() {
        return mLayoutId;
    }
}
