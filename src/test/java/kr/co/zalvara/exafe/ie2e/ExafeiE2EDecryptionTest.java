/*
 * Makes two RSA key pairs with openssl in one shared temporary folder, encrypts a fixed plain text
 * with the public key in cert.pem, and stores it in Base64 as input.txt. The tests then either run
 * ExafeiE2ETest as a child process through run, counting lines in its merged output, or call
 * ExafeiE2E directly. The static setup has to finish before any test, since each test reads dir
 * and cipherText.
 */
package kr.co.zalvara.exafe.ie2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kr.co.zalvara.exafe.ie2e.ExafeiE2ETestInputTest.run;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import kr.co.zalvara.exafe.ie2e.ExafeiE2ETestInputTest.Run;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Decryption through ExafeiE2ETest and ExafeiE2E on the native library. The key pairs are made
 * here with openssl: key.pem (code YOUR_KEY_CODE) with cert.pem, and other.pem, the certificate
 * of another key.
 */
class ExafeiE2EDecryptionTest
{
	static final String PLAIN_TEXT = "cardNo=1234-5678&amount=1000";

	@TempDir
	static File dir;

	static String cipherText;

	@BeforeAll
	static void makeKeysAndInput() throws Exception
	{
		makeKeyPair("key.pem", "cert.pem");
		makeKeyPair("other-key.pem", "other.pem");

		// PKCS#1 v1.5 padding with a 2048-bit key takes at most 245 bytes of plain text, and the
		// 28 bytes here fit.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		try (FileInputStream cert = new FileInputStream(new File(dir, "cert.pem")))
		{
			cipher.init(Cipher.ENCRYPT_MODE, CertificateFactory.getInstance("X.509").generateCertificate(cert).getPublicKey());
		}
		// The 256-byte RSA block becomes 344 Base64 characters, and cipherText is also used
		// directly by callerDecryptsUntilTermCert.
		cipherText = Base64.getEncoder().encodeToString(cipher.doFinal(PLAIN_TEXT.getBytes(StandardCharsets.UTF_8)));
		Files.writeString(new File(dir, "input.txt").toPath(), cipherText + "\n");
	}

	static void makeKeyPair(String key, String cert) throws Exception
	{
		// One openssl command makes both the key and a self-signed certificate for it. The key is
		// protected with the passphrase YOUR_KEY_CODE, which the tests pass as the key code.
		Process process = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-days", "1",
			"-subj", "/CN=E2E", "-keyout", key, "-out", cert, "-passout", "pass:YOUR_KEY_CODE")
			.directory(dir).redirectErrorStream(true).start();
		// Draining the output before waitFor keeps a full pipe from blocking the child.
		process.getInputStream().readAllBytes();
		assertEquals(0, process.waitFor());
	}

	static int count(Run run, String line)
	{
		// With limit -1, trailing empty pieces are kept, so n matches give n+1 pieces. For
		// example, "a[x]b[x]" gives "a", "b" and "" for a count of 2. The quote stops the brackets
		// being read as a regex class.
		return run.out().split(Pattern.quote(line), -1).length - 1;
	}

	@Test
	void decryptsInputLoopCountTimes() throws Exception
	{
		Run run = run(dir, "key.pem", "cert.pem", "YOUR_KEY_CODE", "input.txt", "2");

		assertTrue(run.out().contains("Check ACMEPAY E2E Version :: ExafeiE2EJNI"), run.out());
		assertTrue(run.out().contains("Ready ACMEPAY E2E Module : InitCert()"), run.out());
		// Loop count 2 should print the bracketed plain text twice.
		assertEquals(2, count(run, "[" + PLAIN_TEXT + "]"), run.out());
	}

	@Test
	void defaultsDecryptOnce() throws Exception
	{
		assertEquals(1, count(run(dir, "d"), "[" + PLAIN_TEXT + "]"));
	}

	@Test
	void initCertFailsOnWrongCodeOrOtherCertificate() throws Exception
	{
		// Each pair changes one thing: a wrong code for the right certificate, or the right code
		// with another key's certificate.
		for (String[] certAndCode : new String[][] { { "cert.pem", "1234" }, { "other.pem", "YOUR_KEY_CODE" } })
		{
			Run run = run(dir, "key.pem", certAndCode[0], certAndCode[1], "input.txt", "1");

			assertTrue(run.out().contains("Error ACMEPAY E2E Module : InitCert()"), run.out());
			assertFalse(run.out().contains("Success E2E Decryption()"), run.out());
		}
	}

	@Test
	void badCipherTextFailsEachPass() throws Exception
	{
		// The '%' characters are outside the Base64 alphabet, so every pass should fail while the
		// run still reaches its closing line.
		Files.writeString(new File(dir, "bad.txt").toPath(), "%% no ciphertext %%\n");
		Run run = run(dir, "key.pem", "cert.pem", "YOUR_KEY_CODE", "bad.txt", "2");

		assertEquals(2, count(run, "Error ACMEPAY E2E Decryption()"), run.out());
		assertTrue(run.out().endsWith("(End) ExafeiE2E (End)\n"), run.out());
	}

	@Test
	void callerDecryptsUntilTermCert() throws Exception
	{
		ExafeiE2E ie2e = new ExafeiE2E();

		ie2e.InitCert(dir + "/key.pem", dir + "/cert.pem", "YOUR_KEY_CODE");
		assertEquals(PLAIN_TEXT, ie2e.Decryption(cipherText));
		ie2e.TermCert();
		// After TermCert, the same object is expected to refuse to decrypt.
		assertThrows(Exception.class, () -> ie2e.Decryption(cipherText));
	}
}
