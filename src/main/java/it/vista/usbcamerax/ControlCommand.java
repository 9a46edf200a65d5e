/*
 * Lists control commands, each pairing a command string with a group tag (LED, PICTURE, CAMERA,
 * DEVICE or SETTINGS) that callers read through getGroup. In every constant the command string
 * equals the constant name, yet isValidName checks the Java name while matchesCommand checks the
 * stored string.
 */
package it.vista.usbcamerax;

public enum ControlCommand {
    //LED
    FIXATION("FIXATION","LED"),
    LIGHT_SELECT("LIGHT_SELECT","LED"),
    IR_LEVEL("IR_LEVEL","LED"),
    IR_SWITCH("IR_SWITCH","LED"),
    WHITE_LEVEL("WHITE_LEVEL","LED"),
    WHITE_SWITCH("WHITE_SWITCH","LED"),
    FLASH("FLASH","LED"),
    //PICTURE
    CAPTURE("CAPTURE","PICTURE"),
    CAPTUREONFOCUS("CAPTUREONFOCUS","PICTURE"),
    //CAMERA SERVICE
    RESTART("RESTART","CAMERA"),
    START("START","CAMERA"),
    STOP("STOP","CAMERA"),
    RUNNING("RUNNING","CAMERA"),
    //DEVICE
    BATTERY("BATTERY","DEVICE"),
    //CAMERA_SETTINGS
    PICTUREENHANCEMODE("PICTUREENHANCEMODE","SETTINGS"),
    SATURATION("SATURATION","SETTINGS"),
    BRIGHTNESS("BRIGHTNESS","SETTINGS"),
    CONTRAST("CONTRAST","SETTINGS"),
    GAMMA("GAMMA","SETTINGS"),
    SHARPNESS("SHARPNESS","SETTINGS"),
    GAIN("GAIN","SETTINGS"),
    WHITEBALANCE("WHITEBALANCE","SETTINGS"),
    IMAGERESET("IMAGERESET","SETTINGS"),
    FOCUSENHANCE ("FOCUSENHANCE","SETTINGS"),
    FOCUSTHRESHOLD("FOCUSTHRESHOLD","SETTINGS");


    private final String command;
    private final String group;

    ControlCommand(String command,String group) {
        this.command = command;
        this.group = group;
    }

    /**
     * Scans values() linearly and is case-sensitive, so "capture" returns false; null also returns
     * false, because name().equals(null) is false.
     */
    public static boolean isValidName(String name) {
        for (ControlCommand command : values()) {
            if (command.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Compares against the stored command string; a null argument returns false instead of
     * throwing.
     */
    public boolean matchesCommand(String command) { return this.command.equals(command);   }
    public String getGroup() {
        return group;
    }
    /**
     * Returns the command string, which for every constant here is the same text as name().
     */
    @Override
    public String toString() {
        return command;
    }
}
