/*
 * Command-line harness that decrypts one line of ciphertext through the native module a set number
 * of times. main either fills the public settings fields from five arguments or keeps the defaults
 * when given "d". It then checks that the three files exist, loads the ciphertext into
 * strCipherText, initializes the module and runs the decryption loop. Any failure before
 * decryption prints usage and exits with status 1. Failures during initialization or decryption
 * are only printed.
 */
package kr.co.zalvara.exafe.ie2e;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ExafeiE2ETest
{
	/**
	 * Created in E2EModuleStart; DecryptionTest uses it, so that call must have succeeded first.
	 */
	private ExafeiE2E ie2e;

	/**
	 * Filled by LoadInputFile; DecryptionTest reads its length, so it must be loaded before that
	 * call.
	 */
	public String strCipherText	= null;
	public String E2E_KEYFILE	= "./key.pem";
	public String E2E_CERTFILE	= "./cert.pem";
	public String E2E_CODE		= "YOUR_KEY_CODE";
	public String E2E_INPUTFILE	= "./input.txt";
	/**
	 * Number of decryption passes; zero or a negative value runs none.
	 */
	public int E2E_LOOP			= 1;

	/**
	 * ExafeiE2E Module 사용설정
	 */
	private boolean E2EModuleStart()
	{
		boolean bOK	= false;
		ie2e		= new ExafeiE2E();

		if (ie2e == null)
		{
			System.out.println("===================================");
			System.out.println("Error ACMEPAY E2E Module (ExafeiE2E)");

			return bOK;
		}

		System.out.println("===================================");
		System.out.println("Start ACMEPAY E2E Module (ExafeiE2E)");

		// Constructing ExafeiE2E above is the first use of the native class, so the library is
		// loaded there, before this version call.
		System.out.println("Check ACMEPAY E2E Version :: " + ie2e.GetVersion());

		try
		{
			// Readiness rests on InitCert returning without an exception; its int result is not
			// inspected.
			ie2e.InitCert(E2E_KEYFILE, E2E_CERTFILE, E2E_CODE);

			System.out.println("-------------------------------------");
			System.out.println("Ready ACMEPAY E2E Module : InitCert()");
			bOK		= true;
		}
		catch (Exception ex)
		{
			System.out.println("-------------------------------------");
			System.out.println("Error ACMEPAY E2E Module : InitCert()");
			System.out.println("e.getMessage() => " + ex.getMessage());
			System.out.println("e.toString() => " + ex.toString());
			ex.printStackTrace();
		}

		return bOK;
	}

	/**
	 * E2E 복호화 테스트
	 */
	public void DecryptionTest(int nLoop)
	{
		String	strPlainText	= null;
		int		nCount			= 0;

        System.out.println("CipherText : Len=[" + strCipherText.length() + "]");
        System.out.println("  CipherText=\n[" + strCipherText + "]\n");

        // Each pass decrypts the same ciphertext; an exception in one pass is printed and the loop
        // moves on to the next.
        for (nCount = 1; nCount <= nLoop; nCount++)
        {
            System.out.println("nCount=[" + nCount + "/" + nLoop + "]");

			try
			{
				strPlainText = ie2e.Decryption(strCipherText);

				System.out.println("Success E2E Decryption() : Len=[" + strPlainText.length() + "]");
				System.out.println("  PlainText=\n[" + strPlainText + "]\n");
			}
			catch (Exception ex)
			{
				System.out.println("Error ACMEPAY E2E Decryption()");
				System.out.println("e.getMessage() => " + ex.getMessage());
				System.out.println("e.toString() => " + ex.toString());
				ex.printStackTrace();
			}
		}

		System.out.println("nCount=[" + nLoop + "/" + nLoop + "]");
	}

	/**
	 * ExafeiE Usages
	 */
	private void usages()
	{
		System.out.println("-------------------------------------");
		System.out.println("Usage");
		System.out.println("-------------------------------------");
		System.out.println("1. Setting Library Path");
		System.out.println("   (Unix) export LD_LIBRARY_PATH=.:$LD_LIBRARY_PATH");
        System.out.println("   (AIX)  export LIBPATH=.:$LIBPATH");
		System.out.println("2. Excute ExafeiE");
		System.out.println("java -jar ../release_acmepay_e2e/ExafeiE2E.jar");
		System.out.println("or");
		System.out.println("java -classpath .:../release_acmepay_e2e/ExafeiE2E.jar kr.co.zalvara.exafe.ie2e.ExafeiE2ETest");
		System.out.println("-------------------------------------");
		System.out.println("   java -jar ../release_acmepay_e2e/ExafeiE2E.jar {Key file} {Cert file} {Key Code} {Input file} {Loop Count}");
		System.out.println("   args : {Key file} {Cert file} {Key Code} {Input file} {Loop Count} ");
		System.out.println("   ex : java -jar ../release_acmepay_e2e/ExafeiE2E.jar ./key.pem ./cert.pem 1234 ./input.txt 1");
		System.out.println("   ex(default) : java -jar ../release_acmepay_e2e/ExafeiE2E.jar d");
		System.out.println("-------------------------------------");
	}

	/**
	 * 지정된 파일이 존재하는지 확인
	 */
	private boolean isFile(String strFile)
	{
		boolean	bOK	= false;

		// A null path counts as missing; only existence is tested, so a directory at that path
		// also passes.
		if (strFile != null && new File(strFile).exists())
		{
			bOK = true;
		}

		if (bOK == false)
		{
			System.out.println("Not Exist file : " + strFile);
		}

		return bOK;
	}

	/**
	 * 파일 체킹
	 */
	private boolean CheckArgsFiles()
	{
		// The && short-circuits, so only the first missing file is reported, checked in the order
		// key, cert, input.
		if (isFile(E2E_KEYFILE) && isFile(E2E_CERTFILE) && isFile(E2E_INPUTFILE))
		{
			return true;
		}

		return false;
	}

	/**
	 * 입력 데이터를 읽어옴(File)
	 */
	private boolean LoadInputFile(String strFile)
	{
		boolean		bOK = false;
		BufferedReader br = null;

		try
		{
			br = new BufferedReader(new FileReader(strFile));

			// Only the first line is read: an empty file gives null and thus false, while an empty
			// first line gives "" and counts as loaded.
			strCipherText = br.readLine();

			if (strCipherText != null)
			{
				bOK		= true;
			}
		}
		catch (IOException ex)
		{
			System.out.println(ex);
		}
		finally
		{
			// Closing in finally releases the reader on both the success and error paths; a close
			// error is printed but does not change the result.
			try
			{
				if (br != null)
				{
					br.close();
				}
			}
			catch (IOException ex)
			{
				System.out.println(ex);
			}
		}

		return bOK;
	}

	/**
	 * ExafeiE2E Main
	 */
	public static void main(String args[])
	{
		ExafeiE2ETest	exafeiE2ETest	= new ExafeiE2ETest();

		//
		// Default Test
		//
		if (args.length == 1 && args[0].equals("d"))
		{
			System.out.println("use default value");
		}
		//
		// Normal
		//
		else if (args.length == 5)
		{
			exafeiE2ETest.E2E_KEYFILE	= args[0];
			exafeiE2ETest.E2E_CERTFILE	= args[1];
			exafeiE2ETest.E2E_CODE		= args[2];
			exafeiE2ETest.E2E_INPUTFILE	= args[3];
			// A non-numeric count throws NumberFormatException, which main does not catch, so the
			// run ends there.
			exafeiE2ETest.E2E_LOOP		= Integer.parseInt(args[4]);
		}
		else
		{
			System.out.println("Inupt Args Error");
			exafeiE2ETest.usages();

			System.exit(1);
		}

		// Runs before any native call, so missing inputs exit with status 1 without loading or
		// initializing the module.
		if (exafeiE2ETest.CheckArgsFiles() == false)
		{
			System.out.println("Inupt File Error");
			exafeiE2ETest.usages();

			System.exit(1);
		}

		System.out.println("(Start) ExafeiE2E (Start)");
		System.out.println("E2E_LOOP=[" + exafeiE2ETest.E2E_LOOP + "]");

		if (exafeiE2ETest.LoadInputFile(exafeiE2ETest.E2E_INPUTFILE) == false)
		{
			System.out.println("Inupt Data Error");
			exafeiE2ETest.usages();

			System.exit(1);
		}

		// Decryption runs only after initialization succeeds; otherwise the program goes straight
		// to the end marker.
		if (exafeiE2ETest.E2EModuleStart())
		{
			exafeiE2ETest.DecryptionTest(exafeiE2ETest.E2E_LOOP);
		}

		System.out.println("(End) ExafeiE2E (End)");
	}
}
