package mechanics;

import game.WorldEditor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import util.Calc;

public class ObjRefreshServer {
	
	public final int port = 8061;
	
	// -------------------------------------------------------------------------------------------
	// Thread Lifecycle
	// -------------------------------------------------------------------------------------------
	
	private volatile byte state = 0;
	//states: 
	//   0 = not started (constructed, but start() hasn't been called yet)
	//   1 = running (start() was called)
	//   2 = commanded to stop (stop() was called)
	//   3 = stopped (join() was called)
	
	// Expected call order: start(), then stop(), then join().
	
	private final Thread myThread = new Thread("Obj-Refresh-Server") {
		@Override
		public void run() {
			ServerSocket serverSocket = null;
			try {
				serverSocket = new ServerSocket(port);
				// The one-second accept timeout makes the loop recheck state, so stop() takes
				// effect within about a second even with no clients.
				serverSocket.setSoTimeout(1000);
				serverSocket.setReuseAddress(true);
				System.out.println("Now accepting Obj Refresh connections.");
				while(state == 1){
					try{
						Socket clientSocket = serverSocket.accept();
						// The whole message must arrive within a second. A slower client hits the
						// timeout inside the read, and its message is logged and dropped.
						clientSocket.setSoTimeout(1000);
						if (state == 1 && clientSocket != null) { //Don't process any connections that may be made
							//  after .stop() is called
							System.out.println("Obj Refresh connection: " + clientSocket);
							InputStream clientIn = null;
							try {
								clientIn = clientSocket.getInputStream();
								ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
								int n;
								byte[] byteBuffer = new byte[64];
								// The message is everything sent until the client closes its side,
								// so clients must close after writing.
								while ((n = clientIn.read(byteBuffer)) != -1) {
									messageBuffer.write(byteBuffer, 0, n);
								}
								messageBuffer.close();
								
								String message = messageBuffer.toString("UTF-8");
								System.out.println("Obj Refresh message: " + message);
								// A name with no dot gets the default extension: "tree" becomes
								// "tree.obj", while "tree.png" stays as it is.
								if (message.contains(".") == false) {
									message += ".obj";
								}
								WorldEditor.me.enqueueObjRefresh(message);
							}catch(Exception e){
								e.printStackTrace();
							}finally{
								Calc.forceClose(clientIn);
							}
						}
						if(clientSocket != null){ //Not sure if we'd ever actually get a null here... but just be safe...
							clientSocket.close();
						}
					}catch(SocketTimeoutException e){
						// Nothing to do, this is what we expect to happen in normal use...
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(serverSocket != null){
					try {
						serverSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			System.out.println("Obj Refresh Server stopped.");
		}
	};
	
	public void start(){
		// Starts the thread and returns immediately.
		if (state == 0) {
			// Set before starting the thread so the loop condition already holds when run()
			// begins.
			state = 1;
			myThread.start();
		} else {
			System.err.println("Warning: ObjRefreshServer.start() when state is " + state + " (should be 0)");
		}
	}
	
	public void stop(){
		// Tells the thread to stop. Returns immediately (doesn't wait for the thread to stop!)
		if (state == 1) {
			state = 2;
		} else {
			System.err.println("Warning: ObjRefreshServer.stop() when state is " + state + " (should be 1)");
		}
	}
	
	public void join(){
		// This method waits for the thread to completely stop. It must be called
		//  AFTER stop().
		if (state == 2) {
			state = 3;
			try {
				// Can block for up to about a second, plus any client read in progress.
				myThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			System.err.println("Warning: ObjRefreshServer.join() when state is " + state + " (should be 2)");
		}
	}
}
