/*
 * Wraps one jSerialComm serial port for a byte-level transfer protocol driven by a FileTransfer
 * object. The caller lists port names with scan_ports, stores one with setPort, then opens it with
 * openPort, which fixes 8 data bits, one stop bit, no parity and no flow control and keeps the
 * port's input and output streams. Single bytes or byte arrays then go out through transmit and
 * come back through receive, and the confirm methods poll the port until an awaited byte arrives,
 * the transfer's download status turns false or a deadline passes. close raises the stop flags and
 * releases the streams and the port.
 */
package my.PridaBex;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SerialIO {

    /**
     * Set on each openPort call and read by hasAvailable and close; before any open it is null, so
     * hasAvailable falls into its catch and reports 0.
     */
    private SerialPort serialPort;
    private OutputStream comOut;
    private InputStream comIn;
    /**
     * Stop flags are cleared after every successful read or write and set by close, each under its
     * own mutex.
     */
    private boolean transferring;
    String com_port = "";

    private final Object stopReadMutex = new Object();
    private final Object stopWriteMutex = new Object();

    public boolean stopRead = false;
    public boolean stopWrite = false;
    int com_baud  = 57600;
    /**
     * Set to true only by a failed receive() or by setPortStatus, and never cleared by this class
     * on its own.
     */
    private boolean portBusy = false;

    /**
     * Collects the system names of the ports the library detects into a raw list, in the order
     * getCommPorts returns them; with no ports the list is empty.
     */
    public ArrayList scan_ports()
    {
        ArrayList portList = new ArrayList();
        SerialPort[] com_ports =  SerialPort.getCommPorts();
        for (SerialPort sp: com_ports)
        {
              portList.add(sp.getSystemPortName());
        }

        return portList;

    }


    /**
     * Writes to serialIO, not to this instance; null or "None" clears the port name to empty.
     */
    public void setPort(SerialIO serialIO, String port_name)
    {

        if (port_name == null || port_name.equals("None"))
        {
            serialIO.com_port = "";

        }
        else
        {
            serialIO.com_port = port_name;
        }

    }


    /**
     * Opens com_port at com_baud, which is 57600 unless changed. A port that will not open prints
     * a message and returns false without setting portBusy, and any exception during setup also
     * returns false.
     */
    public boolean openPort()
    {

        try {

            serialPort = SerialPort.getCommPort(com_port);

            if ( serialPort.openPort()){

            }
            else {
                System.out.println("Com port is busy");
                return false;
            }

            serialPort.setComPortParameters(com_baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY); // 8 data bits
            serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);

            serialPort.setComPortTimeouts(500, 500, 500);

            comOut = serialPort.getOutputStream();
            comIn = serialPort.getInputStream();

            return true;
        } catch (Exception e) {
            System.out.println(" SerialIO::openPort");
            return false;
        }

    }

    public boolean openPort(int baud)
    {
        try {

            serialPort = SerialPort.getCommPort(com_port);

            // As in the no-argument form, a port that does not open is reported as busy.
            if (!serialPort.openPort()) {
                System.out.println("Com port is busy");
                return false;
            }

            serialPort.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY); // 8 data bits
            serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);

            serialPort.setComPortTimeouts(500, 500, 500);

            comOut = serialPort.getOutputStream();
            comIn = serialPort.getInputStream();

            return true;
        } catch (Exception e) {
            System.out.println(" SerialIO::openPort " + e);
            return false;
        }


    }
    public void transmit(byte[] sendAddress) {
        try {
            comOut.write(sendAddress);
            synchronized(stopWriteMutex){
                this.stopWrite = false;
            }
        } catch (IOException e) {
            System.out.println("FileTransfer:transmit(byte[])");
        }
    }
    public void transmit(char buffer) {
        try {
            comOut.write(buffer);
            synchronized(stopWriteMutex){
                this.stopWrite = false;
            }
        } catch (IOException e) {
            System.out.println("FileTransfer:transmit(char)");
        }
    }

    /**
     * The first byte is read without checking it against expectedByte. After that, each arriving
     * byte equal to expectedByte is answered with reply until confirmByte arrives. The loop spins
     * on hasAvailable with no sleep and no deadline, so only confirmByte or a false download
     * status ends it.
     */
    public boolean confirmReceive(FileTransfer fileTransfer, char confirmByte, char expectedByte, char reply)

    {

        char received = receive();

        while ((received != confirmByte)) {

            if (fileTransfer.getDownloadStatus() == false)

                return false;

            if (hasAvailable() != 0) {


                received = receive();

                if (received == expectedByte) {

                    transmit(reply);

                }

            }
        }

        // Rechecked so that a transfer stopped while confirmByte was arriving still reports false.
        if (fileTransfer.getDownloadStatus() == false)

            return false;

        return true;
    }


    public boolean confirmRecTime(FileTransfer fileTransfer, char confirmByte, long timeSeconds) {

        // The first receive waits at most the 500 ms read timeout, and the deadline then applies
        // to the bytes after it.
        char received = receive();
        long t1 = System.nanoTime();
        // Converts the limit to nanoseconds for comparison with System.nanoTime, so 5 seconds
        // becomes 5,000,000,000 ns.
        long timeSec = timeSeconds * (long)1e9;

        while ((received != confirmByte)) {

            if (fileTransfer.getDownloadStatus() == false || (t1+timeSec) < System.nanoTime() )
                break;


            if (hasAvailable() != 0) {
                received = receive();
                System.out.println( (int) received);
            }

        }

        // A confirmByte that arrives after the deadline still returns false, because the time is
        // checked again here.
        if (fileTransfer.getDownloadStatus() == false || (t1+timeSec) < System.nanoTime() )

            return false;

        return true;
    }


    /**
     * Same wait as the four-argument form, but it sends no replies and prints the value of each
     * byte read while waiting.
     */
    public boolean confirmReceive(FileTransfer fileTransfer, char confirmByte)

    {

        char received = receive();

        while ((received != confirmByte)) {

            if (fileTransfer.getDownloadStatus() == false)

                return false;

            if (hasAvailable() != 0) {

                received = receive();
                System.out.println( (int) received);
            }
        }

        if (fileTransfer.getDownloadStatus() == false)
            return false;

        return true;
    }


    public char receive() {
        char buffer = 0;

        try {

            // Waits for a byte for at most the 500 ms read timeout set when opening, so a silent
            // device gives the caller back control to check the download status.
            buffer = (char) comIn.read();


            synchronized(stopReadMutex){
                this.stopRead = false;
            }
        } catch (IOException e) {
            // A read failure or timeout marks the port busy and returns 0, which callers cannot
            // tell apart from a received zero byte.
            setPortStatus(true);
            System.out.println("FileTransfer:receive1()");
        }
        return buffer;
    }


    /**
     * The array is always numBytes long. If the stream reports end of input early, the loop stops
     * and the unread tail stays 0, so callers cannot tell a short read from zero bytes.
     */
    public byte[] receive(int numBytes) {

        byte[] temp = new byte[numBytes];

        try {
            // Each read waits at most the 500 ms read timeout and may return fewer bytes than asked,
            // so it is repeated until numBytes have arrived.
            int offset = 0;
            int numRead;
            while (offset < numBytes && (numRead = comIn.read(temp, offset, numBytes - offset)) >= 0)
                offset += numRead;
            synchronized(stopReadMutex){
                this.stopRead = false;
            }
        } catch (IOException e) {
            System.out.println("FileTransfer:receive2()");
        }
        return temp;
    }



    /**
     * Returns the library's count of bytes waiting to be read, or 0 if the call throws, for
     * example before the port has been opened.
     */
    public int hasAvailable(){
        int flag = 0;
        try
        {

            flag = serialPort.bytesAvailable();

        }
        catch (Exception e) {
            System.out.println("FileTransfer:hasAvailable() " + e);
        }
        return flag;
    }


    /**
     * The stop flags are raised before the streams close, so they are already set when closing
     * begins. Only IOException is caught here.
     */
    public void close() {

        try {

            synchronized(this.stopReadMutex){
                this.stopRead = true;
            }
            synchronized(this.stopWriteMutex){
                this.stopWrite = true;
            }
            comOut.close();
            comIn.close();
            serialPort.closePort();

        }catch (IOException e) {
            System.out.println("FileTransfer::close " + e);
        }
    }

    public boolean getPortStatus() {

        return portBusy;
    }

    public void setPortStatus(boolean status) {

        portBusy = status;
    }

}
