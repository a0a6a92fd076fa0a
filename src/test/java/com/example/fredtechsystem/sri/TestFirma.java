/*
 * Supplies test signing material and documents. It generates fresh PKCS12 keystores by running the
 * JDK's keytool, loads them as a P12Signature, builds access keys for the fixed test RUC, and
 * builds a one-item factura XML for that RUC. Each p12 call produces a new key pair.
 */
package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** A .p12 made with the JDK's keytool (RSA key, self-signed certificate) and a factura to sign with it. */
final class TestFirma {

    static final String PASSWORD = "clave123";
    static final String RUC = "1790012345001";

    static byte[] p12() throws Exception {
        return p12(365);
    }

    static byte[] p12(int validityDays) throws Exception {
        File f = File.createTempFile("firma", ".p12");
        // createTempFile only reserves a unique name. The empty file is deleted so that keytool
        // creates a new keystore at that name.
        f.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "firma", "-keyalg", "RSA", "-keysize", "2048", "-validity", String.valueOf(validityDays),
                "-dname", "CN=MARIA PEREZ, O=Pruebas & Cia, C=EC", "-storetype", "PKCS12",
                "-keystore", f.getPath(), "-storepass", PASSWORD).redirectErrorStream(true).start();
        // Output is read before waitFor so that a full pipe cannot block the process. With stderr
        // merged in, a nonzero exit reports keytool's output as the exception message.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(out);
        byte[] bytes = Files.readAllBytes(f.toPath());
        // The temporary file is removed once its bytes are in memory.
        f.delete();
        return bytes;
    }

    static P12Signature load() throws Exception {
        return P12Signature.load(new ByteArrayInputStream(p12()), PASSWORD.toCharArray());
    }

    static String key(int sequential) {
        // One timestamp is passed to both build and numericCode, so a single call stays
        // consistent.
        long now = System.currentTimeMillis();
        return AccessKey.build(now, "01", RUC, 1, "001", "001", sequential,
                AccessKey.numericCode(sequential, now));
    }

    static String factura(String key) {
        SriConfig c = new SriConfig();
        c.ruc = RUC;
        c.razonSocial = "Comercial Andina S.A.";
        c.dirMatriz = "Av. Amazonas N24-03";
        InvoiceEntity inv = new InvoiceEntity();
        inv.createdAt = System.currentTimeMillis();
        InvoiceItemEntity item = new InvoiceItemEntity();
        // The name contains &, < and >, so the built XML is only well-formed if the builder
        // escapes them.
        item.productName = "Piña & café <300 g>";
        item.quantity = 1;
        item.unitPriceCents = 1000;
        item.subtotalCents = 1000;
        item.ivaRate = 15;
        // The figures agree: 1000 cents at 15% IVA gives 150, for a total of 1150. That is the
        // 11.50 that SriWebServiceTest alters.
        item.ivaCents = 150;
        item.totalCents = 1150;
        return FacturaXmlBuilder.build(c, inv, Collections.singletonList(item), key, 1);
    }
}
