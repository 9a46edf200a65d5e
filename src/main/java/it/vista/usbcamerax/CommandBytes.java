package it.vista.usbcamerax;

public interface CommandBytes {

    /**
     * Nine consecutive values, 17 to 25; index 0 to 8 picks one.
     */
    byte[] ledLevelCodes = {17, 18, 19, 20, 21, 22, 23, 24, 25};
    byte[] irLevelCodes = {33, 34, 35, 36, 37, 38, 39, 40, 41};
    byte[] captureCode = {97};


    byte[] fixationCode = {80};
    byte[] lightSelectCode = {81, 97};
    byte[] irSwitchCode = {82, 97};
    byte[] whiteLevelCode = {83, 97};
    byte[] whiteSwitchCode = {84, 97};
    byte[] flashCode = {85, 97};
    byte[] captureOnFocusCode = {86, 97};
    byte[] restartCode = {87, 97};

    /**
     * Array order fixes each code's index, so reordering changes which code an index selects.
     */
    byte[][] commandTable = {
            fixationCode, lightSelectCode, irSwitchCode,
            whiteLevelCode, whiteSwitchCode, flashCode,
            captureOnFocusCode, restartCode
    };

    byte[] startCode = {112};
    byte[] stopCode = {113};
    byte[] runningCode = {114};

    byte[] gainCodes = {26, 42, 48, 64};
    byte[] sharpnessCodes = {26, 32, 48, 64};


    byte[] batteryCodes = {16, 32, 80};
    /**
     * Java bytes are signed, so -113 goes out as 0x8F.
     */
    byte[] focusCode = {-113};

}
