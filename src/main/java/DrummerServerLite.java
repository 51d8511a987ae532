/*
 * Runs a small drum server window: a network server takes semicolon-separated instrument numbers
 * from clients and plays the matching WAV file from the selected kit. Each frame, draw polls the
 * server and then paints the background and a column of three buttons. Mouse presses on the column
 * switch between two kits or open or close the server, and opening goes through a Swing port
 * dialog. The server flag is shared between the Swing event thread and the drawing thread.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import processing.core.PApplet;
import processing.core.PImage;
import processing.net.Client;
import processing.net.Server;

public class DrummerServerLite extends PApplet {
	static final int INSTRUMENTS = 12;
	static final int WIDTH=320;
	static final int HEIGHT=192;

	PImage backgroundImg;
	DrummerNetwork netw;
	DrummerPlayer player;
	ButtonArray buttons;
	String kit="kit1";

	public void setup(){
		size(WIDTH,HEIGHT);
		smooth();

		backgroundImg=loadImage("bg.jpg");
		player = new DrummerPlayer();
		netw=new DrummerNetwork(this);
		buttons=new ButtonArray();		
	}

	public void draw(){
		if(netw.isInitialized()){
			netw.update();
		}

		image(backgroundImg,0,0);
		buttons.draw();
	}		
	
	public void mousePressed(){
		buttons.press();
	}

	/**
	 * Each message part is parsed as an instrument number; parts that fail to parse or fall
	 * outside 1..12 cause an exception that is caught here or in play, so the hit is dropped.
	 */
	public void playSound(String ip,String msg){
		try{
			player.play(Integer.parseInt(msg),kit);
		}catch(Exception e){
		}
	}

	/**
	 * The kit name becomes a folder in the sound path, so only "kit1" and "kit2" are ever used.
	 */
	public void setKit1(boolean status){
		if (status) {
			kit="kit1";	
		} 
		else {
			kit="kit2";	
		} 
	}

	// Local network functions/classes
	class DrummerNetwork {
		private Server myServer_;
		/**
		 * Volatile because the port dialog sets it on the Swing event thread while draw reads it
		 * on the drawing thread.
		 */
		private volatile boolean initialized_ = false;
		private PApplet hnd_;

		DrummerNetwork(PApplet hnd){
			hnd_=hnd;

		}

		public void startNetwork(int port) {
			// A second start while running keeps the existing server instead of opening another
			// port.
			if (initialized_ )
				return;
			myServer_ = new Server(hnd_, port);
			initialized_ = true;
		}

		public boolean isInitialized() {
			return initialized_;
		}

		public void stopNetwork() {
			// The flag is cleared before the server is stopped, so update stops using myServer_
			// before it is set to null.
			initialized_ = false;
			myServer_.stop();
			myServer_ = null;
		}

		public void toggleNetwork() {
			if (isInitialized()) {
				stopNetwork();
			}
			else {
				// The dialog starts the server itself when OK is pressed; this call only opens it.
				new PortForm();
			}
		}
		

		public void update() {
			if (initialized_) {
				// At most one client is read per frame, so other senders wait for later frames.
				Client currentClient = myServer_.available();
				if (currentClient != null) {
					String clientSays = currentClient.readString();
					if (clientSays != null) {
						//Parse message!
						String[] parts=split(clientSays,';');
						//Wireless message according to protocol: each "id;" in the buffer is one hit
						for(int i=0;i<parts.length;i++)
							playSound(currentClient.ip(),parts[i]);
					}
				}
			}
		}
	}





	// Local player functions/classes
	class DrummerPlayer implements Runnable {
		private String filePath;
		/**
		 * Positions map to ids offset by one: id 1 is "bass1" and id 12 is "tom4".
		 */
		private String [] Instruments={"bass1","bass2","hihat1","hihat2","snare1","snare2","crash1","crash2","tom1","tom2","tom3","tom4"};
		public void play(int id,String kit){
			try {
				// For id 3 with kit1 this gives the data folder plus "/sound/kit1/hihat1.wav".
				filePath = dataPath("")+"/sound/"+kit+"/"+idToInstrumentName(id) + ".wav";
				// Each hit plays on its own thread with its own path, so draw is never blocked by audio.
				DrummerPlayer hit = new DrummerPlayer();
				hit.filePath = filePath;
				new Thread(hit).start();
			}catch(Exception ex){
			}
		}
		public void run() {
			try {
				File audioFile=new File(filePath);
				AudioClip ac = Applet.newAudioClip(audioFile.toURL());
				ac.play();
			}catch(Exception ex){
			}
		}
		private String idToInstrumentName(int id) throws Exception{
			return Instruments[id-1];     
		}
	}


	// Buttons functions/classes
	public class ButtonArray {

		private boolean kit1;
		private PImage bg0;
		private PImage bg1;
		private PImage bg2;
		private int size;

		public ButtonArray(){
			bg0 = loadImage("wifi.png");
			bg1 = loadImage("1.png");
			bg2 = loadImage("2.png");
			// Buttons are square and stacked, so every row and column uses the width of the wifi
			// image.
			size=bg0.width;
			kit1 =true;
		}

		public void draw(){
			//Antennas Button
			fill(color(255,255,255));
			if(netw.isInitialized()){
				fill(color(0,255,0));
			}
			rect(width-size,0,size,size);
			image(bg0,width-size, 0);

			//Kit1 Buton
			fill(30);
			// A kit button turns green only when it is selected and the server is running;
			// otherwise it stays dark grey.
			if(kit1){
				if(netw.isInitialized()){
					fill(color(0,255,0));
				}
			}
			rect(width-size,size,size,size);
			image(bg1,width-size, size);

			//Kit2 Buton
			fill(30);
			if(!kit1){
				if(netw.isInitialized()){
					fill(color(0,255,0));
				}
			}
			rect(width-size,size*2,size,size);
			image(bg2,width-size, size*2);
		}
		public void press(){
			// Only the right-hand column reacts. With a size of 64, y from 64 to 127 selects kit1,
			// y of 128 or more selects kit2, and y below 64 toggles the server.
			if(mouseX>width-size){
				if(mouseY>=size && mouseY<size*2){
					kit1=true;
					setKit1(kit1);
				}
				else if(mouseY>=size*2){
					kit1=false;
					setKit1(kit1);
				}
				else{
					netw.toggleNetwork();
				}
			}
		}
	}

	public class PortForm extends JFrame {
		private JButton cancBut;
		private JLabel label;
		private JButton okBut;

		//Control spinner
		private JSpinner spinner;

		public PortForm(){
			initComponents();
		}


		private void initComponents() {
			cancBut = new JButton();
			okBut = new JButton();
			spinner = new JSpinner();
			label = new JLabel();

			getContentPane().setLayout(null);

			// Closing this window, like Cancel, only disposes of it.
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			setTitle("Port Form");
			cancBut.setText("Cancel");
			cancBut.setNextFocusableComponent(okBut);
			cancBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					cancButActionPerformed(evt);
				}
			});

			getContentPane().add(cancBut);
			cancBut.setBounds(20, 70, 86, 29);

			okBut.setText("OK");
			okBut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					okButActionPerformed(evt);
				}
			});

			getContentPane().add(okBut);
			okBut.setBounds(100, 70, 75, 29);

			// Default 6000, allowed 6000 to 10000, step 1.
			spinner.setModel(new SpinnerNumberModel(6000, 6000, 10000, 1));
			spinner.setToolTipText("Port Number");
			spinner.setNextFocusableComponent(cancBut);
			getContentPane().add(spinner);
			spinner.setBounds(60, 40, 80, 28);

			label.setText("Choose a valid Port Number");
			getContentPane().add(label);
			label.setBounds(10, 10, 190, 20);
			// The dialog opens at the sketch's current mouse coordinates.
			setBounds(mouseX,mouseY ,200 ,130 );
			setVisible(true);
		}
		private void cancButActionPerformed(ActionEvent evt) {
			dispose();
		}
		private void okButActionPerformed(ActionEvent evt) {
			try{
				int port = ((SpinnerNumberModel)spinner.getModel()).getNumber().intValue();
				netw.startNetwork(port);
			}catch(Exception ex){
				// If starting the server throws, the dialog stays open so another port can be
				// tried.
				return;
			}
			dispose();
		}
	}

	//Main method
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#c0c0c0", "DrummerServerLite" });
	}
}
