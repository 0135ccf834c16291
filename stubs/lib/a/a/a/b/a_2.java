// Stand-in for the Nordic DFU library's error-text helper, under the name the app calls
// (a_2.b(code)): the text of an error code the stand-in DFU service (a.a.a.a.c) broadcasts.
package a.a.a.b;

import a.a.a.a.c;

public class a_2 {
    public static String b(int error) {
        switch (error) {
            case c.ERROR_DEVICE_NOT_FOUND: return "DFU DEVICE NOT FOUND";
            case c.ERROR_FILE_NOT_FOUND: return "DFU FILE NOT FOUND";
            case c.ERROR_FILE_IO: return "DFU FILE READ ERROR";
            case c.ERROR_FILE_EMPTY: return "DFU FILE EMPTY";
        }
        if ((error & c.ERROR_REMOTE_MASK) != 0) return "DFU REMOTE ERROR " + (error & 0xFFF);
        return "UNKNOWN DFU ERROR " + error;
    }
}
