/*
 * Exposes two read-only endpoints under /api/uaa: one returns the current user's details and one
 * returns the OAuth2 settings a client needs to start a login. Those settings come from discovered
 * OIDC configuration when an issuer URI is configured and otherwise from static URLs in
 * OAuth2Properties; client id and scopes are added from the properties in both cases.
 */
package digital.nedra.commons.starter.security.oauth2.bearer.endpoint;

import digital.nedra.commons.starter.common.config.properties.OAuth2Properties;
import digital.nedra.commons.starter.security.dto.OidcConfigurationDto;
import digital.nedra.commons.starter.security.oauth2.bearer.dto.UserInfo;
import digital.nedra.commons.starter.security.oauth2.bearer.utils.SecurityUtils;
import digital.nedra.commons.starter.security.service.OidcConfigurationResolver;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/uaa")
@RequiredArgsConstructor
public class SecurityEndpoint {

    private final OAuth2Properties properties;
    private final OidcConfigurationResolver resolver;

    @GetMapping("/me")
    public ResponseEntity<UserInfo> me() {
        // An empty result from SecurityUtils.getUser becomes a 404 response with no body.
        return ResponseEntity.of(SecurityUtils.getUser());
    }

    @GetMapping("/json")
    public Map<String, Object> getOAuth2Json() {
        var result = new HashMap<String, Object>();
        // With an issuer URI set, failure to resolve discovery ends the request with a
        // RuntimeException rather than falling back to the static URLs.
        if (properties.getIssuerUri() != null) {
            Map<String, Object> oidcConfiguration = convert(resolver.getOidcConfiguration()
                    .orElseThrow(() -> new RuntimeException("Unable to resolve oidc configuration")));
            result.putAll(oidcConfiguration);
        } else {
            result.put("authorizationUrl", properties.getAuthorizationUrl());
            result.put("tokenUrl", properties.getTokenUrl());
        }
        // Added in both branches; scopes replaces the identical value already put by convert.
        result.put("clientId", properties.getClientId());
        result.put("scopes", properties.getScopes());
        return result;
    }

    /**
     * Maps discovery fields onto the same authorizationUrl and tokenUrl keys the static branch
     * uses, so clients read one shape; only this branch adds issuer.
     */
    private Map<String, Object> convert(OidcConfigurationDto dto) {
        var result = new HashMap<String, Object>();

        result.put("issuer", dto.getIssuer());
        result.put("authorizationUrl", dto.getAuthorizationEndpoint());
        result.put("tokenUrl", dto.getTokenEndpoint());
        result.put("scopes", properties.getScopes());
        return result;
    }
}
