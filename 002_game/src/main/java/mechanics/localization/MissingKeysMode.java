/*
 * Chooses what happens when a lexicon has no entry for a key. Every mode returns the native stub,
 * or the key itself when the stub is null. IGNORE does nothing else. PRINT_INFO also logs the miss
 * to stdout. APPEND_FILE logs it and also appends a quoted "key" : "text" entry to
 * res/lang/<language>_missing.txt; a stub with several lines is written as a parenthesized list of
 * quoted lines.
 */
package mechanics.localization;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import util.Calc;

public enum MissingKeysMode
{
	IGNORE,

	PRINT_INFO
	{
		@Override
		public String missingKey(Language language, String key, String nativeStub)
		{
			System.out.println("Info: Missing key \""+key+"\", native stub \""+nativeStub+"\" in lexicon for language " + language); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return nativeStub == null ? key : nativeStub;
		}
	},

	APPEND_FILE
	{
		@Override
		public String missingKey(Language language, String key, String nativeStub)
		{
			File f = new File("res/lang/" + language.name + "_missing.txt"); //$NON-NLS-1$ //$NON-NLS-2$
			boolean exists = f.exists();
			PrintWriter pw = null;
			try
			{
				pw = new PrintWriter(new FileWriter(f, true));
				// The comma is written before each new entry, not after it, so entries in an
				// existing file stay comma-separated with no trailing comma.
				if(exists)
					pw.println(',');

				pw.print("\t\""); //$NON-NLS-1$
				pw.print(key);
				if(nativeStub.contains("\n")) //$NON-NLS-1$
				{
					pw.println("\" : ("); //$NON-NLS-1$
					// The limit -1 keeps trailing empty strings, so a stub ending in a newline
					// gives a final empty line. Every line except the last ends with a literal \n
					// escape, so "a\nb" is written as "a\n" followed by "b".
					String[] lines = nativeStub.split("\n", -1); //$NON-NLS-1$
					for(int i = 0; i < lines.length; ++ i)
					{
						String str = lines[i];
						pw.print("\t\t\""); //$NON-NLS-1$
						pw.print(esc(str));
						if(i == lines.length - 1)
							pw.println('"');
						else
							pw.println("\\n\""); //$NON-NLS-1$
					}
					pw.print("\t\t)"); //$NON-NLS-1$
				}
				else
				{
					pw.print("\" : \""); //$NON-NLS-1$
					pw.print(esc(nativeStub));
					pw.print('"');
				}
			}
			catch (IOException err)
			{
				err.printStackTrace();
			}
			finally
			{
				// Closes the writer whether or not writing failed. An IOException is only printed,
				// and the lookup still returns a value.
				Calc.forceClose(pw);
			}
			System.out.println("Info: Missing key \""+key+"\", native stub \""+nativeStub+"\" in lexicon for language " + language); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return nativeStub == null ? key : nativeStub;
		}

		// Backslashes are escaped first, so the backslashes added for quotes and tabs are not
		// doubled. Carriage returns are dropped.
		private String esc(String nativeStub)
		{
			nativeStub = nativeStub.replace("\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
			nativeStub = nativeStub.replace("\"", "\\\""); //$NON-NLS-1$ //$NON-NLS-2$
			nativeStub = nativeStub.replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
			nativeStub = nativeStub.replace("\t", "\\t"); //$NON-NLS-1$ //$NON-NLS-2$
			return nativeStub;
		}
	};


	/**
	 * The default behaviour, used by IGNORE: no side effects, just the fallback value.
	 */
	public String missingKey(Language language, String key, String nativeStub)
	{
		return nativeStub == null ? key : nativeStub;
	}
}
