/*
 * Carries a status code with an optional message and either one string result or an array of
 * results. Only code is set on construction; the other three fields stay null until a setter runs,
 * so they are left out of the JSON.
 */
package kz.valrinix.qoltanba.type;

/**
 * The answer to a page's request; org.json turns its non-null properties into the JSON object.
 */
public class ResponseForJS {

    /**
     * Holds the status as text such as "200" or "500", which the tests compare as strings.
     */
    private String code;
    private String message;
    private String responseObject;
    /**
     * In a checkCMSBytes answer this holds one JSON object per signer.
     */
    private Object[] responseObjects;

    public ResponseForJS(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(String responseObject) {
        this.responseObject = responseObject;
    }

    public Object[] getResponseObjects() {
        return responseObjects;
    }

    public void setResponseObjects(Object[] responseObjects) {
        this.responseObjects = responseObjects;
    }
}
