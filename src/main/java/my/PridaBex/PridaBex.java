package my.PridaBex;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

/**
 * Main Gateway Front End Class
 */

public class PridaBex extends JFrameHolder.Base {
}
