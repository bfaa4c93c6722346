// Stand-in for the update manager's installer: holds the one current update state.
package com.adventnet.tools.update.installer;

public class UpdateManager {
    private static final UpdateState updateState = new UpdateState();

    public static UpdateState getUpdateState() {
        return updateState;
    }
}
