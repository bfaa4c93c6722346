/*
 * Captures one step of an update as a serializable snapshot: a name, value and description with a
 * caller-supplied stack trace. At construction it also records the pre/post class then running, or
 * the patch validator class when none is, and the phase taken from the updater's numeric state.
 * The constructor is package-private, so only code in this package creates instances.
 */
package com.zoho.update.state;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.Serializable;

public class State implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String name; 
    private String description;
    private String stateValue;
    private StackTraceElement[] stackTrace;    
    private MigrationState migrationState;
    private String currentPrePostclass;

    /**
     * Reads global updater state once, so later changes in the updater are not reflected in an
     * existing instance.
     */
    State(String name, String stateValue, String description, StackTraceElement[] element)
    {
        this.name = name;
        this.description = description;
        this.stateValue = stateValue;
        this.stackTrace = element;
        XmlData data = UpdateManagerUtil.getXmlData();
        // A pre/post class in progress wins; otherwise the validator class is used, or null when
        // no XML data is loaded.
        this.currentPrePostclass = UpdateManager.getUpdateState().getCurrentPrePostClassInProgress() != null
                ? UpdateManager.getUpdateState().getCurrentPrePostClassInProgress()
                : (data != null ? data.getCustomPatchValidator().getValidatorClass() : null);
        this.migrationState = getMigrationState(UpdateManagerUtil.getState());

    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getStateValue()
    {
        return this.stateValue;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public StackTraceElement[] getStackTrace()
    {
        return this.stackTrace;
    }

    public String getCurrentPrePostclass()
    {
        return this.currentPrePostclass;
    }

    public MigrationState getMigrationState()
    {
        return this.migrationState;
    }

    // Maps the updater's numeric state: 16 is install, 17 is revert, anything else is patch validation
    private MigrationState getMigrationState(int state)
    {
        if (state == 16)
        {
            return MigrationState.INSTALL;
        }
        else if (state == 17)
        {
            return MigrationState.REVERT;
        }
        else
        {
            return MigrationState.PATCHVALIDATION;
        }
    }

    private enum MigrationState
    {
        PATCHVALIDATION, INSTALL, REVERT;
    }
}
