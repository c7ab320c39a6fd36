/*
 * Runs one serial file exchange with a target module on a worker thread: either uploading a loaded
 * file or reading back the module's configuration. run() chooses the direction from the
 * transmitting flag. Uploads wait for an 'E' or 'F' prompt and then use either the older
 * line-by-line protocol or the newer segment protocol. Downloads read version and identity bytes
 * and a length-prefixed data block, then hand them to ModuleInformation and FileHandler. The
 * serial link, file data and GUI widgets must be set through the setters before the thread starts;
 * isDownloading is the shared cancel flag, and each path finishes by closing the port and posting
 * button updates to the Swing event thread.
 */
package my.PridaBex;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * One instance holds the state for one transfer and is given to a Thread as its Runnable; the
 * setters below must run before that thread starts.
 */
public class FileTransfer implements Runnable
{
	/**
	 * True while a transfer may continue; every send or receive loop polls it through
	 * getDownloadStatus, so clearing it from another thread cancels at the next poll.
	 */
	private boolean isDownloading = false;
	private SerialIO serial;
	private File file;
	/**
	 * Compared with FileHandler.APPLICATION and CONFIGURATION, and sent to the target as the first
	 * initialization byte of an upload.
	 */
	private char fileType = '\0';
	/**
	 * Sent as a single char after a configuration file type, and again after a 'B' prompt in Send.
	 */
	private int accessLevel = 1;
	/**
	 * Defaults to true, so run uploads unless setTransmitting(false) has been called.
	 */
	private boolean transmitting = true;
	/**
	 * When set, application files are sent one byte at a time with a fixed delay after each byte
	 * instead of as text records.
	 */
	private boolean legacyTransmit = false;
	/**
	 * Whole file contents; the application record protocols read it as text lines that start with
	 * ':' and end with '\n'.
	 */
	private byte[] data;
	private JLabel status;
	private JButton button;
	private JButton loadButton;
	private JButton openButton;
	private JProgressBar progress;
	private boolean legacy = false;
	
	private final static int LEGACY_SIZE = 116;
	
	public void run()
	{
		if (isTransmitting())	//File Upload Method
			sendFile();
		else //File Download Method
		{
			receiveFile();
		}
	}
	
	/**
	 * Reads the target's first prompt and dispatches to legacySend or Send; any mismatch or cancel
	 * is reported through the status label and the port is closed.
	 */
	private void sendFile()
	{
		char answer;
		int error = 0;
		boolean isBoot = false;
		
		// Matching these four fixed bytes marks the file as a boot file; this check runs before
		// the try, so data must hold at least four bytes.
		if (data[0] == 0x49 && data[1] == 0x4D && data[2] == 0x43 && data[3] == 0x46)
			isBoot = true;
		
		try
		{
			safeTextUpdate(status,"Waiting...");
			answer = serial.receive();
			// Prompt bytes other than 'E' or 'F' are dropped; a cancel ends the wait with whatever
			// byte was read last.
			while(answer != 'E' && answer != 'F' && getDownloadStatus())
				answer = serial.receive();
			
			// Case table: 'E' goes to legacySend for a non-boot file or any application, and 'F'
			// goes to Send for a boot file or any application. For example, a non-boot
			// configuration answered with 'F' falls through to the error dialog.
			if (answer == 'E' && (!isBoot || fileType == FileHandler.APPLICATION))						//Legacy Firmware Update Method
				legacySend();						
			else if (answer == 'F' && (isBoot || fileType == FileHandler.APPLICATION))		//Loadable Update Method
				Send();
			else
			{
				// A cancel is reported as "Canceled" instead of showing the incompatibility
				// dialog.
				if(!getDownloadStatus())
					throw new Exception("Canceled");
				JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Configuration is " +
								"incompatible with target bootloader. Please try loading file again. If problem persists " +
								"call InterMotive technical support.</p></html>", "Error",
								JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{}, null);
				throw new Exception("Transfer Error.");
			}
		}
		catch(Exception e)
		{
			// Exceptions created without a message pass null as the label text here.
			safeTextUpdate(status,e.getMessage());
			setDownloadStart(false);
			stopTransfer(serial);
			safeButtonUpdate("Load",true,true);
			System.out.println("FileTransfer::transferFile1");	//For Debugging
		}
	}
	
	/**
	 * Newer upload protocol. It waits for 'F', replies 'Y', expects 'C', and reads 18 identity
	 * bytes. It then checks the product number for configurations, sends the file type, handles an
	 * optional 'B' prompt, sends the data, and finally waits for 'E' followed by a result code.
	 */
	private void Send()
	{
		long count = 0;
		long totalCount = 0;
		int acknowledge = 0;
		long extendAddress = 0;
		int extAdd1=0;
		int extAdd2=0;
		int extAdd3=0;
		int extAdd4=0;
		int open = 0;
		int size=0;
		char[] verA = new char[2];
		char[] verB = new char[2];
		char[] idByte = new char[10];
		char[] assmA  = new char[2];
		char[] prodA  = new char[2];
		char lastChar;
		// The byte count comes from the file length, not data.length, so data must hold at least
		// that many bytes.
		long fileSize = file.length();
		long totalTime = 0;
		int current = 0;
		boolean flag = false;
		// The two buffers let one segment be prepared while the other waits for its reply; firstC
		// and secondC are 1 while the matching buffer holds a segment not yet acknowledged.
		byte[] storage1 = new byte[6000];
		byte[] storage2 = new byte[6000];
		int firstC = 0;
		int secondC = 0;
		
		
		System.out.println("send file");
		try
		{
		   	safeTextUpdate(status,"Waiting...");
	        // sendFile has already consumed one 'F'; this loop reads until another 'F' arrives or
	        // the transfer is canceled.
	        lastChar = serial.receive();
	        while (lastChar != 'F' && getDownloadStatus())
	        {
	        	lastChar = serial.receive();
	    		System.out.println(lastChar);
	        }
	                
			if (!getDownloadStatus())
				throw new Exception("Canceled");
			serial.transmit('Y');
			System.out.println('Y');		
			// A false result aborts with an exception whose message is null.
			if(!serial.confirmReceive(this,'C'))
				throw new Exception();
			safeTextUpdate(status,"Receiving Version Data...");
			// The 18 bytes arrive in a fixed order: two, two, ten, two, two. Each must be read
			// even if unused, or later reads fall out of step.
			verA[0] = serial.receive();
			verA[1] = serial.receive();
			verB[0] = serial.receive();
			verB[1] = serial.receive();
			for (int i = 0; i < 10; i++)
				idByte[i] = serial.receive();
			assmA[0] = serial.receive();
			assmA[1] = serial.receive();
			prodA[0] = serial.receive();
			prodA[1] = serial.receive();
			// Only the product number returned here is used below; the other determine* results
			// are discarded.
			ModuleInformation moduleInfo = new ModuleInformation();
			moduleInfo.determineVersion(verA[0],verA[1]);
			moduleInfo.determineVersion(verB[0],verB[1]);
			moduleInfo.determineProduct(idByte);
			moduleInfo.determineAssembly(assmA[0],assmA[1]);
			int prod = moduleInfo.determineProdNum(prodA[0],prodA[1]);
			
			// The file's product number is two big-endian bytes at CFG_PRODNUM_INDEX, each masked
			// with 0xff to avoid sign extension. For example, bytes 0x01 and 0x2C give 300, which
			// must equal prod.
			if (fileType == FileHandler.CONFIGURATION && prod != (((data[ModuleInformation.CFG_PRODNUM_INDEX] & 0xff) << 8) | (data[ModuleInformation.CFG_PRODNUM_INDEX + 1] & 0xff)))
			{
				JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Configuration is " +
						"incompatible with target module. Please try loading file again. If problem persists " +
						"call InterMotive technical support.</p></html>", "Error",
						JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{}, null);
				throw new Exception("Transfer Error.");
			}
			safeTextUpdate(status,"Initializing...");
			serial.transmit(fileType);
			System.out.println(fileType);
			if (fileType == FileHandler.CONFIGURATION)
			{
				serial.transmit((char) accessLevel);
			}
			// Reads until 'C'; any other byte except 'B' is logged and skipped. On 'B' the code
			// sets flag, replies 'Y' plus the access level, reopens the port with the argument
			// 1000000, and leaves the loop without waiting for 'C'.
			acknowledge = serial.receive();
			while((acknowledge != 'C') && getDownloadStatus())
			{
				System.out.println(acknowledge);
				switch(acknowledge)
				{
					case 'B':
					{
						// flag later makes getSegment group several records per segment and append
						// the ':S\n' terminator.
						flag = true;
						serial.transmit('Y');
						serial.transmit((char) accessLevel);
						serial.close();
						if (!serial.openPort(1000000))
							throw new Exception("Transfer Error.");
						System.out.println('Y');
						System.out.println((char) accessLevel);
						open = 1;
						break;
					}
				}
				if (open == 1)
					break;
				acknowledge = serial.receive();
			}
			
			if (!getDownloadStatus())
				throw new Exception("Canceled");
			safeTextUpdate(status,"Sending...");
			// There are three sending modes: raw configuration bytes, raw application bytes with a
			// delay, or application text records exchanged as acknowledged segments.
			if (fileType == FileHandler.CONFIGURATION)
			{
				
				while (totalCount < fileSize && getDownloadStatus())
				{
					serial.transmit((char)data[(int) totalCount++]);
					safeProgUpdate(progress, (int) totalCount);
				}
			} 
			else if (fileType == FileHandler.APPLICATION  && getLegacy() == true)
			{
				// Each byte is followed by a busy-wait of 700000 ns (0.7 ms); this wait also ends
				// early on cancel.
				long time = 0;
				while (totalCount < fileSize && getDownloadStatus())
				{
					serial.transmit((char)data[(int) totalCount++]);
					time = System.nanoTime();
					while (time + 700000 >= System.nanoTime() && getDownloadStatus())
					{}
					safeProgUpdate(progress, (int) totalCount);
				}
			}
			else
			{
				// Segment state machine. State 0 fills storage1 and waits for 0x06; 1 sends
				// storage1; 2 fills storage2 if it is empty; 3 reads the reply, where 0x06 accepts
				// storage1 and 0x05 resends it. States 4 to 6 mirror this for storage2, so each
				// segment is prepared while the previous one awaits its reply.
				long time = 0;
				boolean end = false;
				while (!end && getDownloadStatus())
				{
					// One step of the double-buffered segment exchange per record start
					if (totalCount == fileSize - 1 || data[(int) totalCount] == ':' && !end)
					{
						// Entered when totalCount is the last index, or sits on ':' while end is
						// unset (&& binds tighter than ||); otherwise the else branch steps
						// totalCount forward to the next ':'.
						switch(current)
						{
							case 0:
							{
								storage1 = getSegment(data, totalCount, extendAddress, flag);
								firstC = 1;
								extendAddress = updateExtAddr(extendAddress, storage1);
								// Advancing by length minus 4 keeps totalCount at or before the
								// end of the consumed lines; with the three-byte ':S\n' tail it
								// lands exactly on the last '\n'. The scan below then moves on to
								// the next ':'.
								totalCount = totalCount + storage1.length - 4;
								// The first segment is sent only after this wait for 0x06; the
								// boolean result is not checked.
								serial.confirmReceive(this,(char) 0x06);
								current++;
								break;
							}
							case 1:		
							{
								System.out.println("S1");
								serial.transmit(storage1);
								time = System.nanoTime();
								// Once the last record has gone out, or storage2 still holds an
								// unacknowledged segment, refilling is skipped and the code goes
								// straight to reading the reply. When end becomes true the loop
								// exits after this step, so that final reply is not read here.
								end = isLastRecord(storage1);
								if (end || secondC == 1)
								{
									current = 3;
								}
								else
								{
									current++;
								}
								break;
							}
							case 2:
							{
								if (secondC == 0)
								{
									storage2 = getSegment(data, totalCount, extendAddress, flag);
									secondC = 1;
									extendAddress = updateExtAddr(extendAddress, storage2);
									totalCount = totalCount + storage2.length - 4;
								}
								current++;
								break;
							}
							case 3:
							{
								// 0x06 accepts storage1; 0x05 waits for 0x06 and then resends it;
								// any other byte leaves the state at 3, so the next pass reads
								// again.
								char temp = serial.receive();
								System.out.println((int) temp);
								if (temp == 0x06)
								{
									firstC = 0;
									current++;
								}
								else if (temp == 0x05)
								{
									current = 1;
									serial.confirmReceive(this,(char) 0x06);
								}
								break;
							}
							case 4:
							{
								System.out.println("S2");
								serial.transmit(storage2);
								time = System.nanoTime();
								end = isLastRecord(storage2);
								if (end || firstC == 1)
								{
									current = 6;
								}
								else
								{
									current++;
								}
								break;
							}
							case 5:
							{
								if (firstC == 0)
								{
									storage1 = getSegment(data, totalCount, extendAddress, flag);
									firstC = 1;
									extendAddress = updateExtAddr(extendAddress, storage1);
									totalCount = totalCount + storage1.length - 4;
								}
								current++;
								break;
							}
							case 6:
							{
								// Mirror of state 3 for storage2; on 0x06 the cycle restarts at
								// state 1 with the already prepared storage1.
								char temp = serial.receive();
								System.out.println((int) temp);
								if (temp == 0x06)
								{
									secondC = 0;
									current = 1;
								}
								else if (temp == 0x05)
								{
									serial.confirmReceive(this,(char) 0x06);
									current = 4;
								}
								break;
							}
							default:
							{
								current = 0;
							} 
						}
					}
					else if (totalCount < fileSize - 1)
					{
						totalCount++;
						safeProgUpdate(progress, (int) totalCount);
					}
				}
			}
			
			int tries = 4;
			totalTime = System.nanoTime();
			boolean received = true;
			// false with the transfer still active shows the timeout dialog; false after a cancel
			// throws an exception with a null message.
			received = serial.confirmRecTime(this,'E',10);

			if (received == false)
			{
				if(getDownloadStatus())
				{
					JOptionPane.showOptionDialog(null , "<html><b>File transfer timeout.</b>" +
																"<p>Please try loading file again. If problem persists call " +
																"InterMotive technical support</p></html>", "Error", 
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, 
																null, new Object[]{}, null);
					throw new Exception("Transfer Error.");
				}
				else
				{
					throw new Exception();
				}
			}
			System.out.println("Length: " + fileSize + " bytes");
			System.out.println("time: " + ((System.nanoTime()-totalTime)/1000000/1000.0f) + " s");			
			// The result code is followed by two more bytes that are only logged. Code 0 means
			// success, 1 to 5 select specific error dialogs, and anything else shows the
			// unknown-error dialog.
			acknowledge = serial.receive();
			System.out.println("Expected: " + (serial.receive() & 0xff));
			System.out.println("Found: " + (serial.receive() & 0xff));
			
			switch(acknowledge)
			{
				case 0:
					JOptionPane.showMessageDialog(null, "File loaded successfully.");
					break;
				case 1:
					JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Invalid checksum. " +
																"Please try loading file again. If problem persists " +
																"call InterMotive technical support</p></html>", "Error",
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
																new Object[]{}, null);
					break;
				case 2:
					JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Incorrect file length. " +
																"Please try loading file again. If problem persists " +
																"call InterMotive technical support</p></html>", "Error",
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
																new Object[]{}, null);
					break;
				case 3:
					JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Configuration is " +
																"incompatible with target module. Please try loading file again. If problem persists " +
																"call InterMotive technical support.</p></html>", "Error",
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
																new Object[]{}, null);
					break;
				case 4:
					JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Feature set error. " +
																"Please try loading file again. If problem persists " +
																"call InterMotive technical support</p></html>", "Error",
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
																new Object[]{}, null);
					break;
				case 5:
					JOptionPane.showOptionDialog(null , "<html><b>File transfer error.</b><p>Incorrect file size. " +
																"Please try loading file again. If problem persists " +
																"call InterMotive technical support</p></html>", "Error",
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
																new Object[]{}, null);
					break;
				default:
					JOptionPane.showOptionDialog(null , "<html><b>Unknown File transfer error.</b>" + 
																"<p>Please try loading file again. If problem persists " + 
																"call InterMotive technical support</p></html>", "Error",
																JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
																new Object[]{}, null);
			}
		}
		catch(Exception e)
		{
			safeTextUpdate(status,e.getMessage());
			setDownloadStart(false);
			stopTransfer(serial);
			safeButtonUpdate("Load",true,true);
			System.out.println("FileTransfer::transferFile2");	//For Debugging
			return;
		}
		// The status reads "Done!" only if the flag survived every step; an error dialog from the
		// result code still ends with "Done!".
		if (getDownloadStatus())
		{
			safeTextUpdate(status,"Done!");
		}
		else
		{
			safeTextUpdate(status,"Canceled");
		}
		
		stopTransfer(serial);
		safeButtonUpdate("Load",true,true);
	}
	
	/**
	 * Older upload protocol. It waits for 'E' (sendFile consumed the first one), replies 'Z',
	 * sends the type and optionally the access level, and expects 'C'. Application records are
	 * then sent one line at a time, each after a 0x06.
	 */
	private void legacySend()
	{
		long count = 0;
		long totalCount = 0;
		long fileSize = file.length();
		
		try
		{
			safeTextUpdate(status,"Waiting...");
	        if(!serial.confirmReceive(this,'E'))
	        	throw new Exception();
		        	
			serial.transmit('Z');
			
			safeTextUpdate(status,"Initializing...");

			serial.transmit(fileType);
			if (fileType == FileHandler.CONFIGURATION)
			{
				serial.transmit((char) accessLevel);
			}
			if(!serial.confirmReceive(this,'C'))
				throw new Exception();
			safeTextUpdate(status,"Sending...");
			if (fileType == FileHandler.CONFIGURATION)
			{
				while (totalCount < fileSize && getDownloadStatus())
				{
					serial.transmit((char)data[(int) totalCount++]);
					safeProgUpdate(progress, (int) totalCount);
				}
			} 
			else if (fileType == FileHandler.APPLICATION  && getLegacy() == true)
			{
				long time = 0;
				while (totalCount < fileSize && getDownloadStatus())
				{
					serial.transmit((char)data[(int) totalCount++]);
					time = System.nanoTime();
					// This per-byte delay of 0.7 ms does not poll the cancel flag.
					while (time + 700000 >= System.nanoTime())
					{}
					safeProgUpdate(progress, (int) totalCount);
				}
			}
			else
			{
				byte[] array;
				boolean end = false;
				while (totalCount < fileSize && getDownloadStatus())
				{
					// After the end-of-file record (type 01) has been sent, the remaining bytes
					// are only scanned for progress.
					if (data[(int) totalCount] == ':' && !end)
					{
						array = getLine(data, totalCount);
						// Each line is sent only after the target acknowledges with 0x06; a cancel
						// during the wait ends the loop.
						if (!serial.confirmReceive(this,(char) 0x06))
							break;
						serial.transmit(array);
						// Advancing by length minus 1 lands on the line's '\n', and the increment
						// below moves past it. For example, a 12-byte line at 100 leaves
						// totalCount at 111, then 112.
						totalCount = totalCount + array.length - 1; 
						end = isLastRecord(array);
					}
					totalCount++;
					safeProgUpdate(progress, (int) totalCount);
				}
			}
		}
		catch(Exception e)
		{
			// This handler always shows "Transfer Error!" rather than the exception message.
			safeTextUpdate(status,"Transfer Error!");
			setDownloadStart(false);
			stopTransfer(serial);
			safeButtonUpdate("Load",true,true);
			System.out.println("FileTransfer::\"FtransferFile");	//For Debugging
			return;
		}
		if (getDownloadStatus())
		{
			safeTextUpdate(status,"Done!");
		}
		else
		{
			safeTextUpdate(status,"Canceled");
		}
		stopTransfer(serial);
		safeButtonUpdate("Load",true,true);
	}
	
	/**
	 * Copies bytes from totalCount through the next '\n' inclusive into an exact-length array; for
	 * example, ":00000001FF\n" yields 12 bytes.
	 */
	private byte[] getLine(byte[] data, long totalCount)
	{
		// The line, including its '\n', must fit in 76 bytes, and a '\n' must occur before the end
		// of data, or an index exception is thrown.
		byte[] line = new byte[76];
		int total = 0;
		int i = 0;
		byte value;
		byte[] send;
		
		value = data[(int) totalCount + total];
		
		
		while (value != '\n')
		{
			line[total++] = value;
			value = data[(int) totalCount + total];
		}
		
		
		line[total++] = '\n';
		
		send = new byte[total];
		
		for (; i < total; i++)
		{
			send[i] = line[i];
		}
		return send;
	}
	
	/**
	 * Gathers consecutive text records, laid out as in Intel HEX (address at chars 3 to 6, record
	 * type at 7 to 8), into one segment of at most 6000 bytes including the tail.
	 */
	private byte[] getSegment(byte[] buffer, long total, long eAddress, boolean flag)
	{
		byte[] line;
		int finished = 0;
		byte[] send = new byte[6000];
		long add = 0;
		int gain = 0;
		int i = 0;
		long current = eAddress;
		
		while (finished == 0)
		{
			// add is an offset from total; the caller advances its own position only by the
			// returned length, so a line left out of this segment is read again by the next call.
			line = getLine(buffer, total + add);
			
			add = add + line.length;
	
			String temp0 = "";
			temp0 += (char) line[3];
			temp0 += (char) line[4];
			temp0 += (char) line[5];
			temp0 += (char) line[6];
	
			// Keeps the bits of the running address above 0x7fff and ORs in the record address
			// halved. Example: eAddress 0x8000 with record address "0100" gives 0x8000 | 128 =
			// 32896, which is a multiple of 128 and so ends the segment.
			current = current & 0xffff8000;
			current = current | (Integer.parseInt(temp0,16) >> 1);
			
			// A segment ends before an address record, an address out of range or on a 128 boundary
			if (line[7] == '0' && line[8] == '1' || line[7] == '0' && line[8] == '2' || line[7] == '0' && line[8] == '4'
					|| current < 256 || current > 98303 || current % 128 == 0 || flag == false)
			{
				// Records of type 02 or 04 replace the local address with chars 9 to 12 shifted
				// left by 15; this affects only this call, and updateExtAddr carries the value
				// across calls.
				if (line[8] == '2' || line[8] == '4')
				{
					String temp = "";
					temp += (char) line[9];
					temp += (char) line[10];
					temp += (char) line[11];
					temp += (char) line[12];
				
				
					current = Integer.parseInt(temp,16);
					current = current << 15;
				}
				
				// A boundary line ends a non-empty segment without being copied; on the first line
				// (gain 0) it is copied anyway. With flag false, each segment is therefore a
				// single line.
				if (gain != 0)
				{
					if (flag)
					{
						send[gain++] = ':';
						send[gain++] = 'S';
						send[gain++] = 0x0A;
					}
					finished = 1;
					break;
				}
			}
			
			for(i = 0; i < line.length; i++)
			{
				send[gain] = line[i];
				gain++;
			}
			
			// An end-of-file record always closes its segment with ':S\n', whatever the value of
			// flag.
			if (line[7] == '0' && line[8] == '1')
			{	
				send[gain++] = ':';
				send[gain++] = 'S';
				send[gain++] = 0x0A;
	
				finished = 1;
				break;
			}
		}
		
		byte[] temp = new byte[gain];
	
		for (i = 0; i < gain; i++)
		{
			temp[i] = send[i];
		}
		
		return temp;
	}
	
	/**
	 * Because getSegment ends a segment before any 02 or 04 record, such a record can only be the
	 * first one; checking indexes 7 to 12 is therefore enough. For example, "0001" gives 1 << 15 =
	 * 32768.
	 */
	private long updateExtAddr(long eAddress, byte[] array)
	{
		long current = eAddress;
		
		if (array[7] == '0' && array[8] == '2' || array[7] == '0' && array[8] == '4')
		{
			String temp = "";
			temp += (char) array[9];
			temp += (char) array[10];
			temp += (char) array[11];
			temp += (char) array[12];
		
		
			current = Integer.parseInt(temp,16);
			current = current << 15;
		}
		return current;
	}
	/**
	 * Checks only the first record's type; an end-of-file record always starts its own segment or
	 * line, and arrays of 8 bytes or fewer give false.
	 */
	private boolean isLastRecord(byte[] array)
	{
		boolean temp = false;
				
		if (array.length > 8)
		{
			if (array[7] == '0' && array[8] == '1')
			{
				temp = true;
			}
			else
			{
				temp = false;
			}
		}
		return temp;
	}
	
	/**
	 * Download path: waits for 'F' or 'E', delegates 'E' to legacyLoad, and otherwise reads
	 * identity, feature and configuration bytes and offers to save them.
	 */
	private void receiveFile()
	{
		long i = 0;
		char verB1;
		char verB2;
		char vidB1;
		char vidB2;
		int prodNum;
		char assmA1 = 0;
		char assmA2 = 0;
		int assmA;
		byte prodA;
		byte prodB;
		int leng1,leng2;
		byte featureA = 0;
		byte featureB = 0;
		boolean boot302 = false;
		
		char[] moduleId = new char[10];
		
		try
		{
			safeTextUpdate(status,"Waiting...");
			char state = serial.receive();
			while (state != 'F' && state != 'E' && getDownloadStatus())
			{
				// Reading only when bytes are available lets a cancel end this wait while the line
				// is idle; a canceled wait then fails the status check below.
				if(serial.hasAvailable() != 0)
					state = serial.receive();
			}
			
			System.out.println(state);
			
			if (state == 'E')
			{
				legacyLoad();
				return;
			}
			else
			{
				if(!getDownloadStatus())
					throw new Exception();
				serial.transmit('Y');	
				
				if(!serial.confirmReceive(this,'C','F','Y'))
					throw new Exception();
			
				safeTextUpdate(status,"Receiving Version Data...");
				
				//Receive version number as hex values
				verB1 = serial.receive(); //Boot
				verB2 = serial.receive();
				System.out.printf("Boot: 0x%02X%02X\r\n", (byte) verB1, (byte) verB2);
				vidB1 = serial.receive(); //App
				vidB2 = serial.receive();
				System.out.printf("App: 0x%02X%02X\r\n", (byte) vidB1, (byte) vidB2);
				System.out.printf("id: ");
				//Receive Product ID number as hex values
				for (i = 0;i < 10;i++)
				{
					moduleId[(int) i] = serial.receive();
					System.out.printf("%02x, ", (byte) moduleId[(int) i]);
				}
				assmA1 = serial.receive();
				assmA2 = serial.receive();
				System.out.printf("\r\nAssm: 0x%02X%02X\r\n", (byte) assmA1, (byte) assmA2);
				
				//Receive Product Number as hex values
				prodA = (byte) serial.receive();
				prodB = (byte) serial.receive();
				System.out.printf("ProdNum: 0x%02X%02X\r\n", prodA, prodB);
				
				safeTextUpdate(status,"Initializing...");
				serial.transmit(FileHandler.INFORMATION);
				char fflag = serial.receive();
				// A first boot version byte of 4 or more means two feature bytes and then the
				// status byte follow; otherwise both feature bytes stay 0 and boot302 stays false.
				if (verB1 >= 4 )
				{
					featureA = (byte) fflag;
					featureB = (byte) serial.receive(); 
					fflag = serial.receive(); 
					boot302 = true;
					System.out.printf("Feature Set: 0x%02X%02X\r\n", featureA, featureB);
					System.out.printf("Feature post char: %c, 0x%X \r\n", fflag, (byte) fflag);
				}
				if(fflag != 'C')
					throw new Exception();
				if(!getDownloadStatus())
					throw new Exception();

				// The length is big-endian: leng1 0x01 and leng2 0x20 give 0x0120 = 288.
				leng1 = serial.receive();
				leng2 = serial.receive();
				int length = (leng1 << 8) & 0xff00;
				length = length | (leng2 & 0xff);
				byte[] data = new byte[length];
				System.out.println("File Length: " + length);
				safeTextUpdate(status,"Receiving Config Data...");
				// Bytes are read only when the length is from 1 to 4095; otherwise the zero-filled
				// array of that length is passed on unread.
				if(length != 0 && length <4096)
					for (i = 0; i < length; i++)
					{
						System.out.println(i + "\n");
						data[(int) i] = (byte) serial.receive();
						if(!getDownloadStatus())
							throw new Exception();
					}
				
				//File data received - display information -
				safeTextUpdate(status,"Displaying Data...");
				
				ModuleInformation info = new ModuleInformation();
				String verBoot = info.determineVersion(verB1,verB2);
				String verApp = info.determineVersion(vidB1, vidB2);
				String id = info.determineProduct(moduleId);
				assmA = info.determineAssembly(assmA1,assmA2);
				// determineAssembly also combines the product and feature byte pairs into ints.
				prodNum = info.determineAssembly((char)prodA,(char)prodB);
				int feature = info.determineAssembly((char)featureA, (char)featureB);
				
				// The file is saved only when displayInfo returns 0, under a name built from the
				// received data.
				if (info.displayInfo(verBoot, verApp, id, assmA, prodNum, feature, boot302, data, length) == 0)
				{
					safeTextUpdate(status,"Saving Configuration...");
					FileHandler fHandle = new FileHandler();
					String name = info.formatConfigName(data);
					
					fHandle.saveFile(data,name);
				}
			}	
		}
		catch(Exception e)
		{
			// On failure and on completion the load button is left disabled while the open button
			// is enabled.
			safeTextUpdate(status,"File Transfer Failed");
			setDownloadStart(false);
			stopTransfer(serial);
			safeButtonUpdate("Get",false,true);
			System.out.println("FileTransfer::transferFile3");
			return;
		}
		if (getDownloadStatus())
		{
			safeTextUpdate(status,"Done!");
		}
		else
		{
			safeTextUpdate(status,"Canceled");
		}
		stopTransfer(serial);
		safeButtonUpdate("Get",false,true);
	}

	/**
	 * Synchronized with getDownloadStatus and stopTransfer so the worker and GUI threads see the
	 * same flag.
	 */
	public synchronized void setDownloadStart(boolean stat) { isDownloading = stat; }
	
	/**
	 * Older download path: replies 'Z', requests INFORMATION, expects 'C', reads 16 identity bytes
	 * and a two-byte length, then reads the data under a deadline.
	 */
	private void legacyLoad()
	{
		long i = 0;
		char verA1;
		char verA2;
		char verB1;
		char verB2;
		int prodNum;
		char assmA1 = 0;
		char assmA2 = 0;
		
		char[] moduleId = new char[10];
		
		try
		{
			safeTextUpdate(status,"Waiting...");
			serial.transmit('Z');
						
			safeTextUpdate(status,"Initializing...");
			serial.transmit(FileHandler.INFORMATION);
			if(!serial.confirmReceive(this,'C'))
				throw new Exception();
	       		
			safeTextUpdate(status,"Receiving Version Data...");
			//Receive version number as hex values
			verA1 = serial.receive();
			verA2 = serial.receive();
			verB1 = serial.receive();
			verB2 = serial.receive();
			//Receive Product ID number as hex values
			for (i = 0;i < 10;i++)
			{
				moduleId[(int) i] = serial.receive();
			}
			assmA1 = serial.receive();
			assmA2 = serial.receive();
			
			safeTextUpdate(status,"Receiving Config Data...");
			int leng1 = serial.receive();
			int leng2 = serial.receive();
			int length = (leng1 << 8) & 0xff00;
			length = length | (leng2 & 0xff);
			System.out.println("length: " + length);
			byte[] data = new byte[length];
			
			// All bytes must arrive within one second (1000000000 ns) of this point; the loop
			// polls availability, so it spins until the data is complete or time runs out.
			long time = System.nanoTime();
			int i2 = 0;
			while (i2 < length && System.nanoTime() < time + 1000000000)
			{
				if(serial.hasAvailable() != 0)
					data[i2++] = (byte) serial.receive();
			}
			

			// The deadline is checked again after the loop, so this check itself must fall within
			// the second even when every byte has already arrived.
			if(System.nanoTime() < time + 1000000000)
			{
				safeTextUpdate(status,"Displaying Data...");
				ModuleInformation info = new ModuleInformation();
				String verBoot = info.determineVersion(verA1,verA2);
				String verApp = info.determineVersion(verB1, verB2);
				String id = info.determineProduct(moduleId);
				prodNum = info.determineAssembly(assmA1,assmA2);
				
				if (info.displayInfoL(verBoot, verApp, id, prodNum, data, length) == 0)
				{
					safeTextUpdate(status,"Saving Old Configuration...");
					FileHandler fHandle = new FileHandler();
					String name = info.getConfigNameL(data, id);
					fHandle.saveFileL(data, name);
				}
			}
			else
				throw new Exception("Timeout");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			safeTextUpdate(status,"Transfer Error!");
			setDownloadStart(false);
			stopTransfer(serial);
			safeButtonUpdate("Get",false,true);
			System.out.println("FileTransfer::transferFile4");
			return;
		}
		if (getDownloadStatus())
		{
			safeTextUpdate(status,"Done!");
		}
		else
		{
			safeTextUpdate(status,"Canceled");
		}
		stopTransfer(serial);
		safeButtonUpdate("Get",false,true);
		
		boolean newRelease = false;
		
		for (int s = 0; s < moduleId.length; s++)
		{
			if (newRelease && moduleId[s] == 'A')
			{
				
			}
			if (moduleId[s] == '-')
			{
				newRelease = true;
			}
			else
			{
				newRelease = false;
			}
		}
	}
	
	public synchronized boolean getDownloadStatus() { return isDownloading; }
	/**
	 * Stores the array reference as given; data must hold at least f.length() bytes for uploads.
	 */
	public void setFile(File f, byte[] tempData, char fType) { file = f; data = tempData; fileType = fType; }
	public boolean isTransmitting() { return transmitting; }
	public void setTransmitting(boolean trans) { transmitting = trans; }
	public void setLegacy(boolean trans) { legacyTransmit = trans; }
	public boolean getLegacy() { return legacyTransmit; }
	/**
	 * All five widgets are dereferenced inside event-thread runnables, so a null here throws there
	 * rather than in the caller.
	 */
	public void setGUI(JLabel stat, JProgressBar prog, JButton but, JButton butL, JButton butO) 
	{
		status = stat;
		progress = prog;
		button = but;
		loadButton = butL;
		openButton = butO;
	}
	public void setCOM(SerialIO ser) { serial = ser; }
	public void setAccessLevel(int access) { accessLevel = access; }
	
	/*
     * Threaded safe access for updating status text to the GUI
     */
    private void safeTextUpdate(final JLabel status,final String text)
    {
        // invokeLater queues the change and returns at once; queued runnables run in posting order
        // on the event thread.
        SwingUtilities.invokeLater(new Runnable(){
           public void run()
           {
               //Run in Swing's safe thread
               status.setText(text);
           }
        });
    }
    
    /*
     * Threaded safe access for updating the buttons
     */
    private void safeButtonUpdate(final String text,final boolean enable,final boolean enableOpen)
    {
        // Uploads finish with ("Load", true, true) and downloads with ("Get", false, true).
        SwingUtilities.invokeLater(new Runnable(){
           public void run()
           {
               
               //Run in Swing's safe thread
               openButton.setEnabled(enableOpen);
               loadButton.setEnabled(enable);
               button.setText(text);
           }
        });
    }
    
    /*
     * Threaded safe access for updating progress bar
     */
    private void safeProgUpdate(final JProgressBar prog,final int val)
    {
        // Byte-by-byte paths post one runnable per byte, so large files queue many progress
        // updates.
        SwingUtilities.invokeLater(new Runnable(){
           public void run()
           {
               //Run in Swing's safe thread
               prog.setValue(val);
           }
        });
    }
    
    /**
     * Closes the port held in the serial field; exceptions from close are only logged, and the
     * flag is cleared either way, which stops any loop polling getDownloadStatus.
     */
    public synchronized void stopTransfer(SerialIO io)
    {
        try
        {
            serial.close();
        }
        catch(Exception e)
        {
            System.out.println("FileTransfer::stopTransfer");	//For Debugging
        }
        setDownloadStart(false);
    }
}
