package mylib.data;

public class NowOnAirData {

    private String mProgramName = "";
    private String mDispTimeFrom = "--:--";

    public NowOnAirData () {}
    /**
     * A null or empty program name keeps both defaults, so the time stays "--:--" even when
     * dispTimeFrom is given.
     */
    public NowOnAirData (String programName, String dispTimeFrom) {
        if (programName != null && !programName.isEmpty()) {
            mProgramName = programName;
            mDispTimeFrom = dispTimeFrom;
        }
    }

    public String getMProgramName() {
        return mProgramName;
    }

    public void setMProgramName(String mProgramName) {
        this.mProgramName = mProgramName;
    }

    public String getMDispTimeFrom() {
        return mDispTimeFrom;
    }

    public void setMDispTimeFrom(String mDispTimeFrom) {
        this.mDispTimeFrom = mDispTimeFrom;
    }
}
