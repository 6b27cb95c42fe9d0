import org.xml.sax.Parser;

/**
 * A handler that registers itself with a SAX parser, can be reset between runs, and reports its
 * results.
 */
public interface XJParseHandler
{

	/**
	 * register handlers with the given SAX parser.
	 */
    void registerHandlers(Parser parser);
    
    /**
     * Reset
     */
    void reset();
    
    /**
     * print results.
     */
    void printResults(String header, long time);
}
