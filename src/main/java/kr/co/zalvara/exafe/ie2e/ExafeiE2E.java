/*
 * Concrete subclass exposing the inherited native decryption wrapper methods unchanged.
 */
package kr.co.zalvara.exafe.ie2e;

public class ExafeiE2E extends ExafeiE2EJNI
{
	public ExafeiE2E()
	{
	}
}
