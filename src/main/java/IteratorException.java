/**
 * Checked exception with no state of its own, with or without a message.
 */
public class IteratorException
	extends java.lang.Exception
{
	public IteratorException()
	{
		super();
	}
	public IteratorException(String message)
	{
		super(message);
	}
}
