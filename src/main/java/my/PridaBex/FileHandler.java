package my.PridaBex;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/** This is used to handle the input of a configuration to upload into the Gateway. */
public class FileHandler {
	/**
	 * This is used when the file type is a configuration file.
	 */
	static final char CONFIGURATION = '3';
	/**
	 * This is used when the file type is an application file.
	 */
	static final char APPLICATION = '4';
	/**
	 * This is used when the file type is a debug information file.
	 */
	static final char INFORMATION = '5';
	/**
	 * This is the file that is currently being handled.
	 */
	private File file;

	/**
	 * This is the currently selected file type for the Open operation.
	 */
	private char fileType = APPLICATION;

	/**
	 * This is the bytes extracted from the file.
	 */
	private byte[] fileData;

	/**
	 * This chooser is shared by every dialog and is replaced on each open or load, carrying over
	 * only the last directory visited.
	 */
	JFileChooser fileChooser = new JFileChooser();

	/**
	 * This is used to open a file to upload.
	 * 
	 * @param parent
	 *            the parent frame
	 * @return 0 if successfully opened, 1 if bad file type, 2 if canceled it,
	 *         otherwise 3
	 */
	public int OpenFile(JFrame parent) {
		int result;
		FileNameExtensionFilter IMSfilter = null;

		JFileChooser fc = new JFileChooser();
		// A fresh chooser drops filters and selections from earlier dialogs while the user stays
		// in the same folder.
		fc.setCurrentDirectory(fileChooser.getCurrentDirectory());

		fileChooser = fc;
		// Only CONFIGURATION and APPLICATION can be opened; INFORMATION or any other type returns
		// 3 before any dialog is shown.
		if (fileType == CONFIGURATION)
			IMSfilter = new FileNameExtensionFilter("InterMotive Configuration (.ims)", "ims", "hex", "imc");
		else if (fileType == APPLICATION)
			IMSfilter = new FileNameExtensionFilter("Application (.hex)", "hex");
		else
			return 3;

		fileChooser.setFileFilter(IMSfilter);
		result = fileChooser.showOpenDialog(parent);
		if (result == JFileChooser.APPROVE_OPTION) {
			file = fileChooser.getSelectedFile();
			// A name ending in ".hex" switches the handler to APPLICATION whatever type was set,
			// so the configuration filter's "hex" choice is accepted as an application, and the
			// new type stays in force for later calls.
			if (file.getName().toLowerCase().endsWith(".hex"))
				fileType = APPLICATION;
			// The name must match the current type, so an .ims or .imc file chosen in APPLICATION
			// mode returns 1 and leaves file pointing at the rejected selection.
			if ((checkNameConfig(file) && fileType == CONFIGURATION)
					|| (checkNameApp(file) && fileType == APPLICATION)) {
				try {
					fileData = convertFileIntoByte(file);
				} catch (Exception e) {
					System.out.println("FileHandler::OpenFile");
					return 3;
				}
			} else
				return 1;
		} else if (result == JFileChooser.CANCEL_OPTION)
			return 2;
		else
			return 3;

		return 0;
	}

	/**
	 * This is used to load a file into memory.
	 * 
	 * @return the bytes extracted from that file
	 */
	public byte[] loadFile() {
		int returnVal;
		// The caller can tell outcomes apart: null means error or bad name, three 0xA5 bytes mean
		// cancelled, and anything else is the file contents.
		byte[] data = new byte[3];
		data[0] = 0;
		data[1] = 0;
		data[2] = 0;
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(fileChooser.getCurrentDirectory());

		fileChooser = fc;
		FileNameExtensionFilter filter = new FileNameExtensionFilter("InterMotive Configuration (.ims)", "ims");
		fileChooser.setFileFilter(filter);
		// This prefills the name field with the pattern so the dialog opens showing the expected
		// extension.
		fileChooser.setSelectedFile(new File("*.ims"));
		returnVal = fileChooser.showOpenDialog(null);
		switch (returnVal) {
		case JFileChooser.APPROVE_OPTION:
			File file = fileChooser.getSelectedFile();
			if (file == null) {
				data = null;
				break;
			}
			if (checkNameConfig(file)) {
				try {
					data = convertFileIntoByte(file);
				} catch (Exception e) {
					data = null;
				}
			} else
				data = null;
			break;
		case JFileChooser.CANCEL_OPTION:
			// marker bytes telling the caller the dialog was cancelled
			data[0] = (byte) 0xA5;
			data[1] = (byte) 0xA5;
			data[2] = (byte) 0xA5;
			break;
		case JFileChooser.ERROR_OPTION:
			data = null;
			break;
		} // end SWITCH

		return data;
	}

	/**
	 * This is used to save the specific file to a specific destination.
	 * 
	 * @param data
	 *            the bytes to save in a file
	 * @param filename
	 *            the filename in the file container
	 * @return non-zero if successful, zero if failure
	 */
	public int saveFile(byte[] data, String filename) {
		File file = showSave(filename, "ims");
		if (file == null) {
			System.out.println("File Failed to save: " + filename + ".ims");
			return 0;
		} // end IF
		else {
			try {
				return convertBytesIntoFile(data, file.getAbsolutePath());
			} catch (Exception e) {
				return 0;
			} // end TRY/CATCH
		} // end IF/ELSE
	}

	/**
	 * This is used to save the compressed configuration into a file.
	 * 
	 * @param data
	 *            the compressed configuration
	 * @param filename
	 *            the filename in the container
	 * @return non-zero if successful; zero if failure
	 */
	public int saveFileL(byte[] data, String filename) {
		File file = showSave(filename, "imc");
		if (file == null) {
			System.out.println("File Failed to save: " + filename + ".imc");
			return 0;
		} // end IF
		else {
			try {
				return convertBytesIntoFile(data, file.getAbsolutePath());
			} catch (Exception e) {
				return 0;
			} // end TRY/CATCH
		} // end IF/ELSE
	}

	/**
	 * This saves the summary of the configuration into a HTML file saved by the
	 * user.
	 * 
	 * @param HTMLbody
	 *            the HTML text to write
	 * @param fileName
	 *            the title of the file saved by the user
	 */
	public void saveHTMLFile(String HTMLbody, String fileName) {
		File fileToSave = showSave(fileName, "HTML");
		if (fileToSave == null)
			return; // stop the output if cancelled
		Desktop desktop = null;
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
		}

		try (BufferedWriter out = new BufferedWriter(new FileWriter(fileToSave))) {
			out.write(HTMLbody);
			out.close();

			JOptionPane pane = new JOptionPane("Configuration summary successfully saved!",
					JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new Object[] { "Okay",
							"Open File" }, JOptionPane.YES_OPTION);
			JDialog dialog = pane.createDialog(null, "Successfully Saved");
			dialog.setVisible(true);
			// getValue is the chosen button label, or null if the dialog was closed, which
			// String.valueOf turns into "null" so the comparison below stays false.
			String selectedValue = String.valueOf(pane.getValue());

			System.out.print(desktop);
			// desktop is null when the platform has no Desktop support, and then the file is not
			// opened.
			if (selectedValue.equals("Open File") && desktop != null) {
				desktop.browse(fileToSave.toURI());
			}
		} catch (IOException i) {
			i.printStackTrace();
			return;
		}
	}

	/**
	 * This is used to show a save dialog to the user select a location and
	 * filename.
	 * 
	 * @param name
	 *            the filename in the container prepopulated to be saved
	 * @param type
	 *            the file extension of this file
	 * @return the file chosen by the user (null if failure or cancelled)
	 */
	private File showSave(String name, String type) {
		int returnVal;
		FileNameExtensionFilter filter = null;
		File file = null;
		String filename = "";

		filter = new FileNameExtensionFilter("InterMotive Configuration (." + type + ")", type);

		fileChooser.setFileFilter(filter);
		// drop NUL characters from the prepopulated name
		for (int i = 0; i < name.length(); i++)
			if (name.charAt(i) != 0)
				filename = filename + name.charAt(i);
		fileChooser.setSelectedFile(new File(filename));

		// The dialog repeats until a path is settled; declining an overwrite shows it again, while
		// an error or cancel returns null.
		while (true) {
			returnVal = fileChooser.showSaveDialog(null);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				file = fileChooser.getSelectedFile();
				if (file == null) {
					JOptionPane.showMessageDialog(null, "Error saving file. Please try again.", "Error",
							JOptionPane.INFORMATION_MESSAGE);
					break;
				} // end IF
				else {
					if (file.exists()) {
						returnVal = JOptionPane.showConfirmDialog(null, "Do you want to overwrite this file?",
								"Warning", JOptionPane.YES_NO_OPTION);
						if (returnVal == JOptionPane.YES_OPTION)
							break;
					} // end IF
					else if (!checkNameConfig(file) && !file.getName().toUpperCase().endsWith("." + type.toUpperCase())) {
						file = new File(file.getAbsolutePath() + "." + type);
						if (!file.exists()) {
							try {
								// An empty file is created so the path exists before the caller
								// writes to it; failure returns null.
								file.createNewFile();
							} catch (IOException e) {
								file = null;
								break;
							} // end TRY/CATCH
							break;
						} // end IF
						else {
							returnVal = JOptionPane.showConfirmDialog(null, "Do you want to overwrite this file?",
									"Warning", JOptionPane.YES_NO_OPTION);
							if (returnVal == JOptionPane.YES_OPTION) {
								break;
							} // end IF
						} // end IF/ELSE
					} // end IF/ELSE
					else
						break;
				} // end IF/ELSE
			} // end IF
			else {
				file = null;
				break;
			} // end IF/ELSE
		} // end while
		return file;
	}

	/**
	 * This is used to open a file that not already in the file container.
	 * 
	 * @return the file to open, or null if failure
	 */
	private File showOpen() {
		FileNameExtensionFilter filter = new FileNameExtensionFilter("InterMotive Configuration (.ims)", "ims");
		int returnVal;
		File file = null;

		fileChooser.setFileFilter(filter);

		returnVal = fileChooser.showOpenDialog(null);
		switch (returnVal) {
		case JFileChooser.APPROVE_OPTION:
			file = fileChooser.getSelectedFile();
			// A name that is not .ims or .imc gives null with an error message; cancel and error
			// also give null.
			if (checkNameConfig(file))
				break;
			else
				file = null;
			JOptionPane.showMessageDialog(null, "Bad file type.  Select a configuration file.", "Error",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		case JFileChooser.CANCEL_OPTION:
		case JFileChooser.ERROR_OPTION:
			System.err.println("File Open ERROR");

			break;
		} // end SWITCH

		return file;
	}

	/**
	 * Converts a file into a byte array.
	 * 
	 * @param file
	 *            the file to check
	 * @return the file represented in byte
	 * @throws IOException
	 *             if failure to read the file
	 */
	private static byte[] convertFileIntoByte(File file) throws IOException {
		try (InputStream is = new FileInputStream(file)) {

			// The whole file is read into memory at once, so its length must fit in an int array.
			long length = file.length();

			// file too large for buffer array - with this method used
			if (length > Integer.MAX_VALUE) {
				System.out.println("FILE TOO LARGE");
			} // end IF

			byte[] bytes = new byte[(int) length];

			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so it loops until the buffer is full or read
			// returns -1 at end of stream.
			while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			} // end WHILE

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName());
			} // end IF

			for (int i = 0; i < bytes.length; i++)
				bytes[i] &= 255;

			return bytes;
		} // end TRY
	}

	/**
	 * This is used to write the bytes into the file the user chose.
	 * 
	 * @param data
	 *            the bytes to write
	 * @param fileName
	 *            the path and filename to place the configuration
	 * @return non-zero if the write is successful; zero otherwise
	 */
	private static int convertBytesIntoFile(byte[] data, String fileName) {
		try (DataOutputStream output = new DataOutputStream(new FileOutputStream(fileName))) {

			for (int i = 0; i < data.length; i++) {
				// writeByte writes only the low eight bits, so each array byte is written
				// unchanged.
				output.writeByte(data[i] & 0xff);
			} // end FOR
		} // end TRY
		catch (Exception e) {
			// Errors are shown to the user here and reported as 0, so callers see a return value,
			// not an exception.
			JOptionPane.showMessageDialog(null, "Error Saving File: " + e, "Error", JOptionPane.INFORMATION_MESSAGE);
			return 0;
		} // end TRY/CATCH
		return 1;
	}

	public void setFileType(char type) {
		fileType = type;
	}

	/**
	 * This is used to return the type of file the user desire to handle.
	 * 
	 * @return the file type
	 */
	public char getFileType() {
		return fileType;
	}

	/**
	 * This is used to retrieve the filename of the file in open.
	 * 
	 * @return the filename of the file in use
	 */
	public String getFileName() {
		// file stays null until OpenFile approves a selection, so calling this first throws
		// NullPointerException.
		return file.getName();
	}

	/**
	 * This is used to retrieve the file for the user.
	 * 
	 * @return the file in use
	 */
	public File getFile() {
		return file;
	}

	/**
	 * This is used to retrieve the information in the file in open.
	 * 
	 * @return the bytes contained in the file
	 */
	public byte[] getData() {
		// This holds data only after a successful OpenFile, and keeps the previous contents when a
		// later open fails.
		return fileData;
	}

	/**
	 * This is used to check the configuration file naming convention.
	 * 
	 * @param file
	 *            the file to check
	 * @return true if the file's name is same as the naming convention
	 */
	private boolean checkNameConfig(File file) {
		boolean valid = false;
		// Uppercase the filename in case it is upper and lower case to make a
		// single basic test
		if (file.getName().toUpperCase().endsWith(".IMS") || file.getName().toUpperCase().endsWith(".IMC")) {
			valid = true;
		} // end IF
		return valid;
	}

	/**
	 * This is used to check the application file naming convention.
	 * 
	 * @param file
	 *            the file to check
	 * @return true if the file's name is same as the naming convention; false
	 *         otherwise
	 */
	private boolean checkNameApp(File file) {
		boolean valid = false;
		// Every upper and lower case spelling of ".hex" is listed, which makes the test
		// case-insensitive.
		if (file.getName().endsWith(".hex") || file.getName().endsWith(".Hex") || file.getName().endsWith(".hEx")
				|| file.getName().endsWith(".heX") || file.getName().endsWith(".HEx") || file.getName().endsWith(".HeX")
				|| file.getName().endsWith(".hEX") || file.getName().endsWith(".HEX")) {
			valid = true;
		} // end IF

		return valid;
	}

}
