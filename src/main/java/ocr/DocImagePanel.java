/*
 * Shows a scanned page in a scroll pane and lets the user measure it with keyboard and mouse.
 * openImageFile reads and deskews the image into DisplayedImg and the unscaled icon OI, and
 * scaleDocImage and binarizeImage then replace the shown icon CurrII. While an arrow key is held,
 * a click draws a guide line on the pane's graphics, and the getter methods turn pairs of line
 * positions into distances. While G is held, mouse moves report the grey value of the pixel under
 * the pointer. Key handlers set JSPKeyCode and colours on JSPG, which exists only after the mouse
 * has entered the pane once.
 */
package ocr;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This panel is presently incorporated in the main GUI frame.. If needed
 * a frame can be easily created to reuse this panel.
 */
public class DocImagePanel extends JPanel {

    /**
     * Last opened file; binarizeImage reads it again, so binarizing starts from the file as read,
     * not from the deskewed DisplayedImg.
     */
    File ImageFile = null;
	/**
	 * Deskewed image at full size; grey values are read from it in image-pixel coordinates.
	 */
	BufferedImage DisplayedImg;

	/**
	 * Unscaled icon of DisplayedImg; scaling always starts from it, while CurrII holds whatever
	 * icon the label currently shows.
	 */
	ImageIcon OI ;
	ImageIcon CurrII;
	
	JScrollPane jsp = null;
	JLabel JL =null;
	/**
	 * Key held down that decides what a click or move does; 0 means no action.
	 */
	private int JSPKeyCode = 0;
	/**
	 * Width and height of the pane, taken once in the constructor and used as guide-line lengths;
	 * resizePanel does not update them.
	 */
	private int JSP_Width = -1;
	private int JSP_Height = -1;
	
	Graphics JSPG = null;
	/**
	 * Pane coordinates of the six guide lines (two vertical, two block horizontal, two
	 * letter-height horizontal); -1 means the line is not placed.
	 */
	private int LastX1 = -1;
	private int LastX2 = -1;
	private int LastY1 = -1;
	private int LastY2 = -1;
	private int LastLY1 = -1;
	private int LastLY2 = -1;
	private boolean ShiftkeyPressed = false;
	private boolean CtrlkeyPressed = false;
	private boolean Debug = false;
	
	/**
	 * Divisor from pane to image pixels in jspMouseMoved; it is set separately through
	 * setScaleFactor and has to match the factor last given to scaleDocImage for grey values to
	 * land on the right pixel.
	 */
	private float scalefactor = 1;

	private String Msg = null;
	
    
    /** Creates new form DocImagePanel */
    public DocImagePanel() {
        initComponents();

		setSize(ocrgui.ImagePanelWidth,ocrgui.PanelHt);
		setPreferredSize(new Dimension(ocrgui.ImagePanelWidth,ocrgui.PanelHt));
		this.setVisible(true);
		
		OI = null;
		CurrII = null;

		// The label starts with a null icon, so the pane shows nothing until openImageFile
		// succeeds.
		JL = new JLabel(OI);
		jsp = new JScrollPane(JL);
		
		jsp.setSize(getPanelPrefSize());
		jsp.setAutoscrolls(true);
		jsp.setSize(ocrgui.ImagePanelWidth,ocrgui.PanelHt);
		jsp.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));

		// Read right after the explicit setSize calls above, so these are the pane's set size and
		// not a laid-out size.
		JSP_Width = jsp.getWidth();
		JSP_Height = jsp.getHeight() - 16;

		jsp.addMouseListener( new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				jspMouseEntered(evt);
			}
		});

		jsp.addMouseMotionListener( new java.awt.event.MouseMotionAdapter() {
			public void mouseMoved(java.awt.event.MouseEvent evt) {
				jspMouseMoved(evt);
			}
		});

		jsp.addMouseListener( new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jspMouseClicked(evt);
			}
		});

		jsp.addKeyListener( new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				jspKeyPressed(evt);
			}
		});

		jsp.addKeyListener( new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				jspKeyReleased(evt);
			}
		});
		

		add(jsp);

    }
    
    public void setDebug(boolean d) {
    	this.Debug = d;
    }
    
    /**
     * Ignores w and h and sizes the pane to the panel's current size minus its insets.
     */
    public void resizePanel(int w, int h) {
    	jsp.setSize(getPanelCurrentSize());
    }
        
    /**
     * Deskews the image and shows it at full size; on an IOException a dialog is shown and the
     * previous image and icons stay in place.
     */
    public void openImageFile(String f) {
		try {
			ImageFile = new File(f);
			BufferedImage srcimg = ImageIO.read(ImageFile);

			DisplayedImg = ImageUtils.performDeskew(srcimg);
			OI =  new ImageIcon(DisplayedImg);
			CurrII = OI;
			JL.setIcon(OI);
			
		} catch(IOException ie) {
			Msg = "Error while deskewing image " + f + "...";
			System.out.println(Msg);
			JOptionPane.showMessageDialog(this, Msg,
										"Image DeSkew Error", JOptionPane.ERROR_MESSAGE);
			
		}
    	
    }

    
    /**
     * Needs a prior successful openImageFile, since OI is read. Because it scales from OI, calling
     * it twice with 0.5 gives half size, not a quarter; e.g. 2000x1000 becomes 1000x500.
     */
    public void scaleDocImage(float factor) {
		Image img = OI.getImage();
    	img = img.getScaledInstance((int)(img.getWidth(null) * factor),
        				    			(int)(img.getHeight(null) * factor),
        				    				Image.SCALE_SMOOTH);

    	CurrII =  new ImageIcon(img);
		JL.setIcon(CurrII);
    	
		jsp.validate();
		jsp.repaint();
		
		// Guide-line positions are in pane pixels and no longer match the rescaled image, so all
		// six are cleared.
		LastX1 = -1;
		LastX2 = -1;
		LastY1 = -1;
		LastY2 = -1;
		LastLY1 = -1;
		LastLY2 = -1;
		
    }
    
    public void setScaleFactor(float s) {
    	this.scalefactor = s;
    }
    
    /**
     * Returns quietly when no file has been opened; wtshld goes to ImageUtils.binarize, and the
     * result is scaled by factor like scaleDocImage, but guide lines are kept.
     */
    public void binarizeImage(int wtshld, float factor) {

    	try {
        	if(ImageFile == null) return;

			BufferedImage bin_img = ImageUtils.binarize(ImageUtils.readImageFile(ImageFile),
													wtshld);

	    	Image img = bin_img.getScaledInstance((int)(bin_img.getWidth() * factor),
								    			(int)(bin_img.getHeight() * factor),
								    				Image.SCALE_SMOOTH);
	    											
			CurrII =  new ImageIcon(img);
			JL.setIcon(CurrII);
					
	    	jsp.validate();
    		jsp.repaint();

    	} catch(IOException io) {
			Msg = "Error while binarizing image " + ImageFile + "...";
			System.out.println(Msg);
			JOptionPane.showMessageDialog(this, Msg,
										"Image Binarize Error", JOptionPane.ERROR_MESSAGE);
		}

    }

	private void jspMouseEntered(java.awt.event.MouseEvent evt) {

		jsp.requestFocusInWindow();
		// Captures the pane's graphics on each entry, releasing the one taken before. Key handlers
		// and clicks use it, so they assume the mouse has entered the pane at least once.
		if(JSPG != null) JSPG.dispose();
		JSPG = jsp.getGraphics();

	}
	
	/**
	 * Acts only while an arrow key is held: it erases the previous line of the same kind and draws
	 * a new one at the click, in the colour chosen on key press.
	 */
	private void jspMouseClicked(java.awt.event.MouseEvent evt) {
        if(JSPKeyCode == 0) return;
		switch(JSPKeyCode) {
			case KeyEvent.VK_LEFT:
				if(LastX1 != -1) {
					// Repaints only the one-pixel strip of the old line so the rest of the drawn
					// lines stay on screen.
					jsp.paintImmediately(LastX1, 1, 1, JSP_Height);
				}
				LastX1 = evt.getX();
				JSPG.drawLine(LastX1, 1, LastX1, JSP_Height);
				break;

			case KeyEvent.VK_RIGHT:
				if(LastX2 != -1) {
					jsp.paintImmediately(LastX2, 1, 1, JSP_Height);
				}
				LastX2 = evt.getX();
				JSPG.drawLine(LastX2, 1, LastX2, JSP_Height);
				break;


			case KeyEvent.VK_UP:
				// Shift switches Up and Down from the block lines to the letter-height pair.
				if(ShiftkeyPressed) {
					if(LastLY1 != -1) {
						jsp.paintImmediately(1, LastLY1, JSP_Width, 1);
					}
					LastLY1 = evt.getY();
					JSPG.drawLine(1, LastLY1, JSP_Width, LastLY1);
				} else {
					if(LastY1 != -1) {
						jsp.paintImmediately(1, LastY1, JSP_Width, 1);
					}
					LastY1 = evt.getY();
					JSPG.drawLine(1, LastY1, JSP_Width, LastY1);
				}
				break;

			case KeyEvent.VK_DOWN:
				if(ShiftkeyPressed) {
					if(LastLY2 != -1) {
						jsp.paintImmediately(1, LastLY2, JSP_Width, 1);
					}
					LastLY2 = evt.getY();
					JSPG.drawLine(1, LastLY2, JSP_Width, LastLY2);
				} else {
					if(LastY2 != -1) {
						jsp.paintImmediately(1, LastY2, JSP_Width, 1);
					}
					LastY2 = evt.getY();
					JSPG.drawLine(1, LastY2, JSP_Width, LastY2);
				}
				break;
			default:
				break;
		}
	}
	
	private void jspMouseMoved(java.awt.event.MouseEvent evt) {
		// Only active while G is held down over an opened image. Maps the mouse position to image
		// pixels by adding the scroll offsets and then dividing by the display scale.
		if(JSPKeyCode != KeyEvent.VK_G || CurrII == null) return;
		
		int img_h_begin;
		int img_v_begin;
		
		int h_begin = jsp.getHorizontalScrollBar().getValue();
		int h_extent = jsp.getHorizontalScrollBar().getModel().getExtent();
		int v_begin = jsp.getVerticalScrollBar().getValue();
		int v_extent = jsp.getVerticalScrollBar().getModel().getExtent();
		
		// The label centres its icon, so a viewport wider than the image leaves a margin; e.g.
		// image 600 and extent 800 give (600-800-1)/2 = -100, so a pointer at x=100 maps to image
		// x 0.
		if(h_extent > CurrII.getImage().getWidth(null))
			img_h_begin = (CurrII.getImage().getWidth(null) - h_extent - 1) / 2;
		else
			img_h_begin = 0;
			
		if(v_extent > CurrII.getImage().getHeight(null))
			img_v_begin = (CurrII.getImage().getHeight(null) - v_extent - 1) / 2;
		else
			img_v_begin = 0;

		// Example: scroll 200 plus pointer 50 at scale 0.5 gives pixel 500 of the full-size image.
		int pixel_x = (int)((h_begin + img_h_begin + evt.getX())/scalefactor);
		int pixel_y = (int)((v_begin + img_v_begin + evt.getY())/scalefactor);
		// The margin around a small image and the area past its edge have no pixel to report.
		if(pixel_x < 0 || pixel_y < 0 || pixel_x >= DisplayedImg.getWidth() || pixel_y >= DisplayedImg.getHeight())
			return;

		String s = String.format("Grey Value at %d, %d is %d",pixel_x,pixel_y,              
									ImageUtils.rgbToGrayScale(DisplayedImg.getRGB(pixel_x,pixel_y)));
		ocrgui.displayGreyValue(s);

	}
	
	
	/**
	 * Shift and Control only set modifier flags and clear the action. Arrow keys set the action
	 * and the line colour on JSPG, so the mouse must have entered the pane first: pink for
	 * vertical lines, green for letter-height lines, blue for block lines. Any other key clears
	 * the action.
	 */
	private void jspKeyPressed(java.awt.event.KeyEvent evt) {
		int keyc = evt.getKeyCode();

        switch (keyc) {
			case KeyEvent.VK_SHIFT:
				JSPKeyCode = 0;
				ShiftkeyPressed = true;
				break;
			
			case KeyEvent.VK_CONTROL:
				JSPKeyCode = 0;
				CtrlkeyPressed = true;
				break;
			
			case KeyEvent.VK_LEFT:
				JSPKeyCode = KeyEvent.VK_LEFT;
				JSPG.setColor(Color.PINK);
				break;

			case KeyEvent.VK_UP:
				JSPKeyCode = KeyEvent.VK_UP;
				if(ShiftkeyPressed)
					JSPG.setColor(Color.GREEN);
				else
					JSPG.setColor(Color.BLUE);
				break;

			case KeyEvent.VK_RIGHT:
				JSPKeyCode = KeyEvent.VK_RIGHT;
				JSPG.setColor(Color.PINK);
				break;

			case KeyEvent.VK_DOWN:
				JSPKeyCode = KeyEvent.VK_DOWN;
				if(ShiftkeyPressed)
					JSPG.setColor(Color.GREEN);
				else
					JSPG.setColor(Color.BLUE);
				break;
				
			case KeyEvent.VK_G:
				JSPKeyCode = KeyEvent.VK_G;
				break;
				
			default:
				JSPKeyCode = 0;
				break;
				
				
		}
		
		// Every key is consumed except O with Control held, which is left unconsumed for other
		// handlers.
		if(! CtrlkeyPressed || (keyc != KeyEvent.VK_O))
				evt.consume();

	}


	/**
	 * Any release clears the action, so the arrow or G key must stay held while clicking or
	 * moving.
	 */
	private void jspKeyReleased(java.awt.event.KeyEvent evt) {
		JSPKeyCode = 0;
		if(evt.getKeyCode() == KeyEvent.VK_SHIFT)
			ShiftkeyPressed = false;
		else if(evt.getKeyCode() == KeyEvent.VK_CONTROL)
			CtrlkeyPressed = false;
	}


    /**
     * Only delegates, so the guide lines drawn through JSPG are not redrawn after a repaint of the
     * pane.
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        }

    /**
     * Returns Preferred size of the panel
     * @return Preffered size of the panel
     */
    private Dimension getPanelPrefSize() {
        // Preferred size minus the border insets, so the scroll pane fits inside the border.
        Dimension d = new Dimension();
        Insets insets = getInsets();//calculate panel size and border size to set GUI components
        d.width = getPreferredSize().width - insets.left - insets.right;
        d.height = getPreferredSize().height - insets.top - insets.bottom;
        return d;
    }

    /**
     * Returns Present size of the panel
     *
     * This is used to set the scroll pane's size to the panel size.
     *
     * @return Present size of the panel
     */
    private Dimension getPanelCurrentSize() {
        Dimension d = new Dimension();
        Insets insets = getInsets();//calculate panel size and border size to set GUI components
        d.width = getSize().width - insets.left - insets.right;
        d.height = getSize().height - insets.top - insets.bottom;
        return d;
    }

	/**
	 * Builds a width by height image whose top row is green and the rest black, and makes a cursor
	 * from it with the hotspot at the top-left corner.
	 */
	private Cursor getHLineCursorForPanel(int width, int height) {
		BufferedImage  bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		
		for(int i = 0; i < width; i++) {
			bimage.setRGB(i,0,0xff00ff00);
		}

		Image im = Toolkit.getDefaultToolkit().createImage(bimage.getSource());
		return Toolkit.getDefaultToolkit().createCustomCursor(im,new Point(0, 0), "BigCrossHair");
	}

// Get user specified values from screen
	//==========================================================================
	public int getUserHSpaceBetwTextBlk() {
		// Distance in pane pixels, not divided by the scale; e.g. lines at 120 and 40 give 80.
		// Returns 0 until both lines are placed.
		if(LastX1 != -1 && LastX2 != -1)
			return Math.max(Math.abs(LastX1 - LastX2),0);
		else
			return 0;
	}
	
	//max is taken to accept only positive values
	//==========================================================================
	public int getUserVSpaceBetwTextBlk() {
		// Distance between the two blue horizontal lines, in pane pixels, or 0 if either is
		// missing.
		if(LastY1 != -1 && LastY2 != -1)
			return Math.max(Math.abs(LastY1 - LastY2),0);
		else
			return 0;
	}
	
	//max is taken to accept only positive values
	//==========================================================================
	public int getUserLetterheight() {
		// Distance between the two green lines, placed with Shift held, or 0 if either is missing.
		if(LastLY1 != -1 && LastLY2 != -1)
			return Math.max(Math.abs(LastLY1 - LastLY2),0);
		else
			return 0;
	}
	
    //==========================================================================
    
    //<editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The preferred size set here is replaced in the constructor by the sizes from ocrgui.
        setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(204, 204, 255), 4));
        setAutoscrolls(true);
        setMinimumSize(new java.awt.Dimension(10, 15));
        setPreferredSize(new java.awt.Dimension(400, 460));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 392, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 452, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    
}
