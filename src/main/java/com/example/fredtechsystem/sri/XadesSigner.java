package com.example.fredtechsystem.sri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * Firma XAdES-BES enveloped (RSA-SHA1, C14N 1.0) que pide el SRI. Android no trae
 * javax.xml.crypto, así que las formas canónicas, los resúmenes y la firma se arman aquí.
 * El XML de entrada es el de FacturaXmlBuilder / CreditNoteXmlBuilder, cuyo elemento raíz
 * ya está en forma canónica.
 */
public final class XadesSigner {

    private XadesSigner() { }

    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String ETSI = "http://uri.etsi.org/01903/v1.3.2#";
    /** Declaraciones que ds:Signature pone en alcance; la forma canónica de cada parte las repite. */
    private static final String NS = " xmlns:ds=\"" + DS + "\" xmlns:etsi=\"" + ETSI + "\"";
    private static final String SHA1 = "<ds:DigestMethod Algorithm=\"" + DS + "sha1\"></ds:DigestMethod>";

    public static String sign(String xml, PrivateKey key, X509Certificate cert, Date signingTime)
            throws GeneralSecurityException {
        String root = xml.substring(xml.indexOf("?>") + 2);
        int close = xml.lastIndexOf("</");
        int n = new SecureRandom().nextInt(900_000) + 100_000;
        String sig = "Signature" + n;
        RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();

        String keyInfo = "<ds:KeyInfo Id=\"Certificate" + n + "\">"
                + "<ds:X509Data><ds:X509Certificate>" + b64(cert.getEncoded())
                + "</ds:X509Certificate></ds:X509Data>"
                + "<ds:KeyValue><ds:RSAKeyValue><ds:Modulus>" + b64(unsigned(pub.getModulus()))
                + "</ds:Modulus><ds:Exponent>" + b64(unsigned(pub.getPublicExponent()))
                + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></ds:KeyInfo>";

        String signedProps = "<etsi:SignedProperties Id=\"" + sig + "-SignedProperties" + n + "\">"
                + "<etsi:SignedSignatureProperties><etsi:SigningTime>"
                + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(signingTime)
                + "</etsi:SigningTime><etsi:SigningCertificate><etsi:Cert><etsi:CertDigest>" + SHA1
                + "<ds:DigestValue>" + b64(sha1(cert.getEncoded())) + "</ds:DigestValue></etsi:CertDigest>"
                + "<etsi:IssuerSerial><ds:X509IssuerName>"
                + FacturaXmlBuilder.text(cert.getIssuerX500Principal().getName(X500Principal.RFC2253))
                + "</ds:X509IssuerName><ds:X509SerialNumber>" + cert.getSerialNumber()
                + "</ds:X509SerialNumber></etsi:IssuerSerial></etsi:Cert></etsi:SigningCertificate>"
                + "</etsi:SignedSignatureProperties><etsi:SignedDataObjectProperties>"
                + "<etsi:DataObjectFormat ObjectReference=\"#Reference-ID-" + n + "\">"
                + "<etsi:Description>contenido comprobante</etsi:Description>"
                + "<etsi:MimeType>text/xml</etsi:MimeType></etsi:DataObjectFormat>"
                + "</etsi:SignedDataObjectProperties></etsi:SignedProperties>";

        String signedInfo = "<ds:SignedInfo Id=\"Signature-SignedInfo" + n + "\">"
                + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\">"
                + "</ds:CanonicalizationMethod>"
                + "<ds:SignatureMethod Algorithm=\"" + DS + "rsa-sha1\"></ds:SignatureMethod>"
                + "<ds:Reference Id=\"SignedPropertiesID" + n
                + "\" Type=\"http://uri.etsi.org/01903#SignedProperties\" URI=\"#" + sig
                + "-SignedProperties" + n + "\">" + SHA1
                + "<ds:DigestValue>" + b64(sha1(inScope(signedProps))) + "</ds:DigestValue></ds:Reference>"
                + "<ds:Reference URI=\"#Certificate" + n + "\">" + SHA1
                + "<ds:DigestValue>" + b64(sha1(inScope(keyInfo))) + "</ds:DigestValue></ds:Reference>"
                + "<ds:Reference Id=\"Reference-ID-" + n + "\" URI=\"#comprobante\"><ds:Transforms>"
                + "<ds:Transform Algorithm=\"" + DS + "enveloped-signature\"></ds:Transform></ds:Transforms>"
                + SHA1 + "<ds:DigestValue>" + b64(sha1(root)) + "</ds:DigestValue></ds:Reference>"
                + "</ds:SignedInfo>";

        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign(key);
        rsa.update(inScope(signedInfo).getBytes(StandardCharsets.UTF_8));

        String signature = "<ds:Signature" + NS + " Id=\"" + sig + "\">" + signedInfo
                + "<ds:SignatureValue Id=\"SignatureValue" + n + "\">" + b64(rsa.sign())
                + "</ds:SignatureValue>" + keyInfo
                + "<ds:Object Id=\"" + sig + "-Object" + n + "\">"
                + "<etsi:QualifyingProperties Target=\"#" + sig + "\">" + signedProps
                + "</etsi:QualifyingProperties></ds:Object></ds:Signature>";
        return xml.substring(0, close) + signature + xml.substring(close);
    }

    /** La parte tal como la ve C14N dentro de ds:Signature: con las dos declaraciones antes del Id. */
    private static String inScope(String element) {
        int space = element.indexOf(' ');
        return element.substring(0, space) + NS + element.substring(space);
    }

    private static byte[] sha1(String s) throws GeneralSecurityException {
        return sha1(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha1(byte[] b) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(b);
    }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
