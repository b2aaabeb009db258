/*
 * Runs the program against a socat pseudo-terminal pair, feeds it caller ID frames through the
 * other end, and checks what it prints. The class setup starts socat, points the "port" property
 * at one end, captures standard output in SORTIE and starts Test.main on a background thread. Each
 * test then writes frames to MODEM, either through stubs/modem or as raw bytes, and polls SORTIE
 * until the expected ending appears. The output is shared by all tests, so each test only reads
 * what follows the size noted before it sends.
 */
package fr.nortezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Lance le programme sur une paire de pseudo-terminaux de socat et lui envoie des messages d'appel
 */
public class MessageDAppelTest {

	private static final File PORT = new File("target/ttyCID");
	private static final File MODEM = new File("target/ttyModem");
	private static final ByteArrayOutputStream SORTIE = new ByteArrayOutputStream();
	private static Process socat;

	@BeforeClass
	public static void demarrer() throws Exception {
		// Removes old links so the wait loop below only ends once socat has created new ones.
		PORT.delete();
		MODEM.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT, "pty,raw,echo=0,link=" + MODEM).start();
		// Waits at most 200 × 50 ms = 10 s, then carries on even if a link is still missing.
		for (int i = 0; i < 200 && !(PORT.exists() && MODEM.exists()); i++) {
			Thread.sleep(50);
		}
		System.setProperty("port", PORT.getPath());
		System.setOut(new PrintStream(SORTIE, true, "UTF-8"));
		// Sets the port and output before starting, so the program opens PORT and prints into
		// SORTIE.
		Thread programme = new Thread(() -> Test.main(new String[0]));
		// As a daemon, the still-running program does not keep the JVM alive after the tests.
		programme.setDaemon(true);
		programme.start();
	}

	@AfterClass
	public static void arreter() {
		socat.destroy();
	}

	/**
	 * Envoie un message d'appel par stubs/modem
	 */
	private static void modem(String... parametres) throws Exception {
		String[] commande = new String[parametres.length + 1];
		commande[0] = "stubs/modem";
		System.arraycopy(parametres, 0, commande, 1, parametres.length);
		// The stub's standard output goes into the MODEM end, and a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder(commande).redirectOutput(MODEM).start().waitFor());
	}

	/**
	 * Attend, 20 secondes au plus, la fin d'un message affiché après la position debut
	 */
	private static String attendre(int debut, String fin) throws Exception {
		String affichage = "";
		// 400 polls of 50 ms give the 20 s limit; on timeout the partial text is returned and the
		// assertions fail with it.
		for (int i = 0; i < 400 && !affichage.contains(fin); i++) {
			Thread.sleep(50);
			affichage = new String(SORTIE.toByteArray(), StandardCharsets.UTF_8).substring(debut);
		}
		return affichage;
	}

	@org.junit.Test
	public void decodeUnMessageDAppel() throws Exception {
		int debut = SORTIE.size();
		modem("1=03151230", "2=0123456789");
		String affichage = attendre(debut, "> Checksum: ");
		// The value 03151230 carries no year, so the expected date 15/03 at 12:30 uses the current
		// year.
		int annee = Calendar.getInstance().get(Calendar.YEAR);
		assertTrue(affichage, affichage.contains("> > Valeur: 03151230 (15/03/" + annee + " 12:30)"));
		assertTrue(affichage, affichage.contains("> > Valeur: 0123456789"));
		assertTrue(affichage, affichage.contains("> Checksum: b9"));
	}

	@org.junit.Test
	public void afficheLaRaisonDeLAbsence() throws Exception {
		int debut = SORTIE.size();
		modem("4=O");
		modem("1=12251845", "4=P");
		// Waits for the second message's checksum, so both messages are already printed.
		String affichage = attendre(debut, "> Checksum: 79");
		assertTrue(affichage, affichage.contains("> > Valeur: O (Indisponible)"));
		assertTrue(affichage, affichage.contains("> > Valeur: P (Secret invoqué)"));
		assertTrue(affichage, affichage.contains("> Checksum: 79"));
		assertFalse(affichage, affichage.contains("Inconnu"));
	}

	@org.junit.Test
	public void passeUnParametreInconnu() throws Exception {
		int debut = SORTIE.size();
		modem("3=XY", "2=0123456789");
		String affichage = attendre(debut, "> Checksum: ");
		// The unknown parameter 03 is reported, and the next parameter 02 is still decoded with
		// its length of 10.
		assertTrue(affichage, affichage.contains("> Paramètre: Inconnu (03)"));
		assertTrue(affichage, affichage.contains("> Paramètre: Identité du demandeur (02)\n> > Longueur: 10\n> > Valeur: 0123456789"));
	}

	@org.junit.Test
	public void ignoreUnPreambuleCourtEtUnTypeIncorrect() throws Exception {
		int debut = SORTIE.size();
		try (FileOutputStream modem = new FileOutputStream(MODEM)) {
			modem.write(trame(25, 0x80));
			modem.write(trame(30, 0x81));
		}
		modem("4=O");
		String affichage = attendre(debut, "> Checksum: ");
		// The 25-byte preamble frame is expected to print nothing, and the 30-byte frame to print
		// a start and then an incorrect type.
		assertTrue(affichage, affichage.startsWith("Début d'un message\nType message: Incorrect\nDébut d'un message\n"));
		assertTrue(affichage, affichage.contains("(Indisponible)"));
	}

	/**
	 * Une trame de nombre55 octets de préambule, de type donné, avec la raison de l'absence O
	 */
	private static byte[] trame(int nombre55, int type) {
		// For nombre55 = 25 the frame is 32 bytes: indexes 0 to 24 are preamble and 25 to 31 hold
		// the fixed bytes below.
		byte[] trame = new byte[nombre55 + 7];
		Arrays.fill(trame, (byte) 0x55);
		// Parameter 4 with length 1 and value O is what the tests print as "(Indisponible)".
		byte[] suite = { (byte) 0xd5, (byte) type, 3, 4, 1, 'O', 0x27 };
		System.arraycopy(suite, 0, trame, nombre55, suite.length);
		return trame;
	}
}
