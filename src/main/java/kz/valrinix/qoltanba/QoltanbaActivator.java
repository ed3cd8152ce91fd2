/*
 * Starts the bundle by discovering the KALKAN provider and log services, then registers a
 * ModuleService that turns JSON requests into reflective calls on one shared CMSSignUtil instance.
 * Each request names a method, its arguments, a language and an optional uuid. Requests from
 * origins outside the allowed domain are refused, and a public method is chosen by name and
 * argument count. JSON arrays are converted to int, String or Object arrays, and the method's JSON
 * result is returned with the uuid added. Errors are logged and returned as a JSON response with
 * code 500.
 */
package kz.valrinix.qoltanba;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.regex.Pattern;

import kz.valrinix.qoltanba.type.ResponseForJS;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class QoltanbaActivator implements BundleActivator {

    /**
     * Empty sample arrays, used only to test parameter types with Class.isInstance.
     */
    private static final int[] ARRAY_INT = new int[0];

    private static final String[] ARRAY_STRING = new String[0];

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Provider and log discovery run before registration, so no request is served without
        // them; a failure is logged and aborts the bundle start.
        try {
            BundleProvider.KALKAN.discoverProviderService();
            BundleLog.LOG.discoverLogService();
            registerService(bundleContext);
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new Exception("Can not start bundle Qoltanba!");
        }
    }

    private void registerService(BundleContext context) {
        final CMSSignUtil cmsSignUtil = new CMSSignUtil();
        Hashtable<String, String> props = new Hashtable<String, String>();
        // Service property that lets consumers select this module by name.
        props.put("module", "kz.valrinix.qoltanba.CMSSignUtil");

        ModuleService moduleService = (jsonString, headers) -> {
            try {

                JSONObject jsonObject = new JSONObject(jsonString);

                String uuid = jsonObject.optString("uuid");
                String methodName = jsonObject.getString("method");
                JSONArray args = jsonObject.optJSONArray("args");
                String lang = jsonObject.optString("lang");

                JSONObject jsonHeaders = new JSONObject(headers);
                String origin = jsonHeaders.optString("origin");

                // The origin must be the allowed host itself, preceded by a slash as after a
                // scheme, or a subdomain of it ending in a dot; an empty or missing origin fails.
                if (!Pattern.matches("^(.*[/.])?signing-portal\\.example$", origin)) {
                    JSONStringer stringer = new JSONStringer();
                    stringer.object().key("success").value(false).key("errorCode").value("INVALID_ORIGIN").key("message").value("Origin is invalid!").endObject();
                    return stringer.toString();
                }

                int argLen = (args != null) ? args.length() : 0;
                Method method = null;
                // The first public, non-synthetic declared method whose name and parameter count
                // match is taken; overloads with the same count are not told apart by type.
                if (!methodName.isEmpty()) {
                    Method[] methods = cmsSignUtil.getClass().getDeclaredMethods();
                    for (final Method m : methods) {
                        if (Modifier.isPublic(m.getModifiers()) && !m.isSynthetic()
                                && m.getName().equals(methodName) && m.getParameterTypes().length == argLen) {
                            method = m;
                            break;
                        }
                    }
                }
                if (method == null) {
                    return getErrorResponse(cmsSignUtil.getMessage("module.NoSuchMethodException") + " " + methodName);
                }
                Object[] argObjs = null;
                // argObjs stays null for zero arguments, which Method.invoke treats as an empty
                // argument list.
                if (argLen > 0) {
                    argObjs = new Object[argLen];
                }

                for (int i = 0; i < argLen; i++) {
                    Object objArg = args.get(i);
                    // Non-array JSON values are passed as parsed, so the method's parameter types
                    // must accept them directly.
                    if (!(objArg instanceof JSONArray)) {
                        argObjs[i] = objArg;
                    } else {
                        JSONArray arrayObj = (JSONArray) objArg;

                        // isInstance checks whether an empty int[] fits the parameter, so int[]
                        // parameters, and also Object-typed ones, receive an int array; String[]
                        // is tried next, and anything else gets Object[].
                        if (method.getParameterTypes()[i].isInstance(ARRAY_INT)) {
                            int[] intArray = new int[arrayObj.length()];
                            for (int j = 0; j < intArray.length; j++) {
                                intArray[j] = arrayObj.getInt(j);
                            }
                            argObjs[i] = intArray;
                        } else if (method.getParameterTypes()[i].isInstance(ARRAY_STRING)) {
                            String[] stringArray = new String[arrayObj.length()];
                            for (int j = 0; j < stringArray.length; j++) {
                                stringArray[j] = arrayObj.getString(j);
                            }
                            argObjs[i] = stringArray;
                        } else {
                            Object[] objectArray = new Object[arrayObj.length()];
                            for (int j = 0; j < objectArray.length; j++) {
                                objectArray[j] = arrayObj.get(j);
                            }
                            argObjs[i] = objectArray;
                        }
                    }
                }
                String jsonResult = null;
                try {
                    // The language is set on the shared instance right before each invocation, so
                    // messages follow the request's lang.
                    cmsSignUtil.changeLang(lang);
                    jsonResult = (String) method.invoke(cmsSignUtil, argObjs);
                } catch (Exception e) {
                    BundleLog.LOG.error(e.getMessage(), e);
                    return getErrorResponse(e + ". Method: " + methodName);
                }

                // Without a uuid the method's result is returned unchanged; otherwise it must be
                // JSON object text so the uuid can be added.
                if (uuid.isEmpty())
                    return jsonResult;

                JSONObject resultObject = new JSONObject(jsonResult);
                return resultObject.put("uuid", uuid).toString();
            } catch (Exception e) {
                BundleLog.LOG.error(e.getMessage(), e);
                return getErrorResponse(e.getMessage());
            }
        };
        context.registerService(ModuleService.class, moduleService, props);
    }

    private String getErrorResponse(String msg) {
        // Builds the error body from ResponseForJS with code 500; JSONObject.wrap serializes it
        // from its getters.
        ResponseForJS responseForJS = new ResponseForJS("500");
        responseForJS.setMessage(msg);
        return JSONObject.wrap(responseForJS).toString();
    }
    /**
     * Nothing to release here: the OSGi framework unregisters services registered through the
     * bundle context when the bundle stops.
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {

    }
}
