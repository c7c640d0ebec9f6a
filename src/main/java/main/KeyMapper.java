package main;

/**
 * Turns the device's raw key codes into the codes the screens switch on: -201/-202 left/right soft
 * key, 200..209 the digits, 221..225 the game actions up, down, left, right and fire.
 */
public final class KeyMapper {
    private static KeyMapper instance;

    static KeyMapper getInstance() {
        if (instance == null) {
            instance = new KeyMapper();
        }
        return instance;
    }

    int map(int rawKeyCode) {
        // Digits map by offset from '0': '7' gives 207. Any code not listed below gives 0.
        if (rawKeyCode >= '0' && rawKeyCode <= '9') {
            return 200 + rawKeyCode - '0';
        }
        switch (rawKeyCode) {
        case -6:
            return -201;
        case -7:
            return -202;
        case -1:
            return 221;
        case -2:
            return 222;
        case -3:
            return 223;
        case -4:
            return 224;
        case -5:
            return 225;
        default:
            return 0;
        }
    }
}
