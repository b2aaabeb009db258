package fr.nortezo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 *         Message d'appel:
 *         - Préambule: X fois l'octet 01010101 non historisé
 *         - Octet de démarrage: 1 octet (11010101)
 *         -- Type de message (0x80: Message d'appel): 1 octet
 *         - Longueur totale des paramètres: 1 octet
 *         -- Code paramètre (01: Date/heure, 02: Identité du demandeur, 04:
 *         Raison de l'absence identité du demandeur): 1 octet
 *         -- Longueur paramètre: 1 octet
 *         -- Valeur paramètre: xx octets dédiés au paramètre
 *         - Checksum: 1 octet
 */
public class Test {

	/** LES CONSTANTES */

	/**
	 * Liste des paramètres configurés dans un message d'appel
	 */
	private enum ParametreMessage {
		MessageDAppelDateHeure((byte) 1, "Date/Heure"), //
		MessageDAppelIdentiteDuDemandeur((byte) 2, "Identité du demandeur"), //
		MessageDAppelRaisonAbsenceIdentiteDuDemandeur((byte) 4, "Raison de l'absence de l'identité du demandeur");

		byte code;
		String titre;

		private ParametreMessage(byte code, String titre) {
			this.titre = titre;
			this.code = code;
		}
	}

	/**
	 * Liste des types de Message possibles
	 */
	private enum TypeMessage {
		MessageDAppel((byte) 0x80);
		byte code;

		private TypeMessage(byte code) {
			this.code = code;
		}
	}

	/**
	 * @param args
	 *            aucun argument
	 */
	public static void main(String[] args) {
		Test test = new Test();
		test.start();
	}

	public void start() {
		try {
			SerialPort serialPort = new SerialPort(System.getProperty("port", "/dev/ttyAMA0"));
			serialPort.openPort();
			serialPort.setParams(SerialPort.BAUDRATE_1200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

			SimpleDateFormat formatterDateHeureMessageAppel = new SimpleDateFormat("yyyyMMddHHmm");
			SimpleDateFormat formatterAffichage = new SimpleDateFormat("dd/MM/yyyy HH:mm");

			boolean messageEnCours = false;
			int comptage55 = 0;
			TypeMessage typeMessage = null;
			int longueurMessage = 0;
			int avancementLectureMessage = 0;
			ParametreMessage parametreMessage = null;
			int longueurParametre = 0;
			int avancementLectureParametre = 0;
			StringBuilder valeurParametre = null;
			boolean parametreEnCours = false;

			while (true) {
				byte carac = readByte(serialPort);
				if (!messageEnCours) {
					// Each 0x55 (01010101) is a preamble byte. More than 25 of them must come
					// before 0xd5 (11010101) for a message to start.
					if (carac == 0x55) { // Permet de lire le préambule
						comptage55++;
						continue;
					} else if (carac == (byte) 0xd5 && comptage55 > 25) { // Lecture du caractère de démarrage
						messageEnCours = true;
						typeMessage = null;
						System.out.println("Début d'un message");
					}
					// Any other byte, including the start byte itself, resets the preamble count,
					// so every message needs a fresh preamble.
					comptage55 = 0;
					continue;
				} else if (typeMessage == null) { // Lecture du type de message
					System.out.print("Type message: ");
					// The code is cast to byte, so 0x80 compares equal to the signed byte read
					// from the port.
					if (carac == TypeMessage.MessageDAppel.code) {
						System.out.println("Message d'appel (" + toHex(carac) + ")");
						typeMessage = TypeMessage.MessageDAppel;
					} else {
						messageEnCours = false;
						System.out.println("Incorrect");
					}
					longueurMessage = 0;
					continue;
				} else if (longueurMessage == 0) { // Lecture de la longueur totale des paramètres
					longueurMessage = carac;
					// A total length of zero ends the message at once, with no parameters.
					if (longueurMessage == 0) {
						messageEnCours = false;
						typeMessage = null;
					}
					System.out.println("Longueur: " + longueurMessage);
					parametreMessage = null;
					parametreEnCours = false;
					// The byte count restarts here, so the length byte itself is not counted.
					avancementLectureMessage = 0;
					continue;
				} else if (avancementLectureMessage >= longueurMessage) { // Lecture du checksum
					// The counter covers every byte after the total length byte: parameter codes,
					// parameter lengths and values. Once it reaches the total length, the current
					// byte is the checksum and the parser goes back to waiting for a preamble.
					System.out.println("Fin du message");
					System.out.println("> Checksum: " + toHex(carac) + "\n");

					messageEnCours = false;
					typeMessage = null;
				} else if (!parametreEnCours) { // Lecture du paramètre du message
					parametreMessage = null;
					System.out.print("> Paramètre: ");
					if (carac == ParametreMessage.MessageDAppelDateHeure.code) {
						parametreMessage = ParametreMessage.MessageDAppelDateHeure;
					} else if (carac == ParametreMessage.MessageDAppelIdentiteDuDemandeur.code) {
						parametreMessage = ParametreMessage.MessageDAppelIdentiteDuDemandeur;
					} else if (carac == ParametreMessage.MessageDAppelRaisonAbsenceIdentiteDuDemandeur.code) {
						parametreMessage = ParametreMessage.MessageDAppelRaisonAbsenceIdentiteDuDemandeur;
					}
					if (parametreMessage != null) {
						System.out.print(parametreMessage.titre);
					} else {
						System.out.print("Inconnu");
					}
					System.out.println(" (" + toHex(carac) + ")");
					// Unknown parameter codes are still read with their length and value so the
					// reader stays aligned with the byte stream.
					parametreEnCours = true;
					longueurParametre = 0;
				} else if (longueurParametre == 0) { // Lecture de la longueur du paramètre du message
					longueurParametre = carac;
					System.out.println("> > Longueur: " + longueurParametre);
					avancementLectureParametre = 0;
					valeurParametre = new StringBuilder();
				} else { // Lecture de la valeur du paramètre du message
					// Each byte is taken as one character, so the value is read as single-byte
					// text.
					valeurParametre.append((char) carac);
					avancementLectureParametre++;
					if (avancementLectureParametre == longueurParametre) {
						System.out.print("> > Valeur: " + valeurParametre.toString() + " ");
						if (parametreMessage == ParametreMessage.MessageDAppelDateHeure) {
							// Initialisation
							Calendar calendarEnCours = Calendar.getInstance();

							// The "MMddHHmm" value carries no year, so the current year is put before
							// it for the parse, and 29/02 stays in a leap year. For example,
							// "03151230" shows as 15/03/<current year> 12:30. A value that does not
							// parse is shown as incorrect, and the next calls are still read.
							try {
								System.out.println("(" + formatterAffichage.format(formatterDateHeureMessageAppel.parse(calendarEnCours.get(Calendar.YEAR) + valeurParametre.toString())) + ")");
							} catch (ParseException ex) {
								System.out.println("(Incorrecte)");
							}
						} else if (parametreMessage == ParametreMessage.MessageDAppelIdentiteDuDemandeur) {
							System.out.println("");
						} else if (parametreMessage == ParametreMessage.MessageDAppelRaisonAbsenceIdentiteDuDemandeur) {
							// "O" means the caller identity is unavailable and "P" means the
							// caller withheld it. Other values print nothing more.
							if (valeurParametre.toString().equals("O")) {
								System.out.println("(Indisponible)");
							}
							if (valeurParametre.toString().equals("P")) {
								System.out.println("(Secret invoqué)");
							}
						} else {
							System.out.println("");
						}
						parametreEnCours = false;
					}
				}
				avancementLectureMessage++;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Permet la lecture sur le port série
	 */
	private byte readByte(SerialPort serialPort) throws SerialPortException {
		// Reads exactly one byte, waiting until it arrives.
		return serialPort.readBytes(1)[0];
	}

	/**
	 * Affichage en hexadécimal sur 2 caractères
	 */
	private String toHex(byte carac) {
		// Masking with 0xff stops sign extension, so (byte) 0x80 gives "80" and not "ffffff80".
		// Single digits are padded, so 5 gives "05".
		String hex = Integer.toHexString(carac & 0xff);
		if (hex.length() == 1) {
			hex = "0" + hex;
		}
		return hex;
	}

}
