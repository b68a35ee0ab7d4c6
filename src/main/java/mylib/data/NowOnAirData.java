/*
 * Holds a program name and its display start time, and keeps the defaults of an empty name and
 * "--:--" unless a non-empty name is given.
 */
package mylib.data;

public class NowOnAirData {

    private String mProgramName = "";
    private String mDispTimeFrom = "--:--";

    public NowOnAirData () {}
    /**
     * A null or empty programName leaves both defaults in place, and dispTimeFrom is then ignored
     * even if it is set.
     */
    public NowOnAirData (String programName, String dispTimeFrom) {
        if (programName != null && !programName.isEmpty()) {
            mProgramName = programName;
            mDispTimeFrom = dispTimeFrom;
        }
    }

    public String getProgramName() {
        return mProgramName;
    }

    public void setProgramName(String programName) {
        this.mProgramName = programName;
    }

    public String getDispTimeFrom() {
        return mDispTimeFrom;
    }

    public void setDispTimeFrom(String dispTimeFrom) {
        this.mDispTimeFrom = dispTimeFrom;
    }
}
