package digital.nedra.commons.starter.security.service;

import digital.nedra.commons.starter.common.config.properties.OAuth2Properties;
import digital.nedra.commons.starter.security.dto.OidcConfigurationDto;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * Reads the OIDC discovery document of the configured issuer on every call.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class OidcConfigurationResolver {

    private final OAuth2Properties properties;
    private final RestClient restClient = RestClient.create();

    /**
     * Empty when no issuer URI is set or the document cannot be fetched.
     */
    public Optional<OidcConfigurationDto> getOidcConfiguration() {
        if (properties.getIssuerUri() == null) {
            return Optional.empty();
        }
        String uri = properties.getIssuerUri() + "/.well-known/openid-configuration";
        try {
            return Optional.ofNullable(restClient.get().uri(uri).retrieve().body(OidcConfigurationDto.class));
        } catch (RestClientException e) {
            log.error("Unable to fetch OIDC configuration from {}", uri, e);
            return Optional.empty();
        }
    }
}
