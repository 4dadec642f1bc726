/*
 * Runs a scripted level. The constructor builds the sky, camera and overlay, and turns off the
 * player's punch, dash and flight. It starts the looping music and, in playback mode, loads a
 * queue of recorded control states from motion.dat. Each step compares the player's x with a left
 * bound sX and a right bound eX. A small state machine then walks the player back inward or, once
 * every MailBox is used, replays the queued controls while the screen fades to white. Alarms
 * advance the states, and MailBox calls progress so numbered voice clips play one after another.
 */
package game.derpy_branch;

import audio.Audio;

import game.Camera;
import game.Entity;
import game.Overlay;
import game.Player;
import game.RecordedMotion;
import game.environment.SkyBox;
import game.environment.World;

import gui.UnderlinedLabel;
import gui.VerticalLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import main.Main;
import main.Scene;

import util.V3D;

public class DerpyRoot extends Entity {
	/**
	 * Set by the constructor so that other entities, such as MailBox, can reach the running
	 * instance.
	 */
	public static DerpyRoot me;
	
	final static float promiseVolume = .33f;
	
	/**
	 * maxLog counts progress calls, and currentLog is the clip that is playing or due next. A clip
	 * starts only while currentLog has not passed maxLog, so the clips play in order without
	 * overlapping.
	 */
	int maxLog = 0;
	int currentLog = 1;
	int timer = 0;
	/**
	 * The states are 0 for free play, 1 for waiting on an alarm, 2 for walking right, 3 for
	 * walking left and 4 for the ending.
	 */
	int state = 0;
	/**
	 * The left and right x bounds. Crossing either one while state is 0 starts a scripted moment.
	 */
	double sX, eX;
	
	public DerpyRoot(V3D pos) {
		super(pos, 0);
		me = this;
		visible = false;
		new SkyBox();
		new Camera(new V3D(0, 0, 16));
		new Overlay();
		Player.me.canPunchKick = false;
		Player.me.canDodgeDash = false;
		Player.me.canFly = false;
		
		spawnModel(146, 131, "tree1.obj", 24, 0);
		spawnModel(158, 130, "house2.obj", 72, 270);
		spawnModel(163, 126, "tree1.obj", 24, 45);
		spawnModel(168, 129, "house1.obj", 72, 10);
		spawnModel(172, 128, "house1.obj", 72, 30);
		spawnModel(178, 130, "house2.obj", 72, 250);
		spawnModel(183, 128, "house2.obj", 72, 320);
		spawnModel(134, 137, "house2.obj", 72, 225);
		spawnModel(146, 152, "tree1.obj", 24, 270);
		spawnModel(142, 147, "house1.obj", 72, 160);
		spawnModel(157, 142, "house1.obj", 72, 190);
		spawnModel(162, 141, "house2.obj", 72, 0);
		spawnModel(167, 142, "house1.obj", 72, 180);
		spawnModel(170, 143, "tree1.obj", 24, 0);
		spawnModel(177, 141, "house2.obj", 72, 100);
		spawnModel(182, 142, "house1.obj", 72, 180);
		spawnModel(203, 147, "tree1.obj", 24, 225);
		
		spawnFence(173, 132, 29);
		spawnFence(173, 139, 28);
		
		Audio.loop("promise", null, promiseVolume, null, 1.0);
		// sX is 96 units left of the player's start. eX is 200 world units right of the world
		// origin, scaled by World.me.xScale.
		sX = Player.me.pos.x() - 96;
		eX = World.me.pos.x() + World.me.xScale * 200f;

		// In playback each line of the file becomes one ControlState, and state 4 uses one per
		// step. A read failure is only logged, which can leave the queue empty so that playback
		// quits at once.
		if (!record) {
			//Read data
			File f = new File("motion.dat");
			BufferedReader b;
			try {
				b = new BufferedReader(new FileReader(f));
				String s;
				while ((s = b.readLine()) != null) {
					q.offer(new RecordedMotion.ControlState(s));
				}
				b.close();
			} catch (IOException e) {
				System.err.println("Failed to read control data");
				e.printStackTrace();
			}
		}
	}
	
	private void spawnModel(double x, double y, String name, int scale, int rotation) {
		if (x > 147 && x < 180 && name.startsWith("house")) {
			if (y > 136) {
				rotation = 0;
				y = 138.5;
			} else {
				rotation = 180;
				y = 132.5;
			}
		}
	}
	
	private void spawnFence(int x, int y, double xScale) {
	}
	
	@Override
	public void render() {}
	
	Queue<RecordedMotion.ControlState> q = new LinkedList<RecordedMotion.ControlState>();
	boolean record = false;
	
	/**
	 * Drains the queue into the file one ControlState at a time, so the queue is empty afterwards.
	 */
	private void writeData() {
		//Write data
		File f = new File("motion.dat");
		BufferedWriter b;
		try {
			b = new BufferedWriter(new FileWriter(f));
			while (!q.isEmpty()) {
				q.poll().write(b);
			}
			b.close();
		} catch (IOException e) {
			System.err.println("Failed to write control data");
			e.printStackTrace();
		}
	}
	
	public void step() {
		super.step();		
		// Crossing the left bound freezes the player. Alarm 0 fires 60 steps later and walks them
		// back right.
		if (Player.me.pos.x() < sX && state == 0) {
			//Start moment
			Player.me.stop();
			Player.me.controls = false;
			state = 1;
			alarm[0] = 60;
		}
		if (Player.me.pos.x() > eX && state == 0) {
			Player.me.stop();
			Player.me.controls = false;
			state = 1;
			// With all mail delivered, the player is set at eX facing +x with the camera 160 units
			// ahead and 96 units up, and alarm 2 starts the ending after 120 steps. Otherwise
			// alarm 1 turns the player back.
			if (noRemainingMail()) {
				Player.me.pos.x(eX);
				Player.me.vX.set(1, 0, 0);
				Player.me.vY.set(0, 1, 0);
				Player.me.unsmoothVisual();
				// y is derived from World.me.pos.y().
				Player.me.pos.y(World.me.pos.y() + World.me.yScale * 136);
			
				Camera.me.pos.set(Player.me.pos).add(80 * 2, 0, 24 * 2);
				alarm[2] = 120;
			} else {
				alarm[1] = 60;
			}
		}
		// Each walk lasts 61 steps, because timer must exceed 60 before controls return and the
		// state resets to 0.
		if (state == 2) {
			Player.me.setTargetVector(.5, 0, 0);
			timer++;
			if (timer > 60) {
				state = 0;
				timer = 0;
				Player.me.controls = true;
			}
		}
		if (state == 3) {
			Player.me.setTargetVector(-.5, 0, 0);
			timer++;
			if (timer > 60) {
				state = 0;
				timer = 0;
				Player.me.controls = true;
			}
		}
		// Recording appends the live controls on every step. Playback applies one queued state per
		// step and quits once the queue runs out.
		if (state == 4) {
			if (record) {
				q.offer(new RecordedMotion.ControlState(Player.me));
			} else {
				if (q.isEmpty()) {
					quit();
				} else {
					q.poll().apply(Player.me);
				}
			}
			timer++;

			// From timer 501 to 650 the white overlay rises toward 1 and the music volume falls
			// toward 0. For example, at timer 575 white is 0.5 and the volume is 0.165.
			if (timer > 500) {
				Overlay.me.white = (timer - 500) / 150f;
				Audio.position("promise", null, promiseVolume * (1f - Overlay.me.white));
			}
			// Only recording ends here, by saving and quitting at timer 651. Playback ends when
			// its queue empties.
			if (timer > 500 + 150) {
				if (record) {
					writeData();
					quit();
				}
			}
		}
	}
	
	/**
	 * Destroys every scene entity, hides the game window and opens a black frame of clickable
	 * credit lines padded by blank labels. Closing that frame exits the program.
	 */
	private void quit() {
		Scene.destroyAll();
		Main.window.setVisible(false);
		Main.loadFrame = new JFrame();
		JPanel p = new JPanel();
		p.setBackground(Color.BLACK);
		VerticalLayout layout = new VerticalLayout(0);
		p.setLayout(layout);
		
		JLabel label = new JLabel(" ");
		p.add(label);
		
		Component link;
		link = createLink("Dedicated to Derpy Hooves", "http://www.savederpy.com/");
		p.add(link);
		
		link = createLink("Special thanks to ExampleNarrator", "http://narrator.example/");
		p.add(link);
		
		link = createLink("Music: \"Promise\" from Okami", "http://www.youtube.com/watch?v=z7NJd-Gqda4");
		p.add(link);
		
		label = new JLabel(" ");
		p.add(label);
		
		Main.loadFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Main.loadFrame.add(p);
		Main.loadFrame.pack();
		Main.loadFrame.setLocationRelativeTo(null);
		Main.loadFrame.setVisible(true);
	}
	
	/**
	 * Puts a white underlined label with a hand cursor between two 16-by-16 fillers. Any click on
	 * it opens url.
	 */
	public static Component createLink(String name, final String url) {
		JLabel link = new UnderlinedLabel(name);
		link.setForeground(Color.WHITE);
		link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		link.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 0) {
					openURL(url);
				}
			}
		});
		JPanel p = new JPanel();
		p.setOpaque(false);
		Dimension d = new Dimension(16, 16);
		p.add(new Box.Filler(d, d, d));
		p.add(link);
		p.add(new Box.Filler(d, d, d));
		return p;
	}
	
	/**
	 * Opens url in the default browser. If the desktop is unsupported or browsing throws,
	 * Main.fatalError reports it.
	 */
	public static void openURL(String url) {
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			try {
				URI uri = new URI(url);
				desktop.browse(uri);
			} catch (Exception ex) {
				Main.fatalError("Failed to open URL:\n" + url, "Browser unavailable");
			}
		} else {
			Main.fatalError("Failed to open URL:\n" + url, "Browser unavailable");
		}
	}
	
	/**
	 * Returns true when no MailBox in the scene is still unused, and also when there is no MailBox
	 * at all.
	 */
	private boolean noRemainingMail() {
		Entity[] i = Scene.getInstances();
		for (Entity e : i) {
			if (e instanceof MailBox) {
				if (!((MailBox) e).used) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Alarms 0 and 1 start the right and left walks. Alarm 2 moves the camera behind the player,
	 * enters state 4, returns controls only when recording and allows flight. Alarm 3 ends a clip
	 * and plays the next one if progress already covers it.
	 */
	public void alarmTriggered(int index) {
		if (index == 0) {
			state = 2;
		} else if (index == 1) {
			state = 3;
		} else if (index == 2) {
			Camera.me.pos.set(Player.me.pos).add(-80 * 2, 0, 48 * 2);
			state = 4;
			if (record) {
				Player.me.controls = true;
			}
			Player.me.canFly = true;
		} else if (index == 3) {
			currentLog++;
			if (maxLog >= currentLog) {
				playLog();
			}
		}
	}

	/**
	 * Plays at once only if no clip is waiting. Example: with maxLog 1, a second call while clip 1
	 * plays only raises maxLog to 2, and alarm 3 then plays clip 2.
	 */
	public void progress() {
		if (currentLog > maxLog) {
			playLog();
		}
		maxLog++;
	}

	/**
	 * Sets alarm 3 to the clip length at 30 steps per second, reading Audio.lengthOf as
	 * milliseconds. A 2000 ms clip gives 60 steps.
	 */
	private void playLog() {
		Audio.play("derpy" + currentLog, null, 1.0, null, 1.0);
		alarm[3] = (short) (int) (30f * Audio.lengthOf("derpy" + currentLog) / 1000f);
	}
}
