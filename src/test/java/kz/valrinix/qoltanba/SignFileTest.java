/*
 * Calls signFileBytes with the storage name KAZTOKEN, answers the storage form as a user would,
 * and checks the signed CMS and each refusal. A signing test starts the call with signOnToken,
 * answers with submitForm, then waits on the future; the storage-name checks are answered without
 * any form.
 */
package kz.valrinix.qoltanba;

import static kz.valrinix.qoltanba.HostFixture.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignFileTest {

    private static final byte[] DATA = "Подписываемый файл".getBytes(StandardCharsets.UTF_8);

    @Test
    void signsWithTheTokenKeyAsAttachedCadesWithTimestamp() throws Exception {
        CompletableFuture<JSONObject> answer = HostFixture.signOnToken("token/token.p12", DATA);
        assertNull(HostFixture.submitForm(PASSWORD));
        JSONObject result = answer.get(60, TimeUnit.SECONDS);

        assertEquals("200", result.getString("code"));
        assertEquals("Документ успешно подписан", result.getString("message"));
        // responseObject is an attached CMS in Base64, so the signed content is DATA itself.
        CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(result.getString("responseObject")));
        assertArrayEquals(DATA, (byte[]) cms.getSignedContent().getContent());
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // The signing time is a signed attribute, while the timestamp token is unsigned, being
        // added after the signature.
        assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime));
        assertNotNull(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
        // The signer's certificate must be embedded exactly once.
        assertEquals(1, cms.getCertificates().getMatches(signer.getSID()).size());
    }

    @Test
    void countsWrongPinsThenBlocksTheToken() throws Exception {
        CompletableFuture<JSONObject> answer = HostFixture.signOnToken("token/token.p12", DATA);
        // Three tries in all: each wrong PIN reports the tries left, and after the third even the
        // right PIN meets the block.
        assertEquals("Неверный пароль Осталось попыток: 2", HostFixture.submitForm("wrong"));
        assertEquals("Неверный пароль Осталось попыток: 1", HostFixture.submitForm("wrong"));
        assertEquals("Пароль заблокирован", HostFixture.submitForm("wrong"));
        assertEquals("Пароль заблокирован", HostFixture.submitForm(PASSWORD));
        // Closing the form ends the waiting call, which then reports that the storage could not be
        // opened.
        HostFixture.closeForm();
        assertEquals("Не удалось открыть хранилище", answer.get(30, TimeUnit.SECONDS).getString("message"));
    }

    @Test
    void refusesRevokedAndExpiredKeys() throws Exception {
        // Both keys open with the right PIN and close the form, but signing returns code 500 with
        // the reason.
        assertEquals("Сертификат отозван", refusal("revoked.p12"));
        assertEquals("Срок действия сертификата истек", refusal("expired.p12"));
    }

    @Test
    void refusesATokenWithoutSlotsAndAnEmptyStorageName() throws Exception {
        // An empty token directory gives no slot; the blank storage name is refused with its own
        // message.
        System.setProperty("knca.token.dir", java.nio.file.Files.createTempDirectory("empty").toString());
        assertEquals("Носитель не обнаружен", HostFixture.call("signFileBytes", "AA==", "KAZTOKEN").getString("message"));
        assertEquals("Хранилище не указано", HostFixture.call("signFileBytes", "AA==", " ").getString("message"));
    }

    private static String refusal(String file) throws Exception {
        CompletableFuture<JSONObject> answer = HostFixture.signOnToken(file, DATA);
        assertNull(HostFixture.submitForm(PASSWORD));
        JSONObject result = answer.get(60, TimeUnit.SECONDS);
        assertEquals("500", result.getString("code"));
        return result.getString("message");
    }
}
