/*
 * Sends raw JSON requests to Host.handle and checks the envelope rules: messages follow the lang
 * field, a uuid comes back in the answer, a foreign origin is refused, and an unknown method is
 * reported by its name.
 */
package kz.valrinix.qoltanba;

import static kz.valrinix.qoltanba.HostFixture.ORIGIN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Host;

class RequestHandlingTest {

    /**
     * For getMessage the answer is the bare message text, not JSON, so the first assertions
     * compare plain strings.
     */
    private static final String GET_MESSAGE =
            "{\"module\":\"kz.valrinix.qoltanba.CMSSignUtil\",\"method\":\"getMessage\",\"args\":[\"cms.signed\"],\"lang\":\"%s\"}";

    @Test
    void answersInTheRequestedLanguageAndEchoesTheUuid() throws Exception {
        Host.start();
        assertEquals("Құжатқа сәтті қол қойылды", Host.handle(String.format(GET_MESSAGE, "kk"), ORIGIN));
        assertEquals("Документ успешно подписан", Host.handle(String.format(GET_MESSAGE, "ru"), ORIGIN));

        // A failing call with lang kk gets code 500, a Kazakh error message and the request's
        // uuid.
        JSONObject answer = new JSONObject(Host.handle("{\"module\":\"kz.valrinix.qoltanba.CMSSignUtil\","
                + "\"method\":\"extractSignedFileBytes\",\"args\":[\"bm8gY21z\"],\"uuid\":\"u-1\",\"lang\":\"kk\"}", ORIGIN));
        assertEquals("500", answer.getString("code"));
        assertEquals("Ішкі қате", answer.getString("message"));
        assertEquals("u-1", answer.getString("uuid"));
    }

    @Test
    void refusesAnotherOrigin() throws Exception {
        Host.start();
        // This refusal uses its own shape, with success and errorCode instead of code and message.
        JSONObject answer = new JSONObject(Host.handle(String.format(GET_MESSAGE, "ru"), "https://evil.example"));
        assertEquals(false, answer.getBoolean("success"));
        assertEquals("INVALID_ORIGIN", answer.getString("errorCode"));
    }

    @Test
    void namesAnUnknownMethod() throws Exception {
        JSONObject answer = new JSONObject(HostFixture.request("noSuch", "ru"));
        assertEquals("500", answer.getString("code"));
        assertEquals("Метод не найден: noSuch", answer.getString("message"));
    }
}
