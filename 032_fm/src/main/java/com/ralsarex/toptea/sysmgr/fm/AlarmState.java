/*
 * Holds alarm counts for one id and path. There are two 5-slot arrays indexed by grade, one for
 * alarms and one for forecasts, plus two 5x4 matrices indexed by grade and ack status. The mode
 * argument picks the alarm or forecast set, and getMaxGrade and getMaxGradeByAckStatus report the
 * highest grade index whose count is positive. Only the no-argument and (id, path) constructors
 * allocate all four arrays. The others leave the ack matrices null, and some leave the forecast
 * array null too. Ack methods and addStates(AlarmState) therefore need the fully allocated form.
 */
package com.ralsarex.toptea.sysmgr.fm;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AlarmState {

    private String id;

    private String path;

    private int[] states;

    private int[] forecastStates;

    private int[][] alarmAckStatus;

    private int[][] forecastAckStatus;

    /**
     * Allocates 5 grade slots and 5x4 ack slots for both modes, all starting at zero.
     */
    public AlarmState() {
        this.states = new int[5];
        this.forecastStates = new int[5];
        this.alarmAckStatus = new int[5][4];
        this.forecastAckStatus = new int[5][4];
    }

    public AlarmState(final String id, final String path) {
        this.id = id;
        this.path = path;
        this.states = new int[5];
        this.forecastStates = new int[5];
        this.alarmAckStatus = new int[5][4];
        this.forecastAckStatus = new int[5][4];
    }

    /**
     * Stores the caller's array without copying it. The forecast and ack arrays stay null.
     */
    public AlarmState(final String id, final int[] _states) {
        this.id = id;
        this.states = _states;
    }

    public AlarmState(final String id, final String path, final int[] _states) {
        this.id = id;
        this.states = _states;
        this.path = path;
    }

    public AlarmState(final String id, final int[] _states, final int[] _forecastStates) {
        this.id = id;
        this.states = _states;
        this.forecastStates = _forecastStates;
    }

    public AlarmState(final String id, final String path, final int[] _alarmStates, final int[] _forecaste_states) {
        this.id = id;
        this.states = _alarmStates;
        this.forecastStates = _forecaste_states;
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public int[] getStates() {
        return this.states;
    }

    // mode 0 selects the alarm states, any other mode the forecast states
    public int[] getStates(final int mode) {
        return mode == AlarmInfo.MODE_ALARM ? states
                : forecastStates;
    }

    public void setStates(final int[] _states) {
        this.states = _states;
    }

    public void setStates(final int[] _states, final int mode) {
        if (mode == AlarmInfo.MODE_ALARM) {
            this.states = _states;
        } else {
            this.forecastStates = _states;
        }
    }

    /**
     * _grade indexes the selected array directly, so with the default arrays it must be 0..4.
     */
    public void setState(final int _grade, final int _count, final int mode) {
        final int[] states = mode == AlarmInfo.MODE_ALARM ? this.states : forecastStates;
        states[_grade] = _count;
    }

    /**
     * Loops over the length of this object's array, so _states must be at least that long. The
     * counts are added into the stored array in place.
     */
    public void addStates(final int[] _states, final int mode) {
        final int[] states = mode == AlarmInfo.MODE_ALARM ? this.states
                : this.forecastStates;
        for (int i = 0; i < states.length; ++i) {
            states[i] += _states[i];
        }
    }

    public int getMaxGrade() {
        return getMaxGrade(0);
    }

    public int getMaxForecastGrade() {
        return getMaxGrade(1);
    }

    public int getMaxAlarmGrade() {
        return getMaxGrade(0);
    }

    /**
     * Scans upward and keeps the last index with a positive count, giving -1 when every count is
     * zero. For example, {4, 0, 4, 0, 0} gives 2.
     */
    public int getMaxGrade(final int mode) {
        final int[] states = mode == AlarmInfo.MODE_ALARM ? this.states
                : this.forecastStates;
        int maxGrade = -1;
        for (int i = 0; i < states.length; i++) {
            if (states[i] > 0) {
                if (i > maxGrade) {
                    maxGrade = i;
                }
            }
        }
        return maxGrade;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    /**
     * Only the alarm array and its maximum grade are printed; forecast counts and ack matrices are
     * omitted.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this).append("id", id).append("maxGrade",
                getMaxGrade()).append("states", states).toString();
    }

    /**
     * @return Returns the forecast_states.
     */
    public int[] getForecastStates() {
        return forecastStates;
    }

    /**
     * @return Returns the alarm_states.
     */
    public int[] getAlarmStates() {
        return states;
    }

    public void setForecastStates(final int[] forecast_states) {
        this.forecastStates = forecast_states;
    }

    /**
     * With counts at grades 0 and 2, this prints 2.
     */
    public static void main(final String[] args) {
        final AlarmState state = new AlarmState("hha", "123");
        final int[] is = new int[5];
        is[0] = 4;
        is[2] = 4;
        state.setStates(is, 0);
        System.out.println(state.getMaxGrade());
    }

    public int[][] getAlarmAckStatus() {
        return alarmAckStatus;
    }

    public void setAlarmAckStatus(final int[][] alarmAckStatus) {
        this.alarmAckStatus = alarmAckStatus;
    }

    public int[][] getForecastAckStatus() {
        return forecastAckStatus;
    }

    public void setForecastAckStatus(final int[][] forecastAckStatus) {
        this.forecastAckStatus = forecastAckStatus;
    }

    /**
     * level must be 0..4 and ackStatus 0..3 for the default matrices. count is added to the
     * existing value rather than replacing it.
     */
    public void addAckStatus(final int mode, final int level,
            final int ackStatus, final int count) {
        final int[][] ackStatus2 = mode == AlarmInfo.MODE_ALARM ? this.alarmAckStatus
                : this.forecastAckStatus;
        ackStatus2[level][ackStatus] = ackStatus2[level][ackStatus] + count;
    }

    public void setAckStatus(final int mode, final int level,
            final int ackStatus, final int count) {
        final int[][] ackStatus2 = mode == AlarmInfo.MODE_ALARM ? this.alarmAckStatus
                : this.forecastAckStatus;
        ackStatus2[level][ackStatus] = count;
    }

    /**
     * Always scans rows 0..4, checking only the given ackStatus column. Returns -1 if no row has a
     * positive count there.
     */
    public int getMaxGradeByAckStatus(final int mode, final int ackStatus) {
        final int[][] status = mode == AlarmInfo.MODE_ALARM ? this.alarmAckStatus
                : this.forecastAckStatus;
        int maxGrade = -1;
        for (int i = 0; i < 5; i++) {
            if (status[i][ackStatus] > 0) {
                if (i > maxGrade) {
                    maxGrade = i;
                }
            }
        }
        return maxGrade;
    }

    public int getMaxUnconfirmAlarmGrade() {
        return getMaxGradeByAckStatus(0,
                0);
    }

    /**
     * Adds every alarm, forecast and ack count from alarmState into this object using fixed bounds
     * of 5 and 4. Both objects must therefore have all four arrays allocated at least that large.
     */
    public void addStates(final AlarmState alarmState) {
        for (int i = 0; i < 5; i++) {
            this.states[i] += alarmState.states[i];
            this.forecastStates[i] += alarmState.forecastStates[i];
            for (int j = 0; j < 4; j++) {
                this.alarmAckStatus[i][j] += alarmState.alarmAckStatus[i][j];
                this.forecastAckStatus[i][j] += alarmState.forecastAckStatus[i][j];
            }
        }
    }
}
