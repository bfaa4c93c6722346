// Stand-in for the update manager's running state: the pre/post class in progress, set by the caller.
package com.adventnet.tools.update.installer;

public class UpdateState {
    private volatile String currentPrePostClassInProgress;

    public String getCurrentPrePostClassInProgress() {
        return currentPrePostClassInProgress;
    }

    public void setCurrentPrePostClassInProgress(String className) {
        currentPrePostClassInProgress = className;
    }
}
