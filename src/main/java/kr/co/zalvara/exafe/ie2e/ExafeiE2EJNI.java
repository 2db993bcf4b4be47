/*
 * Wraps a native library's certificate setup, teardown, decryption and version calls behind public
 * methods that pass their arguments straight through. The library loads once, when the class
 * initializes.
 */
package kr.co.zalvara.exafe.ie2e;

public class ExafeiE2EJNI
{
	static
	{
        // The name is mapped to a platform-specific file found on java.library.path; if it is not
        // found, UnsatisfiedLinkError is thrown during class initialization.
        System.loadLibrary("ExafeiE2EJNI");
    }

	/**
	 * 키(private), 인증서(public), 키코드를 이용하여 복호화 준비작업
	 */
	public int InitCert(String keyFile, String certFile, String keyCode)
		throws Exception
	{
		return InitCertEnv(keyFile, certFile, keyCode);
	}

	/**
	 * 자원 해제
	 */
	public int TermCert()
		throws Exception
	{
		return TermCertEnv();
	}

	/**
	 * 복호화
	 */
	public String Decryption(String cipherText)
		throws Exception
	{
		return DecryptionRequestData(cipherText);
	}

	/**
	 * 라이브러리 버전
	 */
	public String GetVersion()
	{
		return E2EGetVersion();
	}

	private native int InitCertEnv(String keyFile, String certFile, String keyCode) throws Exception;
	private native int TermCertEnv() throws Exception;
	private native String DecryptionRequestData(String cipherText) throws Exception;
	private native String E2EGetVersion();
}
