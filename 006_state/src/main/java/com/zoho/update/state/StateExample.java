/*
 * Runs the updater through states 16, 17 and 3 and builds a State in each pass, after setting the
 * updater state, the patch validator and the pre/post class in progress, then prints what that
 * State reports. The last State is written to a byte array with Java serialization and read back,
 * so the printed copy can be compared with the line printed for it before.
 */
package com.zoho.update.state;

import com.adventnet.tools.update.CustomPatchValidator;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Example: States taken while the update manager installs (16), reverts (17) and validates a patch,
 * with and without a pre/post class in progress, and one State sent through serialization.
 */
public class StateExample
{
    public static void main(String[] args) throws Exception
    {
        // Set once before the loop, so every State below can see a validator class name; the test
        // expects that name when no pre/post class is in progress.
        UpdateManagerUtil.setXmlData(new XmlData(new CustomPatchValidator("com.example.PatchValidator")));
        // Ends up holding the State of the final pass (updater state 3), which is the one
        // serialized below.
        State last = null;
        for (int updaterState : new int[] {16, 17, 3})
        {
            UpdateManagerUtil.setState(updaterState);
            // Only pass 16 gets a pre/post class; passing null in passes 17 and 3 clears the one
            // left from the earlier pass, so those States fall back to the validator name.
            UpdateManager.getUpdateState().setCurrentPrePostClassInProgress(updaterState == 16 ? "com.example.PreInstall" : null);
            last = new State("state" + updaterState, String.valueOf(updaterState), "example", Thread.currentThread().getStackTrace());
            print(last);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(last);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            System.out.print("after serialization: ");
            print((State) in.readObject());
        }
    }

    private static void print(State s)
    {
        System.out.println(s.getName() + " value=" + s.getStateValue() + " prePost=" + s.getCurrentPrePostclass()
                + " migration=" + s.getMigrationState());
    }
}
