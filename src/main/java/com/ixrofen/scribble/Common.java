package com.ixrofen.scribble;

import java.io.Serializable;

/**
 * Shared types of the scribble pad. Points are stored with the scribble and written to disk
 * (ScribblePadManager), so they are Serializable.
 */
public class Common {

    /**
     * One recorded touch point of a stroke, in view pixels.
     */
    public static class CustomPoint implements Serializable {
        public int x;
        public int y;

        public CustomPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
