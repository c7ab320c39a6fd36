package my.PridaBex;

import javax.swing.JFrame;

/**
 * Holds the frame type that the main window extends.
 */
public class JFrameHolder {

    /**
     * The base frame of the main window.
     */
    public static class Base extends JFrame {
    }
}
