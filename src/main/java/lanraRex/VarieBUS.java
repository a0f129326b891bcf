package lanraRex;

/**
 * 
 * <p>Description: Business con funzioni varie</p>
 * 
 */
public class VarieBUS {

	/**
	 * Ritorna il testo con i caratteri speciali dell'XML scritti come entita'; null resta null
	 * @param aTesto
	 */
	public String forXML(String aTesto){
		if (aTesto == null) return null;
		// & goes first: escaping it later would double-escape the entities just made.
		return aTesto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}//forXML

}//VarieBUS
