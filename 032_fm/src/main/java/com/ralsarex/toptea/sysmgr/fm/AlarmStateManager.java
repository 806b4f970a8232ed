/*
 * Declares how callers obtain AlarmState aggregates: a cached or current state by path, a map of
 * states for several paths with optional user checking, a state for paths filtered by categories,
 * the root state, a refresh call, and a last-update figure.
 */
package com.ralsarex.toptea.sysmgr.fm;

import java.util.Map;

public interface AlarmStateManager {

    AlarmState getCacheState(String path);

    AlarmState getCurrentState(String path);

    AlarmState getCurrentStateWithCheckUser(String path, boolean checkUser);

    Map getCurrentStates(String[] paths);

    Map getCurrentStatesWithCheckUser(String[] paths, boolean checkUser);

    AlarmState getPathState(String[] paths, String[] categories);

    AlarmState getCurrentRootState();

    void refreshStates();

    int getLastUpdateMax();
}
