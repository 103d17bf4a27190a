/*
 * Runs a Swing window for an OCR client and sends the chosen image and layout parameters to an OCR
 * engine. The constructor first loads settings from a properties resource next to the class, then
 * builds a parameter panel and an image panel, and sends standard output to a log file beside the
 * jar. The user opens an image, reads letter height and block spacings off the image panel, and
 * can scale or binarize it. "Digitize Image" starts a background thread that either runs a local
 * command or makes two HTTP POSTs to the configured URL, then opens the result path kept in
 * OcrOutFile in notepad.exe. The image name and path, the scale factor and the result path are
 * shared fields that the handlers set and the digitize path reads, and the settings are written
 * back when the window closes.
 */
package ocr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/*
* Main gui for kanscan
*/
public class ocrgui extends JFrame {

    /**
     * Turns on the command echo, stack traces and exception text in the logs; it starts true and
     * ReadConfigFile only ever sets it to true.
     */
    private boolean Debug = true;

    /**
     * Picks the branch in invokeOCRServer: true runs local_ocr_cmd as a child process, false takes
     * the HTTP path; nothing shown assigns it, so the HTTP path is taken.
     */
    private boolean OCRServerPresentLocally = false;

	/**
	 * Replaced by the config file's value in the constructor and editable in the config window;
	 * both the image upload and the command request post to this same URL.
	 */
	String ocr_server_url = "http://ocr.example/servlet/ocrserver_caller";
	/**
	 * Command prefix for the local branch; the image path and four numbers are appended after it,
	 * each separated by a space.
	 */
	String local_ocr_cmd  = "java -jar D:\\jdoe\\ocr\\dist\\ocr.jar";
	/**
	 * Start folder for the image chooser, loaded from config, changed from the config window and
	 * saved on close.
	 */
	String image_folder = "";
	/**
	 * Name only of the opened file, with no folder; it is sent to the remote server and used to
	 * build the output file names.
	 */
	private String ImageFile = null;
	/**
	 * Absolute path of the opened file; it stays null until an image is opened, and
	 * invokeOCRServer refuses to run while it is null.
	 */
	private String ImageFilePath = null;
	/**
	 * Cleared before each run and set by the local branch or by a download; a non-null value after
	 * the run makes invokeOCRServer open it in notepad.
	 */
	private String OcrOutFile;
	/**
	 * Holds the text of the last error or prompt, built just before it is logged and shown.
	 */
	private String Msg = null;

    /**
     * Sizes derived from the screen in initOtherComponents; they are static, so every instance
     * shares them.
     */
    static int PanelHt, PanelWidth, ParamPanelWidth, ImagePanelWidth;
    
    /**
     * Lower bound for the scaled letter height; invokeOCRServer accepts 13 to 39 (three times
     * this) inclusive.
     */
    static int PREF_BODY_HEIGHT = 13;


	/**
	 * This is a read timeout of 60000 ms on the upload and command requests.
	 */
	static int OCRClientReqTimeOut = 60* 1000; // timeout in milli secs
	
	/**
	 * Current display scale of the image panel; measurements taken on the panel are divided by it
	 * to get original image pixels, so 40 measured at 2.0 becomes 20.
	 */
	float SFactor = 1.0f;
	/**
	 * Last factor actually applied, compared against the spinner so that an unchanged factor skips
	 * a rescale.
	 */
	float prev_factor = 1.0f;
    /**
     * Multiplier for both block spacings before they are sent, so a spacing of 40 is sent as 34
     * (40 × 0.85 truncated).
     */
    float CORRECTION_FACTOR = 0.85f;
	/**
	 * Set by Binarize so that the next Scale click redraws even when the factor has not changed;
	 * cleared after a scale.
	 */
	boolean force_scale;

    Dimension ScreenSize, frameSize;
    
    /**
     * Panel that shows the image and does the measuring, scaling and binarizing; it is placed on
     * the west side of the frame.
     */
    DocImagePanel di_pane;

    /**
     * Prefix for timestamped log lines; the pattern ends in " :" so the message text follows
     * directly.
     */
    SimpleDateFormat formatter;

    /**
     * Stream to the log file; it replaces System.out once opened and is closed when the window
     * closes.
     */
    PrintStream LogPS = null;

    /** Creates new form ocrgui */
    public ocrgui() {
    	
    	// Settings must load before the widgets are built, because initOtherComponents copies
    	// ocr_server_url and image_folder into the config fields; if they cannot be read, the
    	// dialog is shown and the process exits with status 0.
    	if (!ReadConfigFile()) {
    		Msg = "Error: Cannot read config file. Terminating...";
    		System.out.println(Msg);
            JOptionPane.showMessageDialog(this, Msg, "Config File Open Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
    	}
    	
        // Creates every widget field, which initOtherComponents then configures, so this call has
        // to come first.
        initComponents();
        
        initOtherComponents();
    }

    /**
     * Runs on the event dispatch thread through main; pack sizes the frame before
     * setLocationRelativeTo(null) centres it, since centring uses the packed size.
     */
    private static void createAndShowGUI() {
        //Create and set up the window.
        ocrgui frame = new ocrgui();
        frame.pack();
        // now center
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /**
     * Finishes setup after initComponents: derives panel sizes from the screen, adds the image
     * panel, restricts the chooser, opens the log file and fills the config fields.
     */
    private void initOtherComponents() {
    	String jarpath = null;
        try {
            Toolkit tk = Toolkit.getDefaultToolkit();
            tk.getScreenResolution();
            ScreenSize = tk.getScreenSize();

            // Leaves 10% of the screen height plus 80 px for the window frame and menus; a
            // 1080-pixel-high screen gives 1080 - 108 - 80 = 892.
            PanelHt = ScreenSize.height - (int)(ScreenSize.height * 0.1) - 80;

            // A 1920-pixel-wide screen gives 1560 here, and with the 200-px parameter panel
            // removed, an image width of 1360.
            PanelWidth = ScreenSize.width - 360;

            ParamPanelWidth = 200;
            ImagePanelWidth = PanelWidth - ParamPanelWidth;

            frameSize = ScreenSize;

            ParamPanel.setSize(ParamPanelWidth, PanelHt);

            // The grey value label stays hidden until displayGreyValue shows it.
            GValue_jLabel.setVisible(false);
            di_pane = new DocImagePanel();
    		di_pane.setDebug(Debug);
            // The parameter panel already fills CENTER of the BorderLayout, so the image panel
            // goes WEST beside it.
            add(di_pane, BorderLayout.WEST);

            // The chooser starts at the configured folder and offers only ImageFilter, because the
            // accept-all filter is removed.
            Image_jFileChooser.setCurrentDirectory(new File(image_folder));
            Image_jFileChooser.addChoosableFileFilter(new ImageFilter());
            Image_jFileChooser.setAcceptAllFileFilterUsed(false);
            
            force_scale = false;
            formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z :", Locale.ENGLISH);

    		// This is the parent of the package folder that holds ocrgui.class. The URL's escapes,
    		// such as %20 for a space, are decoded.
    		jarpath = new File(URI.create(ocrgui.class.getResource("ocrgui.class").toString()).getSchemeSpecificPart())
    				.getParentFile().getParent();
    		// When the class sits in a jar, the text starts with "file:" and a separator and ends
    		// with the jar's "!"; the substring drops those six leading characters and the last
    		// one, leaving the jar path.
    		if (jarpath.startsWith("file:"))
    			jarpath = jarpath.substring(6, jarpath.length()-1);
    		// For a jar, the log goes in the jar's folder; for loose classes, the path is already
    		// the folder that holds the package folder.
    		if (jarpath.endsWith(".jar")) {
    			jarpath = new File(jarpath).getParent();
    		}
    		File logFile = new File(jarpath, "kanscan.log");
    		// Opened in append mode, so the log grows across runs instead of being overwritten.
    		LogPS = new PrintStream(new FileOutputStream(logFile, true));
    		
    		// From here on, every System.out.println in this class, including the error messages,
    		// goes to the log file instead of the console.
    		System.setOut(LogPS);
    		
    		// Fills the config window with the loaded values so that
    		// Config_jFrameWindowDeactivated compares against them.
    		ocr_server_url_jTextField.setText(ocr_server_url);
    		image_folder_jTextField.setText(image_folder);
		} catch (FileNotFoundException fe) {
    		// On failure the message is logged and shown, but output stays on the original
    		// System.out and startup continues.
    		Msg = "Error - Cannot open log file - " + jarpath + "\\kanscan.log";
    		System.out.println(Msg);
            JOptionPane.showMessageDialog(this, Msg, "File Open Error", JOptionPane.ERROR_MESSAGE);
        }

    }
    
    /**
     * Runs on a worker thread started by the Digitize button. It validates the four parameters,
     * converts them, runs the local or remote engine and finally opens the result. All the early
     * returns come before the button is disabled.
     */
    private void invokeOCRServer() {
    	try {
        	Process p = null;
        	// An image must have been opened first, because both branches and the output names
        	// depend on its path.
        	if (ImageFilePath == null) {
        		Msg = "Please select an image file to digitize.";
                JOptionPane.showMessageDialog(this, Msg, "Image File Open Error", JOptionPane.ERROR_MESSAGE);
                return;
        	}
        	Object obj;
        	int letterht=0, hspace=0, vspace=0, whitethshld=0;
        	// The NumberFormatter built with DecimalFormat("#0") yields Long values, so the value
        	// is read through Number; an empty field gives null, then 0, which fails the minimum
        	// check below.
        	obj = UserLetterHt_FormattedTextField.getValue();
			if (obj == null)
				letterht = 0;
			else letterht = (int)(((Number)obj).intValue()*0.9);
			
			if (letterht < PREF_BODY_HEIGHT) {
        		JOptionPane.showMessageDialog(this, "Letter Height is less than 15 pixels.\n" +
        						"Image resolution is low. Cannot digitize image.", "Low Resolution", 
        						JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (letterht > PREF_BODY_HEIGHT*3) {
        		JOptionPane.showMessageDialog(this, "Image resolution is very high. Cannot digitize image.", 
        						"High Resolution", JOptionPane.ERROR_MESSAGE);
				return;
			}
				
			// An empty spacing field is sent as 0; otherwise the value is scaled by
			// CORRECTION_FACTOR, so 50 becomes 42.
			obj = UserHSpaceBetwTxtBlk_FormattedTextField.getValue();
			if (obj == null)
				hspace = 0;
			else hspace = (int)(((Number)obj).intValue() * CORRECTION_FACTOR);
			
			obj = UserVSpaceBetwTxtBlk_FormattedTextField.getValue();
			if (obj == null)
				vspace = 0;
			else vspace = (int)(((Number)obj).intValue() * CORRECTION_FACTOR);
			
			// The spinner allows 50 to 240 in steps of 5, but only 130 to 230 is accepted here;
			// its value is parsed from its text form.
			obj = UserWhiteStart_jSpinner.getValue();
			if (obj == null)
				whitethshld = 0;
			else whitethshld = Integer.parseInt(obj.toString());
			
			if (whitethshld < 130 || whitethshld > 230) {
        		JOptionPane.showMessageDialog(this, "White Threshold value is too low or too high.\n" +
        					"Preferred values between 130 and 230. Please, verify.", "White Threshold Value Error", 
        					JOptionPane.ERROR_MESSAGE);
				return;
			}
			
        	// Disabled only after validation passes; the text and enabled state are restored at
        	// the end, after either branch and after the IOException handler.
        	CallDigitize_jButton.setText("Please Wait...");
        	CallDigitize_jButton.setEnabled(false);
			System.out.println(formatter.format(new Date()) + "Invoking OCR Server...");
            // Cleared so that a failed run does not reopen the previous run's result in notepad.
            OcrOutFile = null;
            if (OCRServerPresentLocally) {
             	// Arguments follow the prefix in this order: image path, horizontal spacing,
             	// vertical spacing, letter height, white threshold.
             	String cmd = local_ocr_cmd + " " + ImageFilePath + " " +  hspace + " " + 
            		vspace + " " + letterht + " " + whitethshld;

             	if (Debug) {
            		System.out.println(cmd);
            	}
            	p = Runtime.getRuntime().exec(cmd);
           			
            	// Reads the child's standard output as text in the platform's default charset.
            	BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
            	String inputLine;

            	// This reads the child's output to its end, so it blocks until the process closes
            	// stdout.
            	while ((inputLine = in.readLine()) != null) {
            		// Every line the child prints is copied into the log.
            		System.out.println(inputLine);
            	} 
                in.close();
                File pf = new File(ImageFilePath);
                // The result path is derived, not read from the child's output: an "ocrout"
                // subfolder of the image's folder, the name up to its first dot and "_ocr.txt", so
                // D:\scans\page1.tif gives D:\scans\ocrout\page1_ocr.txt.
                OcrOutFile = (pf.getParent() + File.separator + "ocrout" + File.separator +
                                    pf.getName().substring(0, pf.getName().indexOf('.'))) + "_ocr.txt";            			
            } else {
            	// The remote command carries only the file name and the same four numbers in the
            	// same order; the image bytes travel separately in uploadImage.
            	String params = ImageFile + " " +  hspace + " " + 
        			vspace + " " + letterht + " " + whitethshld;
        		call_remote_ocr_server(params);
            }
		} catch (IOException e){
			// Covers failures to start the child or to read its output; the button is still
			// restored below.
			System.out.println("Error invoking OCR server...");
    		JOptionPane.showMessageDialog(this, "There was an error while invoking OCR Server." +
    				" Please, check log file for details.", "Invoke OCR Server Error", 
    				JOptionPane.ERROR_MESSAGE);
			if (Debug) e.printStackTrace();
		}

        try
        {
        	// Set only when a branch produced a result path, so a cancelled or failed run opens
        	// nothing.
        	if (OcrOutFile != null) {
            	System.out.println(formatter.format(new Date()) + 
            			"Digitization completed - OCRFile is " + OcrOutFile);
            	// The array form passes OcrOutFile as one argument, so a path with spaces reaches
            	// notepad intact.
            	Runtime.getRuntime().exec(new String[] {"notepad.exe", OcrOutFile});
        	}
        }
        catch(Exception e)
        {
			System.out.println("Error lauching notepad.exe...");
    		JOptionPane.showMessageDialog(this, "There was an error while " +
    				"opening OCR file using notepad.\nPlease, check log file for details.", 
    				"View OCR File Error", JOptionPane.ERROR_MESSAGE);
        	if (Debug) e.printStackTrace();
        }
        CallDigitize_jButton.setText("Digitize Image");
    	CallDigitize_jButton.setEnabled(true);
    }

    /**
     * Makes two requests to ocr_server_url in order: uploadImage sends the image, then this method
     * posts the parameters and handles the reply line by line. A "##FileName" line triggers a
     * download, and an error line is shown to the user. The loop continues after each line, so
     * several lines can each be acted on.
     */
    private void call_remote_ocr_server(String params) {
        try {
			System.out.println("OCR server is on a remote server.");
			// The upload must succeed before the command is sent; uploadImage has already shown
			// its own error dialog when it returns false.
			if (!uploadImage()) return;
			
			String msg_from_server;
 			URL url = new URL(ocr_server_url);
 			URLConnection connection = url.openConnection();
			// With output enabled and no method set, an HTTP connection sends the request as a
			// POST.
			connection.setDoOutput(true);
			connection.setReadTimeout(OCRClientReqTimeOut);
			
			// The custom Content-Type value is what tells this request apart from the upload,
			// which uses "Image".
			connection.setRequestProperty("Content-Type", "OCRCommand");

			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			// The body is form-encoded, so "page1.png 42 34 18 180" is sent as
			// "params=page1.png+42+34+18+180"; closing the writer finishes the body before the
			// response is read.
			out.write("params=" + URLEncoder.encode(params,"UTF-8"));
			out.close();
			

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			while ((msg_from_server = in.readLine()) != null) {
				if (msg_from_server.startsWith("##FileName")) {
					// The line is passed whole; downloadFileFromURL takes the URL from the text
					// after its first '='.
					if (!downloadFileFromURL(msg_from_server)) {
						Msg = "Error while reading OCR file from remote server...";
						System.out.println(Msg);
						JOptionPane.showMessageDialog(this, Msg, "OCR File Receive Error", 
								JOptionPane.ERROR_MESSAGE);
					}
				}
				else if (msg_from_server.startsWith("Remote OCRServer - Error")) {
					// The server's error line is logged and shown as it is, and reading goes on
					// with the next line.
					System.out.println(msg_from_server);
					JOptionPane.showMessageDialog(this, msg_from_server, "Remote OCR Error", 
							JOptionPane.ERROR_MESSAGE);
				}
				else
					System.out.println(msg_from_server);
			} 
			in.close();
		  } catch (MalformedURLException murl) {
			  // MalformedURLException is a subclass of IOException, so this handler has to come
			  // first to give the URL-specific message.
			  Msg = "Error while invoking remote OCR server...\nPlease, check if the url address for remote ocr server is correct.";
			  System.out.println(Msg);
	          JOptionPane.showMessageDialog(this, Msg, 
	        		  "Invoke OCR Server Error", JOptionPane.ERROR_MESSAGE); 
		  } catch (IOException io) {
			  Msg = "Error while invoking remote OCR server...\nPlease, check if the url address for remote ocr server is correct.\nAnd, if network is available.";
			  System.out.println(Msg);
	          JOptionPane.showMessageDialog(this, Msg, 
	        		  "Invoke OCR Server Error", JOptionPane.ERROR_MESSAGE);
			  if (Debug) io.printStackTrace();
		  }
	}

	/**
	 * Re-encodes the opened image as PNG in memory and posts the raw bytes to ocr_server_url. It
	 * reads the reply to its end before returning true, so the upload finishes before the command
	 * request starts. It returns false with a dialog on any URL or I/O error.
	 */
	private boolean uploadImage() {
	    try {
	    	BufferedImage bufferedImage  = ImageIO.read(new File(ImageFilePath));
	    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	       	// Whatever the file's own format, the server always receives PNG bytes.
	       	ImageIO.write( bufferedImage, "png", byteStream);
	    	//	Here we obtain the bytes of the file
	    	byte b[] = byteStream.toByteArray();
	
	    	//1. prepare the request
	    	URL url = new URL(ocr_server_url);
	
	    	HttpURLConnection con = (HttpURLConnection) url.openConnection();
	       	con.setDoInput(true);
	       	con.setDoOutput(true);
	       	con.setUseCaches(false);
	       	// Chunked mode must be set before getOutputStream; it streams the body instead of
	       	// buffering it to compute a Content-Length.
	       	con.setChunkedStreamingMode(1000);       // makes it possible to send large requests
	       	con.setRequestProperty("Content-Type", "Image");
	       	// The method has to be set before the connection is opened by getOutputStream below.
	       	con.setRequestMethod("POST");
	       	con.setReadTimeout(OCRClientReqTimeOut);
	
	       	// upload 
	       	OutputStream os = con.getOutputStream();
	       	os.write(b);
	       	os.flush(); 
	       	os.close();
	     
	    	String msg_from_server;
	    	// Getting the input stream completes the request; each reply line is only logged, and
	    	// the server's text does not affect the return value.
	    	BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			while ((msg_from_server = in.readLine()) != null) {
				System.out.println(msg_from_server);
			} 
			in.close();
			return true;
		  } catch (MalformedURLException murl) {
			  Msg = "Error while uploading image to remote OCR server...\nPlease, check if the url for remote ocr server is correct.";
			  System.out.println(Msg);
	          JOptionPane.showMessageDialog(this, Msg, 
	        		  "Upload Image Error", JOptionPane.ERROR_MESSAGE);
	          return false;
		  } catch (IOException io) {
			  Msg = "Error while uploading image to remote OCR server...\nPlease, check if the url for remote ocr server is correct.\nAnd, if network is available.";
			  System.out.println(Msg);
	          JOptionPane.showMessageDialog(this, Msg, 
	        		  "Upload Image Error", JOptionPane.ERROR_MESSAGE);
			  if (Debug) System.out.println(io.getMessage());
	          return false;
		  }		 
	}

	/**
	 * This copies lines from the reader into "<file name before first dot>_r_ocr.txt" beside the
	 * image as UTF-8, stopping at a line starting "##File End##" or at end of stream.
	 */
	private void downloadOCRFile(BufferedReader in) {
		String ocrfile;
        try {
            // The first '.' of the file name is used, so "scan.png" gives "scan_r_ocr.txt" in the
            // image's folder. A name with no dot writes nothing.
            int index = ImageFile.indexOf('.');
            if (index == -1) return;
            // The full path minus the name's length leaves the folder prefix, and adding index
            // keeps the name up to its dot: "D:\scans\page1.png" (18 chars) with "page1.png" (9)
            // and index 5 gives substring(0, 14), "D:\scans\page1".
            ocrfile = ImageFilePath.substring(0, ImageFilePath.length() - ImageFile.length() + index) + "_r_ocr.txt";
			System.out.println("OCR out file is " + ocrfile);
			
			String msg_from_server;
				
			// An existing file with this name is overwritten.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				    new FileOutputStream(ocrfile), "UTF8"));
			while ((msg_from_server = in.readLine()) != null) {
				// The end marker line itself is not written, and anything after it is left unread
				// in the reader.
				if (msg_from_server.startsWith("##File End##")) break;
				else {
					out.write(msg_from_server); 
					out.newLine();
				}
			}
			out.close();
			// Recorded only after the file is fully written and closed.
			OcrOutFile = ocrfile;
        } catch (IOException io) {
            Msg = "Error while reading OCR file from remote server...";
            System.out.println(Msg);
            JOptionPane.showMessageDialog(this, Msg, "OCR File Receive Error", JOptionPane.ERROR_MESSAGE);
            if (Debug) io.printStackTrace();
        }		
	}

	/**
	 * This downloads the OCR result from the URL in a "##FileName...=url" line, rewrites it as
	 * UTF-8 with CRLF line endings, and records it as OcrOutFile. It returns false on any URL or
	 * I/O error.
	 */
	private boolean downloadFileFromURL(String msg_from_server) {
        int index;
        String ocrfile;

		try {
			// With no '=' in the line, index is -1 and the whole line is used, which has no URL
			// scheme, so new URL throws and false is returned.
			index = msg_from_server.indexOf('=');
	  	  	URL url= new URL(msg_from_server.substring(index+1));
	  	  	URLConnection con = url.openConnection();
	  	  	
	  	  	// The connection is opened before the name check, so a name with no dot returns false
	  	  	// after the request has been made.
	  	  	BufferedInputStream in = new BufferedInputStream(con.getInputStream());
            index = ImageFile.indexOf('.');
            if (index == -1) return false;
            // The raw download first goes to a temporary name ending in "0", beside the image and
            // named from the file name up to its first dot.
            ocrfile = ImageFilePath.substring(0, ImageFilePath.length() - ImageFile.length() + index) + "_r_ocr.txt0";

            FileOutputStream out=new FileOutputStream(ocrfile);
	  	  	int bytesRead = 0;
        	byte[] bytesIn = new byte[1024];
        	
	  	  	// read returns -1 only at end of stream, so every chunk, even a short last one, is
	  	  	// copied with its real length.
	  	  	while ((bytesRead = in.read(bytesIn)) >= 0) {
	  	  		out.write(bytesIn, 0, bytesRead);
	  	  	}
	  	  	out.close();
	  	  	in.close();
	  	  	
	  	  	File file = new File(ocrfile);
		    // The second pass reads the temporary file as UTF-8 and ends every line with "\r\n",
		    // so LF or CRLF input comes out as CRLF, with one after the last line too.
		    BufferedReader reader = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8));
		    // Dropping the last character removes the "0" and gives the final name.
		    ocrfile = ocrfile.substring(0, ocrfile.length()-1);
			FileWriter writer = new FileWriter(ocrfile, StandardCharsets.UTF_8);
			String line = "";
			while ((line = reader.readLine()) != null) {
				writer.write(line + "\r\n");
		    }
			writer.close();
			reader.close();
			System.out.println("OCR out file is " + ocrfile);
			// The temporary file is removed only after the rewritten copy has been closed.
			file.delete();
			OcrOutFile = ocrfile;
    	} catch (MalformedURLException mf) {
    		System.out.println(mf.getMessage());
    		return false;
    	} catch (IOException io) {
    		System.out.println(io.getMessage());
    		return false;
    	}
    	return true;
	}
  
	/**
	 * Static so it can be called without a frame reference; it works through the static
	 * GValue_jLabel, which opening, scaling and binarizing hide again.
	 */
	protected static void displayGreyValue(String s) {
		GValue_jLabel.setVisible(true);	
		GValue_jLabel.setText(s);
	}

	/**
	 * Loads kanscanconfig.lic from the classpath, looked up relative to this class's package. It
	 * returns false when the resource is missing or cannot be read. A missing key sets the
	 * matching field to null.
	 */
	boolean ReadConfigFile() {
		try {
			Properties p = new Properties();
			URL url = getClass().getResource("kanscanconfig.lic");
			// A missing resource gives false, which makes the constructor exit.
			if (url == null) return false;
			try (InputStream in = url.openStream()) {
				p.load(in);
			}
 			ocr_server_url = p.getProperty("ocr_server_url");
 			image_folder = p.getProperty("image_folder");
 			// The comparison ignores case, so "DebugYes" also turns debugging on.
 			if ("debugyes".equalsIgnoreCase(p.getProperty("messages")))
				Debug = true;
		} catch (FileNotFoundException e){
			if (Debug) System.out.println(e);
			return false;
		} catch (IOException e){
			if (Debug) System.out.println(e);
			return false;
		}
		return true;
	}

    /**
     * Reloads the existing properties so that other keys survive, replaces the two keys from the
     * current fields and writes the result back to the resource's own file path. Errors are only
     * logged, and only when Debug is on.
     */
    void SaveConfigFile() {
		try {
			Properties p = new Properties();
			// Missing resource: the user is told and nothing is written.
			URL url = getClass().getResource("kanscanconfig.lic");
			if (url == null) {
				Msg = "Error saving license file...";
				System.out.println(Msg);
				JOptionPane.showMessageDialog(this, Msg, "Config Save Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			try (InputStream in = url.openStream()) {
				p.load(in);
			}
	       	p.put("ocr_server_url", ocr_server_url);       
	       	p.put("image_folder", image_folder);       
            // Writing to the resource's decoded path only works when the resource is a plain file
            // on disk, not an entry inside a jar.
            FileOutputStream out=new FileOutputStream(URI.create(url.toString()).getSchemeSpecificPart());      
            // Properties.store writes the given comment line and a timestamp comment before the
            // key/value pairs.
            p.store(out,"/* properties updated */");
            out.close();
		} catch (FileNotFoundException e){
			if (Debug) System.out.println(e);
		} catch (IOException e){
			if (Debug) System.out.println(e);
		}    	
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    //GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget field is created here, before any of them is configured, because the
        // listeners and layouts below refer to them.
        Image_jFileChooser = new JFileChooser();
        Config_jFrame = new JFrame();
        ocr_server_url_jLabel = new JLabel();
        ocr_server_url_jTextField = new JTextField();
        image_folder_jLabel = new JLabel();
        image_folder_jTextField = new JTextField();
        ParamPanel = new JPanel();
        UserLetterHt_FormattedTextField = new JFormattedTextField();
        UserLetterHeight_Button = new JButton();
        UserHSpaceBetwTextBlk_Button = new JButton();
        UserHSpaceBetwTxtBlk_FormattedTextField = new JFormattedTextField();
        UserVSpaceBetwTextBlk_Button = new JButton();
        UserVSpaceBetwTxtBlk_FormattedTextField = new JFormattedTextField();
        ScaleImage_Button = new JButton();
        UserScaleFactor_jSpinner = new JSpinner();
        CallDigitize_jButton = new JButton();
        UserWhiteStart_jSpinner = new JSpinner();
        Binarize_Button = new JButton();
        GValue_jLabel = new JLabel();
        ocrguiMenuBar = new JMenuBar();
        File_jMenu = new JMenu();
        OpenImageDoc_jMenuItem = new JMenuItem();
        Exit_jMenuItem = new JMenuItem();
        Options_jMenu = new JMenu();
        jParams = new JMenuItem();

        // This start folder is replaced by image_folder in initOtherComponents and again each time
        // the open dialog is shown.
        Image_jFileChooser.setCurrentDirectory(new File("D:\\"));

        Config_jFrame.setTitle("Configurations");
        Config_jFrame.setAlwaysOnTop(true);
        Config_jFrame.setMinimumSize(new Dimension(533, 198));
        Config_jFrame.setName("Configurations");
        Config_jFrame.setResizable(false);
        // Losing focus, not a save button, is what copies the config fields back into the
        // settings.
        Config_jFrame.addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent evt) {
                Config_jFrameWindowDeactivated(evt);
            }
        });

        ocr_server_url_jLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        ocr_server_url_jLabel.setText("KanScan OCR Server URL");

        ocr_server_url_jTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        image_folder_jLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
        image_folder_jLabel.setText("Default folder for images");

        image_folder_jTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        // Lays out two label and text field rows, with fields 323 px wide and 30-px margins above
        // and to the left.
        GroupLayout Config_jFrameLayout = new GroupLayout(Config_jFrame.getContentPane());
        Config_jFrame.getContentPane().setLayout(Config_jFrameLayout);
        Config_jFrameLayout.setHorizontalGroup(
            Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, Config_jFrameLayout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, Config_jFrameLayout.createSequentialGroup()
                        .addComponent(image_folder_jLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
                        .addComponent(image_folder_jTextField, GroupLayout.PREFERRED_SIZE, 323, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.LEADING, Config_jFrameLayout.createSequentialGroup()
                        .addComponent(ocr_server_url_jLabel)
                        .addGap(18, 18, 18)
                        .addComponent(ocr_server_url_jTextField, GroupLayout.PREFERRED_SIZE, 323, GroupLayout.PREFERRED_SIZE)))
                .addGap(25, 25, 25))
        );
        Config_jFrameLayout.setVerticalGroup(
            Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(Config_jFrameLayout.createSequentialGroup()
                .addGap(30, 30, 30)
                .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(ocr_server_url_jLabel)
                    .addComponent(ocr_server_url_jTextField, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(Config_jFrameLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(image_folder_jLabel)
                    .addComponent(image_folder_jTextField, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(33, Short.MAX_VALUE))
        );

        // JFrame notifies window listeners before applying the close operation, so
        // formWindowClosing saves the settings before the process exits.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("KanScan v1.0b");
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // The panel is held at 200 px wide, matching ParamPanelWidth.
        ParamPanel.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 255), 4));
        ParamPanel.setMaximumSize(new Dimension(200, 32767));
        ParamPanel.setMinimumSize(new Dimension(200, 460));
        ParamPanel.setPreferredSize(new Dimension(200, 460));

        UserLetterHt_FormattedTextField.setColumns(3);
        // "#0" accepts whole numbers only; the same formatter is used on the two spacing fields.
        UserLetterHt_FormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        UserLetterHt_FormattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);
        UserLetterHt_FormattedTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));
        UserLetterHt_FormattedTextField.setPreferredSize(new Dimension(40, 22));

        UserLetterHeight_Button.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // HTML text splits the button label onto two lines.
        UserLetterHeight_Button.setText("<html>Letter <br />Body Height</html>");
        UserLetterHeight_Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UserLetterHeight_ButtonActionPerformed(evt);
            }
        });

        UserHSpaceBetwTextBlk_Button.setFont(new Font("Tahoma", Font.PLAIN, 12));
        UserHSpaceBetwTextBlk_Button.setText("<html>Horizontal Space <br />betw Text Blocks</html>");
        UserHSpaceBetwTextBlk_Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UserHSpaceBetwTextBlk_ButtonActionPerformed(evt);
            }
        });

        UserHSpaceBetwTxtBlk_FormattedTextField.setColumns(3);
        UserHSpaceBetwTxtBlk_FormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        UserHSpaceBetwTxtBlk_FormattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);
        UserHSpaceBetwTxtBlk_FormattedTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));
        UserHSpaceBetwTxtBlk_FormattedTextField.setPreferredSize(new Dimension(40, 22));

        UserVSpaceBetwTextBlk_Button.setFont(new Font("Tahoma", Font.PLAIN, 12));
        UserVSpaceBetwTextBlk_Button.setText("<html>Vertical Space  <br />betw Text Blocks</html>");
        UserVSpaceBetwTextBlk_Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                UserVSpaceBetwTextBlk_ButtonActionPerformed(evt);
            }
        });

        UserVSpaceBetwTxtBlk_FormattedTextField.setColumns(3);
        UserVSpaceBetwTxtBlk_FormattedTextField.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("#0"))));
        UserVSpaceBetwTxtBlk_FormattedTextField.setHorizontalAlignment(SwingConstants.TRAILING);
        UserVSpaceBetwTxtBlk_FormattedTextField.setFont(new Font("Tahoma", Font.PLAIN, 12));

        ScaleImage_Button.setFont(new Font("Tahoma", Font.PLAIN, 12));
        ScaleImage_Button.setText("Scale Image");
        ScaleImage_Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ScaleImage_ButtonActionPerformed(evt);
            }
        });

        UserScaleFactor_jSpinner.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // Float values from 0.2 to 8.0 in steps of 0.2, starting at 1.0;
        // ScaleImage_ButtonActionPerformed parses the value from its text.
        UserScaleFactor_jSpinner.setModel(new SpinnerNumberModel(Float.valueOf(1.0F), Float.valueOf(0.2F), Float.valueOf(8.0F), Float.valueOf(0.2F))
        );

        CallDigitize_jButton.setFont(new Font("Tahoma", Font.PLAIN, 18));
        CallDigitize_jButton.setText("Digitize Image");
        CallDigitize_jButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CallDigitize_jButtonActionPerformed(evt);
            }
        });

        UserWhiteStart_jSpinner.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // Starts at 180 and steps by 5 between 50 and 240; the same value feeds both Binarize and
        // the threshold sent for digitizing.
        UserWhiteStart_jSpinner.setModel(new SpinnerNumberModel(180, 50, 240, 5));
        UserWhiteStart_jSpinner.setToolTipText("This pixel value and below will be WHITE");

        Binarize_Button.setFont(new Font("Tahoma", Font.PLAIN, 12));
        Binarize_Button.setText("Binarize");
        Binarize_Button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Binarize_ButtonActionPerformed(evt);
            }
        });

        GValue_jLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        GValue_jLabel.setForeground(new Color(51, 51, 255));
        GValue_jLabel.setText("Grey Value at 1234,2334 is 251");
        GValue_jLabel.setPreferredSize(new Dimension(160, 14));

        // Three rows pair a measuring button with its number field, then two rows pair Scale and
        // Binarize with their spinners, then the grey value label; a stretchable gap of at least
        // 180 px pushes the Digitize button to the bottom.
        GroupLayout ParamPanelLayout = new GroupLayout(ParamPanel);
        ParamPanel.setLayout(ParamPanelLayout);
        ParamPanelLayout.setHorizontalGroup(
            ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ParamPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(ParamPanelLayout.createSequentialGroup()
                        .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, ParamPanelLayout.createSequentialGroup()
                                .addComponent(UserLetterHeight_Button, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(UserLetterHt_FormattedTextField, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                            .addGroup(ParamPanelLayout.createSequentialGroup()
                                .addComponent(UserHSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(UserHSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addGroup(ParamPanelLayout.createSequentialGroup()
                                .addComponent(UserVSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(UserVSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addContainerGap(22, Short.MAX_VALUE))
                    .addGroup(ParamPanelLayout.createSequentialGroup()
                        .addComponent(CallDigitize_jButton, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(28, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, ParamPanelLayout.createSequentialGroup()
                        .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(ParamPanelLayout.createSequentialGroup()
                                .addComponent(Binarize_Button, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(UserWhiteStart_jSpinner, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE))
                            .addGroup(ParamPanelLayout.createSequentialGroup()
                                .addComponent(ScaleImage_Button, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(UserScaleFactor_jSpinner, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)))
                        .addGap(20, 20, 20))
                    .addGroup(ParamPanelLayout.createSequentialGroup()
                        .addComponent(GValue_jLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(36, Short.MAX_VALUE))))
        );
        ParamPanelLayout.setVerticalGroup(
            ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(ParamPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(UserLetterHeight_Button, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                    .addComponent(UserLetterHt_FormattedTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(ParamPanelLayout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addComponent(UserHSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(UserVSpaceBetwTextBlk_Button, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(ParamPanelLayout.createSequentialGroup()
                        .addGap(27, 27, 27)
                        .addComponent(UserHSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)
                        .addGap(35, 35, 35)
                        .addComponent(UserVSpaceBetwTxtBlk_FormattedTextField, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE)))
                .addGap(37, 37, 37)
                .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(UserScaleFactor_jSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(ScaleImage_Button, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(ParamPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(UserWhiteStart_jSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(Binarize_Button, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(GValue_jLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 180, Short.MAX_VALUE)
                .addComponent(CallDigitize_jButton, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addGap(29, 29, 29))
        );

        // The parameter panel takes CENTER, and initOtherComponents adds the image panel WEST.
        getContentPane().add(ParamPanel, BorderLayout.CENTER);

        File_jMenu.setText("File");

        // Ctrl+O opens the image chooser.
        OpenImageDoc_jMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        OpenImageDoc_jMenuItem.setText("Open Image Document");
        OpenImageDoc_jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                OpenImageDoc_jMenuItemActionPerformed(evt);
            }
        });
        File_jMenu.add(OpenImageDoc_jMenuItem);

        Exit_jMenuItem.setText("Exit");
        Exit_jMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                Exit_jMenuItemActionPerformed(evt);
            }
        });
        File_jMenu.add(Exit_jMenuItem);

        ocrguiMenuBar.add(File_jMenu);

        Options_jMenu.setText("Options");

        // Ctrl+P shows the configuration window.
        jParams.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
        jParams.setText("Parameters");
        jParams.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jParamsActionPerformed(evt);
            }
        });
        Options_jMenu.add(jParams);

        ocrguiMenuBar.add(Options_jMenu);

        setJMenuBar(ocrguiMenuBar);

        // Packs before the image panel is added; createAndShowGUI packs again afterwards.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads the spinner and stores it in SFactor before the skip check, so the measuring buttons
     * always divide by the chosen factor.
     */
    private void ScaleImage_ButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ScaleImage_ButtonActionPerformed
        float sfactor = Float.valueOf(UserScaleFactor_jSpinner.getValue().toString());
        SFactor = sfactor;
    	// Right after opening, prev_factor is 1.0, so pressing Scale at 1.0 does nothing unless
    	// Binarize has set force_scale.
    	if (prev_factor == sfactor && !force_scale) return;
        di_pane.scaleDocImage(sfactor);
        di_pane.setScaleFactor(sfactor);
        prev_factor = sfactor;
        force_scale = false;
        GValue_jLabel.setVisible(false);
    }//GEN-LAST:event_ScaleImage_ButtonActionPerformed

    private void UserLetterHeight_ButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_UserLetterHeight_ButtonActionPerformed
    	// The panel reports the height at the current scale, and dividing by SFactor gives
    	// original pixels; 40 at 2.0 gives 20, truncated to an int.
    	UserLetterHt_FormattedTextField.setValue((int)(di_pane.getUserLetterheight()/SFactor));
    }//GEN-LAST:event_UserLetterHeight_ButtonActionPerformed

    private void UserHSpaceBetwTextBlk_ButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_UserHSpaceBetwTextBlk_ButtonActionPerformed
      	// Same conversion as for letter height; CORRECTION_FACTOR is applied later, when
      	// digitizing.
      	UserHSpaceBetwTxtBlk_FormattedTextField.setValue((int)(di_pane.getUserHSpaceBetwTextBlk()/SFactor));
    }//GEN-LAST:event_UserHSpaceBetwTextBlk_ButtonActionPerformed

    private void UserVSpaceBetwTextBlk_ButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_UserVSpaceBetwTextBlk_ButtonActionPerformed
    	UserVSpaceBetwTxtBlk_FormattedTextField.setValue((int)(di_pane.getUserVSpaceBetwTextBlk()/SFactor));
     }//GEN-LAST:event_UserVSpaceBetwTextBlk_ButtonActionPerformed

    private void Exit_jMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_Exit_jMenuItemActionPerformed
  		// Exits directly, so formWindowClosing does not run: the settings are not saved and the
  		// log stream is not closed by that handler.
  		System.exit(0);
	}//GEN-LAST:event_Exit_jMenuItemActionPerformed

    private void OpenImageDoc_jMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_OpenImageDoc_jMenuItemActionPerformed
        // Resetting the folder on each open picks up any edit made in the config window.
        Image_jFileChooser.setCurrentDirectory(new File(image_folder));
        int returnVal = Image_jFileChooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            GValue_jLabel.setVisible(false);
            File file = Image_jFileChooser.getSelectedFile();
            // Both name and path are replaced together, so the output names always match the
            // current image.
            ImageFile = file.getName();
            ImageFilePath = file.getAbsolutePath();
			System.out.println("Opening: " + ImageFilePath + " ...");

			// Loading a new image resets the scale to 1.0 in SFactor, prev_factor, the spinner and
			// the panel.
			di_pane.openImageFile(ImageFilePath);

            SFactor = 1.0f;
			prev_factor = 1.0f;
    		UserScaleFactor_jSpinner.setValue(1.0f);
            di_pane.setScaleFactor(SFactor);
        } else {
			System.out.println("Open command cancelled by user.");
        }
    }//GEN-LAST:event_OpenImageDoc_jMenuItemActionPerformed

    /**
     * Each click starts its own thread; the button is disabled only once validation in
     * invokeOCRServer passes.
     */
    private void CallDigitize_jButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_CallDigitize_jButtonActionPerformed
        // The OCR call runs on its own thread, so the window keeps painting while it waits.
        new Thread(this::invokeOCRServer).start();
    }//GEN-LAST:event_CallDigitize_jButtonActionPerformed

    private void Binarize_ButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_Binarize_ButtonActionPerformed
        GValue_jLabel.setVisible(false);
        // Binarizes with the spinner threshold, which is not range-checked here, at the current
        // scale; force_scale makes the next Scale click redraw.
        di_pane.binarizeImage(Integer.parseInt(UserWhiteStart_jSpinner.getValue().toString()),SFactor);
        force_scale = true;
    }//GEN-LAST:event_Binarize_ButtonActionPerformed

    /**
     * The config window is always on top and centred on the screen each time it is shown.
     */
    private void jParamsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jParamsActionPerformed
  		Config_jFrame.setLocationRelativeTo(null);
    	Config_jFrame.setVisible(true);
    	Config_jFrame.requestFocus();
    }//GEN-LAST:event_jParamsActionPerformed

    /**
     * Edits in the config window reach the fields used by opening and digitizing only through this
     * handler, and reach disk only when the main window closes.
     */
    private void Config_jFrameWindowDeactivated(WindowEvent evt) {//GEN-FIRST:event_Config_jFrameWindowDeactivated
	   	// The image folder and the OCR server URL are copied back when the config window loses
	   	// focus.
	   	if (!image_folder.equals(image_folder_jTextField.getText())) {
    		image_folder = image_folder_jTextField.getText();
    	}
	   	if (!ocr_server_url.equals(ocr_server_url_jTextField.getText())) {
    		ocr_server_url = ocr_server_url_jTextField.getText();
    	}
    }//GEN-LAST:event_Config_jFrameWindowDeactivated

    /**
     * The config is saved before the log stream is closed, so messages printed while saving are
     * kept.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
       SaveConfigFile();
        if (LogPS != null)
            LogPS.close();
    }//GEN-LAST:event_formWindowClosing

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
    	// When registerInstance returns false, the user is told another instance is running and
    	// the process exits before any window is built.
    	if (!ApplicationInstanceManager.registerInstance()) {
    		 JOptionPane.showMessageDialog(null, "Another instance of this application is already running.  Exiting.",
    				 "Multiple Instance Error", JOptionPane.ERROR_MESSAGE);
    		 System.exit(0);
    	}

    	// The listener's body is empty, so a notification from the manager has no effect here.
    	ApplicationInstanceManager.setApplicationInstanceListener(new ApplicationInstanceListener() {
    		public void newInstanceCreated() {
    		}
    	});

        // The window is built on the event dispatch thread, not on the main thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
    
    //GEN-BEGIN:variables
    private JButton Binarize_Button;
    /**
     * Its text and enabled state show whether a digitize run is in progress.
     */
    private JButton CallDigitize_jButton;
    /**
     * A separate frame for the two settings; it is hidden until Options > Parameters shows it.
     */
    private JFrame Config_jFrame;
    private JMenuItem Exit_jMenuItem;
    private JMenu File_jMenu;
    /**
     * Static so that displayGreyValue can reach it; a second ocrgui would replace the shared
     * label.
     */
    private static JLabel GValue_jLabel;
    private JFileChooser Image_jFileChooser;
    private JMenuItem OpenImageDoc_jMenuItem;
    private JMenu Options_jMenu;
    private JPanel ParamPanel;
    private JButton ScaleImage_Button;
    private JButton UserHSpaceBetwTextBlk_Button;
    private JFormattedTextField UserHSpaceBetwTxtBlk_FormattedTextField;
    private JButton UserLetterHeight_Button;
    /**
     * Holds the letter height in original image pixels, set by its button or typed in.
     */
    private JFormattedTextField UserLetterHt_FormattedTextField;
    private JSpinner UserScaleFactor_jSpinner;
    private JButton UserVSpaceBetwTextBlk_Button;
    private JFormattedTextField UserVSpaceBetwTxtBlk_FormattedTextField;
    /**
     * Feeds both Binarize and the white threshold sent to the OCR engine.
     */
    private JSpinner UserWhiteStart_jSpinner;
    private JLabel image_folder_jLabel;
    /**
     * Edited value becomes image_folder when the config window loses focus.
     */
    private JTextField image_folder_jTextField;
    private JMenuItem jParams;
    private JLabel ocr_server_url_jLabel;
    /**
     * Edited value becomes ocr_server_url when the config window loses focus.
     */
    private JTextField ocr_server_url_jTextField;
    private JMenuBar ocrguiMenuBar;
    // End of variables declaration//GEN-END:variables
}
