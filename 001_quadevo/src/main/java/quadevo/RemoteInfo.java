package quadevo;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class RemoteInfo
{
	public final GameVersion remoteVersion;
	public final String downloadServerURL;
	/**
	 * Trimmed, non-blank lines left after GameVersion.read has consumed its part of the response,
	 * in file order.
	 */
	public final String[] removes;
		
	/**
	 * Replaced by each call to computeDownloadsFor; the removal list is not recomputed alongside
	 * it.
	 */
	public String[] downloads;
	
	protected RemoteInfo(String downloadServerURL, GameVersion installedVersion, GameVersion remoteVersion, String[] removes)
	{
		assert(downloadServerURL!=null);
		this.downloadServerURL = downloadServerURL;
		
		assert(remoteVersion!=null);
		this.remoteVersion = remoteVersion;
		
		assert(removes!=null);
		this.removes = removes;
		
		computeDownloadsFor(installedVersion);
	}
	
	public void computeDownloadsFor(GameVersion installedVersion)
	{
		Collection<String> tmp;
		// A null installed version means nothing is installed, so every file of the remote version
		// is listed.
		if (installedVersion == null)
			tmp = remoteVersion.getAllFiles();
		else
			tmp = installedVersion.getOutdatedFiles(remoteVersion);
		downloads = tmp.toArray(new String[tmp.size()]);
	}	
	
	public static RemoteInfo get(String updateCheckURL, String gameTitle, GameVersion installedVersion)
		throws IOException, UpdateServerException, QuadevoOutdatedException
	{
		URL url;
		HttpURLConnection conn = null;
		BufferedReader rd = null;
		try
		{
			url = new URL(updateCheckURL);
			conn = (HttpURLConnection)url.openConnection();
			// Read timeout of 5000 ms; no connect timeout is set here.
			conn.setReadTimeout(5000);
			conn.setRequestMethod("GET");
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			{
				String requiredVersionString = rd.readLine();
				if (requiredVersionString == null)
					throw new EOFException("Expected quadevo version at line 1 of:\n    " + updateCheckURL   );
				else if (requiredVersionString.isEmpty())
					throw new      IOException("Expected quadevo version at line 1 of:\n    " + updateCheckURL   );
				else {
					double requiredVersion;
					try     { requiredVersion = Double.parseDouble(requiredVersionString); }
					catch (NumberFormatException e) { throw new IOException("Expected quadevo version or error code at line 1 of:\n    " + updateCheckURL +"\ngot:\n    " + requiredVersionString); }
					
					// Negative values are error codes: for example, a first line of -3 makes the
					// rest of the body the extra info of the UpdateServerException.
					if (requiredVersion < 0)
					{
						StringBuilder sb = new StringBuilder();
						String line;
						while ((line = rd.readLine()) != null)
						{
							sb.append(line);
							sb.append('\n');
						}
						throw new UpdateServerException(requiredVersion, sb.toString());
					}
					
					// For example, 2.4 throws, while 2.32 or 1.0 go on to the second line.
					if (requiredVersion > 2.32)
						throw new QuadevoOutdatedException(gameTitle, requiredVersion, 2.32);
				}
			}// Henceforth, it's safe to parse this file.
			
			String downloadURL = rd.readLine();
			if      (downloadURL == null)
				throw new EOFException("Expected download server URL at second line of:\n" + updateCheckURL);
			else if (downloadURL.isEmpty())
				throw new      IOException("Expected download server URL at second line of:\n" + updateCheckURL);
			
			GameVersion newVersion = GameVersion.read(rd, '"'+updateCheckURL+'"', 2);
			
			ArrayList<String> tmp = new ArrayList<String>();
			String line;
			while ((line = rd.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty())
					continue;
				tmp.add(line);
			}

			return new RemoteInfo(downloadURL, installedVersion, newVersion, tmp.toArray(new String[tmp.size()]));
		}
		finally
		{
			// Close failures are only logged, so they don't replace an exception already leaving
			// the try block.
			if (rd  != null) try { rd .close(); }
			catch (IOException e) { e.printStackTrace(); }
			if (conn != null) conn.disconnect();
		}
	}
}
