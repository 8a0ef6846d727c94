package digital.nedra.commons.starter.common.config.properties;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Without an issuer URI the configured authorization and token URLs are handed to clients.
 */
@Data
@ConfigurationProperties("starters.security.oauth2")
public class OAuth2Properties {

    private String issuerUri;
    private String authorizationUrl;
    private String tokenUrl;
    private String clientId;
    private List<String> scopes;
}
