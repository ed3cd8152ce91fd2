/*
 * Sends checkCMSBytes requests through HostFixture and reads the per-signer JSON: identity fields,
 * the certificate, timestamp and signature results, and the overall validSignature flag. Each
 * signer check goes through onlySigner, which also requires code 200 and exactly one signer.
 * Revocation is simulated by pointing a system property at a file that lists the person's serial
 * as revoked at a chosen time.
 */
package kz.valrinix.qoltanba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CheckCMSTest {

    @Test
    void reportsThePersonsValidSignature() throws Exception {
        JSONObject signer = onlySigner(HostFixture.personCms());
        assertTrue(signer.getBoolean("validSignature"));
        assertEquals("123456789012", signer.getString("iin"));
        assertEquals("ТЕСТОВ АЙДОС СЕРИКОВИЧ", signer.getString("name"));
        assertTrue(signer.getBoolean("personCertificate"));
        assertEquals(HostFixture.certificate("person.p12", "person").getSerialNumber().toString(16), signer.getString("serialNumber"));
        // The timestamp date must read as two digits, two digits and four digits split by slashes,
        // then hours, minutes and seconds split by colons.
        assertTrue(signer.getString("tspDate").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(signer.getJSONObject("certificateVerificationResult").getBoolean("valid"));
        assertTrue(signer.getJSONObject("tspVerificationResult").getBoolean("valid"));
        assertTrue(signer.getJSONObject("signatureVerificationResult").getBoolean("valid"));
    }

    @Test
    void readsTheOrganisationOfAnOrganisationsKey() throws Exception {
        // unstampedCms signs the organisation key directly, so this test reads only identity
        // fields, not validity.
        JSONObject signer = onlySigner(HostFixture.unstampedCms("org", "data".getBytes()));
        assertFalse(signer.getBoolean("personCertificate"));
        assertEquals("123456789012", signer.getString("bin"));
        assertEquals("ТОО Тестовая организация", signer.getString("organizationName"));
    }

    @Test
    void countsARevocationOnlyBeforeTheTimestamp() throws Exception {
        String cms = HostFixture.personCms();
        // A revocation 86400 seconds (one day) from now falls after the signature's timestamp, so
        // the signature still counts as valid.
        assertTrue(revokedAt(cms, Instant.now().plusSeconds(86400)).getBoolean("validSignature"));

        // A revocation well before signing makes the certificate check fail and names the
        // revocation.
        JSONObject signer = revokedAt(cms, Instant.parse("2020-01-01T00:00:00Z"));
        assertFalse(signer.getBoolean("validSignature"));
        assertEquals("Сертификат отозван", signer.getJSONObject("certificateVerificationResult").getString("message"));
    }

    @Test
    void reportsAMissingTimestampAndBytesThatAreNoCms() throws Exception {
        JSONObject signer = onlySigner(HostFixture.unstampedCms("person", "data".getBytes()));
        assertFalse(signer.getBoolean("validSignature"));
        assertEquals("Метка времени не найдена", signer.getJSONObject("tspVerificationResult").getString("message"));

        // The Base64 argument is rejected as a whole, so the answer carries code 500 and a message
        // instead of per-signer results.
        JSONObject answer = HostFixture.call("checkCMSBytes", "bm8gY21z");
        assertEquals("500", answer.getString("code"));
        assertEquals("Данные не являются подписанным документом CMS", answer.getString("message"));
    }

    private static JSONObject revokedAt(String cms, Instant time) throws Exception {
        String serial = HostFixture.certificate("person.p12", "person").getSerialNumber().toString(16);
        // One line "serial revoked time": the serial in lowercase hex as BigInteger.toString(16)
        // gives it, the time in Instant's ISO-8601 form.
        Path issued = Files.writeString(Files.createTempFile("issued", ".txt"), serial + " revoked " + time + "\n");
        System.setProperty("standin.ocsp.issued", issued.toString());
        try {
            return onlySigner(cms);
        } finally {
            // Clearing in finally keeps the revocation from reaching later tests in the same JVM.
            System.clearProperty("standin.ocsp.issued");
        }
    }

    private static JSONObject onlySigner(String cms) throws Exception {
        JSONObject answer = HostFixture.call("checkCMSBytes", cms);
        assertEquals("200", answer.getString("code"));
        // Any answer with zero or several signers fails here.
        assertEquals(1, answer.getJSONArray("responseObjects").length());
        return answer.getJSONArray("responseObjects").getJSONObject(0);
    }
}
