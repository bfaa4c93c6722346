/*
 * Tests how State takes its migration state and its pre/post class from the updater's static
 * settings when it is built, and whether a serialized State keeps those values. The state helper
 * sets the updater state, the XmlData and the pre/post class in progress before each construction.
 * These settings are static, so each call resets all three and no earlier test leaves a value
 * behind.
 */
package com.zoho.update.state;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.tools.update.CustomPatchValidator;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class StateTest {

    private static State state(int updaterState, String prePost, XmlData data) {
        UpdateManagerUtil.setState(updaterState);
        UpdateManagerUtil.setXmlData(data);
        UpdateManager.getUpdateState().setCurrentPrePostClassInProgress(prePost);
        return new State("name", "value", "description", null);
    }

    @Test
    void migrationStateFollowsTheUpdaterState() {
        // String.valueOf compares the migration state as text, whatever type the getter returns.
        assertEquals("INSTALL", String.valueOf(state(16, null, null).getMigrationState()));
        assertEquals("REVERT", String.valueOf(state(17, null, null).getMigrationState()));
        // Any state other than 16 or 17, such as 5 here, is expected to give PATCHVALIDATION.
        assertEquals("PATCHVALIDATION", String.valueOf(state(5, null, null).getMigrationState()));
    }

    @Test
    void prePostClassInProgressComesBeforeTheValidatorClass() {
        XmlData data = new XmlData(new CustomPatchValidator("Validator"));
        // The order of preference is the pre/post class in progress, then the validator class of
        // the XmlData, then null when neither is set (next two lines).
        assertEquals("PrePost", state(16, "PrePost", data).getCurrentPrePostclass());
        assertEquals("Validator", state(16, null, data).getCurrentPrePostclass());
        assertNull(state(16, null, null).getCurrentPrePostclass());
    }

    @Test
    void aStateSurvivesSerializationUnchangedByLaterUpdaterChanges() throws Exception {
        State before = state(17, "PrePost", null);
        // The updater state changes after construction and before serialization, so the test
        // checks that the State keeps the REVERT it took at 17 rather than reading the current 16.
        UpdateManagerUtil.setState(16);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(before);
        }
        State after = (State) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("name", after.getName());
        assertEquals("value", after.getStateValue());
        assertEquals("PrePost", after.getCurrentPrePostclass());
        assertEquals("REVERT", String.valueOf(after.getMigrationState()));
    }
}
