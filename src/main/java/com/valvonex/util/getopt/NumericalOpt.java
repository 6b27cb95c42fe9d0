/*
 * An option whose argument must be an integer in an inclusive range; the range is appended to the
 * description, so min 1 and max 10 add " (1...10)".
 */
package com.valvonex.util.getopt;

public class NumericalOpt extends LongOpt
{
    private int _min, _max;
    
	public NumericalOpt(String switch_name, String description, int default_val, boolean required, int min, int max)
    {
        super(switch_name, description + " (" + min + "..." + max + ")", Integer.toString(default_val), required, 1, null, 2);

        _min = min;
        _max = max;
	}

	public NumericalOpt(String switch_name, String description, int min, int max)
    {
        super(switch_name, description + " (" + min + "..." + max + ")", null, false, 1, null, 2);
        _min = min;
        _max = max;
    }

    public boolean validateArgument(String arg)
    {
        int param;

        try 
        {
            // Any parse failure, including a null or non-numeric argument, makes validation return
            // false rather than throw.
            param = Integer.parseInt(arg);
        }

        catch (Exception nfe)
        {
            return false;
        }

        return ((param >= _min) && (param <= _max));
    }
}
