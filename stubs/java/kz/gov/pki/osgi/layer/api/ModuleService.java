/*
 * Stand-in for the signing-layer host's module API (kz.gov.pki.osgi.layer.api), which no registry
 * serves: the host hands each JSON request and the page's headers to the module's ModuleService.
 */
package kz.gov.pki.osgi.layer.api;

import java.util.Map;

@FunctionalInterface
public interface ModuleService {

    String handle(String json, Map<String, String> headers);
}
