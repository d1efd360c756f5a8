/*
 * Turns text messages into key events and sends them through Inputer. A three-character message
 * uses its first two characters to look up a key code in the Class_KeyCodes tables and its last
 * character to choose press or release. An eight-character JOY message carries a four-digit code
 * for the analog methods. Longer strings are split into such messages and handled recursively, and
 * any exception is caught and reported.
 */
package qualavex.btcontrollerfull;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ProcessInput {

    /**
     * Holds the last matched code. It is reset to 0 for each three-character message, so a value
     * of 0 afterwards means no table entry matched.
     */
    public int iKeyCode = 0;

    private Context context;

    /**
     * The context is used only to start the home screen activity.
     */
    ProcessInput(Context _context) {

        context = _context;
    }

    /**
     * Drops the message, including the home-screen command, when no SoftKeyboard is registered.
     */
    public void ProcessIncomingMsg(String readMessage) {
        if (Inputer.softKeyboard != null) {
            DoKeyPressTile(readMessage);
        } else {
            Tools.stat("ReadMessage", "Input softKeyboard is null");
        }
    }

    public void DoKeyPressTile(String readMessage) {
        try {

            Tools.stat("BlueToothChat.DoKeyPressTile", "readMessage: " + readMessage + ", length: " + readMessage.length());
            if (readMessage.length() == 3) {
                iKeyCode = 0;
                // Searches the tables in order, pairing each entry in sKeyCodesHexChars with the
                // value at the same index in sKeyCodeArrayValues; the first match wins.
                for (int i = 0; i < Class_KeyCodes.sKeyCodesHexChars.length; i++) {

                    if (readMessage.substring(0, 2).equals(Class_KeyCodes.sKeyCodesHexChars[i])) {
                        iKeyCode = Integer.parseInt(Class_KeyCodes.sKeyCodeArrayValues[i]);

                        Service_HUD.SetHUDInputButtonTile(iKeyCode);
                        break;
                    }

                }

                if (iKeyCode != 0) {

                    // The release check comes first, so a message that starts with 03 and ends in
                    // U sends a key up instead of opening the home screen. The 03 prefix also
                    // needs its own table entry, or iKeyCode stays 0 and nothing happens.
                    if (readMessage.endsWith("U")) {

                        Inputer.SendKeyUp(iKeyCode);
                    } else if (readMessage.startsWith("03")) {
                        LaunchHomeScreen();
                    } else {

                        Inputer.SendKeyDown(iKeyCode);
                    }

                } else {
                    Tools.stat("BluetoothChat", "0 keycode found");
                }

            } else if (readMessage.startsWith("JOY") && readMessage.endsWith("D") && readMessage.length() == 8) {
                // A JOY message is eight characters long. For example, JOY0600D passes 0600 to
                // SendAnalogKeyDown, and JOY0600U releases it.
                Inputer.SendAnalogKeyDown(readMessage.substring(3, 7));
            } else if (readMessage.startsWith("JOY") && readMessage.endsWith("U") && readMessage.length() == 8) {
                Inputer.SendAnalogKeyUp(readMessage.substring(3, 7));
            } else {
                // Splits a joined message: a JOY prefix takes 8 characters, anything else takes 3,
                // and both parts go through this method again. For example, abDcdU becomes abD and
                // then cdU. Strings shorter than three characters are dropped. A JOY string under
                // 8 characters makes substring throw, and the catch reports it.
                if (readMessage.length() > 3) {
                    if (readMessage.startsWith("JOY")) {
                        DoKeyPressTile(readMessage.substring(0, 8));
                        DoKeyPressTile(readMessage.substring(8, readMessage.length()));
                    } else {
                        DoKeyPressTile(readMessage.substring(0, 3));
                        DoKeyPressTile(readMessage.substring(3, readMessage.length()));
                    }
                }
            }

        } catch (Exception ex) {
            Tools.stat("DoKeyPressTile", "Exeption occurred, readmessage: " + readMessage + ", " + ex.getMessage());
        }
    }

    /**
     * Sends the user to the home screen. FLAG_ACTIVITY_NEW_TASK is required when the context is
     * not an Activity.
     */
    private void LaunchHomeScreen() {

        Tools.stat("LaunchHomeScreen", "Launching HOME");
        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startMain);
        } catch (ActivityNotFoundException anfe) {
            Log.e("LaunchHomeScreen", "ActivityNotFoundException: " + anfe.getMessage().toString());
            Tools.stat("LaunchHomeScreen", "ActivityNotFoundException: " + anfe.getMessage().toString());
        }
    }
}
