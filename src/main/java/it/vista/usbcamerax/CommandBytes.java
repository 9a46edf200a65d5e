/*
 * Collects constant byte sequences as interface fields, which makes them implicitly public static
 * final, though the array contents themselves can still be changed.
 */
package it.vista.usbcamerax;

public interface CommandBytes {

    byte[] ledLevelCodes = {17, 18, 19, 20, 21, 22, 23, 24, 25};
    byte[] irLevelCodes = {33, 34, 35, 36, 37, 38, 39, 40, 41};
    byte[] fixationPrefixCode = {97};


    byte[] fixation0Code = {80};
    byte[] fixation1Code = {81, 97};
    byte[] fixation2Code = {82, 97};
    byte[] fixation3Code = {83, 97};
    byte[] fixation4Code = {84, 97};
    byte[] fixation5Code = {85, 97};
    byte[] fixation6Code = {86, 97};
    byte[] fixation7Code = {87, 97};

    /**
     * Holds the eight fixation arrays in order, so index n yields fixation n's code; the first
     * entry is one byte and every other entry is two bytes.
     */
    byte[][] fixationCodes = {
            fixation0Code, fixation1Code, fixation2Code,
            fixation3Code, fixation4Code, fixation5Code,
            fixation6Code, fixation7Code
    };

    byte[] flashLedIrCode = {112};
    byte[] flashLedCode = {113};
    byte[] flashIrCode = {114};

    byte[] irOnCodes = {26, 42, 48, 64};
    byte[] ledOnCodes = {26, 32, 48, 64};


    byte[] lightsOffCodes = {16, 32, 80};
    byte[] batteryCode = {-113};

}
