/*
 * Stand-in for the AS400 and its JDBC driver (jt400), for machines without an AS400.
 * A java.sql.Driver that answers jdbc:as400://HOST/LIB and hands on to sqlite-jdbc, keeping the
 * library LIB as the SQLite file LIB.db in the working directory; HOST, user and password are
 * not used. It registers itself only where jt400 is not on the class path.
 */
package stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class As400StandInDriver implements Driver {
	static final String PREFISSO = "jdbc:as400://";

	static {
		try {
			Class.forName("com.ibm.as400.access.AS400JDBCDriver", false, As400StandInDriver.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			try {
				DriverManager.registerDriver(new As400StandInDriver());
			} catch (SQLException e1) {
				throw new ExceptionInInitializerError(e1);
			}//try
		}//try
	}

	public Connection connect(String aUrl, Properties aInfo) throws SQLException {
		if (!acceptsURL(aUrl)) return null;
		// Everything after the slash becomes the file name, so ;properties that jt400 parses end
		// up there.
		String vLib = aUrl.substring(aUrl.indexOf('/', PREFISSO.length()) + 1);
		return DriverManager.getConnection("jdbc:sqlite:" + vLib + ".db");
	}

	public boolean acceptsURL(String aUrl) {
		return aUrl != null && aUrl.startsWith(PREFISSO) && aUrl.indexOf('/', PREFISSO.length()) > 0;
	}

	public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
