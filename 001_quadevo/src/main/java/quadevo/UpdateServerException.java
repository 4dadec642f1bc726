/*
 * Exception whose message states a numeric update-server error code. Codes -2, -3 and -4 get fixed
 * explanations; other codes show the server's extra text, or a fallback when that text is empty.
 */
package quadevo;

import java.text.DecimalFormat;

public class UpdateServerException extends Exception
{
	public UpdateServerException(double code, String extraInfo)
		{ super(parse(code, extraInfo)); }
	
	private static String parse(double code, String extraInfo)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("The update server returned the error code ");
		// For example, -3.0 prints as -3 and -2.5 stays -2.5.
		DecimalFormat fmt = new DecimalFormat("0.#");
		sb.append(fmt.format(code));
		sb.append(":\n");
		
		String defaultMessage;
		if     (code == -2)
			defaultMessage = "An update is being uploaded to the server. Please try again in a few minutes.";
		else if(code == -3)
			defaultMessage = "The update server is undergoing maintenance. Please try again later.";
		else if(code == -4)
			defaultMessage = "Updates for this product are no longer available.";
		else
			defaultMessage = null;
		
		// For -2, -3 and -4 the fixed text replaces whatever the server sent.
		if (defaultMessage != null)
			sb.append(defaultMessage);
		else if (extraInfo.isEmpty())
			sb.append("An unknown error with no further information.");
		else
			sb.append(extraInfo);
		
		return sb.toString();
	}
}
