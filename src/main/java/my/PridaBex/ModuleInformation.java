package my.PridaBex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MaskFormatter;
import javax.swing.text.PlainDocument;

public class ModuleInformation {
	private FileHandler fileHandler = new FileHandler();
    // array positions
    static final int CFG_NAME_INDEX = 10;
    static final int CFG_PRODNUM_INDEX = 4;
    static final int CHKSM_INDEX = 6;
    static final int CFG_LENGTH_INDEX = 8;
    static final int PRODUCT_INDEX = 4;
    // Config name
    String cfgName = "";
    
    /**
     * Retrieves information read from the module and allows the user to save the config
     * to their computer depending on the type of module they are reading from. Either a PRPC 
     * or PRCAN
     * 
     * @param bootVer = Bootloader version
     * @param appVer = Application version
     * @param prod = Product ID
     * @param hwID = Hardware ID
     * @param config = Configuration
     * @param devType = Type of device selected
     * @return JOptionPane  integer value
     */
    public int displayInfoL(String bootVer, String appVer, String prod, int hwID,
			   byte[] config, int devType) {
    	
    	int value = JOptionPane.NO_OPTION;
		String msg = "<html><table>" +
				     "<tr><td><b>Bootloader:</b></td><td align='right'>v" + bootVer + "</td></tr>" +
				     "<tr><td><b>Application:</b></td><td align='right'>v" + appVer + "</td></tr>" +
				     "<tr><td><b>Hardware ID:</b></td><td align='right'>" + Integer.toString(hwID) + "</td></tr>" +
				     "<tr><td><b>Product:</b></td><td align='right'>" + prod + "</td></tr>";
		
		// Only device types above 6 show the configuration rows. Lower types list just the
		// version, hardware and product.
		if(devType > 6){
			
			// The save prompt appears only for a non-standard block whose trailing checksum
			// matches. Otherwise the same rows are shown in a plain message.
			if(!isStandardConfig(config) && (checkFileL(config))){
				msg = msg + "<tr><td><b>Configuration:</b></td><td align='right'>" + getConfigNameL(config, prod) + "</td></tr>";
				msg = msg + "<tr><td><b>Checksum:</b></td><td align='right'>0x" + String.format("%04X", calculateChecksumL(config)) + "</td></tr>";
				msg = msg + "</table></html>";
				
					value = JOptionPane.showConfirmDialog(null,
					"\n" + msg + "\n\n  Save Configuration Data?",
					"Module Information", JOptionPane.YES_NO_OPTION);
			} else{
				msg = msg + "<tr><td><b>Configuration:</b></td><td align='right'>" + getConfigNameL(config, prod) + "</td></tr>";
				msg = msg + "<tr><td><b>Checksum:</b></td><td align='right'>0x" + String.format("%04X", calculateChecksumL(config)) + "</td></tr>";
				msg = msg + "</table></html>";
			
				JOptionPane.showMessageDialog(null, "\n" + msg,
						"Module Information", JOptionPane.INFORMATION_MESSAGE);
			}
			
		} else {
			msg = msg + "</table></html>";
			JOptionPane.showMessageDialog(null, "\n" + msg,
					"Module Information", JOptionPane.INFORMATION_MESSAGE);
		}
		
		// Returns YES_OPTION only when the user answers "Yes" to the save prompt; a plain
		// message returns NO_OPTION.
		return value;
    }
    
    /**
     * Retrieves information read from the module and allows the user to save the config
     * to their computer depending on the type of module they are reading from. Either a PRPC 
     * or PRCAN
     * 
     * @param bootVer = Bootloader version
     * @param appVer = Application version
     * @param prod = Product ID
     * @param hwID = Hardware ID
     * @param prodNum = Product ID number
     * @param featSet = feature set
     * @param featEnable = enable feature set
     * @param config = Configuration
     * @param cfgEnable = Enable configuration option
     * 
     * @return JOptionPane  integer value
     */
	public int displayInfo(String bootVer, String appVer, String prod, int hwID, int prodNum, int featSet, boolean featEnable,
			   byte[] config, int cfgEnable) {
		int value = JOptionPane.NO_OPTION;
		
		String msg = "<html><table>" +
				     "<tr><td><b>Bootloader:</b></td><td align='right'>v" + bootVer + "</td></tr>" +
				     "<tr><td><b>Application:</b></td><td align='right'>v" + appVer + "</td></tr>" +
				     "<tr><td><b>Hardware ID:</b></td><td align='right'>" + Integer.toString(hwID) + "</td></tr>" +
				     "<tr><td><b>Product:</b></td><td align='right'>" + prod + "</td></tr>" +
		    		 "<tr><td><b>Product Number:</b></td><td align='right'>0x" + String.format("%04X",prodNum) + "</td></tr>";
		
		if(featEnable)
    		msg = msg + "<tr><td><b>Feature Set:</b></td><td align='right'>0x" + String.format("%04X",featSet) + "</td></tr>";
		
		// Any nonzero cfgEnable shows the configuration rows and asks to save.
		if(cfgEnable != 0){
			msg += "<tr><td><b>Configuration:</b></td><td align='right'>" + formatConfigName(config) + "</td></tr>";
	    	msg += "<tr><td><b>Checksum:</b></td><td align='right'>0x" + String.format("%04X",calculateChecksum(config)) + "</td></tr>";
	    	msg += "</table></html>";
	        value = JOptionPane.showConfirmDialog(null, "\n" + msg + "\n\n  Save Configuration Data?",
			"Module Information", JOptionPane.YES_NO_OPTION);	
		}
		else{
			msg += "</table></html>";
			JOptionPane.showMessageDialog(null, "\n" + msg,
					"Module Information", JOptionPane.INFORMATION_MESSAGE);
		}
		
		return value;
	}
	
	/**
	 * Set the configuration for the module
	 * @param position - of the configuration
	 * @param config - byte array of configuration
	 */
	void setConfig(int position, byte[] config){
		String nameString = "";
		
		// Each byte is appended as one character, so getConfig gives the same 16 bytes back.
		// Reading 16 bytes needs position + 15 to lie within config.
		for(int i = 0; i < 16; i++)
			nameString += (char) (config[position + i] & 0xFF);
		
		cfgName = nameString;
	}
	
	/**
	 * Retrieves the configuration of the module
	 * @return bytes - byte array of configuration
	 */
	byte[] getConfig(){
		byte[] bytes = new byte[16];

		int i = 0;
		String name = cfgName;
		
		// cfgName must have at least 16 characters, or charAt throws. Characters above 0xFF are
		// truncated to their low byte.
		while(i < 16){
			if(name.charAt(i) == '\0')
				bytes[i] = (byte) 0;
			else
				bytes[i] = (byte) name.charAt(i);
			i++;
		}

		return bytes;
    }

	/**
	 * Displays the summary, help menu for PRPC. 
	 */
	public void showHelp(){
		String msg = "";
		String helpMsg = helpSummary();
		JEditorPane pane = new JEditorPane("text/html", msg);
        JScrollPane scrollPane = new JScrollPane(pane); 
        scrollPane.setPreferredSize(new Dimension(400,375));
        pane.setEditable(false); 
        pane.setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setText(helpMsg);
        pane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // The fixed tall height makes the scroll pane scroll the whole help text instead of
        // wrapping it to the viewport.
        pane.setPreferredSize(new Dimension(425, 1400));
        
        JOptionPane optionPane = new JOptionPane(scrollPane,JOptionPane.INFORMATION_MESSAGE,
        		JOptionPane.DEFAULT_OPTION, null, null, 0);
        
        JDialog dialog = optionPane.createDialog(null, "Help");
        dialog.setResizable(true);
        dialog.setVisible(true);
	}
    
	/**
	 * Displays the summary, help menu for PRPC. It does NOT include the summary for the PRCAN. 
	 * @return result - summary of the help menu for PRPC
	 */
	String helpSummary(){
		String result =
				"<html>\n" +
						"\t<head>\n" +
						"\t\t<title></title>\n" +
						"\t</head>\n" +
						"\t<body>\n" +
						"\t\t<p>\n" +
						"\t\t\t<strong>Creating, Saving, and Printing Configurations with PRPC Programming Utility:</strong></p>\n" +
						"\t\t<p>\n" +
						"\t\t\tTo view a video on tips for configuring the module, go to www.modulevendor.example</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t1.&nbsp;&nbsp;&nbsp;&nbsp;Under the &ldquo;vehicle&rdquo; tab select the model year, model, and engine size of the vehicle the PRPC will be installed in.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t2.&nbsp;&nbsp;&nbsp;&nbsp;Click the &ldquo;Start&rdquo; button.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t3.&nbsp;&nbsp;&nbsp;&nbsp;This will open tabbed pages to configure the Inputs, LCOs, and the Relays.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t4.&nbsp;&nbsp;&nbsp;&nbsp;Configure each as desired. Press the Enter button after each entry.</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\t<strong>Note: -</strong>CTO can only be programmed on LCO5.</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\t-2.2 Hz per MPH can only be programmed on LCO6.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t5.&nbsp;&nbsp;&nbsp;&nbsp;Select &ldquo;Save Configuration&rdquo; under the &ldquo;File&rdquo; tab.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t6.&nbsp;&nbsp;&nbsp;&nbsp;Enter a configuration name and click &ldquo;OK&rdquo;.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t7. &nbsp; &nbsp;If you wish to print, select Print Configuration.</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\ta. &nbsp;Enter Company Name, phone number, and notes and press &lsquo;Enter&rsquo;.</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\tb. &nbsp;Place the printed configuration summary in the vehicle&rsquo;s glove box.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t7.&nbsp;&nbsp;&nbsp;&nbsp;Review the configuration summary and click &ldquo;Save Configuration&rdquo;.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t8.&nbsp;&nbsp;&nbsp;&nbsp;Enter a filename and choose a location that will be easy to locate.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t9. &nbsp; &nbsp;To print a saved configuration:</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\ta. &nbsp;Select &quot;Print Saved Configuration&quot; under the &quot;File&quot; tab.</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\tb. &nbsp;Locate the file you wish to print.</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\tc. &nbsp;Repeat steps 7 a and b.&nbsp;</p>\n" +
						"\t\t<p style=\"margin-left: 40px;\">\n" +
						"\t\t\t&nbsp;</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t<strong>Loading a PRPC Configuration File:</strong></p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t1.&nbsp;&nbsp;&nbsp;&nbsp;Under the &ldquo;Download&rdquo; tab on the PRPC Programming Utility, choose the COM Port the USB cable is connected to.</p>\n" +
						"\t\t<p>\n" +
						"\t\t\t<strong>Note</strong>: This can be determined on Windows XP by right-clicking on &lsquo;My Computer&rsquo; and selecting &lsquo;Properties.&rsquo; From this window select the &lsquo;Hardware&rsquo; tab and click on &lsquo;Device Manager.&rsquo; In the Device Manager window, expand the &lsquo;Ports&rsquo; menu and the download cable will display as &lsquo;USB Serial Port&rsquo;.</p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t2.&nbsp;&nbsp;&nbsp;&nbsp;Click the &lsquo;Open File&rsquo; button.</p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t3.&nbsp;&nbsp;&nbsp;&nbsp;Open the PRPC*.ims&nbsp;or configuration file to load on the PRPC module. (This file must already be loaded on the computer).</p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t4.&nbsp;&nbsp;&nbsp;&nbsp;Click the load button on the computer screen. &ldquo;Waiting&rdquo; will come up next to the progress bar. This means the program is waiting for power to be applied.</p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t5.&nbsp;&nbsp;&nbsp;&nbsp;Plug in the 6 pin connector of the power adapter into the PRPC module. The progress bar on the computer screen will display status as the configuration loads and takes approximately 2 seconds or less. Configuration is loaded once the screen says &ldquo;DONE&rdquo; and programming is complete.</p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t6.&nbsp;&nbsp;&nbsp;&nbsp;To verify that the correct data was loaded to the module, disconnect the 6 pin connector from the module and press the &lsquo;Get&rdquo; button on the screen. Plug in the 6 pin connector and the information will be displayed.</p>\n" +
						"\t\t<p style=\"margin-left:40.5pt;\">\n" +
						"\t\t\t7.&nbsp;&nbsp;&nbsp;&nbsp;To program another module with the same configuration file, start with step 4.</p></body>\n" +
						"</html>";
		return result;
	}
	
	
	/**
	 * Retrieves information filled in by the user in regards to the info included in a PRPC summary.
	 * @return info - enterred information for the summary
	 */
	public String getInfo(){
		MaskFormatter formatter = null;
		String info = null;
		JFormattedTextField phoneNum;
		JFormattedTextField company;
		JTextArea notes;
		JPanel parent = new JPanel();
		JPanel leftLabels = new JPanel();
		JPanel fields = new JPanel();
		JLabel phoneNumLabel;
		JLabel companyNameLabel;
		JLabel notesLabel;
		
		//Parent
		parent.setPreferredSize(new Dimension(300, 150));
		parent.setMaximumSize(new Dimension(300, 150));
		parent.setMinimumSize(new Dimension(300, 150));
		parent.setLayout(new GridLayout(1, 2));
		
		//Left: Labels for left side (Company Name, Phone Number, Notes)
		leftLabels.setLayout(new BoxLayout(leftLabels, BoxLayout.PAGE_AXIS));
		leftLabels.setPreferredSize(new Dimension(75, 150));
		parent.setBackground(Color.blue);
		
		//Right: Fields. (Input boxes, text areas.)
		fields.setLayout(new BoxLayout(fields, BoxLayout.PAGE_AXIS));
		fields.setPreferredSize(new Dimension(275, 150));
		
		//Company Name
	    try { formatter = new MaskFormatter("****************************"); } catch (ParseException exc) { }
    	company = new JFormattedTextField(formatter);
    	company.setFont(new Font("Courier New", Font.PLAIN, 11));
    	company.setPreferredSize(new Dimension(275, 20));
    	company.setMaximumSize(new Dimension(275, 20));
    	company.setMinimumSize(new Dimension(275, 20));
    	company.setAlignmentX(Component.LEFT_ALIGNMENT);
		
	    //Phone Number
    	try { formatter = new MaskFormatter("###-###-####"); } catch (ParseException exc) { }
    	phoneNum = new JFormattedTextField(formatter);
    	phoneNum.setFont(new Font("Courier New", Font.PLAIN, 11));
    	phoneNum.setPreferredSize(new Dimension(100, 20));
    	phoneNum.setMaximumSize(new Dimension(100, 20));
    	phoneNum.setMinimumSize(new Dimension(100, 20));
    	phoneNum.setAlignmentX(Component.LEFT_ALIGNMENT);
    	
    	//Notes
    	notes = new JTextArea();
    	notes.setFont(new Font("Courier New", Font.PLAIN, 11));
    	// Limit notes to 120 characters, 5 lines of 28 columns, as enforced by
    	// JTextFieldLimit.insertString.
    	notes.setDocument(new JTextFieldLimit(120, 5, 28));
    	notes.setLineWrap(true);
    	notes.setWrapStyleWord(true);
    	notes.setPreferredSize(new Dimension(275, 100));
    	notes.setMaximumSize(new Dimension(275, 100));
    	notes.setMinimumSize(new Dimension(275, 100));
    	notes.setAlignmentX(Component.LEFT_ALIGNMENT);
    	notes.setAlignmentY(Component.TOP_ALIGNMENT);
    	
    	//Company Name
    	companyNameLabel = new JLabel("Company Name:");
    	companyNameLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
    	companyNameLabel.setPreferredSize(new Dimension(100, 20));
    	companyNameLabel.setMaximumSize(new Dimension(100, 20));
    	companyNameLabel.setMinimumSize(new Dimension(100, 20));
    	companyNameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    	
    	//Phone Number
    	phoneNumLabel = new JLabel("Phone Number:");
    	phoneNumLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
    	phoneNumLabel.setPreferredSize(new Dimension(100, 20));
    	phoneNumLabel.setMaximumSize(new Dimension(100, 20));
    	phoneNumLabel.setMinimumSize(new Dimension(100, 20));
    	phoneNumLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    	
    	//Notes
    	notesLabel = new JLabel("Notes:");
    	notesLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
    	notesLabel.setPreferredSize(new Dimension(70, 20));
    	notesLabel.setMaximumSize(new Dimension(70, 20));
    	notesLabel.setMinimumSize(new Dimension(70, 20));
    	notesLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    	notesLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    	
    	//Add everything
    	leftLabels.add(companyNameLabel);
    	fields.add(company);
    	leftLabels.add(phoneNumLabel);
    	fields.add(phoneNum);
    	leftLabels.add(notesLabel);
    	fields.add(notes);
    	parent.add(leftLabels);
    	parent.add(fields);
    	
    	int result = JOptionPane.showConfirmDialog(null, parent, "Enter Configuration Information", JOptionPane.OK_CANCEL_OPTION);
    	
    	// Returns null when the dialog is cancelled or closed.
    	if(result == JOptionPane.OK_OPTION){
    		// The closing </html> is appended before parseNotes runs, so it counts toward line
    		// width and can be split across lines.
    		info = "<html>Company Name: " + company.getText() + "<br>Phone Number: " + phoneNum.getText() + "<br>Notes: " + 
    					parseNotes(notes.getText() + "</html>", 40);
    	}
    	
    	return info;
	}
	
	/**
	 * parses the notes area of PRPC to create summary page
	 * @param text the notes text to break into lines
	 * @param count is the character count
	 * @return text - Correct text to display in printed summary
	 */
	private String parseNotes(String text, int count){
		String lineBreak = "\n";
		
		//Remove tabs and spaces first
		while(text.length() > 0 && (text.charAt(0) == '\t' || text.charAt(0) == ' '))
			text = text.substring(1);
		
		//Base Case: One line remains
		if(text.length() < count)
			return text;
		else if(text.substring(0, count).contains(lineBreak))
			return text.substring(0, text.indexOf(lineBreak)).trim() + lineBreak +  parseNotes(text.substring(text.indexOf(lineBreak) + 1), count);
		else {
			// Prefer the last space or tab at or before count, then a hyphen if one lies later.
			// The hyphen stays on the next line because the cut is made before it.
			int i = Math.max(text.lastIndexOf(" ", count), text.lastIndexOf("\t", count)),
					j = Math.max(i, text.lastIndexOf("-", count));
			
			//No usable break point: cut at the full width
			if(j <= 0)
				j = count;
			
			return text.substring(0, j).trim() + lineBreak + parseNotes(text.substring(j), count);
		}
	}
	
	/**
	 * Retrieves the name of the file to be saved as by the user.
	 * @return name - name provided by user
	 */
	public String getName(){
		String name;
		int len;
		JLabel lbl;
	
		while(true){
			lbl = new JLabel("Enter a configuration name. Max 16 characters.");
			lbl.setFont(new Font("Tahoma", Font.PLAIN, 12));
			name = JOptionPane.showInputDialog(null, lbl, "Configuration Name?",
					JOptionPane.INFORMATION_MESSAGE);
			
			// A null name means the user cancelled. It is returned at once and the padding is
			// skipped.
			if(name == null)
				return name;
			else if((len = name.length()) > 16)	//Ensure that name is <= 16
				JOptionPane.showMessageDialog(null, 
						"Bad Config Name. Max length 16 characters.", 
						"Error",
						JOptionPane.INFORMATION_MESSAGE);
			else
				break;
		}
		
		//Pad it with null characters to 16 chars and return
		if(len < 16)
			for(int i = len, j = 16; i < j; i++)
				name += (char)0x0;
		
		return name;
	}
	
    /**
     * Calculates configuration checksum.
     * @param data = byte array of data from module config
     * @return result - Checksum in decimal form
     */
    static private int calculateChecksum(byte[] data) {
        /*
         * There is a 16-bit checksum located at byte 0x06 (MSB), 0x07
         * (LSB). The length of the checksum calculation is determined from
         * the two bytes starting at 0x08 (MSB), 0x09 (LSB).
         */

        int result = 0;

        // get length of config region from bytes 8-9
        int len = 0;
        // Assemble the big-endian length from bytes 8 (MSB) and 9 (LSB). Masking with 0xFF stops
        // sign extension of negative bytes, so 0x01, 0x20 gives 288.
        len |= data[CFG_LENGTH_INDEX] & 0xFF;
        len <<= 8;
        len |= data[CFG_LENGTH_INDEX + 1] & 0xFF;

        // The length comes from the data itself. A stored length larger than data.length is cut
        // to data.length, and a length of 0 gives a checksum of 0.
        for (int i = 0; i < len && i < data.length; i++) {
			// Skip the two stored checksum bytes, so a checksum written into bytes 6-7 does not
			// change the value computed over the block.
			if (i == CHKSM_INDEX || i == CHKSM_INDEX + 1) {
			} else {
				// Rotate the 16-bit sum right by one bit before adding the next byte, so byte
				// order matters. Example: 0x0003 becomes 0x8001, and adding byte 0x10 gives
				// 0x8011.
				result = (result >> 1) + ((result & 0x01) << 15);
				result += data[i] & 0xFF;
				// Keep the sum within 16 bits so it can be compared with the two stored checksum
				// bytes.
				result &= 0xFFFF;
			}
		}

        return result;
    }

    /**
     * Check validity of config data by checksum calculation.
     * @param data - configuration bytes
     *
     * @return True if config is ok. False otherwise.
     */
    static public boolean checkFile(byte[] data) {
        boolean result = true;
        // Arrays shorter than 34 bytes are rejected before indexing. The name read at
        // CFG_NAME_INDEX, bytes 10 through 25, fits inside this minimum.
        if (data == null || data.length < 34) {
            result = false;
        } else {
            int checksum = 0;
            checksum |= data[CHKSM_INDEX] & 0xFF;
            checksum <<= 8;
            checksum |= data[CHKSM_INDEX + 1] & 0xFF;

            System.out.println(Integer.toHexString(checksum) + "  "
                    + Integer.toHexString(calculateChecksum(data)));

            // The checksum is computed again here rather than reusing the printed value. Both
            // calls give the same result.
            if (checksum != calculateChecksum(data)) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Check validity of config data by checksum calculation.
     * @param data - configuration data
     * @return True if config is ok. False otherwise.
     */
    static public boolean checkFileL(byte[] data) {
    	boolean result = false;
    	int checksum;

    	// Null or arrays shorter than 2 bytes are rejected, because they have no room for a
    	// checksum.
    	if (data != null && data.length >= 2) {
    		checksum = 0;
    		// The stored checksum is the last two bytes, MSB first. For example, bytes 0x12, 0x34
    		// give 0x1234.
    		checksum |= data[data.length - 2] & 0xFF;
    		checksum <<= 8;
    		checksum |= data[data.length - 1] & 0xFF;

    		System.out.println(Integer.toHexString(checksum) + "  " + Integer.toHexString(calculateChecksumL(data)));
	    	if (checksum == calculateChecksumL(data))
	    		result = true;
    	}

    	return result;
    }
    
    /**
     * Calculates configuration checksum.
     * @param data - Config bytes
     * @return Return calculated Checksum value
     */
    static private int calculateChecksumL(byte[] data) {
        /*
         * There is a 16-bit checksum located at byte (NumBytes - 2) (MSB), the other at (NumBytes - 1) (LSB) The
         * length of the checksum calculation is based on the size of the configuration data block for the particular
         * product.
         */
        int result = 0;

        // Same rotate-and-add sum as calculateChecksum, but over every byte except the trailing
        // two, which hold the stored checksum.
        for (int i = 0; i < data.length - 2; i++) {
            result = (result >> 1) + ((result & 0x01) << 15);
            result += data[i] & 0xFF;
            result &= 0xFFFF;
        }

        return result;
    }
    
    /**
     * Takes the configuration and is interpreted as a PRPC module. 
     * @return attemptName - This is the interpreted version of the name
     */
    public String formatConfigName(byte[] config){
    	String attemptName = "";
    	
    	if(checkFile(config)){
    		for(int i = 0; i < 16; i++)
    			attemptName += Character.toString((char) config[CFG_NAME_INDEX + i]);
    	} else
    		attemptName = "Unknown(Checksum)";
    	
    	return attemptName;
    }
    
    /**
     * If the configuration is a modeless canbus interface, this will put it in the desired
     * format
     * @param config - byte array of the configuration. 
     * @param prod - Product ID of unit
     * @return name - formatted configuration name
     */
    public String getConfigNameL(byte[] config, String prod){
    	String name = "";
    	
		// Modeless products keep the name 6 bytes from the end of the block. Other products keep
		// it at 0x9e, with a mode byte at 0x9a.
		if(prod.equals("CAM805") || prod.equals("CAM806") || prod.equals("UIM805"))//Modeless
    		name = formatConfigNameL(config, config.length - 6);
    	else {
    		name = formatConfigNameL(config, 0x9e);
    		name += getModeDescription(config[0x9a]);
    	}
		
		return name;
    }
    
    /**
     * Sets up the actual configuration name.
     * @param config - config of module
     * @param pos - position the name is starting at it the array
     * @return name - returns formatted configuration name
     */
    public String formatConfigNameL(byte[] config, int pos){
    	
    	char letter;
    	String attemptName = "";
    	
    	// The standard test comes before the checksum test, so a blank or erased block reports
    	// "Standard" whatever its trailing bytes hold.
    	if(isStandardConfig(config))
    		return "Standard";
    	
    	if(!checkFileL(config))
    		return "Unknown(Checksum)";
    	
		if(Character.isLetter((letter = (char) config[pos])))
			attemptName += letter;
		
		// Both the second and third characters must be letters. The first character is optional,
		// so a name can start with two or three letters.
		if(Character.isLetter((char) config[pos + 1]) && Character.isLetter((char) config[pos + 2])){
			attemptName += (letter = (char) config[pos + 1]);
			attemptName += (letter = (char) config[pos + 2]);
			
			byte number;
			
			// The number byte is read unsigned: one above 127 is not a valid number.
			if(((number = config[pos + 3]) & 0xFF) > 127)
				return "Unknown(Number)";
			
			// Zero-pad the number to three digits. For example, 7 becomes "007" and 42 becomes
			// "042".
			if(number < 100)
				attemptName += "0";
			if(number < 10)
				attemptName += "0";
			
			attemptName += Byte.toString(number);
		} else
			return "Unknown(Name)";
		
		return attemptName;
    }
    
    /**
     * Determine the details of the mode
     * @param info - Byte of details. (CM ... )
     * @return description - mode flags as text
     */
    private String getModeDescription(byte info){
    	String description = "";
    	System.out.println(info + " " + info);
    	
    	// A value of -1 is byte 0xFF, and it yields an empty description with no leading space.
    	if(info == -1)
    		return description;
    	
    	description += " ";
    	
    	// Each of the high four bits is an independent flag, so several labels can appear
    	// together.
    	if((info & 0x10) == 0x10)
    		description += "CM ";
    	if((info & 0x20) == 0x20)
    		description += "NAT ";
    	if((info & 0x40) == 0x40)
    		description += "AZ ";
    	if((info & 0x80) == 0x80)
    		description += "AFIS Only ";
    	
    	byte temp;
    	//Now get the low four bits
    	if((temp = (byte) (info & 0xf)) == 1)
    		description += "AFISII ";
    	if(temp == 2)
    		description += "DT ";
    	if(temp == 3)
    		description += "BM ";
    	if(temp == 4)
    		description += "BTSI ";
    	
    	return description;
    }
    
    /**
     * Tests to see if config is the standard config
     * @param config - configuration of module
     * @return True if config is standard. Otherwise false
     */
    private boolean isStandardConfig(byte[] config){
    	
    	boolean isStandard = true;
    	
    	// Null or arrays of 2 bytes or fewer are not standard. The loop condition then stops
    	// before config.length is read.
    	if(config == null || config.length <= 2)
    		isStandard = false;
    	
    	// Only the bytes before the trailing two checksum bytes are examined. An all-0xFF or
    	// all-0x00 body, or any mix of the two, counts as standard.
    	for(int i = 0; isStandard && i < config.length - 2; i++)
    		if(config[i] != (byte) 0xff && config[i] != (byte) 0x0)
    			isStandard = false;
    	
    	return isStandard;
    }
    
    /**
     * Determines the overall version of the Bootloader or Application
     * @param versionMajor - Major version
     * @param versionMinor - Minor version
     * @return version - the combined version of the major and minor version
     */
    public String determineVersion(char versionMajor, char versionMinor) {
		String version = "";
		int major1, major2, minor1, minor2;
		
		//Parse the chars
		major1 = (versionMajor >> 4) & 0xf;
		major2 = versionMajor & 0xf;
		minor1 = (versionMinor >> 4) & 0xf;
		minor2 = versionMinor & 0xf;
		
        // Each nibble must be a BCD digit from 0 to 9. For example, major 0x01 and minor 0x23 give
        // "1.23", and major 0x12 gives "12.23".
        if(major1 > 9 || major2 > 9 || minor1 > 9 || minor2 > 9)
            version = "Unknown";
        else {
        	// A leading zero tens digit is dropped, so 0x01 gives "1" rather than "01".
        	if(major1 != 0)
        		version += Integer.toString(major1);
        	
        	version += Integer.toString(major2) + "." + Integer.toString(minor1) + Integer.toString(minor2);
        }
		
        return version;
    }
    
    /**
     * Determines the product ID of the module
     * @param product - Array of product ID values
     * @return productID - Product identification number
     */
	public String determineProduct(char[] product) {
		String productID = "";
		
		//Keep only the printable ASCII characters
		for(int i = 0; i < product.length; i++)
			if(product[i] > 0x19 && product[i] < 127)
				productID += product[i];
		
		if(productID.equals(""))
			productID = "Unknown";
		
		return productID;
	}
	
	/**
	 * Determines the hardware ID of the module
	 * @param msb - Most significant byte
	 * @param lsb - Least significant byte
	 * @return hwID - Hardware ID number
	 */
	public int determineAssembly(char msb, char lsb){
		int hwID = 0;
		
		// Combine two chars into a 16-bit ID, using only the low 8 bits of each. For example, 0x01
		// and 0x2C give 300.
		hwID = (msb << 8) & 0xFF00;
		hwID |= lsb & 0xFF;
		
		return hwID;
	}
	
	/**
	 * Determines the product Identification of the module
	 * @param msb - Most significant byte
	 * @param lsb - Least significant byte
	 * @return prodID - Product ID number
	 */
	public int determineProdNum(char msb, char lsb){
		int prodID = 0;
		
		// Same big-endian combination as determineAssembly. For example, 0x12 and 0x34 give
		// 0x1234.
		prodID = (msb << 8) & 0xFF00;
		prodID |= lsb & 0xFF;
		
		return prodID;
	}
	
	/**
	 * Sets the format and limits of the notes field in the PRPC print summary
	 *
	 */
    class JTextFieldLimit extends PlainDocument {
    	/**
    	 * Newline is the line separator used to count explicit lines.
    	 */
    	private final String EOL = "\n";
        
    	private int maxChars;
    	private int maxLines, maxWidth, currLines;

        JTextFieldLimit(int maxChars, int maxLines, int maxWidth) {
            super();
            this.maxChars = maxChars;
            this.maxLines = maxLines;
            this.maxWidth = maxWidth;
            
            currLines = 0;
        }
               
        //If text can be inserted, insert it
        //Each line can only have a max of maxWidth characters and 
        //there can only be maxLines lines. 
        //The user has a finite number of characters to write (maxChars). 
        @Override
        public void insertString(int offs, String str, AttributeSet a)
        		throws BadLocationException {
            
        	if (str == null)
                return;
        	
            // The line estimate adds the newlines already present, the newlines in the inserted
            // text and the soft wraps (length / maxWidth). For example, 60 characters with one
            // newline at width 28 gives 1 + 0 + 2 = 3.
            currLines = occurs(getText(0, getLength()), EOL) + occurs(str, EOL) + getLength() / maxWidth;//Lines from initial text + new text + line wraps
            
            // An insert is refused whole, not truncated, if it would pass maxChars or if the
            // estimate has reached maxLines.
            if ((getLength() + str.length()) <= maxChars && currLines < maxLines)
                	super.insertString(offs, str, a);
            
        }
        
        //Counts the occurrences of search in src
        private int occurs(String src, String search){
        	int index = 0, occurs = 0;
        	
        	while(index > -1){
        		// The first search starts at 0. Later searches start just past the previous match,
        		// so matches never overlap.
        		index = src.indexOf(search, occurs == 0 ? index : index + search.length());
        		if(index > -1)
        			occurs++;
        	}
        	
        	return occurs;
        }
        
    }
}
