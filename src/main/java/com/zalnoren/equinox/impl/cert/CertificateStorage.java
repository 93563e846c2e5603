package com.zalnoren.equinox.impl.cert;

import java.security.cert.X509Certificate;

/**
 * Storage of certificates.
 *
 */
public interface CertificateStorage {
	/*
	  * Method used to check if certificate is trusted
	  * @return true if the certificate is trusted or false if not
	   */
	boolean isTrusted(X509Certificate cert);

	boolean isCertTrustedBySomeCertInDB(X509Certificate cert);
	/*
	 * This method return the subject DN of all certificates in the repository
	 */
	public String[] getSubjectDNs();
	/*
	 * This method return subjectDN of the certificate param
	 */
	public String getSubjectDN(X509Certificate cert);
}
