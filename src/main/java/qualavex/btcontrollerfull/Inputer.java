/*
 * Holds one shared, static set of input state. It keeps a list of tiles with a separate counter,
 * the layouts of two d-pads, and default key codes for two joysticks with methods that reset them.
 * Key events go to the SoftKeyboard registered through SetInputer. Every send method does nothing
 * until that keyboard is set. Callers pass either plain integer codes or, through the analog
 * methods, numeric strings. All fields are static, so every caller reads and writes the same copy.
 */
package qualavex.btcontrollerfull;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class Inputer {

    public static final int DISPATCH_KEY_FROM_IME = 1011;

    /**
     * Counts the tiles added through AddTile and is set back to 0 by ClearTiles. GetTile checks
     * positions against this counter rather than tiles.size(), so the two must always change
     * together.
     */
    public static int iTileCount = 0;
    public static List<Class_Tile> tiles = new ArrayList<Class_Tile>();
    public static boolean bEditExisting = false;

    /**
     * Set by SetDpad1: false when the d-pad type ID is 0, true for any other ID.
     */
    protected static boolean bJoystick1;
    public static boolean bJoystick2;

    /**
     * Set to true by SetDpad2 and never cleared in this class.
     */
    public static boolean bJoystick2TileExists;

    /**
     * Position and scale of the first d-pad (dpad_*) and the second (dpad2_*), copied as given by
     * SetDpad1 and SetDpad2; all start at 0.
     */
    public static float dpad_xpos = 0;
    public static float dpad2_xpos = 0;
    public static float dpad_ypos = 0;
    public static float dpad2_ypos = 0;
    public static float dpad_xscale = 0;
    public static float dpad2_xscale = 0;
    public static float dpad_yscale = 0;
    public static float dpad2_yscale = 0;

    /**
     * Becomes true on the first SetDpad1 call, whatever type ID is passed.
     */
    public static boolean bJoystick1TileExists = false;

    protected static String sControllerName, sControllerImageFilename;

    public static float xmlScreenWidth = 0;
    public static float xmlScreenHeight = 0;

    /**
     * Default codes for the first joystick, spaced 100 apart. ResetJoystickCodes restores these
     * same values. Each one is above 100, the threshold that SendAnalogKeyDown applies.
     */
    public static int iJoyUpKeycode = 600;
    public static int iJoyDownKeycode = 700;
    public static int iJoyLeftKeycode = 800;
    public static int iJoyRightKeycode = 900;

    public static int iJoyUpKeycodeStandard = KeyEvent.KEYCODE_DPAD_UP;
    public static int iJoyDownKeycodeStandard = KeyEvent.KEYCODE_DPAD_DOWN;
    public static int iJoyLeftKeycodeStandard = KeyEvent.KEYCODE_DPAD_LEFT;
    public static int iJoyRightKeycodeStandard = KeyEvent.KEYCODE_DPAD_RIGHT;

    public static String cJoyUpKeycodeStandard = "œ";
    public static String cJoyDownKeycodeStandard = "•";
    public static String cJoyLeftKeycodeStandard = "™";
    public static String cJoyRightKeycodeStandard = "š";

    /**
     * Restores both integer code sets of the first joystick to their initial values; the
     * c-prefixed string codes are left as they are.
     */
    public static void ResetJoystickCodes() {
        iJoyUpKeycode = 600;
        iJoyDownKeycode = 700;
        iJoyLeftKeycode = 800;
        iJoyRightKeycode = 900;

        iJoyUpKeycodeStandard = KeyEvent.KEYCODE_DPAD_UP;
        iJoyDownKeycodeStandard = KeyEvent.KEYCODE_DPAD_DOWN;
        iJoyLeftKeycodeStandard = KeyEvent.KEYCODE_DPAD_LEFT;
        iJoyRightKeycodeStandard = KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * The second joystick's defaults continue at 1000 to 1300 in steps of 100, so they do not
     * overlap the first joystick's 600 to 900.
     */
    public static int iJoy2UpKeycode = 1000;
    public static int iJoy2DownKeycode = 1100;
    public static int iJoy2LeftKeycode = 1200;
    public static int iJoy2RightKeycode = 1300;

    public static int iJoy2UpKeycodeStandard = KeyEvent.KEYCODE_0;
    public static int iJoy2DownKeycodeStandard = KeyEvent.KEYCODE_1;
    public static int iJoy2LeftKeycodeStandard = KeyEvent.KEYCODE_2;
    public static int iJoy2RightKeycodeStandard = KeyEvent.KEYCODE_3;

    public static String cJoy2UpKeycodeStandard = "b";
    public static String cJoy2DownKeycodeStandard = "c";
    public static String cJoy2LeftKeycodeStandard = "d";
    public static String cJoy2RightKeycodeStandard = "e";

    /**
     * Same restore as ResetJoystickCodes, applied to the second joystick's integer codes only.
     */
    public static void ResetJoystickCodes2() {
        iJoy2UpKeycode = 1000;
        iJoy2DownKeycode = 1100;
        iJoy2LeftKeycode = 1200;
        iJoy2RightKeycode = 1300;

        iJoy2UpKeycodeStandard = KeyEvent.KEYCODE_0;
        iJoy2DownKeycodeStandard = KeyEvent.KEYCODE_1;
        iJoy2LeftKeycodeStandard = KeyEvent.KEYCODE_2;
        iJoy2RightKeycodeStandard = KeyEvent.KEYCODE_3;
    }

    /**
     * Receives every key event sent from this class. It stays null until SetInputer runs, and
     * while it is null the send methods return without effect.
     */
    public static SoftKeyboard softKeyboard;

    public static void SetInputer(SoftKeyboard _softKeyboard) {
        softKeyboard = _softKeyboard;
    }

    /**
     * Sends one code as a key press; release it with SendKeyUp using the same code.
     */
    public static void SendKeyDown(int keyEventCode) {
        if (softKeyboard != null) {
            Tools.stat("SendKeyDown", "SendKeyDown: " + keyEventCode);
            softKeyboard.keyDown(keyEventCode);
        }
    }

    public static void SendKeyUp(int keyEventCode) {
        if (softKeyboard != null) {
            Tools.stat("SendKeyUp", "SendKeyUp: " + keyEventCode);
            softKeyboard.keyUp(keyEventCode);
        }
    }

    /**
     * Starts a background thread that presses and releases code 53, then sleeps 3 seconds. The
     * check i > 15 only stops the following pass, so the key is sent for i = 0 through 16. That is
     * 17 times over about 51 seconds.
     */
    public static void StartThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Tools.stat("BluetoothChat", "dowork()");

                boolean bContinue = true;
                int i = 0;

                while (bContinue) {
                    if (i > 15)
                        bContinue = false;
                    Inputer.SendKeyDown(53);
                    Inputer.SendKeyUp(53);
                    i = i + 1;

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        // An interrupt only ends that sleep early; the loop carries on until the
                        // count is reached.
                        e1.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Presses both codes in argument order, so the two keys are held down together.
     */
    public static void SendMultiKeyDown(int iKeyCode, int iKeyCode2) {
        if (softKeyboard != null) {
            Tools.stat("SendMultiKeyDown", "SendMultiKeyDown: " + iKeyCode + ", 2: " + iKeyCode2);
            softKeyboard.keyDown(iKeyCode);
            softKeyboard.keyDown(iKeyCode2);

        }

    }

    /**
     * Releases the keys in the order they were pressed: iKeyCode first, then iKeyCode2.
     */
    public static void SendMultiKeyUP(int iKeyCode, int iKeyCode2) {
        if (softKeyboard != null) {
            Tools.stat("SendMultiKeyUp", "SendMultiKeyUp: " + iKeyCode + ", 2: " + iKeyCode2);
            softKeyboard.keyUp(iKeyCode);
            softKeyboard.keyUp(iKeyCode2);

        }
    }

    /**
     * The xmlScreenWidth and xmlScreenHeight parameters shadow the static fields of the same name.
     * Only the passed values reach Class_Tile, and the static fields are not changed.
     */
    public static void AddTile(int iKeycode, float fxpos, float fypos, float fxscale, float fyscale, float xmlScreenWidth, float xmlScreenHeight, int ScreenWidth, int ScreenHeight) {
        tiles.add(new Class_Tile(iKeycode, fxpos, fypos, fxscale, fyscale, xmlScreenWidth, xmlScreenHeight, ScreenWidth, ScreenHeight));
        iTileCount = iTileCount + 1;

    }

    /**
     * Returns null for any position at or beyond iTileCount; for example, position 3 gives null
     * when three tiles exist.
     */
    public static Class_Tile GetTile(int iPosition) {
        if (iTileCount > iPosition)
            return tiles.get(iPosition);
        else
            return null;
    }

    public static void ClearTiles() {
        tiles.clear();
        iTileCount = 0;
    }

    /**
     * Stores the first d-pad's layout and marks it as present; a type ID of 0 sets bJoystick1 to
     * false, any other value to true.
     */
    public static void SetDpad1(int dpad_typeID, float dpad_x_pos, float dpad_y_pos, float dpad_x_scale, float dpad_y_scale) {
        bJoystick1 = (dpad_typeID == 0 ? false : true);
        dpad_xpos = dpad_x_pos;
        dpad_ypos = dpad_y_pos;
        dpad_xscale = dpad_x_scale;
        dpad_yscale = dpad_y_scale;

        bJoystick1TileExists = true;
    }

    /**
     * Works like SetDpad1 but fills the second d-pad's fields.
     */
    public static void SetDpad2(int dpad_typeID, float dpad_x_pos, float dpad_y_pos, float dpad_x_scale, float dpad_y_scale) {
        bJoystick2 = (dpad_typeID == 0 ? false : true);
        dpad2_xpos = dpad_x_pos;
        dpad2_ypos = dpad_y_pos;
        dpad2_xscale = dpad_x_scale;
        dpad2_yscale = dpad_y_scale;

        bJoystick2TileExists = true;
    }


    /**
     * Parses a numeric string and presses that code only when it is above 100. Text that cannot be
     * parsed leaves the code at 0, and nothing is sent. For example, "0600" becomes 600 and is
     * sent, while "0050" becomes 50 and is ignored.
     */
    public static void SendAnalogKeyDown(String sJHighCode) {
        if (softKeyboard != null) {
            int iKeyCode = 0;
            try {
                iKeyCode = Integer.parseInt(sJHighCode);
            } catch (Exception ex) {
            }

            if (iKeyCode > 100) {
                Tools.stat("SendKeyDown", "SendAnalogKeyDown: " + iKeyCode);
                softKeyboard.keyDown(iKeyCode);
            }
        }
    }

    /**
     * Unlike SendAnalogKeyDown, this applies no threshold, so any parsed value is released. If
     * parsing fails, the exception is reported and keyUp(0) is still sent.
     */
    public static void SendAnalogKeyUp(String skeyCode) {
        if (softKeyboard != null) {

            int iJoyCode = 0;

            try {
                iJoyCode = Integer.parseInt(skeyCode);
            } catch (Exception ex) {
                Tools.stat("SendAnalogKeyUp", "Exception ocurred: skeyCode: " + skeyCode + ":" + ex.getMessage());
            }

            softKeyboard.keyUp(iJoyCode);


        }
    }
}
