package lanraRex;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * 
 * <p>Description: Business per ottenere la connessione al database (libreria AS400 o file SQLite)</p>
 * 
 */
public class GetConnectionBUS {

	/**
	 * Ritorna la connessione al database, null se il tipo non e' previsto o la connessione fallisce
	 * @param aIndirizzoIP
	 * @param aLibSoc
	 * @param aUten
	 * @param aPsw
	 * @param aPthSQLite
	 * @param aTipoDB
	 */
	public Connection getConnessione(String aIndirizzoIP, String aLibSoc, String aUten, String aPsw, String aPthSQLite, String aTipoDB){
		// A null argument that the chosen branch trims throws inside the try, so it is printed and
		// gives null, like a failed connection.
		try {
			if ( aTipoDB.trim().equalsIgnoreCase("AS400") ){
				// La libreria indicata nell'URL risolve i nomi delle tabelle non qualificati
				return DriverManager.getConnection("jdbc:as400://"+aIndirizzoIP.trim()+"/"+aLibSoc.trim(), aUten, aPsw);
			}else if ( aTipoDB.trim().equalsIgnoreCase("SQLITE") ){
				return DriverManager.getConnection("jdbc:sqlite:"+aPthSQLite.trim());
			}//if ( aTipoDB.trim().equalsIgnoreCase("AS400") )
		} catch (Exception e) {
			e.printStackTrace();
		}//try
		// Also reached for an unknown type; callers must check for null.
		return null;
	}//getConnessione

}//GetConnectionBUS
