/**
 * Checked exception with an optional message and no extra fields.
 */
public class TooManyClientsException extends Exception
{
    public TooManyClientsException()
    {
        super();
    }

    public TooManyClientsException(String message)
    {
        super(message);
    }
}
