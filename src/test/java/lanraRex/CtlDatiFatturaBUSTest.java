/*
 * Tests CtlDatiFatturaBUS.creaDefinitivo against a new SQLite file built from the tabelleTFF.sql
 * resource and loaded with one sales batch and one purchase batch under provisional keys. Tables
 * are read back as text, with columns joined by | and rows by ;, and compared with expected
 * strings. The riga, esegui and leggi helpers each open their own connection, so every row is
 * written before the code under test connects. The expected values show batches renumbered into
 * ten-digit transmissions counted in TFNUM00F, header keys padded by testata, and names written
 * with XML entities.
 */
package lanraRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Prove su un file SQLite creato dallo schema distribuito, con un lotto vendite (soggetti C11, C12)
 * e uno acquisti (F11, F12), tre documenti ciascuno: due del primo soggetto, uno del secondo.
 */
public class CtlDatiFatturaBUSTest {
	/**
	 * The rule gives each test an empty folder and removes it afterwards, so no test sees another
	 * test's database.
	 */
	@Rule public TemporaryFolder wTmp = new TemporaryFolder();
	String wDb;

	@Before
	public void preparaDb() throws Exception {
		wDb = creaDb(new File(wTmp.getRoot(), "dati.db").getPath());
	}

	/**
	 * The script is split on every semicolon, so it must hold semicolons only between statements;
	 * blank pieces, such as the text after the last one, are skipped.
	 */
	static String creaDb(String aPath) throws Exception {
		// The "\\A" delimiter makes next() return the whole stream as one token.
		String vSchema = new Scanner(CtlDatiFatturaBUSTest.class.getResourceAsStream("/tabelleTFF.sql"), "UTF-8").useDelimiter("\\A").next();
		for (String vQuery : vSchema.split(";")) {
			if (!vQuery.trim().isEmpty()) esegui(aPath, vQuery);
		}//for
		// Sales batch DTE0000001 has subjects C11 and C12 and capital 10000.5; purchase batch
		// DTR0000001 has F11 and F12 and a null capital, which assertDefinitivi expects back as
		// the text "null".
		lotto(aPath, "DTE0000001", "C1", 10000.5);
		lotto(aPath, "DTR0000001", "F1", null);
		return aPath;
	}

	/**
	 * Rows beyond the values passed are filled with "x" by riga, so only the keys and fields the
	 * tests read are set here.
	 */
	static void lotto(String aDb, String aPrv, String aSogg, Double aCapitale) throws Exception {
		riga(aDb, "TFF0100F", 14, aPrv);
		riga(aDb, "TFF0200F", 38, aPrv);
		esegui(aDb, "update TFF0200F set P2_IscrReaCap = ? where P2_KeyPrgInvio = ?", aCapitale, aPrv);
		riga(aDb, "TFF0300F", 12, aPrv);
		for (int i = 1; i <= 3; i++) {
			// For i = 1 and 2 the subject is aSogg+"1", and for i = 3 it is aSogg+"2"; subject
			// rows are written only when i is 1 or 3, so each subject gets exactly one.
			String vSogg = aSogg + (i < 3 ? 1 : 2);
			if (i != 2) {
				riga(aDb, "TFF0400F", 19, aPrv, vSogg, "IT", "0123", "CF", "Rossi & Figli");
				riga(aDb, "TFF3100F", 16, aPrv, vSogg);
			}//if
			// The body key is "00000000"+i+"0", for example "0000000020" when i = 2, and the last
			// value is the document number i; the expected results show the body keys renumbered
			// from 1 for each subject.
			riga(aDb, "TFF0700F", 7, aPrv, vSogg, "00000000" + i + "0", 0, vSogg, "2026-01-0" + i, "" + i);
			riga(aDb, "TFF2200F", 3, aPrv, vSogg, "00000000" + i + "0");
		}//for
	}

	/** Inserisce una riga di aNum colonne: i valori dati, poi "x" */
	static void riga(String aDb, String aTab, int aNum, Object... aValori) throws Exception {
		// aNum sets the column count, for example TFF0100F gets the key plus 13 "x" values; values
		// beyond aNum are ignored.
		Object[] vValori = new Object[aNum];
		// For aNum = 3 the placeholders become "?,?,?".
		String vSegni = "?";
		for (int i = 0; i < aNum; i++) {
			vValori[i] = i < aValori.length ? aValori[i] : "x";
			if (i > 0) vSegni += ",?";
		}//for
		esegui(aDb, "insert into " + aTab + " values (" + vSegni + ")", vValori);
	}

	static void esegui(String aDb, String aSql, Object... aValori) throws Exception {
		try (Connection vConn = DriverManager.getConnection("jdbc:sqlite:" + aDb); PreparedStatement vPs = vConn.prepareStatement(aSql)) {
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < aValori.length; i++) vPs.setObject(i + 1, aValori[i]);
			vPs.execute();
		}//try
	}

	/** Le righe lette, colonne separate da | e righe da ; */
	static String leggi(String aDb, String aSql) throws Exception {
		StringBuilder vSb = new StringBuilder();
		try (Connection vConn = DriverManager.getConnection("jdbc:sqlite:" + aDb); ResultSet vRs = vConn.createStatement().executeQuery(aSql)) {
			while (vRs.next()) {
				if (vSb.length() > 0) vSb.append(';');
				// StringBuilder.append writes a null column as "null", which is why a missing
				// capital reads "0000000002|null".
				for (int i = 1; i <= vRs.getMetaData().getColumnCount(); i++) vSb.append(i > 1 ? "|" : "").append(vRs.getString(i));
			}//while
		}//try
		return vSb.toString();
	}

	/** Chiave di testata: soggetto su 17 caratteri, progressivo su 3 */
	static String testata(String aSogg, int aPrgClf) {
		// For example, testata("C11", 1) gives "C11" padded to 17 characters, followed by "  1".
		return String.format("%-17s%3d", aSogg, aPrgClf);
	}

	/** I documenti del lotto aSogg sotto la trasmissione aNum: chiavi, progressivo, numero documento */
	static String documenti(String aNum, String aSogg) {
		// After renumbering, the first subject's two documents get body keys 1 and 2, the second
		// subject's document gets body key 1, and progressives run 1 to 3 across the transmission.
		return aNum + "|" + testata(aSogg + 1, 1) + "|0000000001|1|1;" + aNum + "|" + testata(aSogg + 1, 1) + "|0000000002|2|2;"
				+ aNum + "|" + testata(aSogg + 2, 1) + "|0000000001|3|3";
	}

	/**
	 * Ordering by transmission and then document number keeps the row order stable between runs.
	 */
	static final String DOC = "select P7_KeyPrgInvio, P7_KeyHeaderFatt, P7_KeyBodyFatt, P7_Progressivo, P7_NRODOC from TFF0700F order by 1, 5";

	static void assertDefinitivi(String aDb) throws Exception {
		assertEquals("0000000002", leggi(aDb, "select PJNINV from TFNUM00F"));
		assertEquals("0000000001|10000.5;0000000002|null", leggi(aDb, "select P2_KeyPrgInvio, P2_IscrReaCap from TFF0200F order by 1"));
		assertEquals("0000000001|0000000001;0000000002|0000000002",
				leggi(aDb, "select P1_KeyPrgInvio, P3_KeyPrgInvio from TFF0100F join TFF0300F on P1_KeyPrgInvio = P3_KeyPrgInvio order by 1"));
		String vSoggetti = "0000000001|" + testata("C11", 1) + "|Rossi &amp; Figli;0000000001|" + testata("C12", 1) + "|Rossi &amp; Figli;"
				+ "0000000002|" + testata("F11", 1) + "|Rossi &amp; Figli;0000000002|" + testata("F12", 1) + "|Rossi &amp; Figli";
		assertEquals(vSoggetti, leggi(aDb, "select P4_KeyPrgInvio, P4_KeyHeaderFatt, P4_AnaDenom from TFF0400F order by 1, 2"));
		assertEquals(vSoggetti.replace("|Rossi &amp; Figli", ""), leggi(aDb, "select PH_KeyPrgInvio, PH_KeyHeaderFatt from TFF3100F order by 1, 2"));
		assertEquals(documenti("0000000001", "C1") + ";" + documenti("0000000002", "F1"), leggi(aDb, DOC));
		// Each TFF2200F row must carry exactly the same three keys as a document row.
		assertEquals(leggi(aDb, "select P7_KeyPrgInvio, P7_KeyHeaderFatt, P7_KeyBodyFatt from TFF0700F order by 1, 2, 3"),
				leggi(aDb, "select * from TFF2200F order by 1, 2, 3"));
	}

	@Test
	public void rendeDefinitiviVenditeEAcquisti() throws Exception {
		CtlDatiFatturaBUS vBus = new CtlDatiFatturaBUS();
		// With blank type " ", both batches are processed, giving two transmissions.
		assertTrue(vBus.creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", " "));
		assertEquals(2, vBus.getExistDefinitivo());
		assertDefinitivi(wDb);
	}

	@Test
	public void soloAcquistiPoiSoloVendite() throws Exception {
		// "A" renumbers only the purchase batch, to 0000000001; the sales batch keeps its key, its
		// three documents and its three TFF2200F rows.
		assertTrue(new CtlDatiFatturaBUS().creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "A"));
		assertEquals("0000000001;DTE0000001", leggi(wDb, "select P1_KeyPrgInvio from TFF0100F order by 1"));
		assertEquals(documenti("0000000001", "F1"), leggi(wDb, DOC + " limit 3"));
		assertEquals("3|3", leggi(wDb, "select (select count(*) from TFF0700F where P7_KeyPrgInvio = 'DTE0000001'), (select count(*) from TFF2200F where PL_KeyPrgInvio = 'DTE0000001')"));
		assertTrue(new CtlDatiFatturaBUS().creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "V"));
		assertEquals(documenti("0000000001", "F1") + ";" + documenti("0000000002", "C1"), leggi(wDb, DOC));
	}

	@Test
	public void documentoGiaTrasmessoNonRinumerato() throws Exception {
		// A document already filed under transmission 0000000000 for C11 with number 1 means that
		// the batch's own number 1 is not carried over; only numbers 2 and 3 move, with
		// progressives 1 and 2.
		riga(wDb, "TFF0700F", 7, "0000000000", "C11", "0000000001", 1, "C11", "2026-01-01", "1");
		assertTrue(new CtlDatiFatturaBUS().creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "V"));
		assertEquals("0000000000|C11|0000000001|1|1;0000000001|" + testata("C11", 1) + "|0000000001|1|2;0000000001|" + testata("C12", 1) + "|0000000001|2|3",
				leggi(wDb, DOC + " limit 3"));
		assertEquals("2", leggi(wDb, "select count(*) from TFF2200F where PL_KeyPrgInvio = '0000000001'"));
		assertEquals("0", leggi(wDb, "select count(*) from TFF2200F where PL_KeyPrgInvio = 'DTE0000001'"));
	}

	@Test
	public void lottoVuotoNonCambiaNulla() throws Exception {
		// The first run uses up the purchase batch, so the second must report 0 and leave
		// documents, transmissions and the counter as they were.
		assertTrue(new CtlDatiFatturaBUS().creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "A"));
		String vPrima = leggi(wDb, DOC) + leggi(wDb, "select * from TFF0100F") + leggi(wDb, "select * from TFNUM00F");
		CtlDatiFatturaBUS vBus = new CtlDatiFatturaBUS();
		assertTrue(vBus.creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "A"));
		assertEquals(0, vBus.getExistDefinitivo());
		assertEquals(vPrima, leggi(wDb, DOC) + leggi(wDb, "select * from TFF0100F") + leggi(wDb, "select * from TFNUM00F"));
	}

	@Test
	public void limitiSoggettiEDocumenti() throws Exception {
		CtlDatiFatturaBUS vBus = new CtlDatiFatturaBUS();
		vBus.maxclf = 0; // ogni blocco soggetto in una trasmissione nuova
		assertTrue(vBus.creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "V"));
		// Each document gets its own transmission, and the body key and progressive restart at 1
		// in each.
		assertEquals(3, vBus.getExistDefinitivo());
		assertEquals("0000000001|" + testata("C11", 1) + "|0000000001|1|1;0000000002|" + testata("C11", 1) + "|0000000001|1|2;0000000003|"
				+ testata("C12", 1) + "|0000000001|1|3", leggi(wDb, DOC + " limit 3"));
		assertEquals("3", leggi(wDb, "select count(*) from TFF0100F where P1_KeyPrgInvio <> 'DTR0000001'"));
		vBus = new CtlDatiFatturaBUS();
		vBus.maxdoc = 0; // ogni documento in un blocco soggetto nuovo
		assertTrue(vBus.creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "A"));
		// All three documents stay in transmission 0000000004, but F11's two documents get header
		// progressives 1 and 2, while the document progressives continue from 1 to 3.
		assertEquals("0000000004|" + testata("F11", 1) + "|0000000001|1|1;0000000004|" + testata("F11", 2) + "|0000000001|2|2;0000000004|"
				+ testata("F12", 1) + "|0000000001|3|3", leggi(wDb, DOC + " limit 3 offset 3"));
		assertEquals("3", leggi(wDb, "select count(*) from TFF0400F where P4_KeyPrgInvio = '0000000004'"));
	}

	@Test
	public void erroriDiConnessioneEDiScrittura() throws Exception {
		CtlDatiFatturaBUS vBus = new CtlDatiFatturaBUS();
		// SQLite cannot create a file in a missing directory, so the connection fails with this
		// exact message.
		assertFalse(vBus.creaDefinitivo(" ", " ", " ", " ", wTmp.getRoot() + "/manca/dati.db", "SQLITE", " "));
		assertEquals("Errore nella connessione al database", vBus.getMsg());
		// Without TFF3100F the subject write fails; only the start of the message is fixed.
		esegui(wDb, "drop table TFF3100F");
		assertFalse(vBus.creaDefinitivo(" ", " ", " ", " ", wDb, "SQLITE", "V"));
		assertTrue(vBus.getMsg().startsWith("Errore in inserimento dati cliente/fornitore."));
	}

	/** La riga di comando, con lo stand-in dell'AS400 (stubs/) al posto di jt400 */
	@Test
	public void rigaDiComando() throws Exception {
		File vLib = new File("PROVALIB.db");
		vLib.delete();
		PrintStream vOut = System.out;
		ByteArrayOutputStream vStampa = new ByteArrayOutputStream();
		try {
			creaDb(vLib.getPath());
			String vPrima = leggi(vLib.getPath(), DOC);
			System.setOut(new PrintStream(vStampa, true));
			// Without a password, main only prints the message and leaves the documents unchanged.
			CtlDatiFatturaBUS.main(new String[] {"127.0.0.1", "PROVALIB", "USER"});
			System.setOut(vOut);
			assertEquals("Mancano i dati per la connessione alla società.", vStampa.toString().trim());
			assertEquals(vPrima, leggi(vLib.getPath(), DOC));
			CtlDatiFatturaBUS.main(new String[] {"127.0.0.1", "PROVALIB", "USER", "PASSWORD"});
			assertDefinitivi(vLib.getPath());
		} finally {
			// Standard output is restored and the file is deleted even when an assertion fails.
			System.setOut(vOut);
			vLib.delete();
		}//try
	}
}
