/*
 * Checks a certificate chain, given as strings, against an expected common name. Callers set the
 * name, add each certificate with addCert, then call validate. validate records the check time
 * and, on failure, leaves a message readable through getError. Each certificate is first checked
 * on its own: one whose subject carries the common name becomes a leaf and needs only a current
 * validity period, while any other must verify against an entry in the platform CA store. Then
 * every leaf must be signed by a non-leaf CA certificate in the same list, and reset clears
 * everything for the next chain.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

final class MocaCertManager {
    private static final String TAG = "MocaCertManager";
    /**
     * Both start empty; mError is overwritten by each validate, so it only describes the latest
     * check.
     */
    private String mCommonName = "", mError = "";

    private final List<CertInfo> mCerts = new ArrayList<CertInfo>();
    /**
     * -1 until the first validate, then the time in milliseconds at which validate last started.
     */
    private long mWhen = -1;

    protected void setCommonName(final String domain) {
        mCommonName = domain;
    }

    protected String getCommonName() {
        return mCommonName;
    }

    /**
     * Certificates are only stored here; parsing happens inside validate.
     */
    protected void addCert(final String xmlData) {
        mCerts.add(new CertInfo(xmlData));
    }

    protected void reset() {
        mCommonName = "";
        mCerts.clear();
        mError = "";
        mWhen = -1;
    }

    public String getError() {
        return mError != null ? mError : "";
    }

    protected long lastCheckAt() {
        return mWhen;
    }

    protected boolean validate() {
        mError = "";
        mWhen = System.currentTimeMillis();

        boolean result = false;

        try {
            // At least two certificates are needed, e.g. a leaf and its issuer; a single one fails
            // with "More cert required".
            if (mCerts.size() >= 2) {
                CertInfo info;
                // The first failing certificate ends the check and its own error becomes mError;
                // later certificates are not examined.
                for (int i = 0; i < mCerts.size(); ++i) {
                    info = mCerts.get(i);
                    if (!info.validate(mCommonName)) {
                        mError = info.error;
                        return false;
                    }
                }
                // Runs only after every certificate has passed, because isLeaf and x509 are set by
                // CertInfo.validate.
                for (int i = 0; i < mCerts.size(); ++i) {
                    info = mCerts.get(i);
                    if (info.isLeaf && !isIssuedByChain(info)) {
                        mError = "Not signed by a trusted CA";
                        return false;
                    }
                }
                result = true;
            } else {
                mError = "More cert required";
            }
        } catch (Exception e) {
            mError = "Unknown error";
        }

        return result;
    }

    /**
     * Looks for a non-leaf certificate that getBasicConstraints marks as a CA (it returns -1
     * otherwise) and whose public key verifies the leaf's signature. The first success returns
     * true, and a failed verify moves on to the next candidate.
     */
    private boolean isIssuedByChain(final CertInfo leaf) {
        for (CertInfo other : mCerts) {
            if (other == leaf || other.isLeaf || other.x509 == null || leaf.x509 == null
                    || other.x509.getBasicConstraints() < 0) {
                continue;
            }
            try {
                leaf.x509.verify(other.x509.getPublicKey());
                return true;
            } catch (Exception e) {
                // try the next cert in the chain
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Wraps one certificate string and the result of checking it; x509 and isLeaf mean something
     * only after validate has run.
     */
    private static class CertInfo {
        public String data, error, certName;
        public Date startDate, endDate;
        public boolean isValid;
        private X509Certificate x509;
        private boolean isLeaf;

        public CertInfo(final String xmlData) {
            data = xmlData;
        }

        private boolean validate(final String cn) {
            X509Certificate cert = null;
            // Cleared first so that a failed parse does not keep values from an earlier run.
            x509 = null;
            isLeaf = false;

            try {
                cert = loadCert(data);
            } catch (CertificateException e) {
                error = e.getLocalizedMessage();
            }

            // A parse failure returns false, with the parser's message as error.
            if (cert == null) {
                return false;
            }

            x509 = cert;
            certName = cert.getSubjectDN().getName();

            // A certificate naming the expected host is treated as the leaf. Only its validity
            // period is checked here; its signature is checked later by isIssuedByChain.
            if (hasCommonName(cert, cn)) {
                isLeaf = true;
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException e) {
                    error = "Expired";
                    return false;
                } catch (CertificateNotYetValidException e) {
                    error = "Not yet valid";
                    return false;
                }

                return true;
            }

            try {
                // Any other certificate must be signed by an entry of the Android system CA store,
                // which is loaded with no stream or password.
                final KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");

                if (keyStore != null) {
                    keyStore.load(null, null);
                    final Enumeration<String> aliases = keyStore.aliases();

                    X509Certificate trustedCert = null;
                    String name;
                    while (aliases.hasMoreElements()) {
                        name = aliases.nextElement();
                        trustedCert = (X509Certificate) keyStore.getCertificate(name);
                        try {
                            //check cert is signed by this trusted CA
                            cert.verify(trustedCert.getPublicKey());
                            // Besides the signature, the store entry's issuer name must equal this
                            // certificate's issuer name; a signature match with different issuer
                            // names keeps searching.
                            if (trustedCert.getIssuerDN().getName().equals(cert.getIssuerDN().getName())) {
                                try {
                                    // Both the store entry and the certificate must be inside
                                    // their validity periods; either one failing ends the search
                                    // with false.
                                    trustedCert.checkValidity();
                                    cert.checkValidity();
                                } catch (CertificateExpiredException e) {
                                    error = "Expired";
                                    return false;
                                } catch (CertificateNotYetValidException e) {
                                    error = "Not yet valid";
                                    return false;
                                }

                                return true;
                            }
                        } catch (Exception e) {
                            // Each failed attempt overwrites error, so if no store entry matches,
                            // error holds the message from the last failure.
                            error = e.getLocalizedMessage();
                        }
                    }
                }

            } catch (Exception e) {
                error = e.getLocalizedMessage();
            }

            return false;
        }

        private X509Certificate loadCert(final String data) throws CertificateException {
            final CertificateFactory factory = CertificateFactory.getInstance("X509");

            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data.getBytes()));
        }

        /**
         * Splits the RFC 2253 subject name at unescaped ',' and '+' and compares each part,
         * trimmed and ignoring case, with "CN=" plus cn. For "CN=host.test,O=Org" and cn
         * "host.test", the first part matches. A backslash skips the next character, so an escaped
         * comma as in "O=A\,B" does not split a part.
         */
        private static boolean hasCommonName(final X509Certificate cert, final String cn) {
            final String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
            final String expected = "CN=" + cn;
            int start = 0;
            // Runs up to i == dn.length() so the last part, which has no trailing separator, is
            // still compared.
            for (int i = 0; i <= dn.length(); ++i) {
                if (i == dn.length() || dn.charAt(i) == ',' || dn.charAt(i) == '+') {
                    if (dn.substring(start, i).trim().equalsIgnoreCase(expected)) {
                        return true;
                    }
                    start = i + 1;
                } else if (dn.charAt(i) == '\\') {
                    ++i;
                }
            }
            return false;
        }

        private void extraInfo(final X509Certificate cert) {
        }

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder("CertInfo");
            result.append("{");
            result.append("isValid[").append(isValid).append("]");
            result.append(", startDate[").append(startDate != null ? MocaAppUtils.now("dd/MMM/yyyy HH:mm", startDate.getTime()) : null).append("]");
            result.append(", endDate[").append(endDate != null ? MocaAppUtils.now("dd/MMM/yyyy HH:mm", endDate.getTime()) : null).append("]");
            result.append(", dataLen[").append(data.length()).append("]");
            result.append(", CertName[").append(certName).append("]");
            if (!TextUtils.isEmpty(error)) {
                result.append(", error[").append(error).append("]");
            }
            result.append("}");

            return result.toString();
        }
    }
}
