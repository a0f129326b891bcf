/*
 * Turns provisional invoice rows, filed under the fixed keys DTE0000001 (sales) and DTR0000001
 * (purchases), into definitive transmissions numbered from the TFNUM00F counter. creaDefinitivo
 * connects and calls aggiornaTFF once per key. aggiornaTFF walks the TFF0700F documents in
 * header-key order, and for each one with no match under another key preparaTrasmissione opens a
 * number and copies the header tables when needed, opens a customer/supplier block and copies its
 * tables when needed, then rekeys the document. The steps share fields: wPrgInv, wKeyHeaderFatt,
 * the current document's keys and four counters. Rows still under the provisional key are then
 * deleted from the seven tables.
 */
package lanraRex;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;

/**
 * 
 * <p>Description: Business per rendere definitivi i dati provvisori delle fatture, assegnando il numero di trasmissione</p>
 * 
 */
public class CtlDatiFatturaBUS { 
	/**
	 * Single connection used by every step, assigned by initConn.
	 */
	Connection 	wConn;
	/**
	 * Table names are concatenated into SQL text. 01–03 are read by transmission key only, 04 and
	 * 31 also by header key, 07 and 22 by transmission, header and body keys, and TFNUM holds the
	 * number counter.
	 */
	String 	wTFF01		= "TFF0100F";
	String 	wTFF02		= "TFF0200F";
	String 	wTFF03		= "TFF0300F";
	String 	wTFF04		= "TFF0400F";
	String 	wTFF07		= "TFF0700F";
	String 	wTFF22		= "TFF2200F";
	String 	wTFF31		= "TFF3100F";
	String 	wTFNUM		= "TFNUM00F";
	/**
	 * Statements are created lazily in aggiornaTFF. wStat runs the counter update and the deletes,
	 * and wStatnu runs the counter read.
	 */
	Statement wStat;
	Statement wStat01;
	Statement wStat02;
	Statement wStat03;
	Statement wStat04;
	Statement wStat07;
	Statement wStat07o;
	Statement wStat22;
	Statement wStat31;
	Statement wStatnu;
	/**
	 * Cursors are kept as fields so closeConn can close whatever is still open. wRSTF07 is the
	 * outer document cursor and stays open while the nested steps run.
	 */
	ResultSet wRSTF07;
	ResultSet wRSTF07o;
	ResultSet wRSTF01;
	ResultSet wRSTF02;
	ResultSet wRSTF03;
	ResultSet wRSTF04;
	ResultSet wRSTF22;
	ResultSet wRSTF31;
	ResultSet wRSTFNU;
	String	wSql;
	String	wSqlWhere;
	String	wSqlOrderBy;
	/**
	 * wPrgInv is the current definitive transmission number, zero-padded to 10 digits.
	 * wKeyHeaderFatt is the header key of the current customer/supplier block. Both are written
	 * into every copied or rekeyed row until replaced.
	 */
	String	wPrgInv,wKeyHeaderFatt;
	/**
	 * clifor is the trimmed header key of the document being read. clfprec is the key for which a
	 * block was last written, so a change is detected only against written blocks.
	 */
	String	clifor, clfprec;
	/**
	 * Identifying values and provisional keys of the current document row, read by the nested
	 * steps to find its related provisional rows.
	 */
	String	p_p7data, p_p7nume, p_p7cpia, p_p7khfatt, p_p7kbfatt ;
	/**
	 * numero means a definitive number is open for this provisional key, spedito means the current
	 * document already exists under another key, and cliforcambiato means a new block must be
	 * opened before the next write. cliforcambiato stays true across skipped documents until
	 * scriviCliFor clears it.
	 */
	boolean numero, spedito, cliforcambiato;
	/**
	 * prgclf numbers the blocks of one header key within a transmission, prgfile counts blocks in
	 * the transmission, prgdoc counts documents in the block, and progre counts documents in the
	 * transmission.
	 */
	int prgclf,prgfile, prgdoc,progre;
	/**
	 * Both limits are tested with > before the counter is raised, so each block takes up to 1000
	 * documents and each transmission up to 1000 blocks.
	 */
	int maxdoc=999, maxclf=999;
	/**
	 * Provisional transmission keys: the DTE key is used for sales (V) and the DTR key for
	 * purchases (A), as chosen in creaDefinitivo.
	 */
	String DTEprv = "DTE0000001";
	String DTRprv = "DTR0000001";
	VarieBUS wVarieBUS = new VarieBUS();
	String	aTypeDB = "";
	private String aMsg = "";
	/**
	 * Incremented once per counter row updated in prendiNumeroTrasmissione and never reset, so
	 * over one run it accumulates across both keys.
	 */
	private int existDefinitivo = 0;
	/**
	 * Last SQL text built, appended to aMsg when a step fails.
	 */
	String	aQuery = "";
  /**
   * Costruttore vuoto
   */
	public CtlDatiFatturaBUS() {
    // Leaves every field at its default; creaDefinitivo must be called to do any work.
    super();	
  }
	
  /**
   * Costruttore che rende definitivi i dati del tipo indicato
   * Lavora su tabella standard dell'AS400
   * @param aIndirizzoIP
   * @param aLibSoc
   * @param aUten
   * @param aPsw
   * @param aTipo
   */
  public CtlDatiFatturaBUS(String aIndirizzoIP, String aLibSoc, String aUten, String aPsw, String aTipo){
  	super();
  	// The whole job runs inside the constructor on an AS400-type connection with a blank SQLite
  	// path. The boolean result is dropped, so callers read getMsg and getExistDefinitivo
  	// afterwards.
  	creaDefinitivo(aIndirizzoIP, aLibSoc, aUten, aPsw, " ", "AS400", aTipo);
  }
  
  /**
   * Costruttore che rende definitivi sia acquisti che vendite
   * Lavora su tabella standard dell'AS400
   * @param aIndirizzoIP
   * @param aLibSoc
   * @param aUten
   * @param aPsw
   */
  public CtlDatiFatturaBUS(String aIndirizzoIP, String aLibSoc, String aUten, String aPsw){
  	super();
  	// The blank type code matches neither A nor V, so both keys are processed.
  	creaDefinitivo(aIndirizzoIP, aLibSoc, aUten, aPsw, " ", "AS400", " ");
  }
  
  

	/**
	 * Rende definitivi i dati provvisori
	 * @param aIndirizzoIP
	 * @param aLibSoc
	 * @param aUten
	 * @param aPsw
	 * @param aPthSQLite
	 * @param aTipoDB
	 * @param aTipo
	 */
	public boolean creaDefinitivo(String aIndirizzoIP, String aLibSoc, String aUten, String aPsw, String aPthSQLite, String aTipoDB, String aTipo){
		//
		aTypeDB = aTipoDB;
		//
		boolean vRc = initConn(aIndirizzoIP, aLibSoc, aUten, aPsw, aPthSQLite, aTipoDB);
		// When the connection fails, aMsg is already set and nothing else runs.
		if (vRc){
			System.out.println(" -------------- creaDefinitivo -------------------");
			// aTipo must be non-null once connected, because equals is called on it.
			if ( aTipo.equals("A") ){ // ACQUISTI
				vRc = aggiornaTFF(DTRprv);
			}else if ( aTipo.equals("V") ){ // VENDITE
				vRc = aggiornaTFF(DTEprv);
			}else{ // TUTTI
				// Sales run first, and purchases run only if sales returned true. A key with no
				// provisional header rows returns true, so it never blocks the other.
				vRc = aggiornaTFF(DTEprv);
				if ( vRc ) vRc = aggiornaTFF(DTRprv);
			}// if ( aTipo.equals("A") )
			// Close connection
			closeConn();
		}//if (vRc)
		// Exit
		return vRc;
	}//creaDefinitivo

	/**
	 * Inizializza la connessione
	 * @param aIndirizzoIP
	 * @param aLibSoc
	 * @param aUten
	 * @param aPsw
	 * @param aPthSQLite
	 * @param aTipoDB
	 */
	public boolean initConn(String aIndirizzoIP, String aLibSoc, String aUten, String aPsw, String aPthSQLite, String aTipoDB)
	{
		GetConnectionBUS GetConnectionBUS1 = new GetConnectionBUS();
		 wConn = GetConnectionBUS1.getConnessione(aIndirizzoIP, aLibSoc, aUten, aPsw, aPthSQLite, aTipoDB);
		 // Only a null connection counts as failure here.
		 if(wConn == null){
		   aMsg = "Errore nella connessione al database";
		   return false;
		 }//if
		 return true;
	}//initConn
	
	/**
	 * Ritorna il messaggio di errore
	 */
	public String getMsg()
	{
		// Holds the text of the last failing step, with the exception and last query. It stays
		// empty if nothing failed.
		return aMsg;
	}//getMsg 

	/**
	 * Processes one provisional key. It returns true at once when no TFF0100F row carries the key;
	 * otherwise it rekeys that key's documents and deletes what remains. It returns false at the
	 * first failing step, after a rollback and with aMsg set.
	 */
	public boolean aggiornaTFF(String aPrgInvPrv){
	  try { 
			System.out.println(" -------------- aggiornaTFF -------------------");
		  if (wStat07==null) wStat07= wConn.createStatement();
		  //      L'S/F si lega il file dei provvisori che trova
		  //        1) se non trova provvisori esce
			numero = false;
			PreparedStatement vPsCount = wConn.prepareStatement("select count(*) from "+wTFF01+" where P1_KeyPrgInvio = ?");
			vPsCount.setString(1, aPrgInvPrv);
			wRSTF07= vPsCount.executeQuery();
			if (wRSTF07.next()) {
				// count(*) is read as text and parsed. A zero count means there is nothing to do
				// and counts as success.
				int count = Integer.parseInt(wRSTF07.getString(1));
				if (count == 0 ) {
					wRSTF07.close();
					vPsCount.close();
					return true;
				}
			}
			vPsCount.close();
		  wSql = "select * from "+wTFF07;
		  wSqlWhere = " where P7_KeyPrgInvio = ?";
		  wSqlOrderBy = " order by P7_KeyPrgInvio, P7_KeyHeaderFatt, P7_KeyBodyFatt ";
			// Per-key state starts fresh, with numero cleared before the count query, so each
			// provisional key gets its own number and the first document always opens a number and
			// a block.
			clifor = "";
			clfprec = "";
			p_p7cpia = "";
			p_p7data = "";
			p_p7nume = "";
			p_p7khfatt = "";
			p_p7kbfatt = "";
			spedito = false;
			cliforcambiato = false;
			prgclf = 0;
			prgfile = 0;
			prgdoc = 0;
			progre = 0;
		  aQuery = wSql+wSqlWhere+wSqlOrderBy;
		  System.out.println( aQuery);
		  // Documents are visited in header-key order so that one customer/supplier's documents
		  // are contiguous and share a block.
		  PreparedStatement vPs07 = wConn.prepareStatement(aQuery);
		  vPs07.setString(1, aPrgInvPrv);
		  wRSTF07 = vPs07.executeQuery();
			//
		  boolean isExist = false;

//	        2) per ogni documento provvisorio si prepara la trasmissione
			while ( wRSTF07.next() ){
				// Statements are created on the first document only. wStat and wStatnu must exist
				// before prendiNumeroTrasmissione and annullaProvvisori use them, and
				// annullaProvvisori runs only after at least one pass here.
				if (wStat==null) wStat= wConn.createStatement();
		    if (wStat01==null) wStat01= wConn.createStatement();
		    if (wStat02==null) wStat02= wConn.createStatement();
		    if (wStat03==null) wStat03= wConn.createStatement();
		    if (wStat04==null) wStat04= wConn.createStatement();
		    if (wStat07o==null) wStat07o= wConn.createStatement();
		    if (wStat22==null) wStat22= wConn.createStatement();
		    if (wStat31==null) wStat31= wConn.createStatement();
		    if (wStatnu==null) wStatnu= wConn.createStatement();
//	           si controlla che sia cambiato il cliente/fornitore
	            clifor = wRSTF07.getString("P7_KeyHeaderFatt").trim();
	            // A change is measured against clfprec, the last key written. prgclf restarts, so
	            // the new block key ends in 1.
	            if(!clfprec.equals(clifor)){
	               cliforcambiato = true;
	               prgclf = 0;
	            }//if
//                   Si cercano in altri invii documenti con stesso cliente + data + nro doc

		    p_p7cpia = wRSTF07.getString("P7_CLIFOR");
		    p_p7data = wRSTF07.getString("P7_DTADOC");
		    p_p7nume = wRSTF07.getString("P7_NRODOC");
		    p_p7khfatt = wRSTF07.getString("P7_KeyHeaderFatt");
		    p_p7kbfatt = wRSTF07.getString("P7_KeyBodyFatt");
		    spedito = false;
		 		wSql = "SELECT * FROM "+wTFF07;
				// Any row under a different transmission key with the same CLIFOR, date and number
				// marks the document as already sent. Rows rekeyed earlier in this run count too:
				// if two provisional rows share those values, the first is moved to wPrgInv and
				// the second then finds it and is skipped.
				wSqlWhere = " where P7_KeyPrgInvio <> ? and P7_CLIFOR = ? and P7_DTADOC = ? and P7_NRODOC = ?";
				wSqlOrderBy = " order by P7_KeyPrgInvio, P7_KeyHeaderFatt, P7_KeyBodyFatt ";
				aQuery = wSql+wSqlWhere+wSqlOrderBy;
				System.out.println( aQuery);
				PreparedStatement vPs07o = wConn.prepareStatement(aQuery);
				impostaParametri(vPs07o, aPrgInvPrv, p_p7cpia, p_p7data, p_p7nume);
				wRSTF07o= vPs07o.executeQuery();
				// Only presence matters, and the loop just drains the cursor.
				while ( wRSTF07o.next() ){
		      spedito = true;
		    }// while 
    		wRSTF07o.close();
    		vPs07o.close();
//               se non trovi nessuna fattura si aggiorna e si trasferisce
		    if (!spedito) {
		    	// A failure closes the cursor and vPs07, then returns. The failing
		    	// step has already rolled back and set aMsg.
		    	if (! preparaTrasmissione(aPrgInvPrv) ) { wRSTF07.close(); vPs07.close(); return false; }
		    }// if
		    // Set for every document read, skipped or not, so the provisional rows are deleted
		    // whenever any document was found.
		    isExist = true;
			}// while ( wRSTF07.next() )
			wRSTF07.close();		  
			//
			vPs07.close();
			// If header rows exist but no document row does, nothing is deleted and the
			// provisional rows stay.
			if ( isExist ) annullaProvvisori(aPrgInvPrv);
			
			return true;
		} catch (Exception e) {
			// The message carries the last query built, which may belong to a nested step.
			aMsg = "Errore in esecuzione della query principale.\n"+e.toString()+"\nUltima Query Effettuata:\n"+aQuery;
			e.printStackTrace();
			try { 
				wConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}//try
			return false;
		}//try 
	}//aggiornaTFF

	/**
	 * @return numero di trasmissioni definitive numerate
	 */
	public int getExistDefinitivo() {
		return existDefinitivo;
	}//getExistDefinitivo

	/**
	 * Decides per document whether to open a new number, a new block, or neither, then rekeys the
	 * document. With fresh state: numero is false, so a number is taken and headers are copied;
	 * cliforcambiato is true, so prgclf and prgfile become 1 and the block is written; prgdoc
	 * becomes 1 and the document gets body key 0000000001. A following document with the same
	 * header key only raises prgdoc to 2.
	 */
	private boolean preparaTrasmissione(String aPrgInvPrv) {
		System.out.println(" -------------- preparaTrasmissione -------------------");
//          se non c'e' numero trasmissione oppure il progressivo S/F supera il limite si apre una trasmissione
  		if ( !numero || prgfile > maxclf ){
  	  	//
       	if (!prendiNumeroTrasmissione()) return false;
       	//
       	if (! scriviTestataTrasmissione(aPrgInvPrv)) return false;
      	//
        prgfile = 0;
        // Forces a new block in the new transmission even for the same customer/supplier, with
        // prgclf restarting at 1.
        cliforcambiato = true;
	      prgclf = 0;
		}//if ( !numero || prgfile > maxclf )
//		         se cambia il cliente o si supera il max doc si apre un nuovo S/F
      if(cliforcambiato || prgdoc > maxdoc){
      	//
        prgclf = prgclf + 1;
		    // prgclf, raised just above, forms the last three characters of the block key that
		    // scriviCliFor builds, so both counters must move before that call.
		    prgfile = prgfile + 1;
      	if(! scriviCliFor(aPrgInvPrv)) return false;
        //
		    prgdoc = 0;
      } // if (cliforcambiato || prgdoc > maxdoc)
//                  si aggiorna la fattura e si riprende il prossimo documento
     	prgdoc = prgdoc + 1;
     	//	     
     	if (!aggiornaDoc(aPrgInvPrv)) return false;
     	//
     	return true;
	}//preparaTrasmissione

	/**
	 * Reads the counter row with key 00001, adds one and writes it back zero-padded, so a stored
	 * 41 becomes 0000000042. A value longer than 10 digits is kept as is, not cut.
	 */
	private boolean prendiNumeroTrasmissione() {
  	try {
  		System.out.println(" -------------- prendiNumeroTrasmissione -------------------");
			wSql = "select * from "+wTFNUM;
			wSqlWhere = " where PJNKEY  = '00001'";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      // The read uses wStatnu and the update uses wStat, because running another statement on the
      // same Statement object would close this open cursor.
      wRSTFNU = wStatnu.executeQuery(aQuery);
			while ( wRSTFNU.next() ){
				BigDecimal num = new BigDecimal(wRSTFNU.getString("PJNINV"));
				num = num.add(BigDecimal.ONE);
				wPrgInv = num.toString();
				for (int x=wPrgInv.length(); x<10; x++) {
					wPrgInv = "0"+wPrgInv;
				}
				// The update reuses wSqlWhere from the read, so it touches only the 00001 row.
				wSql = "update "+wTFNUM+" set PJNINV = '"+wPrgInv+"'";
				aQuery = wSql+wSqlWhere;
	      System.out.println( aQuery);
	      wStat.executeUpdate(aQuery);				
				existDefinitivo++;
			}//while
      // From here on, later documents reuse wPrgInv until prgfile passes maxclf.
      numero = true;
      progre = 0;
  	} catch (Exception e) {
			aMsg = "Errore in esecuzione del recupero numero trasmissione.\n"+e.toString()+"\nUltima Query Effettuata:\n"+aQuery;
      e.printStackTrace();
			try { 
				wConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}//try
			return false;
  	}//try
    return true;
	}//prendiNumeroTrasmissione

	/**
	 * Copies every TFF0100F, TFF0200F and TFF0300F row of the provisional key into a new row under
	 * wPrgInv. The provisional originals stay until annullaProvvisori deletes them. On any failure
	 * it closes the open statements, rolls back and returns false.
	 */
	private boolean scriviTestataTrasmissione(String aPrgInvPrv) {
  	PreparedStatement vPs01 = null, vPs02 = null, vPs03 = null, vPsIns = null;
  	try {
  		System.out.println(" -------------- scriviTestataTrasmissione -------------------");
  		Calendar vCal = Calendar.getInstance();
  		// Time and date parts are joined without zero-padding, so hour 9, minute 7, second 3 gives
  		// 9:7:3. The combined date-dash-time text fills the eighth column.
  		String wOra = vCal.get(Calendar.HOUR_OF_DAY)+":"+vCal.get(Calendar.MINUTE)+":"+vCal.get(Calendar.SECOND);
			String wData = vCal.get(Calendar.DAY_OF_MONTH)+"/"+(vCal.get(Calendar.MONTH)+1)+"/"+vCal.get(Calendar.YEAR);
      wSql = "select * from "+wTFF01;
      wSqlWhere = " where P1_KeyPrgInvio  = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      vPs01 = wConn.prepareStatement(aQuery);
      vPs01.setString(1, aPrgInvPrv);
      wRSTF01 = vPs01.executeQuery();
      while (wRSTF01.next()){
      	// Fourteen placeholders: the new number first, then the source columns, with the creation
      	// timestamp in place of the eighth.
      	wSql = "insert into "+wTFF01+" VALUES ("+segnaposti(14)+") ";
        aQuery = wSql;
        System.out.println( aQuery);
        vPsIns = wConn.prepareStatement(aQuery);
        impostaParametri(vPsIns, wPrgInv, wRSTF01.getString("P1_TrasmittPaese"),
      								wRSTF01.getString("P1_TrasmittCod"), wRSTF01.getString("P1_TipoInvio"), wRSTF01.getString("P1_FmtTrasmiss"),
      								wRSTF01.getString("P1_CodDest"), wRSTF01.getString("P1_Telefono"), wData+'-'+wOra,
      								wRSTF01.getString("P1_Gestione"), wRSTF01.getString("P1_CodFIscDich"),
      								wRSTF01.getString("P1_CodCaricaDich"), wRSTF01.getString("P1_Protocollo"), wRSTF01.getString("P1_ErrInt"), wRSTF01.getString("P1_ErrEst"));
        vPsIns.executeUpdate();
        vPsIns.close();
      } // while (wRSTF01.next())
      wRSTF01.close();
      vPs01.close();
			wSql = "select * from "+wTFF02;
			wSqlWhere = " where P2_KeyPrgInvio = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      vPs02 = wConn.prepareStatement(aQuery);
      vPs02.setString(1, aPrgInvPrv);
      wRSTF02 = vPs02.executeQuery();
			while (wRSTF02.next()) {
       	// Thirty-seven placeholders surround a fixed literal in column 13, so each parameter from
       	// 13 onward lands in the next column.
       	wSql = "insert into "+wTFF02+" VALUES ("+segnaposti(12)+" , '2016-01-01' , "+segnaposti(25)+" )";
        aQuery = wSql;
        System.out.println( aQuery);
        // Read once so it can be both tested for null and parsed as a number.
        String vIscrReaCap = wVarieBUS.forXML(wRSTF02.getString("P2_IscrReaCap"));
        vPsIns = wConn.prepareStatement(aQuery);
        // Descriptive fields pass through wVarieBUS.forXML before insertion. Fiscal codes,
        // Gestione and the error columns are copied as read.
        impostaParametri(vPsIns, wPrgInv,
					     		wRSTF02.getString("P2_FiscIvaPaese"), wRSTF02.getString("P2_FiscIvaCod"), wRSTF02.getString("P2_CodFiscale"),
                                wVarieBUS.forXML(wRSTF02.getString("P2_AnaDenomin")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_AnaNome")), wVarieBUS.forXML(wRSTF02.getString("P2_AnaCognome")), wVarieBUS.forXML(wRSTF02.getString("P2_AnaTitolo")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_AnaCodEori")), wVarieBUS.forXML(wRSTF02.getString("P2_AlboProfess")), wVarieBUS.forXML(wRSTF02.getString("P2_ProvAlbo")), wVarieBUS.forXML(wRSTF02.getString("P2_NrIscrizAlbo")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_RegFiscale")), wVarieBUS.forXML(wRSTF02.getString("P2_SedeInd")), wVarieBUS.forXML(wRSTF02.getString("P2_SedeNrCivico")), wVarieBUS.forXML(wRSTF02.getString("P2_SedeCap")), wVarieBUS.forXML(wRSTF02.getString("P2_SedeComune")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_SedeProv")), wVarieBUS.forXML(wRSTF02.getString("P2_SedeNaz")), wVarieBUS.forXML(wRSTF02.getString("P2_StabOrgInd")), wVarieBUS.forXML(wRSTF02.getString("P2_StabOrgNrCivico")), wVarieBUS.forXML(wRSTF02.getString("P2_StabOrgCap")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_StabOrgComune")), wVarieBUS.forXML(wRSTF02.getString("P2_StabOrgProv")), wVarieBUS.forXML(wRSTF02.getString("P2_StabOrgNaz")), wVarieBUS.forXML(wRSTF02.getString("P2_IscrReaUff")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_IscrReaNum")), vIscrReaCap == null ? null : new BigDecimal(vIscrReaCap.trim()), wVarieBUS.forXML(wRSTF02.getString("P2_IscrReaSocioU")), wVarieBUS.forXML(wRSTF02.getString("P2_IscrReaSLiquid")), wVarieBUS.forXML(wRSTF02.getString("P2_ContattiTelef")),
                                wVarieBUS.forXML(wRSTF02.getString("P2_ContattiFax")), wVarieBUS.forXML(wRSTF02.getString("P2_ContattiMail")), wVarieBUS.forXML(wRSTF02.getString("P2_RifAmministr")), wRSTF02.getString("P2_Gestione"),
                                wRSTF02.getString("P2_ErrInt"), wRSTF02.getString("P2_ErrEst"));
        // impostaParametri binds null as the text null via String.valueOf, so parameter 28, the
        // capital amount, is rebound here as SQL NULL. Capital text that is not numeric makes new
        // BigDecimal throw, which ends in the catch.
        if (vIscrReaCap == null) vPsIns.setNull(28, Types.NUMERIC);
        vPsIns.executeUpdate();
        vPsIns.close();
			}//while
      wRSTF02.close();
      vPs02.close();
			wSql = "select * from "+wTFF03;
			wSqlWhere = " where P3_KeyPrgInvio  = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      vPs03 = wConn.prepareStatement(aQuery);
      vPs03.setString(1, aPrgInvPrv);
      wRSTF03 = vPs03.executeQuery();
			while (wRSTF03.next()) {
      	// Twelve placeholders for TFF0300F, following the same pattern as TFF0200F.
      	wSql = "insert into "+wTFF03+" VALUES ("+segnaposti(12)+")";
        aQuery = wSql;
        System.out.println( aQuery);
        vPsIns = wConn.prepareStatement(aQuery);
        impostaParametri(vPsIns, wPrgInv,
								wRSTF03.getString("P3_FiscIvaPaese"), wRSTF03.getString("P3_FiscIvaCodice"), wRSTF03.getString("P3_CodFisc"),
								wVarieBUS.forXML(wRSTF03.getString("P3_AnaDenomi")), wVarieBUS.forXML(wRSTF03.getString("P3_AnaNome")), wVarieBUS.forXML(wRSTF03.getString("P3_AnaCognome")),
								wVarieBUS.forXML(wRSTF03.getString("P3_AnaTitolo")),
								wVarieBUS.forXML(wRSTF03.getString("P3_AnaCodEori")), wRSTF03.getString("P3_Gestione"), wRSTF03.getString("P3_ErrInt"), wRSTF03.getString("P3_ErrEst"));
        vPsIns.executeUpdate();
        vPsIns.close();
			}// while (wRSTF03.next())
      wRSTF03.close();
      vPs03.close();
  	} catch (Exception e) {
			aMsg = "Errore in inserimento Testata.\n"+e.toString()+"\nUltima Query Effettuata:\n"+aQuery;
      e.printStackTrace();
			try { 
				if(vPsIns!=null) vPsIns.close(); if(vPs01!=null) vPs01.close(); if(vPs02!=null) vPs02.close(); if(vPs03!=null) vPs03.close();
				wConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return false;
  	}//try
  	return true;
	}//scriviTestataTrasmissione

	/**
	 * Opens a customer/supplier block. It builds the block key and copies the TFF0400F and
	 * TFF3100F rows that match the provisional key and the current document's untrimmed header
	 * key, giving them wPrgInv and the new key. On success it records clifor in clfprec and clears
	 * cliforcambiato; on failure both stay unchanged.
	 */
	private boolean scriviCliFor(String aPrgInvPrv) {
		PreparedStatement vPs04 = null, vPs31 = null, vPsIns = null;
		try {
			System.out.println(" -------------- scriviCliFor -------------------");
			wSql = "select * from "+wTFF04;
			wSqlWhere = " where P4_KeyPrgInvio  = ? and P4_KeyHeaderFatt = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      vPs04 = wConn.prepareStatement(aQuery);
      impostaParametri(vPs04, aPrgInvPrv, p_p7khfatt);
      wRSTF04 = vPs04.executeQuery();
			// The block key is clifor padded with spaces on the right to 17 characters, followed
			// by prgclf padded on the left to 3. For example, C123 with prgclf 2 gives C123, then
			// thirteen spaces, then two spaces and 2: 20 characters. A longer clifor is not cut.
			String _prgclf = ""+prgclf;
			for (int x=_prgclf.length(); x<3; x++) {
				_prgclf = " "+_prgclf;
			}//for
			String _clifor = clifor;
			for (int x=_clifor.length(); x<17; x++) {
				_clifor = _clifor+" " ;
			}//for
			wKeyHeaderFatt = _clifor+_prgclf;
			while (wRSTF04.next()) {
	      // Nineteen placeholders: the number, the block key, then the source columns.
	      wSql = "insert into "+wTFF04+" VALUES ("+segnaposti(19)+")";
        aQuery = wSql;
        System.out.println( aQuery);
        vPsIns = wConn.prepareStatement(wSql);
        impostaParametri(vPsIns, wPrgInv, wKeyHeaderFatt, wRSTF04.getString("P4_FiscIvaPaese"), wRSTF04.getString("P4_FiscIvaCod"), wRSTF04.getString("P4_CodFisc"),
	      			wVarieBUS.forXML(wRSTF04.getString("P4_AnaDenom")), wVarieBUS.forXML(wRSTF04.getString("P4_AnaNome")),
	      			wVarieBUS.forXML(wRSTF04.getString("P4_AnaCognome")), wVarieBUS.forXML(wRSTF04.getString("P4_AnaTitolo")), wVarieBUS.forXML(wRSTF04.getString("P4_AnaCodEori")),
	      			wVarieBUS.forXML(wRSTF04.getString("P4_SedeInd")), wVarieBUS.forXML(wRSTF04.getString("P4_SedeNrCivico")), wVarieBUS.forXML(wRSTF04.getString("P4_SedeCap")),
	      			wVarieBUS.forXML(wRSTF04.getString("P4_SedeComune")), wVarieBUS.forXML(wRSTF04.getString("P4_SedeProv")), wVarieBUS.forXML(wRSTF04.getString("P4_SedeNaz")), wRSTF04.getString("P4_Gestione"),
	      			wRSTF04.getString("P4_ErrInt"), wRSTF04.getString("P4_ErrEst"));
        vPsIns.executeUpdate();
        vPsIns.close();
			}//while (wRSTF04.next())
			wRSTF04.close();
			vPs04.close();
			wSql = "select * from "+wTFF31;
			wSqlWhere = " where PH_KeyPrgInvio  = ? and PH_KeyHeaderFatt = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      vPs31 = wConn.prepareStatement(aQuery);
      impostaParametri(vPs31, aPrgInvPrv, p_p7khfatt);
      wRSTF31 = vPs31.executeQuery();
			while (wRSTF31.next()) {
      	// Sixteen placeholders, again led by the number and the block key.
      	wSql = "insert into "+wTFF31+" VALUES ("+segnaposti(16)+")";
        aQuery = wSql;
        System.out.println( aQuery);
        vPsIns = wConn.prepareStatement(aQuery);
        impostaParametri(vPsIns, wPrgInv, wKeyHeaderFatt,
								wVarieBUS.forXML(wRSTF31.getString("PH_StabOrgInd")), wVarieBUS.forXML(wRSTF31.getString("PH_StabOrgNrCivico")), wVarieBUS.forXML(wRSTF31.getString("PH_StabOrgCap")),
								wVarieBUS.forXML(wRSTF31.getString("PH_StabOrgComune")), wVarieBUS.forXML(wRSTF31.getString("PH_StabOrgProv")), wVarieBUS.forXML(wRSTF31.getString("PH_StabOrgNaz")),
								wVarieBUS.forXML(wRSTF31.getString("PH_FiscIvaPaese")), wVarieBUS.forXML(wRSTF31.getString("PH_FiscIvaCodice")),
								wVarieBUS.forXML(wRSTF31.getString("PH_AnaDenomi")), wVarieBUS.forXML(wRSTF31.getString("PH_AnaNome")), wVarieBUS.forXML(wRSTF31.getString("PH_AnaCognome")),
								wRSTF31.getString("PH_Gestione"), wRSTF31.getString("PH_ErrInt"), wRSTF31.getString("PH_ErrEst")+" ");
        vPsIns.executeUpdate();
        vPsIns.close();
			}// while (wRSTF31.next()
      wRSTF31.close();
      vPs31.close();
			// Marks the block as written, so the next document with the same header key stays in
			// it.
			clfprec= clifor;
      cliforcambiato = false;
		} catch (Exception e) {
			aMsg = "Errore in inserimento dati cliente/fornitore.\n"+e.toString()+"\nUltima Query Effettuata:\n"+aQuery;
      e.printStackTrace();
			try { 
				if(vPsIns!=null) vPsIns.close(); if(vPs04!=null) vPs04.close(); if(vPs31!=null) vPs31.close();
				wConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}//try 
			return false;
		}//try
		return true;
	}//scriviCliFor

	/**
	 * Moves the current document and its TFF2200F rows from the provisional key triple to wPrgInv,
	 * the block key and the padded prgdoc, storing progre as the progressive. The moved TFF0700F
	 * row then sits under the definitive number, where later duplicates in this run find it.
	 */
	private boolean aggiornaDoc(String aPrgInvPrv) {
		try {
			System.out.println(" -------------- aggiornaDoc -------------------");
			// The document key is prgdoc zero-padded to 10, for example 7 becomes 0000000007.
			// progre counts documents within the current transmission and is reset when a new
			// number is taken.
			progre = progre+1;
			String wKbfatt = ""+prgdoc;
			for (int x=wKbfatt.length(); x<10; x++) {
				wKbfatt = "0"+wKbfatt;
			}
      // The WHERE uses the provisional triple captured from the cursor, so the current document's
      // rows are the ones rewritten.
      wSql = "update "+wTFF07+" set P7_KeyPrgInvio = ?, P7_KeyHeaderFatt = ?, P7_KeyBodyFatt = ?, P7_Progressivo = ?";
      wSqlWhere = " where P7_KeyPrgInvio  = ? and P7_KeyHeaderFatt = ? and P7_KeyBodyFatt = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      PreparedStatement vPs07 = wConn.prepareStatement(aQuery);
      impostaParametri(vPs07, wPrgInv, wKeyHeaderFatt, wKbfatt, new BigDecimal(progre), aPrgInvPrv, p_p7khfatt, p_p7kbfatt);
      vPs07.executeUpdate();
      vPs07.close();
      // TFF2200F rows carry the same three keys and are rekeyed identically, which keeps them
      // attached to the document.
      wSql = "update "+wTFF22+" set PL_KeyPrgInvio = ?, PL_KeyHeaderFatt = ?, PL_KeyBodyFatt = ?";
      wSqlWhere = " where PL_KeyPrgInvio  = ? and PL_KeyHeaderFatt = ? and PL_KeyBodyFatt = ?";
      aQuery = wSql+wSqlWhere;
      System.out.println( aQuery);
      PreparedStatement vPs22 = wConn.prepareStatement(aQuery);
      impostaParametri(vPs22, wPrgInv, wKeyHeaderFatt, wKbfatt, aPrgInvPrv, p_p7khfatt, p_p7kbfatt);
      vPs22.executeUpdate();
      vPs22.close();
		} catch (Exception e) {
			aMsg = "Errore in aggiornamento documenti.\n"+e.toString()+"\nUltima Query Effettuata:\n"+aQuery;
      e.printStackTrace();
			try { 
				wConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}//try 
			return false;
		}//try
		return true;
	}//aggiornaDoc

	/**
	 * Deletes from all seven tables whatever still carries the provisional key: the originals
	 * already copied from 01–04 and 31, plus documents skipped as already sent together with their
	 * 22 rows. Errors set aMsg and roll back, and the method returns nothing.
	 */
	private void annullaProvvisori(String aPrgInvPrv) {
		try {
			System.out.println(" -------------- annullaProvvisori -------------------");
			aQuery = getDeleteStr(wTFF01, "P1", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
			aQuery = getDeleteStr(wTFF02, "P2", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
			aQuery = getDeleteStr(wTFF03, "P3", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
			aQuery = getDeleteStr(wTFF04, "P4", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
			aQuery = getDeleteStr(wTFF07, "P7", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
			aQuery = getDeleteStr(wTFF31, "PH", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
			aQuery = getDeleteStr(wTFF22, "PL", aPrgInvPrv);
			System.out.println( aQuery);
	    wStat.executeUpdate(aQuery);
		} catch (Exception e) {
			aMsg = "Errore in cancellazione provvisori\n"+e.toString()+"\nUltima Query Effettuata:\n"+aQuery;
			e.printStackTrace();
			try { 
				wConn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}//try
		}//try
	}//annullaProvvisori

	/**
	 * Binds values by position starting at 1. A BigDecimal goes through setBigDecimal; everything
	 * else goes through setString on String.valueOf, so a null becomes the text null.
	 */
	private void impostaParametri(PreparedStatement aPs, Object... aValori) throws SQLException {
		for (int i = 0; i < aValori.length; i++) {
			if (aValori[i] instanceof BigDecimal) {
				aPs.setBigDecimal(i + 1, (BigDecimal) aValori[i]);
			} else {
				aPs.setString(i + 1, String.valueOf(aValori[i]));
			}
		}
	}//impostaParametri

	/**
	 * Builds aNum question marks separated by comma-space: 3 gives ? , ? , ? and 0 gives an empty
	 * string.
	 */
	private String segnaposti(int aNum) {
		StringBuilder vSb = new StringBuilder();
		for (int i = 0; i < aNum; i++) {
			if (i > 0) vSb.append(" , ");
			vSb.append('?');
		}
		return vSb.toString();
	}//segnaposti

	/**
	 * Builds a delete on the prefixed key column, with the key quoted into the text. For example,
	 * TFF0700F with prefix P7 filters on P7_KeyPrgInvio.
	 */
	private String getDeleteStr(String aTab, String aPref, String aPrgInvPrv){
		return "delete from "+aTab+" where "+aPref+"_KeyPrgInvio  = '"+aPrgInvPrv+"'";
	}//getDeleteStr

	/**
	 * Closes and nulls every statement and cursor field, so a later run creates fresh statements
	 * lazily.
	 */
	private void closeConn() {
		try {
			if(wStat!=null) {wStat.close(); wStat=null;}
			if(wStat01!=null) {wStat01.close(); wStat01=null;}
			if(wStat02!=null) {wStat02.close(); wStat02=null;}
			if(wStat03!=null) {wStat03.close(); wStat03=null;}
			if(wStat04!=null) {wStat04.close(); wStat04=null;}
			if(wStat07!=null) {wStat07.close(); wStat07=null;}
			if(wStat07o!=null) {wStat07o.close(); wStat07o=null;}
			if(wStat22!=null) {wStat22.close(); wStat22=null;}
			if(wStat31!=null) {wStat31.close(); wStat31=null;}
			if(wStatnu!=null) {wStatnu.close(); wStatnu=null;}
			//
			if(wRSTF07!=null) {wRSTF07.close(); wRSTF07=null;}
			if(wRSTF07o!=null) {wRSTF07o.close(); wRSTF07o=null;}
			if(wRSTF01!=null) {wRSTF01.close(); wRSTF01=null;}
			if(wRSTF02!=null) {wRSTF02.close(); wRSTF02=null;}
			if(wRSTF03!=null) {wRSTF03.close(); wRSTF03=null;}
			if(wRSTF04!=null) {wRSTF04.close(); wRSTF04=null;}
			if(wRSTF22!=null) {wRSTF22.close(); wRSTF22=null;}
			if(wRSTF31!=null) {wRSTF31.close(); wRSTF31=null;}
			if(wRSTFNU!=null) {wRSTFNU.close(); wRSTFNU=null;}
		} catch (Exception e) {
			e.printStackTrace();
		}//try
	}//closeConn
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		//
		if (args.length < 4){
			System.out.println("Mancano i dati per la connessione alla società.");
			return; 
		}//if (args.length < 4)
		// Only exactly four arguments start a run, which processes both sales and purchases. More
		// than four does nothing, and the result is not inspected.
		if (args.length == 4){
    	new CtlDatiFatturaBUS(args[0], args[1], args[2], args[3]);
		}//if (args.length == 4)
		//
		
	}//main

}//CtlDatiFatturaBUS
