/*
 * A Swing window for moving a file between this computer and a module over a serial port. The user
 * picks a port and a file type, then opens a file through FileHandler; a successful open enables
 * Load. Load and Get both go through startTransfer. It opens the shared SerialIO, fills a new
 * FileTransfer with the file data, the direction, the Legacy flag and the status widgets, and runs
 * it on its own thread. While that transfer reports it is running, a second press of the same
 * button stops it instead of starting another.
 */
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

public class PridaBex extends javax.swing.JFrame {

    /**
     * The serial port used by every transfer of this window.
     */
    private final SerialIO serial = new SerialIO();

    /**
     * The file opened for upload.
     */
    private final FileHandler fileHandler = new FileHandler();

    /**
     * The transfer started last; its button cancels it while it runs.
     */
    private FileTransfer transfer;

    /**
     * Creates the main window.
     */
    public PridaBex() {
        initComponents();
    }

    /**
     * Builds every widget, wires each button to its handler and lays them out. The port list is
     * scanned only here, once per window, so a port attached later is not offered until the window
     * is created again.
     */
    private void initComponents() {

        portLabel = new javax.swing.JLabel();
        portComboBox = new javax.swing.JComboBox();
        fileTypeLabel = new javax.swing.JLabel();
        fileTypeComboBox = new javax.swing.JComboBox();
        openButton = new javax.swing.JButton();
        fileLabel = new javax.swing.JLabel();
        legacyCheckBox = new javax.swing.JCheckBox();
        loadButton = new javax.swing.JButton();
        getButton = new javax.swing.JButton();
        helpButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("PridaBex");
        setResizable(false);

        portLabel.setText("Port:");

        ArrayList ports = serial.scan_ports();
        // "None" goes in at index 0, so it is the default selection and still the only choice when
        // the scan finds no ports.
        ports.add(0, "None");
        portComboBox.setModel(new javax.swing.DefaultComboBoxModel(ports.toArray()));

        fileTypeLabel.setText("File Type:");

        // The order matters: openButtonActionPerformed maps index 0 to APPLICATION and any other
        // index to CONFIGURATION.
        fileTypeComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Application", "Configuration" }));

        openButton.setText("Open File");
        openButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openButtonActionPerformed(evt);
            }
        });

        fileLabel.setText("No file opened");

        legacyCheckBox.setText("Legacy");

        loadButton.setText("Load");
        // Load stays disabled until OpenFile returns 0, so an upload cannot start without an
        // opened file of the chosen type.
        loadButton.setEnabled(false);
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });

        getButton.setText("Get");
        getButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                getButtonActionPerformed(evt);
            }
        });

        helpButton.setText("Help");
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpButtonActionPerformed(evt);
            }
        });

        // A single space rather than an empty string gives the label a text height, so its row is
        // laid out before any status text arrives.
        statusLabel.setText(" ");

        progressBar.setStringPainted(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels form the first column and the combo boxes the second. The second column is a
        // non-resizable group sized by the port combo's 160-pixel preferred width, and the file
        // type combo stretches to match it. The button row pushes Help to the right edge with a
        // stretchable gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(portLabel)
                            .addComponent(fileTypeLabel))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(portComboBox, 0, 160, Short.MAX_VALUE)
                            .addComponent(fileTypeComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(legacyCheckBox)
                            .addComponent(openButton)))
                    .addComponent(fileLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(loadButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(getButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(helpButton))
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(statusLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Rows are aligned on their text baselines: port with Legacy, file type with Open File,
        // then the file name, the three buttons, the progress bar and the status line.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(portLabel)
                    .addComponent(portComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(legacyCheckBox))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(fileTypeLabel)
                    .addComponent(fileTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(openButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(fileLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(loadButton)
                    .addComponent(getButton)
                    .addComponent(helpButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The window is not resizable, so the packed preferred size is final. Passing null to
        // setLocationRelativeTo centres it on the screen.
        pack();
        setLocationRelativeTo(null);
    }

    private void openButtonActionPerformed(java.awt.event.ActionEvent evt) {
        fileHandler.setFileType(fileTypeComboBox.getSelectedIndex() == 0 ? FileHandler.APPLICATION : FileHandler.CONFIGURATION);
        // OpenFile returns 0 for success, 1 for a file of the wrong type and 3 for a file that
        // could not be opened. Any other code matches no case and leaves the label and the Load
        // button as they were. On 1 or 3 the label keeps the previous file's name, even though
        // Load is disabled.
        switch (fileHandler.OpenFile(this)) {
            case 0:
                fileLabel.setText(fileHandler.getFileName());
                loadButton.setEnabled(true);
                break;
            case 1:
                loadButton.setEnabled(false);
                JOptionPane.showMessageDialog(this, "The file is not of the chosen type.", "Error", JOptionPane.ERROR_MESSAGE);
                break;
            case 3:
                loadButton.setEnabled(false);
                JOptionPane.showMessageDialog(this, "The file could not be opened.", "Error", JOptionPane.ERROR_MESSAGE);
                break;
        }
    }

    private void loadButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Upload: Load becomes the cancel button and Get is the button disabled during the run.
        startTransfer(true, loadButton, getButton);
    }

    private void getButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Same path with transmitting false, with the two buttons swapped.
        startTransfer(false, getButton, loadButton);
    }

    private void helpButtonActionPerformed(java.awt.event.ActionEvent evt) {
        new ModuleInformation().showHelp();
    }

    /**
     * Cancels the running transfer, or starts a new one on the selected port.
     *
     * @param transmitting true to upload the opened file, false to read the module
     * @param button the button that started the transfer and cancels it
     * @param other the other transfer button, disabled while it runs
     */
    private void startTransfer(boolean transmitting, javax.swing.JButton button, javax.swing.JButton other) {
        // The null check covers the first press, before any transfer exists. Once a transfer
        // reports it is running, this press cancels it and nothing new is started.
        if (transfer != null && transfer.getDownloadStatus()) {
            transfer.stopTransfer(serial);
            return;
        }
        // The selected text, including "None", is passed unchanged. If openPort fails, an error is
        // shown and no widget state changes.
        serial.setPort(serial, (String) portComboBox.getSelectedItem());
        if (!serial.openPort()) {
            JOptionPane.showMessageDialog(this, "Could not open port " + portComboBox.getSelectedItem() + ".",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A new FileTransfer is built for each run, so no state carries over from an earlier one.
        // It must be fully configured before its thread starts.
        transfer = new FileTransfer();
        transfer.setCOM(serial);
        // The current file is passed even for Get, and it may be null if nothing has been opened.
        transfer.setFile(fileHandler.getFile(), fileHandler.getData(), fileHandler.getFileType());
        transfer.setTransmitting(transmitting);
        transfer.setLegacy(legacyCheckBox.isSelected());
        transfer.setGUI(statusLabel, progressBar, button, other, openButton);
        // The maximum is the file length in bytes, so progress is counted in bytes. With no file
        // the bar runs from 0 to 100.
        progressBar.setMaximum(fileHandler.getFile() == null ? 100 : (int) fileHandler.getFile().length());
        progressBar.setValue(0);
        // All setters and this flag run on the event thread before Thread.start. Java guarantees
        // that the new thread sees writes made before start.
        transfer.setDownloadStart(true);
        // The starting button becomes Cancel, and the other transfer button and Open File are
        // disabled, so the file and direction cannot change mid-run. Nothing in this class
        // re-enables them; FileTransfer received these widgets through setGUI.
        button.setText("Cancel");
        other.setEnabled(false);
        openButton.setEnabled(false);
        // Runs the transfer off the event thread so the window keeps repainting and can take the
        // Cancel press.
        new Thread(transfer).start();
    }

    /**
     * Starts the program and shows the main window.
     *
     * @param args the command line arguments, not used
     */
    public static void main(String args[]) {
        // Swing components must be created and shown on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new PridaBex().setVisible(true);
            }
        });
    }

    /**
     * These widget fields are null until initComponents assigns them in the constructor.
     */
    private javax.swing.JLabel fileLabel;
    private javax.swing.JComboBox fileTypeComboBox;
    private javax.swing.JLabel fileTypeLabel;
    private javax.swing.JButton getButton;
    private javax.swing.JButton helpButton;
    private javax.swing.JCheckBox legacyCheckBox;
    private javax.swing.JButton loadButton;
    private javax.swing.JButton openButton;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JComboBox portComboBox;
    private javax.swing.JLabel portLabel;
    private javax.swing.JLabel statusLabel;
}
