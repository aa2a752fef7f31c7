/*
 * An exception that carries a numeric code, puts it in front of the message, and can turn it into
 * localized text for display.
 */
package unnamed;

public final class ErrorCodeException extends Exception
{
	public int code;
	
	public ErrorCodeException(String message, int code)
	{
		super(code + " - " + message);
		this.code = code;
	}
	
	public final String describeError()
	{
		// The code is turned into text so that it can be reversed digit by digit, then passed as
		// the single argument of the message pattern.
		String codeText = "" + code;
		// In right-to-left locales the digits pass through reverse before formatting.
		if (Localizer.getString("DEFAULT_TEXT_WRITING_DIRECTION").equals("right_to_left"))
		{
			codeText = MiscUtils.reverse(codeText);
		}
		
		return Localizer.formatString("CONN_ERR_UNREACHABLE", new Object[] { codeText });
	}
}
